/*
 * Maps numeric codes to string and drawable resources: ownership status, score, tag color,
 * category level and achievement count. It also builds the display text for a feed entry and
 * routes a tap on that entry to a screen. getFeedString and onFeedClick both switch on the
 * FeedDataType derived from feed.type, but they handle different sets. A type missing from
 * onFeedClick, such as level-up or achievement, does nothing on tap. A type missing from
 * getFeedString, such as generic, yields an error marker text. Tapping an item-related entry first
 * fetches the item through ZibitAPI and opens the detail fragment in either callback.
 */
package kr.cysavik.toytaku.android.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import kr.cysavik.toytaku.android.ItemDetailActivity;
import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.UserInfoActivity;
import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.protocol.ZibitFeed;
import kr.cysavik.toytaku.android.protocol.ZibitFeed.FeedDataType;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;

public class ResourceSelector {
	/**
	 * Type 2 gives the owned text and 1 the not-owned text. Any other value gives the "none" text.
	 */
	public static String GetItemOwnershipStatusString(Context context, int type){
		
		String text = null;
		
		switch (type) {
		case 2:
			text = context.getString(R.string.ITEM_STATUS_TYPE_OWNED);
			break;
		case 1:
			text = context.getString(R.string.ITEM_STATUS_TYPE_NOT_OWNED);
			break;
		default:
			text = context.getString(R.string.ITEM_STATUS_TYPE_NONE);
			break;
		}
		
		return text;
	}
	
	/**
	 * Only type 1 gets cell_haveit. Type 2 and every other value share cell_haveit_d.
	 */
	public static int GetItemOwnershipStatusImage(Context context, int type){
		
		int imageID = -1;
		
		switch (type) {
		case 2:
			imageID = R.drawable.cell_haveit_d;
			break;
		case 1:
			imageID = R.drawable.cell_haveit;
			break;
		default:
			imageID = R.drawable.cell_haveit_d;
			break;
		}
		
		return imageID;
	}
	
	public static int GetScoreBarImage(double score){
		int imageID = -1;
		
		// The score is clamped to 0..10 first, so round below always falls in 0..6.
		if (score < 0)
			score = 0;
		
		if (score > 10)
			score = 10;
		
		double level = score;
		double maxLevel = 10;
		double imageCount = 6;
		// Scales the 0..10 score onto seven images, score00 to score06. For example, 7.5 gives
		// 7.5*6/10 = 4.5, which Math.round makes 5, selecting score05. A score of 0.8 gives 0.48,
		// which rounds to 0.
		int round = (int)Math.round((level * imageCount) / maxLevel);
		
		switch (round) {
		case 0:
			imageID = R.drawable.score00;
			break;
		case 1:
			imageID = R.drawable.score01;
			break;
		case 2:
			imageID = R.drawable.score02;
			break;
		case 3:
			imageID = R.drawable.score03;
			break;
		case 4:
			imageID = R.drawable.score04;
			break;
		case 5:
			imageID = R.drawable.score05;
			break;
		case 6:
			imageID = R.drawable.score06;
			break;
		default:
			imageID = R.drawable.score00;
			break;
		}
		
		return imageID;
	}
	
	/**
	 * The order is reversed: color 1 maps to tag03 and color 4 to tag00. Any other value,
	 * including 0, gets tag04.
	 */
	public static int getTagButtonImage(int tagColor) {
		switch (tagColor) {
		case 1:
			return R.drawable.bg_theme_tag03;
		case 2:
			return R.drawable.bg_theme_tag02;
		case 3:
			return R.drawable.bg_theme_tag01;
		case 4:
			return R.drawable.bg_theme_tag00;
		default:
			return R.drawable.bg_theme_tag04;
		}
	}
	
