/*
 * Holds one item's full set of fields, but passes only id, name, webUrl, desc and mainPhoto
 * through an Android Parcel. equals and hashCode both depend on id alone, so collections can find
 * or de-duplicate items by id.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import kr.cysavik.toytaku.android.model.ZibitLikeImageInfo;
import kr.cysavik.toytaku.android.model.ZibitNameplateInfo;

public class ZibitItem extends ZibitAPIInfo implements Parcelable {
	public int id;
	public int categoryId;
	public String name;
	public String location;
	public String desc;
	public ZibitPhoto mainPhoto;
	public List<ZibitPhoto> photos;
	public List<ZibitNode> tagNodes;
	public String createTime;
	public String updateTime;
	public String purchaseDate;
	public String price;
	public ZibitSellerProduct product;
	public ZibitSeller seller;
	public int likeCount;
	public int commentCount;
	public int score;
	public ZibitUser writer;
	public List<Integer> ratings;
	public int userScore;
	public String rating;
	public ZibitNameplateInfo namePlateInfo;
	public ZibitLikeImageInfo likeImageInfo;
	public String webUrl;
	public int status;
    public int mainPhotoIconType;
	
	/**
	 * This constructor is public. It reads the same five fields that writeToParcel writes, in the
	 * same order, and every other field stays at its default.
	 */
	public ZibitItem(Parcel parcel) {
		this.id = parcel.readInt();
		this.name = parcel.readString();
		this.webUrl = parcel.readString();
		this.desc = parcel.readString();
		this.mainPhoto = parcel.readParcelable(ZibitPhoto.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.webUrl);
		dest.writeString(this.desc);
		dest.writeParcelable(this.mainPhoto, 0);
	}

	public static final Parcelable.Creator<ZibitItem> CREATOR = new Parcelable.Creator<ZibitItem>() {
		@Override
		public ZibitItem createFromParcel(Parcel source) {
			return new ZibitItem(source);
		}

		@Override
		public ZibitItem[] newArray(int size) {
			return new ZibitItem[size];
		}
	};

	/**
	 * Computes 31 * 1 + id, so id 5 hashes to 36, and equal ids always give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		return prime * result + id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a plain ZibitItem, even
		// when the ids match.
		if (getClass() != obj.getClass())
			return false;
		ZibitItem other = (ZibitItem) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
