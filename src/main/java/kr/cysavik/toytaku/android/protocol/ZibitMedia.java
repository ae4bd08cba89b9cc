/*
 * Carries one media record, with its nested event, photo and status icon, between Android
 * components as a Parcelable. writeToParcel flattens the fields in one fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in exactly that order, so a field added or
 * moved must change both methods at the same position.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitMedia extends ZibitAPIInfo implements Parcelable {
	public int id;
	public int published;
	public int weight;
	public int type;
	public String title;
	public String text;
	public ZibitEvent event;
	public String createTime;
	public int commentCount;
	public int likeCount;
	public ZibitPhoto photo;
	public ZibitResource statusIcon;

	@Override
	public String toString() {
		return "ZibitMedia [id=" + id + ", published=" + published + ", weight=" + weight + ", type=" + type
				+ ", title=" + title + ", text=" + text + ", event=" + event + ", createTime=" + createTime
				+ ", commentCount=" + commentCount + ", likeCount=" + likeCount + ", photo=" + photo
				+ ", statusIcon=" + statusIcon + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Twelve values in order: four ints, two strings, event, createTime, two ints, photo,
		// statusIcon. A mismatch with the constructor shifts every later read.
		dest.writeInt(id);
		dest.writeInt(published);
		dest.writeInt(weight);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeParcelable(event, 0);
		dest.writeString(createTime);
		dest.writeInt(commentCount);
		dest.writeInt(likeCount);
		dest.writeParcelable(photo, 0);
		dest.writeParcelable(statusIcon, 0);
	}

	public static final Parcelable.Creator<ZibitMedia> CREATOR = new Parcelable.Creator<ZibitMedia>() {
		@Override
		public ZibitMedia createFromParcel(Parcel in) {
			return new ZibitMedia(in);
		}

		@Override
		public ZibitMedia[] newArray(int size) {
			return new ZibitMedia[size];
		}
	};

	public ZibitMedia() {
	}

	protected ZibitMedia(Parcel in) {
		id = in.readInt();
		published = in.readInt();
		weight = in.readInt();
		type = in.readInt();
		title = in.readString();
		text = in.readString();
		// readParcelable returns null when null was written, and uses ZibitEvent's class loader to
		// find the nested CREATOR.
		event = (ZibitEvent) in.readParcelable(ZibitEvent.class.getClassLoader());
		createTime = in.readString();
		commentCount = in.readInt();
		likeCount = in.readInt();
		photo = (ZibitPhoto) in.readParcelable(ZibitPhoto.class.getClassLoader());
		statusIcon = (ZibitResource) in.readParcelable(ZibitResource.class.getClassLoader());
	}
}
