/*
 * Describes a user profile whose identity is its id: equals and hashCode compare only id, so two
 * instances with different nicknames but the same id are equal and hash alike. Parceling carries
 * id, nickname, webUrl, totalItemCount, desc, isStaff and photo in a fixed order.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ZibitUser extends ZibitAPIInfo implements Parcelable {

    public ZibitPhoto coverPhoto;
    public int level;
    public int exp;


    @Override
    public int hashCode() {
        // Uses only id, matching equals; for example id 7 hashes to 38.
        return id + 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so a subclass instance never equals a ZibitUser even with the same
        // id.
        if (getClass() != obj.getClass())
            return false;
        ZibitUser other = (ZibitUser) obj;
        return id != other.id ? false : true;
    }

    public int id;
    public String nickname;
    public ZibitPhoto photo;
    public String webUrl;
    public int totalItemCount;
    public String desc;
    public int isStaff;
    public List<ZibitItemSummaryInfo> favoriteCategory;

    /**
     * Starts the three strings as empty rather than null and the counts at zero.
     */
    public ZibitUser() {
        id = 0;
        nickname = "";
        webUrl = "";
        totalItemCount = 0;
        desc = "";
        isStaff = 0;
    }

    protected ZibitUser(Parcel in) {
        id = in.readInt();
        nickname = in.readString();
        webUrl = in.readString();
        totalItemCount = in.readInt();
        desc = in.readString();
        isStaff = in.readInt();
        photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
    }

    public static final Creator<ZibitUser> CREATOR = new Creator<ZibitUser>() {
        @Override
        public ZibitUser createFromParcel(Parcel in) {
            return new ZibitUser(in);
        }

        @Override
        public ZibitUser[] newArray(int size) {
            return new ZibitUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nickname);
        dest.writeString(webUrl);
        dest.writeInt(totalItemCount);
        dest.writeString(desc);
        dest.writeInt(isStaff);
        dest.writeParcelable(photo, 0);
    }
}
