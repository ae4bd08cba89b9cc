/*
 * Holds a like record's id, status, total likeCount and five separate like counts, with no
 * behaviour of its own.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitLikeInfo extends ZibitAPIInfo {
	public int id;
	public int status;
	public int likeCount;
	public int like1Count;
	public int like2Count;
	public int like3Count;
	public int like4Count;
	public int like5Count;
}
