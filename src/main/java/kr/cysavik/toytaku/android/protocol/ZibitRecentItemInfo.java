/*
 * Plain holder for cid, id, time and readId; id starts at -1, readId at 0, and toString omits
 * readId.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitRecentItemInfo {
	public int cid;
	public int id = -1;
	public String time;
	
	public ZibitRecentItemInfo() {
		
	}
	
	public ZibitRecentItemInfo(int cid) {
		this.cid = cid;
	}
	
	@Override
	public String toString() {
		return "ZibitRecentItemInfo [cid=" + cid + ", id=" + id + ", time=" + time + "]";
	}

	public int readId;
}
