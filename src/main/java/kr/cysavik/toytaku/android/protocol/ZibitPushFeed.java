/*
 * Plain fields of one push message; targetId is a nullable Integer.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitPushFeed{
	public String action;
	public Integer targetId;
	public String title;
	public String message;
	public String photourl;
}
