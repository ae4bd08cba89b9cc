/*
 * Describes one photo in a post being composed: its position, server id, address, caption,
 * main-photo flag and references to the views that show it. It moves between components as a
 * Parcelable. setCaption records in captionUpdated whether the caption has been changed through
 * it.
 */
package kr.cysavik.toytaku.android.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemPostPhotoInfo implements Parcelable {

	public int index;
	public int photoId;
	public String url;
	public Uri uri;
	public String caption;
	public LinearLayout itemImageAddDescriptionWrapper;
	public FrameLayout itemImageWrapper;
	public LinearLayout layout;
	public TextView itemImageDescription;
	public RelativeLayout itemImageScrollWrapper;
	public boolean captionUpdated;
	public boolean isMainPhoto;;

	public String getUrlWithoutScheme() {
		return url.replace("file://", "").replace("http://", "");
	}

	@Override
	public String toString() {
		return "ItemPostPhotoInfo [index=" + index + ", photoId=" + photoId
				+ "]";
	}

	/**
	 * captionUpdated only ever turns on here. Null to "a", "a" to "b" and "a" to null each set it,
	 * while "a" to "a" or null to null leave it as it was.
	 */
	public void setCaption(String caption) {
		// checking update
		if (caption != null && !caption.equals(this.caption)) {
			this.captionUpdated = true;
			// previous value was null
		} else if (this.caption != null && caption == null) {
			this.captionUpdated = true;
		}
		this.caption = caption;
	}

	public ItemPostPhotoInfo() {
		this.index = 0;
		this.photoId = 0;
		this.uri = null;
		this.url = null;
		this.caption = null;
		this.captionUpdated = false;
		this.isMainPhoto = false;
	}

	public static final Parcelable.Creator<ItemPostPhotoInfo> CREATOR = new Parcelable.Creator<ItemPostPhotoInfo>() {
		public ItemPostPhotoInfo createFromParcel(Parcel in) {
			return new ItemPostPhotoInfo(in);
		}

		public ItemPostPhotoInfo[] newArray(int size) {
			return new ItemPostPhotoInfo[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. uri is rebuilt from url rather
	 * than parcelled, and the view references are not carried, so they are null after
	 * unparcelling.
	 */
	protected ItemPostPhotoInfo(Parcel in) {
		this.index = in.readInt();
		this.photoId = in.readInt();
		if (in.readByte() == 1) {
			this.url = in.readString();
			this.uri = Uri.parse(this.url);
		}

		if (in.readByte() == 1) {
			this.caption = in.readString();
		}

		this.captionUpdated = in.readByte() == 1;
		this.isMainPhoto = in.readByte() == 1;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeInt(photoId);

		if (this.url != null) {
			dest.writeByte((byte) 1);
			dest.writeString(this.url);
		} else {
			dest.writeByte((byte) 0);
		}

		if (this.caption != null) {
			dest.writeByte((byte) 1);
			dest.writeString(this.caption);
		} else {
			dest.writeByte((byte) 0);
		}

		dest.writeByte((byte) (this.captionUpdated ? 1 : 0));
		dest.writeByte((byte) (this.isMainPhoto ? 1 : 0));

	}
}
