/*
 * Carries one banner's fields and writes them into an Android Parcel so the banner can move
 * between components. CREATOR rebuilds the banner through the protected Parcel constructor.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitBanner extends ZibitAPIInfo implements Parcelable {
	public int id;
	public int published;
	public int weight;
	public int type;
	public String title;
	public ZibitEvent event;
	public ZibitPhoto photo;
	public String createTime;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: four ints, then title,
	 * event, photo and createTime. A change to one method must be copied into the other, or every
	 * later field gets the wrong value.
	 */
	protected ZibitBanner(Parcel in) {
        this.id = in.readInt();
        this.published = in.readInt();
        this.weight = in.readInt();
        this.type = in.readInt();
        this.title = in.readString();
        this.event = in.readParcelable(ZibitEvent.class.getClassLoader());
        this.photo = in.readParcelable(ZibitPhoto.class.getClassLoader());
        this.createTime = in.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.published);
		dest.writeInt(this.weight);
		dest.writeInt(this.type);
		dest.writeString(this.title);
		// Nested objects are written by their own writeToParcel with flags 0. A null event or
		// photo is stored as a null marker and comes back as null.
		dest.writeParcelable(this.event, 0);
		dest.writeParcelable(this.photo, 0);
		dest.writeString(this.createTime);
	}

	public static final Parcelable.Creator<ZibitBanner> CREATOR = new Parcelable.Creator<ZibitBanner>() {
		@Override
		public ZibitBanner createFromParcel(Parcel source) {
			return new ZibitBanner(source);
		}

		@Override
		public ZibitBanner[] newArray(int size) {
			return new ZibitBanner[size];
		}
	};
}
