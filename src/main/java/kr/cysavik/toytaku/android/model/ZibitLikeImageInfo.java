/*
 * Describes a like-image choice with its resource, status icon, purchase state, required level and
 * colors, and turns the stored color strings into Android color ints. Instances sort with
 * purchased items first.
 */
package kr.cysavik.toytaku.android.model;

import android.graphics.Color;

import kr.cysavik.toytaku.android.protocol.ZibitResource;

public class ZibitLikeImageInfo implements Comparable<ZibitLikeImageInfo> {

	public int id;
	public String name;
	public ZibitResource resource;
	public ZibitResource statusIcon;
	public int isPurchased;
	public int usableLevel;
	public String textColor;
	public String backgroundColor;

	/**
	 * A null or empty textColor is replaced with white and written back into the field. For a
	 * nine-character value, "#11223380" becomes "#811223380" after the first insert and
	 * "#8011223380" after the second, and its first nine characters, "#80112233", are parsed.
	 */
	public int getTextColor() {
		if (textColor == null || (textColor != null && textColor.isEmpty())) {
			textColor = "#ffffff";
		}

		// "#RRGGBBAA" is turned into "#AARRGGBB"
		if (textColor.length() == 9) {
			StringBuffer sb = new StringBuffer(textColor);
			sb.insert(1, textColor.charAt(7));
			sb.insert(2, textColor.charAt(8));
			return Color.parseColor(sb.substring(0, 9));
		}

		return Color.parseColor(textColor);
	}

	/**
	 * Returns 0, a fully transparent color, when backgroundColor is null or empty; otherwise it
	 * converts the string the same way getTextColor does.
	 */
	public int getBackgroundColor() {
		int color = 0;
		if (backgroundColor != null && (backgroundColor == null || !backgroundColor.isEmpty())) {
			if (backgroundColor.length() == 9) {
				StringBuffer sb = new StringBuffer(backgroundColor);
				sb.insert(1, backgroundColor.charAt(7));
				sb.insert(2, backgroundColor.charAt(8));
				color = Color.parseColor(sb.substring(0, 9));
			} else {
				color = Color.parseColor(backgroundColor);
			}
		}
		return color;
	}

	@Override
	public String toString() {
		return "ZibitLikeImageInfo [id=" + id + ", name=" + name + ", resource=" + resource + ", statusIcon="
				+ statusIcon + ", isPurchased=" + isPurchased + ", textColor=" + textColor + ", backgroundColor="
				+ backgroundColor + "]";
	}

	/**
	 * Orders by isPurchased in descending order: an item with 1 comes before one with 0, and equal
	 * values compare as 0.
	 */
	@Override
	public int compareTo(ZibitLikeImageInfo another) {
		if (isPurchased > another.isPurchased) {
			return -1;
		} else if (isPurchased < another.isPurchased) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * The check is inclusive, so userLevel 3 with usableLevel 3 is usable.
	 */
	public boolean isUsable(int userLevel) {
		return userLevel >= usableLevel;
	}
}
