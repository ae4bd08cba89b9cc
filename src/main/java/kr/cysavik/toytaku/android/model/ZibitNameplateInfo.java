/*
 * Describes a nameplate choice with its text and shadow colors, image resource, status icon,
 * purchase state and required level, and moves between components as a Parcelable. The color
 * getters turn stored strings into Android color ints. getDefault builds a nameplate with id 0
 * whose colors equal the getters' fallbacks for null. Instances sort with purchased items first,
 * as ZibitLikeImageInfo does.
 */
package kr.cysavik.toytaku.android.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import kr.cysavik.toytaku.android.protocol.ZibitResource;

public class ZibitNameplateInfo implements Parcelable, Comparable<ZibitNameplateInfo> {

	public int id;
	public String name;
	public String textColor;
	public String textShadowColor;
	public ZibitResource resource;
	public ZibitResource statusIcon;
	public int isPurchased;
	public int usableLevel;

	public ZibitNameplateInfo() {

	}

	public static final Parcelable.Creator<ZibitNameplateInfo> CREATOR = new Parcelable.Creator<ZibitNameplateInfo>() {
		public ZibitNameplateInfo createFromParcel(Parcel in) {
			return new ZibitNameplateInfo(in);
		}

		public ZibitNameplateInfo[] newArray(int size) {
			return new ZibitNameplateInfo[size];
		}
	};

	/**
	 * Only null falls back to "#1e1e1e". A nine-character value has its last two digits moved to
	 * the front, so "#1e1e1eff" is parsed as "#ff1e1e1e"; other lengths go to Color.parseColor as
	 * they are.
	 */
	public int getTextColor() {
		if (textColor == null) {
			return Color.parseColor("#1e1e1e");
		} else if (textColor.length() == 9) {
			StringBuffer sb = new StringBuffer(textColor);
			sb.insert(1, textColor.charAt(7));
			sb.insert(2, textColor.charAt(8));
			return Color.parseColor(sb.substring(0, 9));
		} else {
			return Color.parseColor(textColor);
		}
	}

	/**
	 * Uses the same conversion as getTextColor, with white as the fallback for null.
	 */
	public int getShadowColor() {
		if (textShadowColor == null) {
			return Color.parseColor("#ffffff");
		} else if (textShadowColor.length() == 9) {
			StringBuffer sb = new StringBuffer(textShadowColor);
			sb.insert(1, textShadowColor.charAt(7));
			sb.insert(2, textShadowColor.charAt(8));
			return Color.parseColor(sb.substring(0, 9));
		} else {
			return Color.parseColor(textShadowColor);
		}
	}

	/**
	 * The base address comes from the toytaku.api system property when it is set, or otherwise
	 * from the built-in default, and the path is "/resources/" plus the key. statusIcon stays null
	 * and usableLevel stays 0, so isUsable is true for any non-negative level.
	 */
	public static ZibitNameplateInfo getDefault() {
		ZibitNameplateInfo defaultNameplate = new ZibitNameplateInfo();
		defaultNameplate.id = 0;
		defaultNameplate.textShadowColor = "#ffffff";
		defaultNameplate.textColor = "#1e1e1e";
		ZibitResource resource = new ZibitResource();
		resource.key = "itemtitlebar0001.png";
		// The setting "toytaku.api" that points ZibitAPI at another server serves this file too.
		resource.url = System.getProperty("toytaku.api", "https://s3.amazonaws.com/toytaku") + "/resources/" + resource.key;
		defaultNameplate.resource = resource;

		return defaultNameplate;
	}

	/**
	 * Reads in the same order writeToParcel writes. The ZibitResource class loader is passed so
	 * the nested parcelables can be instantiated.
	 */
	protected ZibitNameplateInfo(Parcel in) {
		id = in.readInt();
		textColor = in.readString();
		textShadowColor = in.readString();
		resource = (ZibitResource) in.readParcelable(ZibitResource.class.getClassLoader());
		statusIcon = (ZibitResource) in.readParcelable(ZibitResource.class.getClassLoader());
		isPurchased = in.readInt();
		usableLevel = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * writeString and writeParcelable accept null, so missing colors or resources come back as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(textColor);
		dest.writeString(textShadowColor);
		dest.writeParcelable(resource, 0);
		dest.writeParcelable(statusIcon, 0);
		dest.writeInt(isPurchased);
		dest.writeInt(usableLevel);
	}

	@Override
	public String toString() {
		return "ZibitNameplateInfo [id=" + id + ", name=" + name + ", textColor=" + textColor + ", textShadowColor="
				+ textShadowColor + ", resource=" + resource + ", statusIcon=" + statusIcon + ", isPurchased="
				+ isPurchased + "]";
	}

	/**
	 * Higher isPurchased sorts first, and equal values compare as 0, so a stable sort keeps their
	 * relative order.
	 */
	@Override
	public int compareTo(ZibitNameplateInfo another) {
		if (isPurchased > another.isPurchased) {
			return -1;
		} else if (isPurchased < another.isPurchased) {
			return 1;
		} else {
			return 0;
		}

	}

	public boolean isUsable(int userLevel) {
		return userLevel >= usableLevel;
	}
}
