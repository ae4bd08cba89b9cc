/*
 * Pairs an id field with a nested ZibitUser object.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitUserInfo extends ZibitAPIInfo {
	public int id;
	public ZibitUser user;
}
