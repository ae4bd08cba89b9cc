/*
 * Keeps the app's settings and cached server data as a process-wide singleton backed by one
 * private SharedPreferences file, and holds shared in-memory state that screens read and change
 * directly. initialize builds the one instance and runs init, which loads the account, achievement
 * maps, category and interest lists, recent-item and recent-talk maps and event banners from
 * stored JSON; getInstance returns null until then. Simple values are written straight through
 * with commit, while structured data is turned to JSON with Gson on write and parsed back on read
 * or on first use. The update methods replace the in-memory copy, persist it and rebuild any
 * lookup maps derived from it.
 */
package kr.cysavik.toytaku.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.RootFragmentActivity;
import kr.cysavik.toytaku.android.SearchPopupActivity;
import kr.cysavik.toytaku.android.model.ZibitAchievementPointTuple;
import kr.cysavik.toytaku.android.protocol.ZibitAccount;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.protocol.ZibitCategoryInfo;
import kr.cysavik.toytaku.android.protocol.ZibitEventBanner;
import kr.cysavik.toytaku.android.protocol.ZibitFeed;
import kr.cysavik.toytaku.android.protocol.ZibitInterestInfo;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitRecentItemInfo;
import kr.cysavik.toytaku.android.protocol.ZibitRecentTalkInfo;
import kr.cysavik.toytaku.android.protocol.ZibitResource;
import kr.cysavik.toytaku.android.protocol.ZibitTalkResourceInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateKeyValueInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.protocol.ZibitUserDetail;
import kr.cysavik.toytaku.util.GZLog;

public class ZibitPref {
    /**
     * The single instance, created once by initialize; it stays null until initialize has been
     * called.
     */
    private static ZibitPref instance;

    /**
     * Activities collected for other screens to finish later; it starts empty and this class never
     * adds to it or reads it.
     */
    public List<Activity> shouldFinishedActivites;
    private String clientId;
    /**
     * Opened lazily by getPref, so it needs context and clientId to be set first.
     */
    private SharedPreferences pref;
    /**
     * One editor shared by every setter; each setter commits at once, so edits don't pile up
     * waiting for a later commit.
     */
    private SharedPreferences.Editor editor;
    /**
     * The signed-in account, parsed from stored JSON by initAccount; isLogin treats null as signed
     * out.
     */
    public ZibitAccount account;
    public List<ZibitFeed> feeds;
    public List<ZibitEventBanner> eventBannerInfos;
    public Context context;
    /**
     * Recent-talk entries keyed by board id, loaded from stored JSON and written back after each
     * change so read markers survive restarts.
     */
    public Map<Integer, ZibitRecentTalkInfo> recentTalkInfoMap;
    /**
     * Recent-item entries keyed by category id, handled the same way as the talk map.
     */
    public Map<Integer, ZibitRecentItemInfo> recentItemInfoMap;
    /**
     * Every achievement keyed by id, built from the stored full list; it stays null until a list
     * has been stored.
     */
    public SparseArray<ZibitAchievementInfo> totalAchievementMap;
    /**
     * The signed-in user's completed achievements keyed by id; clearAccount sets it to null.
     */
    public SparseArray<ZibitAchievementInfo> completionAchievementMap;
    public List<ZibitCategoryInfo> categoryInfos;
    public List<ZibitInterestInfo> interestInfos;
    /**
     * Flat lookup of every category and subcategory by cid, rebuilt from categoryInfos each time
     * the list changes.
     */
    public SparseArray<ZibitCategoryInfo> categoryInfoMap;
    public SparseArray<ZibitInterestInfo> interestInfoMap;
    public int userInfoMeasureWidth;
    public int statisticsFullGraphWidth;
    /**
     * Cached copy of the stored talk resource data, filled on first read by getTalkResourceInfo.
     */
    private ZibitTalkResourceInfo talkResourceInfo;
    /**
     * In-memory copy of the stored holding window in seconds, read once in the constructor and
     * kept in step by setCategoryNewMarkHoldingSec.
     */
    public int categoryNewMarkHoldingSec;
    public boolean userLikeOrDislikeSomething;
    /**
     * Queue of achievement point entries; clearAccount empties it on sign-out.
     */
    public LinkedList<ZibitAchievementPointTuple> achievementGoldTupleQueue;
    public TokenCachingStrategy facebookCachingStrategy;
    public ZibitItem itemToShow;
    public RootFragmentActivity rootFragmentActivity;
    public SearchPopupActivity searchPopupActivity;
    public ZibitEventBanner mainPopupInfo;
    /**
     * Number of event categories in the last list given to updateCategoryInfos; it is also the
     * index where the "all" entry is inserted.
     */
    public int eventCategoryCount;
    public Calendar bannerRotatedDate;
    public int bannerPosition;
    public boolean isReal;

    public ZibitItem itemToEdit;

    static public int versionCode;

