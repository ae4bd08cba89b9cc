/*
 * Holds a score and its ratingId as plain int fields.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitRating extends ZibitAPIInfo {
	public int score;
	public int ratingId;
}
