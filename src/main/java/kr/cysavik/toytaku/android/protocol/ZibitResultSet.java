/*
 * Wraps one reply: result and error strings, nullable numeric extras and the info payload.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitResultSet extends ZibitAPIInfo {
	public String result;
	public String error;
	public Integer point;
	public Integer achievement;
	public Integer totalPoint;
	public Integer errorCode;
	public String event;
	public ZibitResultInfo info;
	
	public String _resultString;
}
