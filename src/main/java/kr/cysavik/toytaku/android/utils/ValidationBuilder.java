package kr.cysavik.toytaku.android.utils;

import android.text.TextUtils;

/**
 * Chained input checks. The first failing check throws an IllegalArgumentException carrying its
 * message, so callers show e.getMessage().
 */
public class ValidationBuilder
{
	private static final ValidationBuilder instance = new ValidationBuilder();

	public static ValidationBuilder getInstance() {
		return instance;
	}

	public ValidationBuilder isNotEmpty(String message, String... values) {
		for (String value : values) {
			if (TextUtils.isEmpty(value)) {
				throw new IllegalArgumentException(message);
			}
		}
		return this;
	}

	/**
	 * Length of value at least min.
	 */
	public ValidationBuilder greaterThanOrEqual(String message, int min, String value) {
		if (value.length() < min) {
			throw new IllegalArgumentException(message);
		}
		return this;
	}

	/**
	 * Length of value at most max.
	 */
	public ValidationBuilder lessThanOrEqual(String message, int max, String value) {
		if (value.length() > max) {
			throw new IllegalArgumentException(message);
		}
		return this;
	}

	public ValidationBuilder sameString(String message, String a, String b) {
		if (!a.equals(b)) {
			throw new IllegalArgumentException(message);
		}
		return this;
	}
}