	public static String getFeedString(Context context, ZibitFeed feed) 
	{
		// The application context is used only to look up strings.
		context = context.getApplicationContext();
		FeedDataType feedType = FeedDataType.getTypeByInt(feed.type);
		
		// Most templates take this color as their first format argument and the nickname as their
		// second. FOLLOW, ACHIEVEMENT, LEVELUP and ZIBITPICKED take no color.
		String userNameColor = "#078BCB"; // 파랑
		
		String ret = null;
		
		switch (feedType) 
		{
		case FEED_DATA_TYPE_ITEM_LIKE: // 아이템에 좋아요
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ITEM_LIKE_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_ITEM_COMMENT: // 아이템에 댓글
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ITEM_COMMENT_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_TALK_LIKE: // 톡에 좋아요
		case FEED_DATA_TYPE_TALK_COMMENT: // 톡에 댓글
			// Talk feeds have no fixed sentence. The colored name prefix is followed by the feed's
			// own text verbatim.
			ret = context.getString(
					R.string.ANDROID_FEED_DATA_TYPE_PROFILE_NAME_PREFIX,
					userNameColor, feed.feeder.nickname) + feed.text;
			break;
		case FEED_DATA_TYPE_FOLLOW: // 유저가 팔로우 함
			ret = String.format(
					context.getString(R.string.FEED_DATA_TYPE_FOLLOW_TEXT),
					feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_ACHIEVEMENT: // Achievement 등록함
			// feed.data must parse as an integer key present in ZibitPref's totalAchievementMap.
			// Otherwise parseInt throws, or the lookup yields null and reading name fails.
			ZibitAchievementInfo achievementInfo = 
				ZibitPref.getInstance().totalAchievementMap.get(Integer.parseInt(feed.data));
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ACHIEVEMENT_TEXT),
					achievementInfo.name);
			break;
		case FEED_DATA_TYPE_ITEM_COMMENT_TO_ME: // 아이템에 있는 My 댓글에 새 덧글 등록
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ITEM_COMMENT_TO_ME_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_TALK_COMMENT_TO_ME: // Talk에 있는 My 댓글에 새 덧글 등록
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_TALK_COMMENT_TO_ME_TEXT),
					userNameColor, feed.feeder.nickname);
			break;		
		case FEED_DATA_TYPE_ITEM_COMMENT_TO_COMMENT: // 아이템에 있는 My 덧글에 새 덧글 등록
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ITEM_COMMENT_TO_COMMENT_TEXT ),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_TALK_COMMENT_TO_COMMENT: // Talk에 있는 My 덧글에 새 덧글 등록
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_TALK_COMMENT_TO_COMMENT_TEXT ),
					userNameColor, feed.feeder.nickname);
			break;		
		case FEED_DATA_TYPE_ITEM_COMMENT_LIKE: // 아이템에 있는 나의 댓글 좋아요
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_ITEM_COMMENT_LIKE_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_TALK_COMMENT_LIKE: // Talk에 있는 나의 댓글 좋아요
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_TALK_COMMENT_LIKE_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_EVENT_COMMENT_LIKE:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_EVENT_COMMENT_LIKE_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_EVENT_COMMENT_TO_ME:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_EVENT_COMMENT_TO_ME_TEXT),
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_LEVELUP: // 유저레벨 업
			// feed.data, the new level as text, is substituted into the template via getString
			// format arguments.
			ret = context.getString(R.string.FEED_DATA_TYPE_LEVEL, feed.data);
			break;
		case FEED_DATA_TYPE_ZIBITPICKED: // 집밋에 피픽
			ret = context.getString(R.string.FEED_DATA_TYPE_ZIBITPICK);
			break;
		case FEED_DATA_TYPE_FOLLOWEE_POST_ITEM:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_POST_ITEM_TEXT),										
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_FOLLOWEE_POST_TALK:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_POST_TALK_TEXT),										
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM_TEXT),										
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED_TEXT),										
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_FOLLOWEE_POPULAR:
			ret = String.format(
					context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_POPULAR_TEXT),										
					userNameColor, feed.feeder.nickname);
			break;
		case FEED_DATA_TYPE_MERGED_ITEM_LIKE:
			// feed.data holds the number of likes merged into this entry. For example, "3" gives
			// the colored name prefix plus the merged-like text filled with "3". A count of 1 or
			// less reuses the single followee-like sentence. A non-numeric value throws
			// NumberFormatException.
			int likeCount = Integer.parseInt(feed.data); 
			if (likeCount > 1) {
				ret = context.getString(
						R.string.ANDROID_FEED_DATA_TYPE_PROFILE_NAME_PREFIX,
						userNameColor, feed.feeder.nickname) + 
						context.getString(R.string.ANDROID_FEED_DATA_TYPE_MERGED_ITEM_LIKE_TEXT, 
	    					feed.data);	
			} else {
				ret = context.getString(R.string.ANDROID_FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM_TEXT,										
						userNameColor, feed.feeder.nickname);
			}
			break;
		default:
			// Unknown types return a visible marker containing the raw numeric type instead of
			// null.
			ret = "!!ERROR " + feed.type + "!!";
			break;
		}
		
		return ret;
	}
	
	/**
	 * Opens the screen matching the feed type. Item detail, event comments and user info are
	 * pushed as new center fragments. Talk and generic entries are handed to ZibitDispatchUtil as
	 * URIs. Types without a case do nothing.
	 */
	public static void onFeedClick(final RootFragmentActivity activity, final ZibitFeed feed) {
		FeedDataType feedType = FeedDataType.getTypeByInt(feed.type);
		switch (feedType) {
		
			case FEED_DATA_TYPE_ITEM_LIKE: // 아이템에 좋아요
			case FEED_DATA_TYPE_ITEM_COMMENT: // 아이템에 댓글	    	
			case FEED_DATA_TYPE_ITEM_COMMENT_TO_ME: // 아이템에 있는 My 댓글에 새 덧글 등록
			case FEED_DATA_TYPE_ITEM_COMMENT_TO_COMMENT: // 아이템에 있는 My 덧글에 새 덧글 등록		
			case FEED_DATA_TYPE_ITEM_COMMENT_LIKE: // 아이템에 있는 나의 댓글 좋아요
			case FEED_DATA_TYPE_ZIBITPICKED: // 집밋에 피픽
			case FEED_DATA_TYPE_FOLLOWEE_POST_ITEM:
			case FEED_DATA_TYPE_FOLLOWEE_LIKE_ITEM:
			case FEED_DATA_TYPE_FOLLOWEE_ZIBITPICKED:
			case FEED_DATA_TYPE_FOLLOWEE_POPULAR: // 친구들의 인기 아이템
			case FEED_DATA_TYPE_MERGED_ITEM_LIKE: // 친구들이 좋아요 누른 아이템
				// When checkLogin returns false, nothing is opened here.
				if (ZibitUtil.checkLogin(activity)) { // Login	    			
	    			// The fragment and its bundle are created before the request, so both
	    			// callbacks fill and push the same objects.
	    			final ItemDetailActivity detailActivity = new ItemDetailActivity();
	    			final Bundle args = new Bundle();
	    	    	ZibitAPI zibitAPI = new ZibitAPI(activity);
	    	    	// The item is requested by feed.targetId. The detail fragment is pushed only
	    	    	// after the request reports back.
	    	    	zibitAPI.item_item(feed.targetId, new ZibitAPI.ZibitAPIListener() {

						@Override
						public void onError(int reuqestTag, String errorMessage,
								int errorCode, Exception e) {
							// On failure only the item id is passed, not the item JSON. Both paths
							// use the same "ITEMDETAIL"+id tag.
							args.putInt("itemID", feed.targetId);
			    			detailActivity.setArguments(args);
			    			FragmentUtil.insertCenterFragment(
			    					activity.getSupportFragmentManager(), 
			    					detailActivity,
			    					"ITEMDETAIL" + feed.targetId);
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							// On success the fetched item travels to the fragment as Gson JSON
							// under ARGS_ZIBIT_ITEM_JSON.
							ZibitItem item = resultSet.info.item;
			    			Gson gson = new Gson();
			    			String itemJson = gson.toJson(item);
			    			args.putString("ARGS_ZIBIT_ITEM_JSON", itemJson);	
			    			detailActivity.setArguments(args);
			    			FragmentUtil.insertCenterFragment(
			    					activity.getSupportFragmentManager(), 
			    					detailActivity,
			    					"ITEMDETAIL" + feed.targetId);
						}
	    	    	});
				}
				
				break;
				
			case FEED_DATA_TYPE_EVENT_COMMENT_LIKE:
			case FEED_DATA_TYPE_EVENT_COMMENT_TO_ME:
				// Event comment feeds need no login check. The list is keyed by targetId and
				// tagged with it, for example "EVENT_COMMENT_LIST_42".
				EventCommentListFragment eventCommentListFragment = 
	    				new EventCommentListFragment();
	    		Bundle eventCommentBundle = new Bundle();
	    		eventCommentBundle.putInt("targetId", feed.targetId);
	        	eventCommentListFragment.setArguments(eventCommentBundle);
	        
	        	FragmentUtil.insertCenterFragment(
	    				activity.getSupportFragmentManager(), eventCommentListFragment, 
	    				"EVENT_COMMENT_LIST_" + feed.targetId);	
				break;
			case FEED_DATA_TYPE_TALK_LIKE: // 톡에 좋아요
			case FEED_DATA_TYPE_TALK_COMMENT: // 톡에 댓글
			case FEED_DATA_TYPE_TALK_COMMENT_TO_ME: // Talk에 있는 My 댓글에 새 덧글 등록
			case FEED_DATA_TYPE_TALK_COMMENT_TO_COMMENT: // Talk에 있는 My 덧글에 새 덧글 등록
			case FEED_DATA_TYPE_TALK_COMMENT_LIKE: // Talk에 있는 나의 댓글 좋아요
			case FEED_DATA_TYPE_FOLLOWEE_POST_TALK:
				String url = String.format("toytaku://talk/%d", feed.targetId);
				ZibitDispatchUtil.dispatch(activity, url);

				break;
			case FEED_DATA_TYPE_FOLLOW: // 팔로우
				if (ZibitUtil.checkLogin(activity)) { // Login
					
					// The feeder is passed as JSON under "zibitUser", and needLoading is set to
					// true. The fragment tag uses the feeder's id.
					UserInfoActivity userInfoActivity = new UserInfoActivity();
	    			Bundle bundle = new Bundle();
        			Gson gson = new Gson();
	    			String userInfoJson = gson.toJson(feed.feeder);
	    			bundle.putString("zibitUser", userInfoJson);
	    			bundle.putBoolean("needLoading", true);
	    			userInfoActivity.setArguments(bundle);
	    			FragmentUtil.insertCenterFragment(
	    					activity.getSupportFragmentManager(), 
	    					userInfoActivity,
	    					"USERINFO" + feed.feeder.id);
				}
				break;
	
			case FEED_DATA_TYPE_GENERIC:
			case FEED_DATA_TYPE_STATISTICS_ITEM_LIKE:
				// These types carry their destination in feed.uri and are dispatched as-is.
				ZibitDispatchUtil.dispatch(activity, feed.uri);
				break;
		}		
	}
	
    public static int getCategoryLevelImage(int categoryLevel) {
		
		int levelImage = 0;
		
		// Levels 1 to 3 get their own icons. Any other value, including 0 and negatives, gets
		// icon0.
		switch (categoryLevel) {
		case 1:
    		levelImage = R.drawable.theme_profile_bar_level_icon1;
    		break;
    	case 2:
    		levelImage = R.drawable.theme_profile_bar_level_icon2;
    		break;
    	case 3:
    		levelImage = R.drawable.theme_profile_bar_level_icon3;
    		break;
    	default:
    		levelImage = R.drawable.theme_profile_bar_level_icon0;
			break;
		}
		
		return levelImage;
	}
    
    public static int getMedalImage(int achievementCount) {
		
		int medalImage = 0;
		
		// Counts fall into bands of ten, and anything below 10, including negatives, gets
		// level_000. For example, 57 first passes the < 60 test and gets level_050. Exactly 100
		// gets level_100. Above 100 no branch matches, and the method returns 0.
		if (achievementCount < 10) {
			medalImage = R.drawable.level_000;
		} else if (achievementCount < 20) {
			medalImage = R.drawable.level_010;
		} else if (achievementCount < 30) {
			medalImage = R.drawable.level_020;
		} else if (achievementCount < 40) {
			medalImage = R.drawable.level_030;
		} else if (achievementCount < 50) {
			medalImage = R.drawable.level_040;
		} else if (achievementCount < 60) {
			medalImage = R.drawable.level_050;
		} else if (achievementCount < 70) {
			medalImage = R.drawable.level_060;
		} else if (achievementCount < 80) {
			medalImage = R.drawable.level_070;
		} else if (achievementCount < 90) {
			medalImage = R.drawable.level_080;
		} else if (achievementCount < 100) {
			medalImage = R.drawable.level_090;
		} else if (achievementCount == 100) {
			medalImage = R.drawable.level_100;
		} 

		return medalImage;
	}
    
    public static int get2xMedalImage(int achievementCount) {
		
		int medalImage = 0;
		
		// Uses the same bands of ten as getMedalImage, with the _b images. Above 100 it returns 0.
		if (achievementCount < 10) {
			medalImage = R.drawable.level_000_b;
		} else if (achievementCount < 20) {
			medalImage = R.drawable.level_010_b;
		} else if (achievementCount < 30) {
			medalImage = R.drawable.level_020_b;
		} else if (achievementCount < 40) {
			medalImage = R.drawable.level_030_b;
		} else if (achievementCount < 50) {
			medalImage = R.drawable.level_040_b;
		} else if (achievementCount < 60) {
			medalImage = R.drawable.level_050_b;
		} else if (achievementCount < 70) {
			medalImage = R.drawable.level_060_b;
		} else if (achievementCount < 80) {
			medalImage = R.drawable.level_070_b;
		} else if (achievementCount < 90) {
			medalImage = R.drawable.level_080_b;
		} else if (achievementCount < 100) {
			medalImage = R.drawable.level_090_b;
		} else if (achievementCount == 100) {
			medalImage = R.drawable.level_100_b;
		} 

		return medalImage;
	}
    
    public static int get4xMedalImage(int achievementCount) {
		
		int medalImage = 0;
		
		// Uses the same bands of ten as getMedalImage, with the _b4 images. Counts above 100
		// return 0.
		if (achievementCount < 10) {
			medalImage = R.drawable.level_000_b4;
		} else if (achievementCount < 20) {
			medalImage = R.drawable.level_010_b4;
		} else if (achievementCount < 30) {
			medalImage = R.drawable.level_020_b4;
		} else if (achievementCount < 40) {
			medalImage = R.drawable.level_030_b4;
		} else if (achievementCount < 50) {
			medalImage = R.drawable.level_040_b4;
		} else if (achievementCount < 60) {
			medalImage = R.drawable.level_050_b4;
		} else if (achievementCount < 70) {
			medalImage = R.drawable.level_060_b4;
		} else if (achievementCount < 80) {
			medalImage = R.drawable.level_070_b4;
		} else if (achievementCount < 90) {
			medalImage = R.drawable.level_080_b4;
		} else if (achievementCount < 100) {
			medalImage = R.drawable.level_090_b4;
		} else if (achievementCount == 100) {
			medalImage = R.drawable.level_100_b4;
		} 

		return medalImage;
	}
}
