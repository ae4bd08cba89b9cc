package kr.cysavik.toytaku.android.protocol;

/**
 * Per-category summary of a user's items (uploaded or liked).
 */
public class ZibitItemSummaryInfo extends ZibitAPIInfo {
	public int categoryId;
	public int itemCount;
	public ZibitPhoto mainItemPhoto;
}
