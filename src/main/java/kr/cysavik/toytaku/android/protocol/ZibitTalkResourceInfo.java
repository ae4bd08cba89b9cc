/*
 * Bundles icons for normal, pressed and disabled states together with a like image and a like
 * message. It parcels the four resources first and the message last, and toString prints all five
 * fields, which helps when logging what was received.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitTalkResourceInfo implements Parcelable {

    public ZibitResource normalIcon;
    public ZibitResource pressedIcon;
    public ZibitResource disabledIcon;
    public ZibitResource likeImage;
    public String likeMessage;

    public ZibitTalkResourceInfo() {

    }

    /**
     * The four ZibitResource fields are read in the same order writeToParcel writes them; each may
     * be null, since readParcelable returns null for a null marker.
     */
    protected ZibitTalkResourceInfo(Parcel in) {
        normalIcon = in.readParcelable(ZibitResource.class.getClassLoader());
        pressedIcon = in.readParcelable(ZibitResource.class.getClassLoader());
        disabledIcon = in.readParcelable(ZibitResource.class.getClassLoader());
        likeImage = in.readParcelable(ZibitResource.class.getClassLoader());
        likeMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(normalIcon, 0);
        dest.writeParcelable(pressedIcon, 0);
        dest.writeParcelable(disabledIcon, 0);
        dest.writeParcelable(likeImage, 0);
        dest.writeString(likeMessage);
    }

    public static final Creator<ZibitTalkResourceInfo> CREATOR = new Creator<ZibitTalkResourceInfo>() {
        @Override
        public ZibitTalkResourceInfo createFromParcel(Parcel in) {
            return new ZibitTalkResourceInfo(in);
        }

        @Override
        public ZibitTalkResourceInfo[] newArray(int size) {
            return new ZibitTalkResourceInfo[size];
        }
    };

    @Override
    public String toString() {
        // Nested resources appear through their own toString, and null fields print as null.
        return "ZibitTalkResourceInfo [normalIcon=" + normalIcon
                + ", pressedIcon=" + pressedIcon + ", disabledIcon="
                + disabledIcon + ", likeImage=" + likeImage + ", likeMessage="
                + likeMessage + "]";
    }

}
