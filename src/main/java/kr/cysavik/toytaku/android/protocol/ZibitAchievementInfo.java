/*
 * Describes one achievement by id, name and description, with four icon resources in big and small
 * sizes, each in a normal and a gray form.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitAchievementInfo extends ZibitAPIInfo {
	public int id;
	public String name;
	public String desc;
	public ZibitResource iconBig;
	public ZibitResource iconSmall;
	public ZibitResource iconBigGray;
	public ZibitResource iconSmallGray;
}
