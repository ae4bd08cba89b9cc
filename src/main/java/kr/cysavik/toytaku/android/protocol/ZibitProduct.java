/*
 * Holds a shop product with its main and thumbnail photos and passes it across Parcel.
 * writeToParcel and the Parcel constructor walk the same ten fields in the same order: four ints,
 * three strings, two photos, then webUrl.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitProduct extends ZibitAPIInfo implements Parcelable {
	public int id;
	public int type;
	public int status;
	public int price;
	public String name;
	public String desc;
	public String shortDesc;
	public ZibitPhoto mainPhoto;
	public ZibitPhoto thumbnailPhoto;	
	public String webUrl;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeInt(price);
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeString(shortDesc);
		// Each photo is written with its class name, or with a null marker, so either photo can be
		// null. The constructor rebuilds them with ZibitPhoto's class loader.
		dest.writeParcelable(mainPhoto, 0);
		dest.writeParcelable(thumbnailPhoto, 0);
		dest.writeString(webUrl);
	}

	public static final Parcelable.Creator<ZibitProduct> CREATOR = new Parcelable.Creator<ZibitProduct>() {
		@Override
		public ZibitProduct createFromParcel(Parcel in) {
			return new ZibitProduct(in);
		}

		@Override
		public ZibitProduct[] newArray(int size) {
			return new ZibitProduct[size];
		}
	};

	public ZibitProduct() {
	}

	protected ZibitProduct(Parcel in) {
		id = in.readInt();
		type = in.readInt();
		status = in.readInt();
		price = in.readInt();
		name = in.readString();
		desc = in.readString();
		shortDesc = in.readString();
		mainPhoto = (ZibitPhoto) in.readParcelable(ZibitPhoto.class.getClassLoader());
		thumbnailPhoto = (ZibitPhoto) in.readParcelable(ZibitPhoto.class.getClassLoader());
		webUrl = in.readString();
	}
}
