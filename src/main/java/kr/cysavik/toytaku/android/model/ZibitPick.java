/*
 * Holds one picked entry as a plain data object: its id, title, related item and photo, creation
 * time as text, and a titlebar flag.
 */
package kr.cysavik.toytaku.android.model;

import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;

public class ZibitPick {

	public int id;

	public String title;

	public ZibitItem item;

	public ZibitPhoto photo;

	public String createTime;

	public boolean isTitlebar;

	@Override
	public String toString() {
		return "ZibitPick [id=" + id + ", title=" + title + ", item=" + item + ", photo=" + photo + ", createTime="
				+ createTime + "]";
	}
}
