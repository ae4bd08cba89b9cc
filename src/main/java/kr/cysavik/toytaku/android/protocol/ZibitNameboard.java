/*
 * Defines sixteen title-bar item constants numbered 0 to 15, with NAMEBOARD_COUNT equal to their
 * count, and a lookup from category id to a nameboard icon resource id.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitNameboard {
	public final static int ITEM_TITLE_BAR_0 = 0;
	public final static int ITEM_TITLE_BAR_1 = 1;
	public final static int ITEM_TITLE_BAR_2 = 2;
	public final static int ITEM_TITLE_BAR_3 = 3;
	public final static int ITEM_TITLE_BAR_4 = 4;
	public final static int ITEM_TITLE_BAR_5 = 5;
	public final static int ITEM_TITLE_BAR_6 = 6;
	public final static int ITEM_TITLE_BAR_7 = 7;
	public final static int ITEM_TITLE_BAR_8 = 8;
	public final static int ITEM_TITLE_BAR_9 = 9;
	public final static int ITEM_TITLE_BAR_10 = 10;
	public final static int ITEM_TITLE_BAR_11 = 11;
	public final static int ITEM_TITLE_BAR_12 = 12;
	public final static int ITEM_TITLE_BAR_13 = 13;
	public final static int ITEM_TITLE_BAR_14 = 14;
	public final static int ITEM_TITLE_BAR_15 = 15;

	/**
	 * Equal to the highest ITEM_TITLE_BAR constant plus one.
	 */
	public final static int NAMEBOARD_COUNT = 16;

	////////////////////////////////////////////////////////////////////////////////////
	// 명패아이콘
	public static int getNameBoardIconResID(int categoryId)
	{
		int nameBoardIconId = -1;
		// The switch holds only a default branch, so every categoryId, negatives included, leaves
		// the result at -1.
		switch(categoryId)
		{
			default:
				break;
		}

		return nameBoardIconId;
	}
}
