/*
 * Holds one account's data as plain public fields: points, linked profile objects, email, linked
 * social ids and names, and paired recent and read ids for three feeds.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitAccount extends ZibitAPIInfo {
	public int id;
	public int point;
	public ZibitStat stat;
	public ZibitUser user;
	public ZibitUserDetail userDetail;
	public ZibitNotice alarm;
	public String email;
	public int hasPassword;
	
	public String facebookId;
	public String facebookName;
	public String twitterId;
	public String twitterName;
	
	public int myFeedRecentId;
	public int followFeedRecentId;
	public int myGuestbookRecentId;
	
	public int myFeedReadId;
	public int followFeedReadId;
	public int myGuestbookReadId;
}
