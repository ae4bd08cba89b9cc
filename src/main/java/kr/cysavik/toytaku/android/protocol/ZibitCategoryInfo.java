/*
 * Represents one category node in a tree, with its children in subcategories; the two helpers turn
 * raw fields into flags.
 */
package kr.cysavik.toytaku.android.protocol;

import java.util.List;

public class ZibitCategoryInfo {
	public int cid;
	public String name;
	public ZibitResource icon;
	public int isEvent;
	public String fontColor;
	public String backgroundColor;
	public List<ZibitCategoryInfo> subcategories;
	
	/**
	 * Only a null list marks a leaf, so an empty subcategories list still counts as non-terminal.
	 */
	public boolean isTerminal() {
		return (this.subcategories == null);
	}
	
	/**
	 * Only 1 counts as an event, so 0, 2 or any other value gives false.
	 */
	public boolean isEvent() {
		return (this.isEvent == 1);
	}

	@Override
	public String toString() {
		return "ZibitCategoryInfo [cid=" + cid + ", name=" + name + ", icon="
				+ icon + ", isEvent=" + isEvent + ", fontColor=" + fontColor
				+ ", backgroundColor=" + backgroundColor + ", subcategories="
				+ subcategories + "]";
	}
}
