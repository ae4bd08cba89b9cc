/*
 * Holds one channel's video fields and its tving fields, and writes them into an Android Parcel so
 * the channel can move between components. CREATOR rebuilds a channel from that Parcel through the
 * protected constructor.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ZibitChannel extends ZibitAPIInfo  implements Parcelable  {
	public int id;
	public String title;
	public String desc;
	public int videoType;
	public String videoId;
	public ZibitPhoto videoImage;
	public int showTvingBanner;

	public int tvingPrice;
	public int tvingUseDay;
	public String tvingWebUrl;
	public String contentUrl;
	
	/**
	 * Leaves every field at its default so that callers can fill the public fields directly.
	 */
	public ZibitChannel() {
	}

    /**
     * Reads id, title, desc, videoType, videoId, videoImage, showTvingBanner, tvingPrice,
     * tvingUseDay, tvingWebUrl and contentUrl in writeToParcel's order. Reordering one side
     * without the other shifts every later value.
     */
    protected ZibitChannel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.desc = in.readString();
        this.videoType = in.readInt();
        this.videoId = in.readString();
        this.videoImage = in.readParcelable(ZibitPhoto.class.getClassLoader());
        this.showTvingBanner = in.readInt();
        this.tvingPrice = in.readInt();
        this.tvingUseDay = in.readInt();
        this.tvingWebUrl = in.readString();
        this.contentUrl = in.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.title);
		dest.writeString(this.desc);
		dest.writeInt(this.videoType);
		dest.writeString(this.videoId);
		// videoImage is written by its own Parcelable code, and a null image comes back as null.
		dest.writeParcelable(this.videoImage, 0);
		dest.writeInt(this.showTvingBanner);
		dest.writeInt(this.tvingPrice);
		dest.writeInt(this.tvingUseDay);
		dest.writeString(this.tvingWebUrl);
		dest.writeString(this.contentUrl);
	}

	/**
	 * Android uses createFromParcel to rebuild one channel, and newArray to size arrays when it
	 * unparcels several.
	 */
	public static final Parcelable.Creator<ZibitChannel> CREATOR = new Parcelable.Creator<ZibitChannel>() {
		@Override
		public ZibitChannel createFromParcel(Parcel source) {
			return new ZibitChannel(source);
		}

		@Override
		public ZibitChannel[] newArray(int size) {
			return new ZibitChannel[size];
		}
	};
}
