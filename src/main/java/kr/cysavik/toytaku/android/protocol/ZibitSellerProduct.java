/*
 * Holds a seller's product listing, with its nested seller, and carries it across Parcel.
 * writeToParcel and the Parcel constructor walk the same twelve fields in one order, so both must
 * change together.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitSellerProduct implements Parcelable {
	public int id;
	public String modelName;
	public String brandName;
	public String desc;
	public int status;
	public int weight;
	public ZibitSeller seller;
	public String productUri;
	public String thumbnailUri;
	public String thumbnailReferer;
	public String createTime;
	public String updateTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(modelName);
		dest.writeString(brandName);
		dest.writeString(desc);
		dest.writeInt(status);
		dest.writeInt(weight);
		// writeValue writes a type tag before the seller, or a null tag, and readValue consumes
		// that tag in the constructor.
		dest.writeValue(seller);
		dest.writeString(productUri);
		dest.writeString(thumbnailUri);
		dest.writeString(thumbnailReferer);
		dest.writeString(createTime);
		dest.writeString(updateTime);
	}

	public static final Parcelable.Creator<ZibitSellerProduct> CREATOR = new Parcelable.Creator<ZibitSellerProduct>() {
		@Override
		public ZibitSellerProduct createFromParcel(Parcel in) {
			return new ZibitSellerProduct(in);
		}

		@Override
		public ZibitSellerProduct[] newArray(int size) {
			return new ZibitSellerProduct[size];
		}
	};

	public ZibitSellerProduct() {
	}

	protected ZibitSellerProduct(Parcel in) {
		id = in.readInt();
		modelName = in.readString();
		brandName = in.readString();
		desc = in.readString();
		status = in.readInt();
		weight = in.readInt();
		// readValue uses ZibitSeller's class loader to find its CREATOR and returns null if null
		// was written. The cast expects a seller or null in this slot.
		seller = (ZibitSeller) in.readValue(ZibitSeller.class.getClassLoader());
		productUri = in.readString();
		thumbnailUri = in.readString();
		thumbnailReferer = in.readString();
		createTime = in.readString();
		updateTime = in.readString();
	}
}
