/*
 * Holds an event's id, uri, comment count and like count, and passes them through an Android
 * Parcel.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitEvent extends ZibitAPIInfo implements Parcelable {
	public int id;
	public String uri;
	public int commentCount;
	public int likeCount;

	/**
	 * The parcel order is three ints and then uri, which differs from the order of the field
	 * declarations. Follow writeToParcel, not the declarations, when adding a field.
	 */
	protected ZibitEvent(Parcel in) {
        this.id = in.readInt();
        this.commentCount = in.readInt();
        this.likeCount = in.readInt();
        this.uri = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.commentCount);
		dest.writeInt(this.likeCount);
		dest.writeString(this.uri);
	}

	public static final Parcelable.Creator<ZibitEvent> CREATOR = new Parcelable.Creator<ZibitEvent>() {
		@Override
		public ZibitEvent createFromParcel(Parcel source) {
			return new ZibitEvent(source);
		}

		@Override
		public ZibitEvent[] newArray(int size) {
			return new ZibitEvent[size];
		}
	};
}
