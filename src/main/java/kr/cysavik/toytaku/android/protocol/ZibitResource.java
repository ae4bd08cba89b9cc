/*
 * Names a resource by url, key and md5 string and passes it across Parcel as three strings,
 * written and read back in that same order.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitResource implements Parcelable {
	public String url;
	public String key;
	public String md5;

	@Override
	public String toString() {
		// Prints md5 under the label checksum.
		return "ZibitResource [url=" + url + ", key=" + key + ", checksum=" + md5 + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings survive the round trip, since writeString and readString carry null.
		dest.writeString(url);
		dest.writeString(key);
		dest.writeString(md5);
	}

	public static final Parcelable.Creator<ZibitResource> CREATOR = new Parcelable.Creator<ZibitResource>() {
		@Override
		public ZibitResource createFromParcel(Parcel in) {
			return new ZibitResource(in);
		}

		@Override
		public ZibitResource[] newArray(int size) {
			return new ZibitResource[size];
		}
	};

	public ZibitResource() {
	}

	protected ZibitResource(Parcel in) {
		url = in.readString();
		key = in.readString();
		md5 = in.readString();
	}
}
