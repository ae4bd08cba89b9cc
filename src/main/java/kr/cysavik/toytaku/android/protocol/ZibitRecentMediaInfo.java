/*
 * Plain holder for type, id, time and readId; id starts at -1, readId at 0, and toString omits
 * readId.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitRecentMediaInfo {
	public int type;
	public int id = -1;
	public String time;
	
	public ZibitRecentMediaInfo() {
		
	}
	
	public ZibitRecentMediaInfo(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ZibitRecentMediaInfo [type=" + type + ", id=" + id + ", time=" + time + "]";
	}

	public int readId;
}
