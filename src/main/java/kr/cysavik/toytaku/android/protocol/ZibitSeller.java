/*
 * Holds a seller with its logo photo and web link and carries them across Parcel in a fixed order:
 * id, name, logo, webUrl.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitSeller extends ZibitAPIInfo implements Parcelable {
	public int id;
	public String name;
	public ZibitPhoto logo;
	public String webUrl;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		// The logo may be null, and readParcelable in the constructor returns null in that case.
		// Otherwise it uses ZibitPhoto's class loader to rebuild the logo.
		dest.writeParcelable(logo, 0);
		dest.writeString(webUrl);
	}

	public static final Parcelable.Creator<ZibitSeller> CREATOR = new Parcelable.Creator<ZibitSeller>() {
		@Override
		public ZibitSeller createFromParcel(Parcel in) {
			return new ZibitSeller(in);
		}

		@Override
		public ZibitSeller[] newArray(int size) {
			return new ZibitSeller[size];
		}
	};

	public ZibitSeller() {
	}

	protected ZibitSeller(Parcel in) {
		id = in.readInt();
		name = in.readString();
		logo = (ZibitPhoto) in.readParcelable(ZibitPhoto.class.getClassLoader());
		webUrl = in.readString();
	}
}
