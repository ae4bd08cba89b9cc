/*
 * Groups recent media, item and talk lists, key-value info entries, and the most recent follow and
 * own feed ids.
 */
package kr.cysavik.toytaku.android.protocol;

import java.util.List;

public class ZibitUpdateInfo extends ZibitAPIInfo {
    public List<ZibitUpdateKeyValueInfo> info;
    public List<ZibitRecentMediaInfo> media;
    public List<ZibitRecentItemInfo> item;
    public List<ZibitRecentTalkInfo> talk;
    public int recentFollowFeedId;
    public int recentMyFeedId;
}