    /**
     * The null check runs outside the lock, so two threads may each create an editor, and the last
     * one stored wins.
     */
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            synchronized (ZibitPref.class) {
                editor = getPref().edit();
            }
        }

        return editor;
    }

    /**
     * Loads the preferences file named by clientId in private mode on first use; every getter and
     * setter goes through here or through getEditor.
     */
    private SharedPreferences getPref() {
        if (pref == null) {
            synchronized (ZibitPref.class) {
                pref = context.getSharedPreferences(clientId, Activity.MODE_PRIVATE);
            }
        }

        return pref;
    }

    /**
     * Private so that only initialize can build the instance; the order matters because the
     * holding-seconds read below needs context and clientId already set.
     */
    private ZibitPref(Context context) {
        this.context = context;
        this.clientId = "Zibit";
        this.shouldFinishedActivites = new ArrayList<Activity>();
        // Reads the stored holding window, or 43200 seconds (12 hours) when none is stored, so the
        // new-mark checks work before anything else sets it.
        this.categoryNewMarkHoldingSec = getCategoryNewMarkHoldingSec();
        this.achievementGoldTupleQueue = new LinkedList<ZibitAchievementPointTuple>();

        PackageInfo pi = null;
        try {
            // Looks up the package named by a string resource and records its versionCode as the
            // stored minimum version, overwriting any earlier value on every start.
            pi = context.getPackageManager().getPackageInfo(context.getString(R.string.PACKAGE_INFO), 0);
            if (pi != null) {
                setMinVersion("" + pi.versionCode);
            } else {
                setMinVersion("0");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null until initialize has run, so callers depend on initialize being called early,
     * for example at app start.
     */
    static public ZibitPref getInstance() {
        return instance;
    }

    /**
     * initAccount runs first because initCompletionAchievementMap checks isLogin and reads
     * account; initCategoryInfos and initInterestInfos also build their lookup maps.
     */
    private void init() {
        GZLog.d("ZibitPref.init() called!!");
        initAccount();
        initTotalAchievementMap();
        initCompletionAchievementMap();
        initCategoryInfos();
        initInterestInfos();
        initRecentItemInfoMap();
        initRecentTalkInfoMap();
        initEventBannerInfos();
        this.facebookCachingStrategy = new SharedPreferencesTokenCachingStrategy(context);
    }

    /**
     * Persists the account as JSON under "AccountInfo" before swapping the in-memory copy, so
     * initAccount restores the same account on the next start.
     */
    public void setAccount(ZibitAccount account) {
        Gson gson = new Gson();
        String accountJson = gson.toJson(account);
        setAccountJson(accountJson);
        this.account = account;
    }

    /**
     * Removes the stored account and the feed counters, so isExistNewFeed afterwards compares 0
     * with 0 and returns false; guestbook counters and other settings are kept.
     */
    public void clearAccount() {
        getEditor().remove("AccountInfo").commit();
        getEditor().remove("RecentMyFeedId").commit();
        getEditor().remove("RecentFollowFeedId").commit();
        getEditor().remove("MyFeedRecentId").commit();
        getEditor().remove("MyFeedReadId").commit();
        getEditor().remove("FollowFeedRecentId").commit();
        getEditor().remove("FollowFeedReadId").commit();
        // Drops the in-memory account data too, so isLogin returns false straight away.
        this.feeds = null;
        this.account = null;
        this.completionAchievementMap = null;
        achievementGoldTupleQueue.clear();
        userLikeOrDislikeSomething = false;
    }

    /**
     * Signed in means only that an account object is held in memory, whether set or restored from
     * storage.
     */
    public boolean isLogin() {
        return account != null;
    }

    public void setNeedLoginToViewContents(boolean needLoginToViewContents) {
        getEditor().putBoolean("needLoginToViewContents", needLoginToViewContents).commit();
    }

    public boolean isNeedLoginToViewContents() {
        return getPref().getBoolean("needLoginToViewContents", false);
    }

    public void setStoreImageWhenUploadItem(boolean storeImageWhenUploadItem) {
        getEditor().putBoolean("StoreImageWhenUploadItem", storeImageWhenUploadItem).commit();
    }

    public boolean isStoreImageWhenUploadItem() {
        // Defaults to true, so images are stored when no choice has been saved.
        return getPref().getBoolean("StoreImageWhenUploadItem", true);
    }

    public void setStoreImageWhenTakePhoto(boolean storeImageWhenTakePhoto) {
        getEditor().putBoolean("StoreImageWhenTakePhoto", storeImageWhenTakePhoto).commit();
    }

    public boolean isStoreImageWhenTakePhoto() {
        return getPref().getBoolean("StoreImageWhenTakePhoto", true);
    }

    /*
     * 튜토리얼 본 여부를 초기화하는 함수
     */
    public void resetTutorial() {
        // Writes the "showTutorial" key read by getShowTutorial; getWatchedTutorial reads the
        // separate "Tutorial" key.
        getEditor().putBoolean("showTutorial", true).commit();
    }

    /*
     * 튜토리얼 본 여부를 저장하는 함수
     */
    public void setWatchedTutorial() {
        getEditor().putBoolean("Tutorial", true).commit();
    }

    /*
     * 튜토리얼 본 여부를 리턴
     */
    public boolean getWatchedTutorial() {
        return getPref().getBoolean("Tutorial", false);
    }

    public void setPackageVer(String packageVer) {
        getEditor().putString("PackageVer", packageVer).commit();
    }

    public String getPackageVersion() {
        // Returns "0" when no package version has been stored.
        return getPref().getString("PackageVer", "0");
    }


    /*
     * 업적 공개 여부
     */
    public void setAchievementPublic(boolean isPublic) {
        getEditor().putBoolean("AchievementPublic", isPublic).commit();
    }

    public boolean isAchievementPublic() {
        // Achievements count as public until the user turns that off.
        return getPref().getBoolean("AchievementPublic", true);
    }


    /*
     * 업적 정보 관련 함수
     */
    public void setAchievementsVersion(String version) {
        getEditor().putString("AchievementsVersion", version).commit();
    }

    public String getAchievementsVersion() {
        // An empty string means no achievement list version has been stored yet.
        return getPref().getString("AchievementsVersion", "");
    }

    public void setTotalAchievementJson(String achievementInfo) {
        getEditor().putString("TotalAchievementJson", achievementInfo).commit();
    }

    public String getTotalAchievementJson() {
        // Null means no full achievement list has been saved; initTotalAchievementMap then keeps
        // its current map.
        return getPref().getString("TotalAchievementJson", null);
    }

    /*
     * 유저 정보 관련 함수
     */
    public void setAccountJson(String json) {
        getEditor().putString("AccountInfo", json).commit();
    }

    public String getAccountJson() {
        return getPref().getString("AccountInfo", null);
    }

    public void setStoredRecentItemInfoMap(String recentItemInfoMapJson) {
        getEditor().putString("StoredRecentItemInfoMap", recentItemInfoMapJson).commit();
    }

    public void setStoredRecentTalkInfoMap(String json) {
        getEditor().putString("StoredRecentTalkInfoMap", json).commit();
    }

    /* NoticeFeed Ver */
    public void setNoticeFeed(long ver) {
        getEditor().putLong("NoticeFeed", ver).commit();
    }

    public long getNoticeFeed() {
        // Returns -1 when no notice feed version has been stored, which is below any version a
        // caller could store as 0 or more.
        return getPref().getLong("NoticeFeed", -1);
    }

    public void setNoticePopupKey(String key) {
        getEditor().putString("NoticePopupKey", key).commit();
    }

    public String getNoticePopupKey() {
        return getPref().getString("NoticePopupKey", "");
    }

    /**
     * Changes only the in-memory account and needs a signed-in account, since account is
     * dereferenced; the new value reaches storage only if setAccount is called afterwards.
     */
    public void setTotalPoint(int totalPoint) {
        account.point = totalPoint;
    }

    public void setItemToEdit(ZibitItem item) {
        itemToEdit = item;
    }

    public ZibitItem getItemToEdit() {
        return itemToEdit;
    }

    public String getGcmRegistrationId() {
        return getPref().getString("gcmRegistrationId", "");
    }

    public void setGcmRegistrationId(String regId) {
        getEditor().putString("gcmRegistrationId", regId).commit();
    }

    public int getVersionCode() {
        return getPref().getInt("versionCode", 0);
    }

    public void setVersionCode(int value) {
        getEditor().putInt("versionCode", value).commit();
    }

    public String getDisplayLanguage() {
        return getPref().getString("displayLanguage", "");
    }

    public void setDisplayLanguage(String value) {
        getEditor().putString("displayLanguage", value).commit();
    }

    /**
     * Each recent id is the newest id known and each read id the newest one seen; a feed counts as
     * new while recent is greater than read, for example recent 15 and read 12 gives true.
     */
    public boolean isExistNewFeed() {
        return getMyFeedRecentId() > getMyFeedReadId() || getFollowFeedRecentId() > getFollowFeedReadId();
    }

    public boolean isExistNewMyFeed() {
        return getMyFeedRecentId() > getMyFeedReadId();
    }

    public boolean isExistNewFollowingFeed() {
        return getFollowFeedRecentId() > getFollowFeedReadId();
    }

    public boolean isExistNewMyGuestbook() {
        return getMyGuestbookRecentId() > getMyGuestbookReadId();
    }

    public boolean isExistNewNoticeBoard() {
        return getPref().getBoolean("isExistNewNoticeBoard", false);
    }

    public void setExistNewNoticeBoard(boolean value) {
        getEditor().putBoolean("isExistNewNoticeBoard", value).commit();
    }
    
    public boolean isExistNewShopVersion() {
    	return getPref().getBoolean("isExistNewShopVersion", false);
    }
    
    public boolean isExistNewNewsVersion() {
    	return getPref().getBoolean("isExistNewNewsVersion", false);
    }
    
    public boolean isExistNewPlanVersion() {
    	return getPref().getBoolean("isExistNewPlanVersion", false);
    }
    
    public boolean isExistNewChannelVersion() {
    	return getPref().getBoolean("isExistNewChannelVersion", false);
    }
    
    public boolean isExistNewInfoVersion() {
    	// The info flag combines only the news and plan flags; shop and channel flags are checked
    	// on their own.
    	return isExistNewNewsVersion() || isExistNewPlanVersion();
    }
    
    public void setExistNewShopVersion(boolean value) {
    	getEditor().putBoolean("isExistNewShopVersion", value).commit();
    }
    
    public void setExistNewNewsVersion(boolean value) {
    	getEditor().putBoolean("isExistNewNewsVersion", value).commit();
    }
    
    public void setExistNewPlanVersion(boolean value) {
    	getEditor().putBoolean("isExistNewPlanVersion", value).commit();
    }
    
    public void setExistNewChannelVersion(boolean value) {
    	getEditor().putBoolean("isExistNewChannelVersion", value).commit();
    }

    public void readExistEveryNewFeed() {
        // Marks both feeds as read by copying each recent id into its read id, so isExistNewFeed
        // then returns false until a larger recent id is stored.
        this.setMyFeedReadId(this.getMyFeedRecentId());
        this.setFollowFeedReadId(this.getFollowFeedRecentId());
    }

    public void readExistMyFeed() {
        this.setMyFeedReadId(this.getMyFeedRecentId());
    }

    public void readExistFollowingFeed() {
        this.setFollowFeedReadId(this.getFollowFeedRecentId());
    }

    public void readExistMyGuestbook() {
        this.setMyGuestbookReadId(this.getMyGuestbookRecentId());
    }

    public int getMyFeedRecentId() {
        return getPref().getInt("MyFeedRecentId", 0);
    }

    public void setMyFeedRecentId(int value) {
        getEditor().putInt("MyFeedRecentId", value).commit();
    }

    public int getMyFeedReadId() {
        return getPref().getInt("MyFeedReadId", 0);
    }

    public void setMyFeedReadId(int value) {
        getEditor().putInt("MyFeedReadId", value).commit();
    }

    public int getFollowFeedRecentId() {
        return getPref().getInt("FollowFeedRecentId", 0);
    }

    public void setFollowFeedRecentId(int value) {
        getEditor().putInt("FollowFeedRecentId", value).commit();
    }

    public int getMyGuestbookRecentId() {
        return getPref().getInt("MyGuestbookRecentId", 0);
    }

    public void setMyGuestbookRecentId(int value) {
        getEditor().putInt("MyGuestbookRecentId", value).commit();
    }

    public int getMyGuestbookReadId() {
        return getPref().getInt("MyGuestbookReadId", 0);
    }

    public void setMyGuestbookReadId(int value) {
        getEditor().putInt("MyGuestbookReadId", value).commit();
    }

    public int getFollowFeedReadId() {
        return getPref().getInt("FollowFeedReadId", 0);
    }

    public void setFollowFeedReadId(int value) {
        getEditor().putInt("FollowFeedReadId", value).commit();
    }

    public String getNaverSearchUrl() {
        // Falls back to a string resource when the server has not stored a search URL.
        return getPref().getString("NaverSearchUrl", context.getString(R.string.NAVER_SEARCH_URL));
    }

    public void setNaverSearchUrl(String value) {
        getEditor().putString("NaverSearchUrl", value).commit();
    }

    public String getNaverSearchNo() {
        return getPref().getString("NaverSearchNo", "");
    }

    public void setNaverSearchNo(String value) {
        getEditor().putString("NaverSearchNo", value).commit();
    }

    public long getAppFirstUseDateTimestamp() {
        // Zero means no first-use time has been stored.
        return getPref().getLong("appFirstUseDateTimestamp", 0);
    }

    public void setAppFirstUseDateTimestamp(long value) {
        getEditor().putLong("appFirstUseDateTimestamp", value).commit();
    }

    public int getAppUseCount() {
        return getPref().getInt("appUseCount", 0);
    }

    public void setAppUseCount(int value) {
        getEditor().putInt("appUseCount", value).commit();
    }

    public boolean getAppRatingFinished() {
        return getPref().getBoolean("appRatingFinished", false);
    }

    public void setAppRatingFinished(boolean value) {
        getEditor().putBoolean("appRatingFinished", value).commit();
    }

    public String getAppRatingTitle() {
        return getPref().getString("appRatingTitle", context.getString(R.string.APP_RATING_TITLE));
    }

    public void setAppRatingTitle(String value) {
        getEditor().putString("appRatingTitle", value).commit();
    }

    public String getAppRatingMessage() {
        return getPref().getString("appRatingMessage", context.getString(R.string.APP_RATING_MESSAGE));
    }

    public void setAppRatingMessage(String value) {
        getEditor().putString("appRatingMessage", value).commit();
    }

    public long getAppRatingRemindClickDateTimestamp() {
        return getPref().getLong("appRatingRemindClickDateTimestamp", 0);
    }

    public void setAppRatingRemindClickDateTimestamp(long value) {
        getEditor().putLong("appRatingRemindClickDateTimestamp", value).commit();
    }

    public boolean getAppRatingRequestReviewPoint() {
        return getPref().getBoolean("appRatingRequestReviewPoint", false);
    }

    public void setAppRatingRequestReviewPoint(boolean value) {
        getEditor().putBoolean("appRatingRequestReviewPoint", value).commit();
    }

    public int getAppRatingPromptUseCount() {
        // Defaults to 20 uses before the rating prompt when no value is stored.
        return getPref().getInt("appRatingPromptUseCount", 20);
    }

    public void setAppRatingPromptUseCount(int value) {
        getEditor().putInt("appRatingPromptUseCount", value).commit();
    }

    public int getAppRatingPromptSecond() {
        // Defaults to 172800 seconds, that is 48 hours.
        return getPref().getInt("appRatingPromptSecond", 172800);
    }

    public void setAppRatingPromptSecond(int value) {
        getEditor().putInt("appRatingPromptSecond", value).commit();
    }

    public int getAppRatingRemindSecond() {
        // Defaults to 86400 seconds, that is 24 hours.
        return getPref().getInt("appRatingRemindSecond", 86400);
    }

    public void setAppRatingRemindSecond(int value) {
        getEditor().putInt("appRatingRemindSecond", value).commit();
    }

    public String getAppRatingReviewUrl() {
        return getPref().getString("appRatingReviewUrl", context.getString(R.string.APP_RATING_REVIEW_URL));
    }

    public void setAppRatingReviewUrl(String value) {
        getEditor().putString("appRatingReviewUrl", value).commit();
    }

    public String getMinVersion() {
        // An empty string means no minimum version is stored; the constructor normally fills it
        // from the package versionCode.
        return getPref().getString("MinVersion", "");
    }

    public void setMinVersion(String minVersion) {
        getEditor().putString("MinVersion", minVersion).commit();
    }

    /**
     * Returns null when nothing is stored; the same read-and-parse pattern is used for the shop,
     * news, plan and channel versions below.
     */
    public ZibitUpdateKeyValueInfo getNoticeBoardInfo() {
        ZibitUpdateKeyValueInfo noticeBoardInfo = null;
        String noticeBoardInfoJson = getPref().getString("NoticeBoardInfo", null);
        if (noticeBoardInfoJson != null) {
            noticeBoardInfo = new Gson().fromJson(noticeBoardInfoJson, ZibitUpdateKeyValueInfo.class);
        }
        return noticeBoardInfo;
    }

    public void setNoticeBoardInfo(ZibitUpdateKeyValueInfo noticeBoard) {
        // Serializes with an explicit type token; each of the version setters below stores its
        // object the same way under its own key.
        String noticeBoardJson = new Gson().toJson(noticeBoard, new TypeToken<ZibitUpdateKeyValueInfo>() {
        }.getType());
        getEditor().putString("NoticeBoardInfo", noticeBoardJson).commit();
    }

    public ZibitUpdateKeyValueInfo getShopVersion() {
    	ZibitUpdateKeyValueInfo shopVersion = null;
    	String shopVersionJson = getPref().getString("shopVersion", null);
        if (shopVersionJson != null) {
        	shopVersion = new Gson().fromJson(shopVersionJson, ZibitUpdateKeyValueInfo.class);
        }
        return shopVersion;
    }

    public void setShopVersion(ZibitUpdateKeyValueInfo shopVersion) {
        String shopVersionJson = new Gson().toJson(shopVersion, new TypeToken<ZibitUpdateKeyValueInfo>() {
        }.getType());
        getEditor().putString("shopVersion", shopVersionJson).commit();
    }

    public ZibitUpdateKeyValueInfo getNewsVersion() {
    	ZibitUpdateKeyValueInfo newsVersion = null;
    	String newsVersionJson = getPref().getString("newsVersion", null);
        if (newsVersionJson != null) {
        	newsVersion = new Gson().fromJson(newsVersionJson, ZibitUpdateKeyValueInfo.class);
        }
        return newsVersion;
    }

    public void setNewsVersion(ZibitUpdateKeyValueInfo newsVersion) {
        String newsVersionJson = new Gson().toJson(newsVersion, new TypeToken<ZibitUpdateKeyValueInfo>() {
        }.getType());
        getEditor().putString("newsVersion", newsVersionJson).commit();
    }

    public ZibitUpdateKeyValueInfo getPlanVersion() {
    	ZibitUpdateKeyValueInfo planVersion = null;
    	String planVersionJson = getPref().getString("planVersion", null);
        if (planVersionJson != null) {
        	planVersion = new Gson().fromJson(planVersionJson, ZibitUpdateKeyValueInfo.class);
        }
        return planVersion;
    }

    public void setPlanVersion(ZibitUpdateKeyValueInfo planVersion) {
        String planVersionJson = new Gson().toJson(planVersion, new TypeToken<ZibitUpdateKeyValueInfo>() {
        }.getType());
        getEditor().putString("planVersion", planVersionJson).commit();
    }

    public ZibitUpdateKeyValueInfo getChannelVersion() {
    	ZibitUpdateKeyValueInfo channelVersion = null;
    	String channelVersionJson = getPref().getString("channelVersion", null);
    	if (channelVersionJson != null) {
    		channelVersion = new Gson().fromJson(channelVersionJson, ZibitUpdateKeyValueInfo.class);
    	}
    	return channelVersion;
    }
    
    public void setChannelVersion(ZibitUpdateKeyValueInfo channelVersion) {
    	String channelVersionJson = new Gson().toJson(channelVersion, new TypeToken<ZibitUpdateKeyValueInfo>() {
    	}.getType());
    	getEditor().putString("channelVersion", channelVersionJson).commit();
    }
    
    public String getCategoryVersion() {
        // Defaults to "0" when no category version has been stored.
        return getPref().getString("CategoryVer", "0");
    }

    public void setCategoryVersion(String ver) {
        getEditor().putString("CategoryVer", ver).commit();
    }

    public void setTalkCategoryInfo(List<ZibitRecentTalkInfo> talkCategoryInfos) {
        String tokenJson = new Gson().toJson(talkCategoryInfos, new TypeToken<List<ZibitRecentTalkInfo>>() {
        }.getType());
        getEditor().putString("TalkCategoryInfos", tokenJson).commit();
    }

    public List<ZibitRecentTalkInfo> getTalkCategoryInfos() {
        String tokenJson = getPref().getString("TalkCategoryInfos", null);
        // Starts as an empty list so callers get an empty list, not null, when nothing is stored.
        List<ZibitRecentTalkInfo> talkCategoryInfos = new ArrayList<ZibitRecentTalkInfo>();
        if (tokenJson != null) {
            talkCategoryInfos = new Gson().fromJson(tokenJson, new TypeToken<List<ZibitRecentTalkInfo>>() {
            }.getType());
        }
        return talkCategoryInfos;
    }

    public int getCategorySize() {
        // Goes through getCategoryInfos, so the list is loaded from storage when it has not been
        // loaded yet.
        return this.getCategoryInfos().size();
    }
    
    /**
     * Keeps the given list as the in-memory list and modifies it in place, so the caller's list
     * also gains the "all" entry.
     */
    public void updateCategoryInfos(List<ZibitCategoryInfo> categoryInfos) {
    	this.categoryInfos = categoryInfos;
    	eventCategoryCount = 0;
    	// Counts event categories over the whole list; for example with two event categories the
    	// "all" entry is inserted at index 2, giving [E1, E2, All, A, B] when the events come
    	// first.
    	for(ZibitCategoryInfo categoryInfo : categoryInfos) {
    		if (categoryInfo.isEvent()) {
    			eventCategoryCount++;
    		}
    	}		
    	// The synthetic "all" entry uses cid 0 and a localized title, and it is stored with the
    	// rest, so a later getCategoryInfos returns it without adding it again.
    	ZibitCategoryInfo totalCategory = new ZibitCategoryInfo();
    	totalCategory.cid = 0;
    	totalCategory.name = context.getString(R.string.CATEOGRY_SELECT_VIEW_ALL_BUTTON_TITLE);
    	
    	categoryInfos.add(eventCategoryCount, totalCategory);
    	
    	String categoryInfosJson = new Gson().toJson(categoryInfos, new TypeToken<List<ZibitCategoryInfo>>() {
        }.getType());
        getEditor().putString("CategoryInfos", categoryInfosJson).commit();
        // Rebuilds the cid lookup so that getCategoryTitle and getCategoryResoruce see the new
        // list and the "all" entry.
        this.initCategoryInfosToMap();
    }

    /**
     * Parses the stored JSON only when no list is held; Gson returns null for the empty-string
     * default, which is replaced by an empty list.
     */
    private List<ZibitCategoryInfo> getCategoryInfos() {
        if (categoryInfos == null) {
            String categoryInfosJson = getPref().getString("CategoryInfos", "");
            categoryInfos = new Gson().fromJson(categoryInfosJson, new TypeToken<List<ZibitCategoryInfo>>() {
            }.getType());
            if (categoryInfos == null || categoryInfos.size() == 0) {
                categoryInfos = new ArrayList<ZibitCategoryInfo>();
            }
        }
        return categoryInfos;
    }

    public String getMainPopupVer() {
        return getPref().getString("mainPopupVer", "0");
    }

    public void setMainPopupVer(String value) {
        getEditor().putString("mainPopupVer", value).commit();
    }

    public String getEventBannerVer() {
        return getPref().getString("eventBannerVer", "0");
    }

    public void setEventBannerVer(String value) {
        getEditor().putString("eventBannerVer", value).commit();
    }

    /**
     * An empty list clears both memory and storage, so eventBannerInfos is null, not empty,
     * whenever there are no banners.
     */
    public void updateEventBannerInfos(List<ZibitEventBanner> eventBannerInfos) {
    	if (eventBannerInfos.size() == 0) {
        	this.eventBannerInfos = null;
        	getEditor().remove("eventBannerInfos").commit();
    	} else {
    		this.eventBannerInfos = eventBannerInfos;
    		String categoryInfosJson = new Gson().toJson(eventBannerInfos, new TypeToken<List<ZibitEventBanner>>() {}.getType());
    		getEditor().putString("eventBannerInfos", categoryInfosJson).commit();
    	}
    }

    private void initEventBannerInfos() {
        // Gson gives null for the empty-string default, so eventBannerInfos stays null when no
        // banners are stored, matching updateEventBannerInfos.
        String categoryInfosJson = getPref().getString("eventBannerInfos", "");
        eventBannerInfos = new Gson().fromJson(categoryInfosJson, new TypeToken<List<ZibitEventBanner>>() {}.getType());
    }
    
    public ZibitEventBanner getMainPopupInfo() {
        // With nothing stored the parse yields null, so storage is read again on every call until
        // a popup is set.
        if (mainPopupInfo == null) {
            String infoJson = getPref().getString("mainPopupInfo", "");
            mainPopupInfo = new Gson().fromJson(infoJson, new TypeToken<ZibitEventBanner>() {}.getType());
        }
        return mainPopupInfo;
    }
    
    public void updateMainPopupInfo(ZibitEventBanner mainPopupInfo) {
    	this.mainPopupInfo = mainPopupInfo;
        // Putting a null string through SharedPreferences removes the key, so getMainPopupInfo
        // then returns null.
        if (mainPopupInfo == null) {
        	getEditor().putString("mainPopupInfo", null).commit();
        } else {
        	String infoJson = new Gson().toJson(mainPopupInfo, new TypeToken<ZibitEventBanner>() {
        	}.getType());
        	getEditor().putString("mainPopupInfo", infoJson).commit();
        }
    }
    
    public String getInterestVer() {
        return getPref().getString("interestVer", "0");
    }

    public void setInterestVer(String ver) {
        getEditor().putString("interestVer", ver).commit();
    }

    /**
     * Loads interests from storage when none are held, then builds the id lookup from them.
     */
    public void initInterestInfos() {
        this.interestInfos = this.getInterestInfos();
        this.initInterestInfosToMap();
    }

    public int getInterestInfosSize() {
        return this.getInterestInfos().size();
    }

    private List<ZibitInterestInfo> getInterestInfos() {
        if (interestInfos == null) {
            String interestInfosJson = getPref().getString("interestInfos", "");
            interestInfos = new Gson().fromJson(interestInfosJson, new TypeToken<List<ZibitInterestInfo>>() {
            }.getType());
            if (interestInfos == null || interestInfos.size() == 0) {
                interestInfos = new ArrayList<ZibitInterestInfo>();
            }
        }
        return interestInfos;
    }

    public void updateInterestInfos(List<ZibitInterestInfo> interestInfos) {
        this.interestInfos = interestInfos;

        String interestInfosJson = new Gson().toJson(interestInfos, new TypeToken<List<ZibitInterestInfo>>() {
        }.getType());
        getEditor().putString("interestInfos", interestInfosJson).commit();
        this.initInterestInfosToMap();
    }

    public void initInterestInfosToMap() {
        // A new map is created each time, so entries for ids no longer in the list do not remain.
        interestInfoMap = new SparseArray<ZibitInterestInfo>();
        convertInterestInfosToMap(interestInfos);
    }

    private void convertInterestInfosToMap(List<ZibitInterestInfo> infos) {
        for (ZibitInterestInfo info : infos) {
            interestInfoMap.put(info.id, info);
        }
    }
    
    /*
     * 톡 리소스 관련 함수 
     */
    public String getTalkResourceVer() {
    	return getPref().getString("TalkResourceVer", "0");
    }
    
    public void setTalkResourceVer(String talkResourceVer) {
    	getEditor().putString("TalkResourceVer", talkResourceVer).commit();
    }
    
    /**
     * Persists first and then caches, so the next getTalkResourceInfo returns this object without
     * parsing.
     */
    public void updateTalkResourceInfo(ZibitTalkResourceInfo talkResourceInfo) {
    	setTalkResourceInfo(talkResourceInfo);
    	this.talkResourceInfo = talkResourceInfo;
    }
    
    public ZibitTalkResourceInfo getTalkResourceInfo() {
    	if (talkResourceInfo == null) {
        	String talkResourceInfoJson = getPref().getString("TalkResourceInfo", null);
        	if (talkResourceInfoJson == null) {
        		// Returns null without caching, so each later call reads storage again until data
        		// is stored.
        		return null;
        	}
    		talkResourceInfo = new Gson().fromJson(talkResourceInfoJson, ZibitTalkResourceInfo.class);
    	}
    	return talkResourceInfo;
    }
    
    public void setTalkResourceInfo(ZibitTalkResourceInfo talkResourceInfo) {
    	String talkResourceInfoJson = new Gson().toJson(talkResourceInfo, ZibitTalkResourceInfo.class);
    	getEditor().putString("TalkResourceInfo", talkResourceInfoJson).commit();
    }
    
    /*
     * 친구 초대 관련 함수
     */
    public void setRecallFriendInviteMessage(String message) {
        getEditor().putString("recallFriendInviteMessage", message).commit();
    }

    public String getRecallFriendInviteMessage() {
        // Each invite getter falls back to its own string resource when the server has not stored
        // a value.
        return getPref().getString("recallFriendInviteMessage", context.getString(R.string.INVITE_DEFAULT_MESSAGE));
    }

    public void setRecallFriendFacebookInviteMessage(String message) {
        getEditor().putString("recallFriendFacebookInviteMessage", message).commit();
    }

    public String getRecallFriendFacebookInviteMessage() {
        return getPref().getString("recallFriendFacebookInviteMessage", context.getString(R.string.INVITE_FACEBOOK_DEFAULT_MESSAGE));
    }

    public void setRecallFriendInviteCommonUrl(String url) {
        getEditor().putString("recallFriendInviteCommonUrl", url).commit();
    }

    public String getRecallFriendInviteCommonUrl() {
        return getPref().getString("recallFriendInviteCommonUrl", context.getString(R.string.INVITE_COMMON_URL));
    }

    public void setRecallFriendInviteIosUrl(String value) {
        getEditor().putString("recallFriendInviteIosUrl", value).commit();
    }

    public String getRecallFriendInviteIosUrl() {
        return getPref().getString("recallFriendInviteIosUrl", context.getString(R.string.INVITE_IOS_URL));
    }

    public void setRecallFriendInviteAndroidUrl(String value) {
        getEditor().putString("recallFriendInviteAndroidUrl", value).commit();
    }

    public String getRecallFriendInviteAndroidUrl() {
        return getPref().getString("recallFriendInviteAndroidUrl", context.getString(R.string.INVITE_ANDROID_URL));
    }

    /**
     * Like setTotalPoint, this changes only the in-memory account and needs account to be
     * non-null.
     */
    public void setUser(ZibitUser user) {
        account.user = user;
    }

    public void setUserDetail(ZibitUserDetail userDetail) {
        account.userDetail = userDetail;
    }

    /**
     * Serializes the account's achievements so initCompletionAchievementMap can parse them as a
     * list of ZibitAchievementInfo; it needs userDetail to be non-null and returns null when there
     * are no achievements.
     */
    private String getCompletionAchievementJson() {
        String completionAchievementJson = null;

        if (account.userDetail.achievements != null) {
            completionAchievementJson = new Gson().toJson(account.userDetail.achievements);
        }
        return completionAchievementJson;
    }

    public void initTotalAchievementMap() {
        String totalAchievementJson = getTotalAchievementJson();
        // When no list is stored the old map is kept, which stays null on a fresh install.
        if (totalAchievementJson != null) {
            SparseArray<ZibitAchievementInfo> totalAchievementMap = new SparseArray<ZibitAchievementInfo>();
            List<ZibitAchievementInfo> totalAchievementInfos = new Gson().fromJson(totalAchievementJson, new TypeToken<List<ZibitAchievementInfo>>() {
            }.getType());
            // A later entry with the same id replaces an earlier one in the map.
            for (ZibitAchievementInfo achievementInfo : totalAchievementInfos) {
                totalAchievementMap.put(achievementInfo.id, achievementInfo);
            }
            this.totalAchievementMap = totalAchievementMap;
        }
    }

    public void initCompletionAchievementMap() {
        // When signed out or without achievements the old map is kept; clearAccount is what sets
        // it to null.
        if (isLogin()) {
            String completionAchievementJson = getCompletionAchievementJson();
            if (completionAchievementJson != null) {
                SparseArray<ZibitAchievementInfo> completionAchievementMap = new SparseArray<ZibitAchievementInfo>();
                List<ZibitAchievementInfo> completionAchievementInfos = new Gson().fromJson(completionAchievementJson, new TypeToken<List<ZibitAchievementInfo>>() {
                }.getType());
                for (ZibitAchievementInfo completionAchievementInfo : completionAchievementInfos) {
                    completionAchievementMap.put(completionAchievementInfo.id, completionAchievementInfo);
                }
                this.completionAchievementMap = completionAchievementMap;
            }
        }
    }

    public void initAccount() {
        String accountJson = getAccountJson();
        if (accountJson != null) {
            // Restores the account saved by setAccount; with nothing stored, account stays null
            // and isLogin returns false.
            account = new Gson().fromJson(accountJson, ZibitAccount.class);
        }
    }

    public void initRecentItemInfoMap() {
        Map<Integer, ZibitRecentItemInfo> recentItemInfoMap = this.getRecentItemInfoMap();
        this.recentItemInfoMap = recentItemInfoMap;
    }

    public void initRecentTalkInfoMap() {
        Map<Integer, ZibitRecentTalkInfo> recentTalkInfoMap = this.getRecentTalkInfoMap();
        this.recentTalkInfoMap = recentTalkInfoMap;
    }

    public Map<Integer, ZibitRecentTalkInfo> getRecentTalkInfoMap() {
        // The "{}" default parses to an empty map, so the map is never null after init; Gson turns
        // the JSON object's string keys back into Integer keys.
        String recentTalkInfoMapJson = getPref().getString("StoredRecentTalkInfoMap", "{}");
        return new Gson().fromJson(recentTalkInfoMapJson, new TypeToken<Map<Integer, ZibitRecentTalkInfo>>() {
        }.getType());
    }

    public Map<Integer, ZibitRecentItemInfo> getRecentItemInfoMap() {
        String recentItemInfoMapJson = getPref().getString("StoredRecentItemInfoMap", "{}");
        return new Gson().fromJson(recentItemInfoMapJson, new TypeToken<Map<Integer, ZibitRecentItemInfo>>() {
        }.getType());
    }

    /**
     * Saves the whole in-memory map, including readId values set by setWatchedItemCategory.
     */
    public void storeRecentItemInfoMap() {
        setStoredRecentItemInfoMap(new Gson().toJson(recentItemInfoMap));
    }

    public void storeRecentTalkInfoMap() {
        setStoredRecentTalkInfoMap(new Gson().toJson(recentTalkInfoMap));
    }


    /**
     * Merges server data by category id: new ids are inserted as given, and known ids get their id
     * and time updated while their readId is kept, so read state survives refreshes.
     */
    public void updateRecentItemInfoMap(List<ZibitRecentItemInfo> recentItemInfos) {
        for (ZibitRecentItemInfo recentItemInfo : recentItemInfos) {
            // Needs initRecentItemInfoMap to have run, since recentItemInfoMap is dereferenced.
            ZibitRecentItemInfo currentItemInfo = recentItemInfoMap.get(recentItemInfo.cid);
            if (currentItemInfo == null) {
                recentItemInfoMap.put(recentItemInfo.cid, recentItemInfo);
            } else {
                currentItemInfo.id = recentItemInfo.id;
                currentItemInfo.time = recentItemInfo.time;
            }
        }

        storeRecentItemInfoMap();
    }

    /**
     * The same merge as for items, keyed by board id.
     */
    public void updateRecentTalkInfoMap(List<ZibitRecentTalkInfo> recentTalkInfos) {
        for (ZibitRecentTalkInfo recentTalkInfo : recentTalkInfos) {
            ZibitRecentTalkInfo currentTalkInfo = recentTalkInfoMap.get(recentTalkInfo.boardId);
            if (currentTalkInfo == null) {
                recentTalkInfoMap.put(recentTalkInfo.boardId, recentTalkInfo);
            } else {
                currentTalkInfo.id = recentTalkInfo.id;
                currentTalkInfo.time = recentTalkInfo.time;
            }
        }

        storeRecentTalkInfoMap();
    }

    /**
     * Watched, meaning no new mark, when there is no entry, when the latest id has been read, or
     * when the latest post is older than the holding window; for example id 10 with readId 7
     * inside the window gives false.
     */
    public boolean isWatchedItemCategory(int itemCategoryId) {
        ZibitRecentItemInfo recentItemInfo = recentItemInfoMap.get(itemCategoryId);
        return recentItemInfo == null
                || recentItemInfo.id <= recentItemInfo.readId
                || !isWithInHoldingTime(recentItemInfo.time);
    }

    /**
     * Marks everything up to the current latest id as read and persists the map even when the
     * category has no entry.
     */
    public void setWatchedItemCategory(int itemCategoryId) {
        ZibitRecentItemInfo recentItemInfo = recentItemInfoMap.get(itemCategoryId);
        if (recentItemInfo != null) {
            recentItemInfo.readId = recentItemInfo.id;
        }

        storeRecentItemInfoMap();
    }

    /**
     * The same rule as isWatchedItemCategory, applied to talk boards.
     */
    public boolean isWatchedTalkBoard(int boardId) {
        ZibitRecentTalkInfo recentTalkInfo = recentTalkInfoMap.get(boardId);
        return recentTalkInfo == null
                || recentTalkInfo.id <= recentTalkInfo.readId
                || !isWithInHoldingTime(recentTalkInfo.time);
    }

    public void setWatchedTalkBoard(int boardId) {
        ZibitRecentTalkInfo recentTalkInfo = recentTalkInfoMap.get(boardId);
        if (recentTalkInfo != null) {
            recentTalkInfo.readId = recentTalkInfo.id;
        }
        storeRecentTalkInfoMap();
    }

    /**
     * Stores the full list, rebuilds both achievement maps from it and only then records the
     * version, so the version is saved only after the data it describes.
     */
    public void updateTotalAchievement(String version, List<ZibitAchievementInfo> achs) {
        String achsStr = new Gson().toJson(achs);
        GZLog.d("save achs = " + achsStr);
        setTotalAchievementJson(achsStr);
        initTotalAchievementMap();
        initCompletionAchievementMap();
        setAchievementsVersion(version);
    }

    /**
     * True when the given time is no more than categoryNewMarkHoldingSec seconds before now; for
     * example 50000 seconds ago against the 43200 default gives false.
     */
    private boolean isWithInHoldingTime(String inputTimeStamp) {
        try {
            if (TimeUtils.getInstance().getTodayBySeconds() - TimeUtils.getInstance().getSeconds(inputTimeStamp) <= categoryNewMarkHoldingSec) {
                return true;
            }
        } catch (ParseException e) {
            // A timestamp that cannot be parsed counts as outside the window, so nothing is marked
            // new.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The second null check inside the lock stops two threads that passed the first check from
     * each creating an instance; init runs inside the lock, right after construction.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (ZibitPref.class) {
                if (instance == null) {
                    instance = new ZibitPref(context);
                    instance.init();
                }
            }
        }
    }

    /**
     * Flattens the tree depth-first so subcategories can be found by cid as well; a later node
     * with the same cid replaces an earlier one.
     */
    private void convertCategoryInfosToToMap(List<ZibitCategoryInfo> categoryInfos) {
        for (ZibitCategoryInfo categoryInfo : categoryInfos) {
            categoryInfoMap.put(categoryInfo.cid, categoryInfo);
            if (categoryInfo.subcategories != null) {
                convertCategoryInfosToToMap(categoryInfo.subcategories);
            }
        }
    }

    /**
     * Creates a fresh map before filling it, so stale cids from an older list are dropped.
     */
    public void initCategoryInfosToMap() {
        categoryInfoMap = new SparseArray<ZibitCategoryInfo>();
        convertCategoryInfosToToMap(this.categoryInfos);
    }

    private SparseArray<ZibitCategoryInfo> getCategoryMap() {
        if (categoryInfoMap == null) {
            convertCategoryInfosToToMap(this.categoryInfos);
        }
        return categoryInfoMap;
    }

    /**
     * Dereferences the node directly, so the id has to be in the category map.
     */
    public String getCategoryTitle(int categoryId) {
        ZibitCategoryInfo node = getCategoryNodeById(categoryId);
        return node.name;
    }

    /**
     * Returns null both for an unknown category id and for a category without an icon.
     */
    public ZibitResource getCategoryResoruce(int categoryId) {
        ZibitCategoryInfo node = getCategoryNodeById(categoryId);
        if (node == null) {
            return null;
        }
        if (node.icon != null) {
            return node.icon;
        }
        return null;
    }

    private ZibitCategoryInfo getCategoryNodeById(int categoryId) {
        SparseArray<ZibitCategoryInfo> categoryInfoMap = getCategoryMap();
        ZibitCategoryInfo node = categoryInfoMap.get(categoryId);
        return node;
    }

    /**
     * Loads the list from storage when it is not held, then builds the cid lookup from it.
     */
    public void initCategoryInfos() {
        this.categoryInfos = this.getCategoryInfos();
        this.initCategoryInfosToMap();
    }

    public void setDeviceWidth(int deviceWidth) {
        getEditor().putInt("DeviceWidth", deviceWidth).commit();
    }

    public int getDeviceWidth() {
        return getPref().getInt("DeviceWidth", 0);
    }

    public void setDeviceHeight(int deviceHeight) {
        getEditor().putInt("DeviceHeight", deviceHeight).commit();
    }

    public int getDeviceHeight() {
        return getPref().getInt("DeviceHeight", 0);
    }

    public int getMaxTextureSize() {
        return getPref().getInt("MaxTextureSize", 0);
    }

    public void setMaxTextureSize(int size) {
        getEditor().putInt("MaxTextureSize", size).commit();
    }

    public void setCategoryNewMarkHoldingSec(int sec) {
        // Updates the in-memory copy used by isWithInHoldingTime as well as storage, so the new
        // window applies straight away.
        this.categoryNewMarkHoldingSec = sec;
        getEditor().putInt("CategoryNewMarkHoldingSec", sec).commit();
    }

    public int getCategoryNewMarkHoldingSec() {
        return getPref().getInt("CategoryNewMarkHoldingSec", 43200);
    }

    public void setNotiSound(int soundId) {
        getEditor().putInt("NotiSound", soundId).commit();
    }

    public int getNotiSound() {
        // The default is a raw sound resource id, so the stored value is a resource id as well.
        return getPref().getInt("NotiSound", R.raw.noti_sound4);
    }

    public void setPrevActivity(String activity) {
        getEditor().putString("prevActivity", activity).commit();
    }

    public String getPrevActivity() {
        return getPref().getString("prevActivity", "");
    }

    public void setNoticePopupContent(String value) {
        getEditor().putString("NoticePopupContent", value).commit();
    }

    public String getNoticePopupContent() {
        return getPref().getString("NoticePopupContent", null);
    }

    public void setDensity(float density) {
        getEditor().putFloat("Density", density).commit();
    }

    public float getDensity() {
        // Zero means no density has been stored.
        return getPref().getFloat("Density", 0);
    }
	
    public void setShowTutorial(boolean showTutorial) {
        getEditor().putBoolean("showTutorial", showTutorial).commit();
    }
	
    public boolean getShowTutorial() {
        // Defaults to true, so the tutorial shows until this key is set to false; resetTutorial
        // sets it back to true.
        return getPref().getBoolean("showTutorial", true);
    }
}
