/*
 * Holds a follow record's id and an integer status, with no behaviour of its own.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitFollowInfo extends ZibitAPIInfo {
	public int id;
	public int status;
}
