/*
 * Holds extended profile data for a user: follow counts, own and liked items with their summaries,
 * popular items, collections, achievements, website details and an isFollowing flag.
 */
package kr.cysavik.toytaku.android.protocol;

import java.util.List;

public class ZibitUserDetail extends ZibitAPIInfo {
    public int id;
    public int followeeCount;
    public int followerCount;
    public List<ZibitItem> myItems;
    public List<ZibitItem> likeItems;
    public List<ZibitItemSummaryInfo> itemSummary;
    public List<ZibitItemSummaryInfo> likeItemSummary;
    public String website;
    public String webId;
    public boolean isFollowing;
    public List<ZibitAchievementCompletion> achievements;
    public List<ZibitItem> myPopularItems;
    public List<ZibitCollection> collections;

    @Override
    public String toString() {
        // Lists are printed through their own toString, so each contained item's toString appears
        // inline; null fields print as null.
        return "ZibitUserDetail [id=" + id + ", followeeCount="
                + followeeCount + ", followerCount=" + followerCount
                + ", myItems=" + myItems + ", likeItems=" + likeItems
                + ", itemSummary=" + itemSummary + ", likeItemSummary="
                + likeItemSummary + ", website=" + website + ", webId=" + webId
                + ", isFollowing=" + isFollowing + ", achievements="
                + achievements + ", myPopularItems=" + myPopularItems
                + ", collections=" + collections + "]";
    }
}
