/*
 * Describes a stored photo and builds size-specific image URLs from it. Its ints and strings cross
 * Parcel in one fixed order that writeToParcel and the Parcel constructor must share.
 */
package kr.cysavik.toytaku.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import kr.cysavik.toytaku.util.GZLog;

public class ZibitPhoto extends ZibitAPIInfo implements Parcelable {
	/**
	 * Each constant maps to a suffix in getUrl: t, q, lq, hq, s, m, l, o.
	 */
	public enum Type{
		PHOTO_DATA_TYPE_THUMBNAIL, PHOTO_DATA_TYPE_LARGE_THUMBNAIL, PHOTO_DATA_TYPE_LQ, PHOTO_DATA_TYPE_HQ,
		PHOTO_DATA_TYPE_SMALL, PHOTO_DATA_TYPE_MEDIUM, PHOTO_DATA_TYPE_LARGE, PHOTO_DATA_TYPE_ORIGIN,
	}

	public int id;
	public int width;
	public int height;
	public String secret;
	/**
	 * Parceled with the rest, but getUrl ignores it and builds from baseUrl instead.
	 */
	public String url;
	public String caption;
	public String baseUrl;
	public String ext;

	public String getUrl(Type type) {
		String postFix = "m";
		
		// Every constant has a case, so for a non-null type the initial "m" is always overwritten.
		// A null type throws NullPointerException here.
		switch (type) {
			case PHOTO_DATA_TYPE_THUMBNAIL:
				postFix = "t";
				break;
			case PHOTO_DATA_TYPE_LARGE_THUMBNAIL:
				postFix = "q";
				break;
			case PHOTO_DATA_TYPE_LQ:
				postFix = "lq";
				break;
			case PHOTO_DATA_TYPE_HQ:
				postFix = "hq";
				break;
			case PHOTO_DATA_TYPE_SMALL:
				postFix = "s";
				break;
			case PHOTO_DATA_TYPE_MEDIUM:
				postFix = "m";
				break;
			case PHOTO_DATA_TYPE_LARGE:
				postFix = "l";
				break;
			case PHOTO_DATA_TYPE_ORIGIN:
				postFix = "o";
				break;
			default:
				break;
		}

        GZLog.d("ext " + ext);

		
        // Example: baseUrl "B/", id 42, secret "abc", THUMBNAIL and ext null give
        // "B/42_abc_t.jpg", because a null ext falls back to jpg.
        String retUrl = String.format("%s%d_%s_%s.%s", baseUrl, id, secret, postFix, ext == null ? "jpg":ext);
		
		return retUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(secret);
		dest.writeString(url);
		dest.writeString(caption);
		dest.writeString(baseUrl);
		dest.writeString(ext);
	}

	public static final Parcelable.Creator<ZibitPhoto> CREATOR = new Parcelable.Creator<ZibitPhoto>() {
		@Override
		public ZibitPhoto createFromParcel(Parcel in) {
			return new ZibitPhoto(in);
		}

		@Override
		public ZibitPhoto[] newArray(int size) {
			return new ZibitPhoto[size];
		}
	};

	public ZibitPhoto() {
	}

	protected ZibitPhoto(Parcel in) {
		id = in.readInt();
		width = in.readInt();
		height = in.readInt();
		secret = in.readString();
		url = in.readString();
		caption = in.readString();
		baseUrl = in.readString();
		ext = in.readString();
	}
}
