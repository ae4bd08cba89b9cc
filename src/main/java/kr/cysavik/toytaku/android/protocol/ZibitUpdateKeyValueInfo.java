/*
 * Carries one update-info key and up to five string values between screens through a Parcel, as
 * showForceUpdatePopup does with an Intent extra. The Parcel constructor must read the six strings
 * in the same order writeToParcel writes them (key, then value1 to value5), so adding or moving a
 * field means changing both methods together.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key of the update info. What value1-value5 hold depends on the key (e.g. VERSION_INFO_A:
 * minimum version, popup title, message, url).
 */
public class ZibitUpdateKeyValueInfo extends ZibitAPIInfo implements Parcelable {
	public String key;
	public String value1;
	public String value2;
	public String value3;
	public String value4;
	public String value5;

	public ZibitUpdateKeyValueInfo() {
	}

	/**
	 * Reads back in the order of writeToParcel; any mismatch would shift every value into the
	 * wrong field.
	 */
	protected ZibitUpdateKeyValueInfo(Parcel in) {
		key = in.readString();
		value1 = in.readString();
		value2 = in.readString();
		value3 = in.readString();
		value4 = in.readString();
		value5 = in.readString();
	}

	public static final Creator<ZibitUpdateKeyValueInfo> CREATOR = new Creator<ZibitUpdateKeyValueInfo>() {
		@Override
		public ZibitUpdateKeyValueInfo createFromParcel(Parcel in) {
			return new ZibitUpdateKeyValueInfo(in);
		}

		@Override
		public ZibitUpdateKeyValueInfo[] newArray(int size) {
			return new ZibitUpdateKeyValueInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(value1);
		dest.writeString(value2);
		dest.writeString(value3);
		dest.writeString(value4);
		dest.writeString(value5);
	}
}
