/*
 * Plain holder for boardId, id, time and readId; id starts at -1, readId at 0, and toString omits
 * readId.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitRecentTalkInfo {
	public int boardId;
	public int id = -1;
	public String time;
	
	public ZibitRecentTalkInfo() {
		
	}
	
	public ZibitRecentTalkInfo(int boardId) {
		this.boardId = boardId;
	}

	@Override
	public String toString() {
		return "ZibitRecentTalkInfo [boardId=" + boardId + ", id=" + id + ", time=" + time + "]";
	}

	public int readId;
}
