package kr.cysavik.toytaku.util;

public class StringUtil {

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}
}
