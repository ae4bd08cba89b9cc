/*
 * Bundles every kind of payload one reply can hold as public fields: lists, single objects,
 * version strings, plain strings and counts. No method here fills or checks them. Any field left
 * unset stays null, or 0 for the ints, so readers must test before use.
 */
package kr.cysavik.toytaku.android.protocol;

import java.util.List;

import kr.cysavik.toytaku.android.model.ZibitLikeImageInfo;
import kr.cysavik.toytaku.android.model.ZibitNameplateInfo;
import kr.cysavik.toytaku.android.model.ZibitPick;

public class ZibitResultInfo extends ZibitAPIInfo {
	public String nextRequestKey;
	public List<ZibitUserInfo> userInfos;
	public List<ZibitUser> users;
	public List<ZibitShopInfo> shopInfos;
	public List<ZibitEvent> events;
	public List<ZibitAchievementInfo> achievementInfos;
	public List<ZibitCategoryInfo> categoryInfos;
	public List<ZibitNameplateInfo> nameplateInfos;
	public List<ZibitInterestInfo> interestInfos;
	public ZibitTalkResourceInfo talkResourceInfo;
	public List<ZibitEventBanner> eventBannerInfos;
	/**
	 * A list of ZibitResource, each giving a url, a key and an md5.
	 */
	public List<ZibitResource> packageInfos;
	public ZibitEventBanner mainPopupInfo;
	public List<ZibitMedia> medias;
	public List<ZibitItem> items;
	public List<ZibitFeed> feeds;
	public List<ZibitComment> comments;
	public List<ZibitTalk> talks;

	/**
	 * Version strings whose names match the collections above, such as categoryVer beside
	 * categoryInfos; nothing here compares them.
	 */
	public String achievementVer;
	public String categoryVer;
	public String interestVer;
	public String talkResourceVer;
	public String packageVer;
	public String eventBannerVer;
	public String mainPopupVer;
	
	public List<ZibitProduct> products;
	public List<ZibitSeller> sellers;
	public List<ZibitSellerProduct> sellerProducts;
	public List<ZibitShopBanner> shopBanners;
	public List<ZibitBanner> banners;
	public List<ZibitItemPhotoInfo> itemPhotoInfos;
	public List<ZibitFollowInfo> followInfos;
	public List<ZibitLikeImageInfo> likeimageInfos;
	public List<ZibitLikeInfo> likeInfos;
	public List<ZibitPick> zibitpicks;
	
	public List<ZibitNode> nodes; 

	public ZibitAccount account;
	public ZibitUser user;
	public ZibitUserDetail userDetail;
	/**
	 * A single object despite the plural name.
	 */
	public ZibitUpdateInfo updateInfos;
	public ZibitProduct product;
	public ZibitSellerProduct sellerProduct;
	public ZibitTalk talk;
	public ZibitItem item;
	public ZibitComment comment;
	public ZibitPhoto photo;
	public ZibitCollection collection;
	public ZibitEvent event;
	public ZibitChannel channel;
	public ZibitLikeInfo likeInfo;
	public ZibitFollowInfo followInfo;
	
	public String keyword;
	public String photoUrl;
	public String nickname;
	public String email;

	/**
	 * Unset ints read as 0, so 0 cannot be told apart from a missing value.
	 */
	public int flag;
	public int totalItemCount;
	public int totalMediaCount;
	public int totalUserCount;
}
