/*
 * Holds one feed entry and names its numeric type codes through FeedDataType. It passes a subset
 * of its fields through an Android Parcel and sorts newest first by comparing createTime strings.
 * The type field stays a raw int; callers turn it into an enum with getTypeByInt, which falls back
 * to UNKNOWN. targetIds, photos, message and uri are not part of the parcel form.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

public class ZibitFeed extends ZibitAPIInfo implements Parcelable, Comparable<ZibitFeed> {
	public int id;
    public int type;
    public ZibitUser feeder;
    public ZibitPhoto photo;
    public int targetId;
    public List<Integer> targetIds;
    public String text;
    public String data;
    public String message;
    public String createTime;
    public String uri;
	public List<ZibitPhoto> photos;

    /**
     * Gives each feed type code a name. The values are not contiguous: they run from 0 to 15, then
     * 98, 99 and 100 to 106, with -1 for unknown.
     */
    public static enum FeedDataType {

        FEED_DATA_TYPE_ITEM_LIKE(0),
        FEED_DATA_TYPE_ITEM_COMMENT(1),
        FEED_DATA_TYPE_TALK_LIKE(2),
        FEED_DATA_TYPE_TALK_COMMENT(3),
        FEED_DATA_TYPE_FOLLOW(4),
        FEED_DATA_TYPE_ACHIEVEMENT(5),
        FEED_DATA_TYPE_ITEM_COMMENT_TO_ME(6),
        FEED_DATA_TYPE_TALK_COMMENT_TO_ME(7),
        FEED_DATA_TYPE_ITEM_COMMENT_TO_COMMENT(8),
        FEED_DATA_TYPE_TALK_COMMENT_TO_COMMENT(9),
        FEED_DATA_TYPE_ITEM_COMMENT_LIKE(10), //내 아이템 내 댓글에 좋아요
        FEED_DATA_TYPE_TALK_COMMENT_LIKE(11), //내 잡담 내 댓글에 좋아요
        FEED_DATA_TYPE_EVENT_COMMENT_LIKE(12),
        FEED_DATA_TYPE_EVENT_COMMENT_TO_ME(13),
        FEED_DATA_TYPE_LEVELUP(14),
        FEED_DATA_TYPE_ZIBITPICKED(15),
        FEED_DATA_TYPE_GENERIC(98),
        FEED_DATA_TYPE_ADMIN_MESSAGE(99),
        FEED_DATA_TYPE_FOLLOWEE_POST_ITEM(100), //팔로이, 새 글
        FEED_DATA_TYPE_FOLLOWEE_POST_TALK(101), //팔로이, 새 잡담
        FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM(102), //팔로이, 아이템 좋아요
        FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED(103),
        FEED_DATA_TYPE_FOLLOWEE_POPULAR(104),
        FEED_DATA_TYPE_MERGED_ITEM_LIKE(105),
        FEED_DATA_TYPE_STATISTICS_ITEM_LIKE(106),
        FEED_DATA_TYPE_UNKNOWN(-1);

        private final int value;

        /**
         * The map is built once when the enum class loads and maps each int value to its constant.
         * SparseArray keeps the int keys without boxing them.
         */
        private static final SparseArray<FeedDataType> INT_TO_TYPE_MAP = new SparseArray<FeedDataType>();
        static {
            // A repeated value would overwrite the earlier entry, so every constant needs a
            // distinct value.
            for (FeedDataType type : FeedDataType.values()) {
                INT_TO_TYPE_MAP.put(type.value, type);
            }
        }

        private FeedDataType(int value) {
            this.value = value;
        }

        /**
         * Looks the value up in the map and substitutes UNKNOWN when it is absent. For example, 5
         * gives ACHIEVEMENT, 50 gives UNKNOWN, and -1 also gives UNKNOWN because it is that
         * constant's own value.
         */
        public static FeedDataType getTypeByInt(int value) {
            FeedDataType type = INT_TO_TYPE_MAP.get(value);
            if (type == null) {
                type = FeedDataType.FEED_DATA_TYPE_UNKNOWN;
            }
            return type;
        }
    }

	public ZibitFeed() {
	}

    /**
     * Reads id, type, targetId, text, data, createTime, feeder and photo in writeToParcel's order.
     * Every other field keeps its default after unparcelling.
     */
    protected ZibitFeed(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.targetId = in.readInt();
        this.text = in.readString();
        this.data = in.readString();
        this.createTime = in.readString();
        this.feeder = in.readParcelable(ZibitUser.class.getClassLoader());
        this.photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.targetId);
        dest.writeString(this.text);
        dest.writeString(this.data);
        dest.writeString(this.createTime);
        dest.writeParcelable(this.feeder, 0);
        dest.writeParcelable(this.photo, 0);
    }

    public static final Parcelable.Creator<ZibitFeed> CREATOR = new Parcelable.Creator<ZibitFeed>() {
        public ZibitFeed createFromParcel(Parcel source) {
            return new ZibitFeed(source);
        }

        public ZibitFeed[] newArray(int size) {
            return new ZibitFeed[size];
        }
    };
    
    /**
     * targetIds and photos are left out of the printed form.
     */
    @Override
	public String toString() {
		return "ZibitFeed [id=" + id + ", type=" + type + ", feeder=" + feeder
				+ ", photo=" + photo + ", targetId=" + targetId + ", text="
				+ text + ", data=" + data + ", message=" + message
				+ ", createTime=" + createTime + ", uri=" + uri + "]";
	}

    // Newest first
    @Override
    public int compareTo(ZibitFeed another) {
        // Compares another against this, which reverses the usual string order: if this createTime
        // sorts before another's, the result is positive and this entry goes later. The order is
        // only chronological when the text order of createTime matches time order. A null
        // createTime on either side throws NullPointerException.
        return another.createTime.compareTo(this.createTime);
    }
}
