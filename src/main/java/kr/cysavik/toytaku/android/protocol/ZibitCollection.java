/*
 * Holds one collection's name, colour string, cover photo, owner, timestamps, item count and web
 * address. It writes all of them into an Android Parcel so the object can move between components,
 * and CREATOR rebuilds it through the protected constructor. toString prints every field for
 * debugging.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitCollection extends ZibitAPIInfo implements Parcelable {
	public int id;
	public String name;
	public String nameColor;
	public ZibitPhoto coverPhoto;
	public ZibitUser owner;
	public String createTime;
	public String updateTime;
	public int itemCount;
	public String webUrl;

	/**
	 * Leaves all fields at their defaults so callers can assign the public fields afterwards.
	 */
	public ZibitCollection() {
	}

    /**
     * Reads the nine fields in the order writeToParcel writes them. The two nested objects need
     * their class loaders so Android can find their CREATOR.
     */
    protected ZibitCollection(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.nameColor = in.readString();
        this.coverPhoto = in.readParcelable(ZibitPhoto.class.getClassLoader());
        this.owner = in.readParcelable(ZibitUser.class.getClassLoader());
        this.createTime = in.readString();
        this.updateTime = in.readString();
        this.itemCount = in.readInt();
        this.webUrl = in.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.nameColor);
        // coverPhoto and owner go through their own Parcelable code with flags 0, and a null value
        // comes back as null.
        dest.writeParcelable(this.coverPhoto, 0);
        dest.writeParcelable(this.owner, 0);
        dest.writeString(this.createTime);
        dest.writeString(this.updateTime);
        dest.writeInt(this.itemCount);
        dest.writeString(this.webUrl);
	}

	public static final Parcelable.Creator<ZibitCollection> CREATOR = new Parcelable.Creator<ZibitCollection>() {
		@Override
		public ZibitCollection createFromParcel(Parcel source) {
			return new ZibitCollection(source);
		}

		@Override
		public ZibitCollection[] newArray(int size) {
			return new ZibitCollection[size];
		}
	};

	/**
	 * The nested coverPhoto and owner are printed through their own toString.
	 */
	@Override
	public String toString() {
		return "ZibitCollection [id=" + id + ", name=" + name + ", nameColor="
				+ nameColor + ", coverPhoto=" + coverPhoto + ", owner=" + owner
				+ ", createTime=" + createTime + ", updateTime=" + updateTime
				+ ", itemCount=" + itemCount + ", webUrl=" + webUrl + "]";
	}
}
