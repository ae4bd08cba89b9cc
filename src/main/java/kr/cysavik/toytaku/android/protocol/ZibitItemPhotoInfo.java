/*
 * Links a photo to the id and name of the item it belongs to.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitItemPhotoInfo {
	public Integer itemId;
	public String itemName;
	public ZibitPhoto photo;
	
	/**
	 * Returns a placeholder whose itemId is 0 and whose name and photo are null.
	 */
	public static ZibitItemPhotoInfo getDummy() {
		ZibitItemPhotoInfo dummy = new ZibitItemPhotoInfo();
		dummy.itemId = 0;
		return dummy;
	}
}
