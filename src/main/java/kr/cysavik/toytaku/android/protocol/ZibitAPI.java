/*
 * Builds the app's HTTP calls to its backend and turns each reply into a listener callback. Public
 * methods pack their arguments into PairValue pairs, fill a path template and choose a request
 * tag. The private request chain then drops a repeat of a tag still in flight, shows a dialog when
 * an Activity was given, picks GET or POST through getMethodType, attaches the stored session
 * cookie and starts a plain or multipart task. ZibitAPITask runs postProcess off the main thread
 * to save any sessionid cookie and parse the JSON. Its onPostExecute then calls ZibitAPIListener
 * and copies returned account, user and point data into ZibitPref.
 */
package kr.cysavik.toytaku.android.protocol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.ZibitApplication;
import kr.cysavik.toytaku.android.comment.CommentFragment;
import kr.cysavik.toytaku.android.model.PairValue;
import kr.cysavik.toytaku.android.model.PairValueListBuilder;
import kr.cysavik.toytaku.android.model.ZibitAchievementPointTuple;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.network.GZHttpMultipartRequest;
import kr.cysavik.toytaku.network.GZHttpURLRequestDelegate;
import kr.cysavik.toytaku.network.GZHttpURLRequestResult;
import kr.cysavik.toytaku.network.GZHttpURLRequestTask;
import kr.cysavik.toytaku.util.GZLog;

/**
 * 
 * Zibit API 요청 편의성을 위한 Class
 * 
 */
public class ZibitAPI {
    /**
     * Sits between the host and every path in generateURL: base, then this prefix, then the path,
     * so PATH_ITEM becomes base + "/v0/item/". Raw-path requests skip it.
     */
    private static final String APIPREFIX = "/v0";
    /**
     * The constructor picks the host once from zibitPref.isReal: DOMAIN when it is true,
     * TEST_DOMAIN otherwise. getProtocol makes the same choice on each call, pairing HTTPS with
     * DOMAIN and HTTP with TEST_DOMAIN, unless the toytaku.api system property replaces both in
     * generateURL.
     */
    private static final String DOMAIN = "service.example";
    private static final String TEST_DOMAIN = "staging.service.example";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /**
     * Path templates are appended after APIPREFIX. The calling method fills those with %s or %d
     * placeholders through String.format or getString, and uses the rest unchanged. A path is sent
     * exactly as written, trailing slash or not, so PATH_TALK_MY_POST, PATH_TALK_SEARCH and
     * PATH_SEARCH_SELLER, which end without one, must keep that form.
     */
    private static final String PATH_ACC_CHECK_NICKNAME = "/account/checknickname/";
    private static final String PATH_ACC_CHECK_EMAIL = "/account/checkemail/";
    private static final String PATH_ACC_CREATE = "/account/create/";
    private static final String PATH_ACC_LOGIN = "/account/login/";
    private static final String PATH_ACC_LOGOUT = "/account/logout/";
    private static final String PATH_ACC_SET = "/account/set/";
    private static final String PATH_ACC_SET_PASSWORD = "/account/setpassword/";
    private static final String PATH_ACC_RESET_PASSWORD = "/account/resetpassword/";
    private static final String PATH_ACC_ALRAMFLAG = "/account/alarmflag/";
    private static final String PATH_ACC_ALRAMFLAG_SET = "/account/alarmflag/set/";
    private static final String PATH_ACC_FEED = "/account/feed/";
    private static final String PATH_ACC_FEED_BY_FOLLOW = "/account/feedbyfollow/";
    private static final String PATH_ACC_INFO = "/account/info/";
    private static final String PATH_ACC = "/account/";
    private static final String PATH_ACC_SETCOVERPHOTO = "/account/setcoverphoto/";
    private static final String PATH_ACC_CREATE_FACEBOOK = "/account/createfacebook/";
    private static final String PATH_ACC_LOGIN_FACEBOOK = "/account/loginfacebook/";
    private static final String PATH_ACC_CREATE_TWITTER = "/account/createtwitter/";
    private static final String PATH_ACC_LOGIN_TWITTER = "/account/logintwitter/";
    private static final String PATH_ACC_LINK_FACEBOOK = "/account/linkfacebook/";
    private static final String PATH_ACC_LINK_TWITTER = "/account/linktwitter/";
    private static final String PATH_ACC_UNLINK_FACEBOOK = "/account/unlinkfacebook/";
    private static final String PATH_ACC_UNLINK_TWITTER = "/account/unlinktwitter/";
    private static final String PATH_ACC_GENERATE_WEBID = "/account/generatewebid/";
    private static final String PATH_ACC_SET_ACHIEVEMENT_PUBLIC = "/account/setachievementpublic/";
    private static final String PATH_ACC_GET_ACHIEVEMENT_PUBLIC = "/account/getachievementpublic/";

    /**
     * The nickname is not placed in this path: usr_usr_nickname sends it as the nickname query
     * argument to this fixed path.
     */
    private static final String PATH_USR_USR_NICKNAME = "/user/";
    private static final String PATH_USR_SEARCH = "/user/search/";
    private static final String PATH_USR_CHECK_FOLLOW = "/user/checkfollow/";
    /**
     * The %s user templates are filled with "" + id, which is already a string, so the number is
     * written plainly; e.g. user 42 gives "/user/42/".
     */
    private static final String PATH_USR_USR = "/user/%s/";
    private static final String PATH_USR_USR_ITEMS = "/user/%s/items/";
    private static final String PATH_USR_USR_LIKEITEMS = "/user/%s/likeitems/";
    private static final String PATH_USR_USR_FOLLOW = "/user/%s/follow/";
    private static final String PATH_USR_USR_UNFOLLOW = "/user/%s/unfollow/";
    private static final String PATH_USR_USR_FOLLOWEES = "/user/%s/followees/";
    private static final String PATH_USR_USR_FOLLOWERS = "/user/%s/followers/";
    private static final String PATH_ITEM = "/item/";
    private static final String PATH_ITEM_POPULAR = "/item/popular/";
    private static final String PATH_ITEM_POST = "/item/post/";
    private static final String PATH_ITEM_ITEM = "/item/%s/";
    private static final String PATH_ITEM_ZIBITPICK = "/item/zibitpick/";
    private static final String PATH_ITEM_INTEREST = "/item/interest/";
    private static final String PATH_ITEM_ITEM_EDIT = "/item/%s/edit/";
    private static final String PATH_ITEM_ITEM_DELETE = "/item/%s/delete/";
    private static final String PATH_ITEM_RANDOM = "/item/random/";
    /**
     * %d templates are filled with an int. getString formats them with DEFAULT_LOCALE, while the
     * direct String.format calls use the default locale at the moment of the call.
     */
    private static final String PATH_ITEM_REPORT = "/item/%d/report/";
    private static final String PATH_ITEM_SEARCH = "/item/search/";
    private static final String PATH_ITEM_CHECK_LIKE = "/item/checklike/";
    private static final String PATH_ITEM_ITEM_LIKE = "/item/%s/like/";
    private static final String PATH_ITEM_ITEM_UNLIKE = "/item/%s/unlike/";
    private static final String PATH_ITEM_ITEM_LIKERS = "/item/%s/likers/";
    private static final String PATH_ITEM_ITEM_COMMENT = "/item/%s/comment/";
    private static final String PATH_ITEM_ITEM_COMMENT_POST = "/item/%s/comment/post/";
    /**
     * Two placeholders, filled in order: item id first, then comment id, e.g. item 7 and comment
     * 31 give "/item/7/comment/31/delete/".
     */
    private static final String PATH_ITEM_ITEM_COMMENT_DELETE = "/item/%s/comment/%s/delete/";
    private static final String PATH_ITEM_COMMENT_CHECK_LIKE = "/item/comment/checklike/";
    private static final String PATH_ITEM_COMMENT_REPORT = "/item/%d/comment/%d/report/";
    private static final String PATH_ITEM_COMMENT_LIKE = "/item/comment/%d/like/";
    private static final String PATH_ITEM_COMMENT_UNLIKE = "/item/comment/%d/unlike/";
    private static final String PATH_ITEM_COMMENT_LIKERS = "/item/comment/%d/likers/";
    private static final String PATH_ITEM_SIMILARS = "/item/%d/similars/";
    private static final String PATH_TALK = "/talk/";
    private static final String PATH_TALK_POST = "/talk/post/";
    private static final String PATH_TALK_TALK = "/talk/%d/";
    private static final String PATH_TALK_TALK_EDIT = "/talk/%d/edit/";
    private static final String PATH_TALK_TALK_DELETE = "/talk/%d/delete/";
    private static final String PATH_TALK_REPORT = "/talk/%d/report/";
    private static final String PATH_TALK_CHECK_LIKE = "/talk/checklike/";
    private static final String PATH_TALK_TALK_LIKE = "/talk/%d/like/";
    private static final String PATH_TALK_TALK_UNLIKE = "/talk/%d/unlike/";
    private static final String PATH_TALK_TALK_LIKERS = "/talk/%d/likers/";
    private static final String PATH_TALK_TALK_COMMENT = "/talk/%d/comment/";
    private static final String PATH_TALK_TALK_COMMENT_POST = "/talk/%d/comment/post/";
    private static final String PATH_TALK_TALK_COMMENT_DELETE = "/talk/%d/comment/%d/delete/";
    private static final String PATH_TALK_COMMENT_CHECK_LIKE = "/talk/comment/checklike/";
    private static final String PATH_TALK_COMMENT_REPORT = "/talk/%d/comment/%d/report/";
    private static final String PATH_TALK_COMMENT_LIKE = "/talk/comment/%d/like/";
    private static final String PATH_TALK_COMMENT_UNLIKE = "/talk/comment/%d/unlike/";
    private static final String PATH_TALK_COMMENT_LIKERS = "/talk/comment/%d/likers/";
    /**
     * Sits under the user prefix although it lists talks; talkMyPost fills the user id and sends
     * paging and board arguments in the query.
     */
    private static final String PATH_TALK_MY_POST = "/user/%d/talks";
    private static final String PATH_TALK_SEARCH = "/talk/search";
    private static final String PATH_PHOTO = "/photo/";
    private static final String PATH_PHOTOLNK = "/photolink/";
    /**
     * The %s receives the caller's string unchanged, so photoSearch must be given a value that is
     * already URL-encoded; a raw slash or question mark in it would change the path itself.
     */
    private static final String PATH_PHOTO_SEARCH = "/photo/%s/";
    private static final String PATH_PHOTO_PHOTO_CAPTION = "/photo/%s/caption/";
    private static final String PATH_PHOTO_PHOTO_CAPTION_SET = "/photo/%s/caption/set/";
    
    private static final String PATH_EVENT_CHECK_LIKE = "/event/checklike/";
    private static final String PATH_EVENT = "/event/%d/";
    private static final String PATH_EVENT_LIKE = "/event/%d/like/";
    private static final String PATH_EVENT_UNLIKE = "/event/%d/unlike/";
    private static final String PATH_EVENT_LIKERS = "/event/%d/likers/";
    private static final String PATH_EVENT_COMMENT = "/event/%d/comment/";
    private static final String PATH_EVENT_COMMENT_POST = "/event/%d/comment/post/";
    private static final String PATH_EVENT_COMMENT_DELETE = "/event/%d/comment/%d/delete/";
    private static final String PATH_EVENT_COMMENT_CHECK_LIKE = "/event/comment/checklike/";
    private static final String PATH_EVENT_COMMENT_LIKE = "/event/comment/%d/like/";
    private static final String PATH_EVENT_COMMENT_UNLIKE = "/event/comment/%d/unlike/";
    private static final String PATH_EVENT_COMMENT_LIKERS = "/event/comment/%d/likers/";
    private static final String PATH_EVENT_COMMENT_REPORT = "/event/%d/comment/%d/report/";
    
    private static final String PATH_CHANNEL = "/channel/%d/";
    
    private static final String PATH_SEARCH = "/search/";
    private static final String PATH_SEARCH_INFO = "/search/info/";
    private static final String PATH_SEARCH_SELLER = "/search/seller";
    private static final String PATH_SELLER_PRODUCT_SEARCH = "/search/sellerproduct/";
    
    private static final String PATH_INFO_NAMEPLATE = "/info/nameplate/";
    private static final String PATH_INFO_LIKEIMAGE = "/info/likeimage/";
    private static final String PATH_INFO_LOG_SHARE = "/log/tryshare/";
    
    private static final String PATH_LOG_FACEBOOKINVITE = "/log/facebookinvite/";
    
    private static final String PATH_MAIN_BANNER = "/main/banner/";
    private static final String PATH_MEDIA_BANNER = "/media/";
    private static final String PATH_MEDIA_SEARCH = "/media/search/";
    
    private static final String PATH_SHOP = "/shop/";
    private static final String PATH_SHOP_PRODUCT = "/shop/product/%d/";
    private static final String PATH_SHOP_PRODUCT_BUY = "/shop/product/%d/buy/";
    
    private static final String PATH_TALK_TAGNAME = "/talk/%d/tagname/";
    private static final String PATH_ITEM_TAGNAME = "/item/%d/tagname/";
    private static final String PATH_EVENT_TAGNAME     = "/event/%d/tagname/";
    private static final String PATH_GUESTBOOK_TAGNAME = "/user/%d/tagname/";
    
    private static final String PATH_UPDATE_CHECK = "/update/check/";
    private static final String PATH_UPDATE_DEVICE_TOKEN = "/update/devicetoken/";
    private static final String PATH_UPDATE_ACHIEVEMENTINFO = "/update/achievementinfo/";
    
    /* 방명록 */
    private static final String PATH_GUESTBOOK_SEARCH        = "/user/%d/comment/";
    /**
     * Guestbook paths take the owner's user id first and, where present, the comment id second,
     * the order guestBookReport and guestBookDelete pass them in.
     */
    private static final String PATH_GUESTBOOK_POST          = "/user/%d/comment/post/";
    private static final String PATH_GUESTBOOK_REPORT        = "/user/%d/comment/%d/report/";
    private static final String PATH_GUESTBOOK_DELETE        = "/user/%d/comment/%d/delete/";
    /**
     * Like-related guestbook paths are keyed by comment id alone; no user id goes into them.
     */
    private static final String PATH_GUESTBOOK_LIKERS        = "/user/comment/%d/likers/";
    private static final String PATH_GUESTBOOK_CHECK_LIKE    = "/user/comment/checklike/";
    private static final String PATH_GUESTBOOK_LIKE          = "/user/comment/%d/like/";
    private static final String PATH_GUESTBOOK_UNLIKE        = "/user/comment/%d/unlike/";
    
    private static final String PATH_COLLECTION_POST         = "/collection/post/";
    private static final String PATH_COLLECTION_EDIT         = "/collection/%d/edit/";
    private static final String PATH_COLLECTION_SEARCH       = "/collection/%d/";
    private static final String PATH_COLLECTION_DELETE       = "/collection/%d/delete/";
    
    /**
     * Request tags identify a call in three places: ALREADY_PROGRESS, which blocks repeats;
     * getMethodType, which picks GET or POST; and the requestTag passed back to the listener. Each
     * call needs its own value, since two calls sharing one would block each other and be forced
     * onto the same HTTP method.
     */
    public static final int REQ_TAG_USR_SEARCH = 12;
    public static final int REQ_TAG_USR_USR = 13;
    public static final int REQ_TAG_USR_USR_ITEMS = 14;
    public static final int REQ_TAG_USR_USR_LIKEITEMS = 15;
    public static final int REQ_TAG_USR_CHECK_FOLLOW = 16;
    public static final int REQ_TAG_USR_USR_FOLLOW = 17;
    public static final int REQ_TAG_USR_USR_UNFOLLOW = 18;
    public static final int REQ_TAG_USR_USR_FOLLOWEES = 19;
    public static final int REQ_TAG_USR_USR_FOLLOWERS = 20;
    public static final int REQ_TAG_ITEM = 21;
    public static final int REQ_TAG_ITEM_POPULAR = 22;
    public static final int REQ_TAG_ITEM_POST = 23;
    public static final int REQ_TAG_ITEM_ITEM = 24;
    public static final int REQ_TAG_ITEM_ITEM_EDIT = 25;
    public static final int REQ_TAG_ITEM_ITEM_DELETE = 26;
    public static final int REQ_TAG_ITEM_RANDOM = 5001;
    public static final int REQ_TAG_ITEM_SEARCH = 27;
    public static final int REQ_TAG_ITEM_CHECK_LIKE = 28;
    public static final int REQ_TAG_ITEM_ITEM_LIKE = 29;
    public static final int REQ_TAG_ITEM_ITEM_UNLIKE = 30;
    public static final int REQ_TAG_ITEM_ITEM_LIKERS = 31;
    public static final int REQ_TAG_ITEM_ITEM_COMMENT = 32;
    public static final int REQ_TAG_ITEM_ITEM_COMMENT_POST = 33;
    public static final int REQ_TAG_ITEM_ITEM_COMMENT_DELETE = 34;
    public static final int REQ_TAG_ITEM_COMMENT_CHECK_LIKE = 35;
    public static final int REQ_TAG_ITEM_COMMENT_LIKE = 36;
    public static final int REQ_TAG_ITEM_COMMENT_UNLIKE = 37;
    public static final int REQ_TAG_ITEM_COMMENT_LIKERS = 38;
    public static final int REQ_TAG_TALK = 39;
    public static final int REQ_TAG_TALK_POST = 40;
    public static final int REQ_TAG_TALK_TALK = 41;
    public static final int REQ_TAG_TALK_TALK_EDIT = 42;
    public static final int REQ_TAG_TALK_TALK_DELETE = 43;
    public static final int REQ_TAG_TALK_CHECK_LIKE = 44;
    public static final int REQ_TAG_TALK_TALK_LIKE = 45;
    public static final int REQ_TAG_TALK_TALK_UNLIKE = 46;
    public static final int REQ_TAG_TALK_TALK_LIKERS = 47;
    public static final int REQ_TAG_TALK_TALK_COMMENT = 48;
    public static final int REQ_TAG_TALK_TALK_COMMENT_POST = 49;
    public static final int REQ_TAG_TALK_TALK_COMMENT_DELETE = 50;
    public static final int REQ_TAG_TALK_COMMENT_CHECK_LIKE = 51;
    public static final int REQ_TAG_TALK_COMMENT_LIKE = 52;
    public static final int REQ_TAG_TALK_COMMENT_UNLIKE = 53;
    public static final int REQ_TAG_TALK_COMMENT_LIKERS = 54;
    public static final int REQ_TAG_PHOTO = 55;
    
    public static final int REQ_TAG_PHOTO_PHOTO_CAPTION = 56;
    public static final int REQ_TAG_PHOTO_PHOTO_CAPTION_SET = 57;
    public static final int REQ_TAG_PHOTO_SEARCH = 5000;
    public static final int REQ_TAG_UPDATE_CHECK = 58;
    public static final int REQ_TAG_UPDATE_DEVICE_TOKEN = 59;
    

    public static final int REQ_TAG_ACC = 82;
    /**
     * A ZibitAPITask built without the four-argument constructor also holds 0 as its reqTag, so
     * such a task would remove this tag from ALREADY_PROGRESS when it completes.
     */
    public static final int REQ_TAG_ACC_CHECK_NICKNAME = 0;
    public static final int REQ_TAG_ACC_CHECK_EMAIL = 1;
    public static final int REQ_TAG_ACC_CREATE = 2;
    public static final int REQ_TAG_ACC_LOGIN = 3;
    public static final int REQ_TAG_ACC_LOGOUT = 4;
    public static final int REQ_TAG_ACC_SET = 5;
    public static final int REQ_TAG_ACC_SET_PASSWORD = 6;
    public static final int REQ_TAG_ACC_RESET_PASSWORD = 7;
    public static final int REQ_TAG_ACC_ALRAMFLAG = 8;
    public static final int REQ_TAG_ACC_ALRAMFLAG_SET = 9;
    public static final int REQ_TAG_ACC_FEED = 10;
    public static final int REQ_TAG_ACC_FEED_BY_FOLLOW = 11;
    public static final int REQ_TAG_ACC_INFO = 61;
    public static final int REQ_TAG_ACC_CREATE_FACEBOOK = 64;
    public static final int REQ_TAG_ACC_LOGIN_FACEBOOK = 63;
    public static final int REQ_TAG_ACC_CREATE_TWITTER = 66;
    public static final int REQ_TAG_ACC_LOGIN_TWITTER = 65;
    public static final int REQ_TAG_ACC_LINK_FACEBOOK = 77;
    public static final int REQ_TAG_ACC_LINK_TWITTER = 78;
    public static final int REQ_TAG_ACC_UNLINK_FACEBOOK = 79;
    public static final int REQ_TAG_ACC_UNLINK_TWITTER = 80;
    public static final int REQ_TAG_ACC_GENERATE_WEBID = 81;
    public static final int REQ_TAG_ACC_SET_ACHIEVEMENT_PUBLIC = 86;
    public static final int REQ_TAG_ACC_GET_ACHIEVEMENT_PUBLIC = 85;
    public static final int REQ_TAG_ACC_SETCOVERPHOTO = 62;

    public static final int REQ_TAG_EVENT = 69;

    public static final int REQ_TAG_PHOTOLNK = 60;
    public static final int REQ_TAG_EVENT_CHECK_LIKE = 95;
    public static final int REQ_TAG_EVENT_LIKE = 96;
    public static final int REQ_TAG_EVENT_UNLIKE = 97;
    public static final int REQ_TAG_EVENT_LIKERS = 98;
    public static final int REQ_TAG_EVENT_COMMENT = 92;
    public static final int REQ_TAG_EVENT_COMMENT_POST = 93;
    public static final int REQ_TAG_EVENT_COMMENT_DELETE = 94;
    public static final int REQ_TAG_EVENT_COMMENT_CHECK_LIKE = 99;
    public static final int REQ_TAG_EVENT_COMMENT_LIKE = 100;
    public static final int REQ_TAG_EVENT_COMMENT_UNLIKE = 101;
    public static final int REQ_TAG_EVENT_COMMENT_LIKERS = 102;
    public static final int REQ_TAG_EVENT_COMMENT_REPORT = 103;
    
    /**
     * These four report tags are private, so code outside this class cannot name them when
     * matching the requestTag a listener receives. They are reached only through report() and the
     * individual report methods.
     */
    private static final int REQ_TAG_ITEM_REPORT = 73;
    private static final int REQ_TAG_TALK_REPORT = 75;
    private static final int REQ_TAG_TALK_COMMENT_REPORT = 76;
    private static final int REQ_TAG_ITEM_COMMENT_REPORT = 74;
    
    public static final int REQ_TAG_SEARCH = 67;
    public static final int REQ_TAG_USR_USR_NICKNAME = 68;
    public static final int REQ_TAG_EVENT_TAGNAME = 111;

    public static final int REQ_TAG_SHOP = 70;
    public static final int REQ_TAG_SHOP_PRODUCT = 71;
    public static final int REQ_TAG_SHOP_PRODUCT_BUY = 72;
    public static final int REQ_TAG_TALK_MY_POST = 104;
    public static final int REQ_TAG_TALK_TAGNAME = 110;
    public static final int REQ_TAG_TALK_SEARCH = 105;
    /**
     * search_seller passes enableMutiplueRequest as true, so this tag is never entered in
     * ALREADY_PROGRESS and overlapping seller searches all go out.
     */
    public static final int REQ_TAG_SEARCH_SELLER = 4000;
    public static final int REQ_TAG_SEARCH_INFO = 83;
    /**
     * Used by search_naver_model_name. Its request has rawPath and enableMutiplueRequest both
     * true: no URL building, no duplicate check, no capture of reply cookies and no JSON parsing.
     */
    public static final int REQ_TAG_NAVER_SEARCH = 84;
    /**
     * When a seller product search is still in flight, request cancels the earlier task held in
     * prevSellerProductRequest and sends the new one instead of dropping it.
     */
    public static final int REQ_TAG_SELLER_PRODUCT_SEARCH = 126;
    public static final int REQ_TAG_ITEM_ZIBITPICK = 88;

    public static final int REQ_TAG_ITEM_INTEREST = 3000;
    
    public static final int REQ_TAG_ITEM_SIMILARS = 87;
    
    public static final int REQ_TAG_UPDATE_INFOS = 1000;
    public static final int REQ_TAG_UPDATE_ACHIEVEMENTINFO = 1001;
    /**
     * One of three tags that request lets through even while a call with the same tag is pending;
     * the other two are REQ_TAG_ITEM_POPULAR and REQ_TAG_SELLER_PRODUCT_SEARCH.
     */
    public static final int REQ_TAG_MAIN_BANNER = 106;
    public static final int REQ_TAG_CHANNEL = 108;
    /**
     * tagname() sends this tag for all four Tagname kinds, so a pending item tagname lookup also
     * blocks event, talk and guestbook lookups until it finishes.
     */
    public static final int REQ_TAG_ITEM_TAGNAME = 109;
    public static final int REQ_TAG_MEDIA_BANNER = 107;
    public static final int REQ_TAG_MEDIA_SEARCH = 125;
    public static final int REQ_TAG_INFO_NAMEPLATE = 89;
    public static final int REQ_TAG_INFO_LIKEIMAGE = 90;
    public static final int REQ_TAG_INFO_LOG_SHARE = 91;

    public static final int REQ_TAG_LOG_FACEBOOKINVITE = 2000;
    
    public static final int REQ_TAG_GUESTBOOK_SEARCH     = 116;
    /**
     * The guestbook tags are offsets from 116: POST is 117, DELETE 118 and so on up to TAGNAME at
     * 124. Changing the base moves all eight. 125 and 126 already belong to REQ_TAG_MEDIA_SEARCH
     * and REQ_TAG_SELLER_PRODUCT_SEARCH, so the block cannot grow past 124 without clashing with
     * them.
     */
    public static final int REQ_TAG_GUESTBOOK_POST       = REQ_TAG_GUESTBOOK_SEARCH + 1;
    public static final int REQ_TAG_GUESTBOOK_DELETE     = REQ_TAG_GUESTBOOK_SEARCH + 2;
    public static final int REQ_TAG_GUESTBOOK_CHECK_LIKE = REQ_TAG_GUESTBOOK_SEARCH + 3;
    public static final int REQ_TAG_GUESTBOOK_LIKE       = REQ_TAG_GUESTBOOK_SEARCH + 4;
    public static final int REQ_TAG_GUESTBOOK_UNLIKE     = REQ_TAG_GUESTBOOK_SEARCH + 5;
    public static final int REQ_TAG_GUESTBOOK_LIKERS     = REQ_TAG_GUESTBOOK_SEARCH + 6;
    public static final int REQ_TAG_GUESTBOOK_REPORT     = REQ_TAG_GUESTBOOK_SEARCH + 7;
    public static final int REQ_TAG_GUESTBOOK_TAGNAME     = REQ_TAG_GUESTBOOK_SEARCH + 8;
    
    /**
     * REQ_TAG_COLLECTION_POST and REQ_TAG_COLLECTION_EDIT are in getMethodType's POST list; search
     * and delete go out as GET.
     */
    public static final int REQ_TAG_COLLECTION_POST = 112;
    public static final int REQ_TAG_COLLECTION_EDIT = 113;
    public static final int REQ_TAG_COLLECTION_SEARCH = 114;
    public static final int REQ_TAG_COLLECTION_DELETE = 115;
    
    
    /**
     * Read once when the class loads. getString formats paths with it, so a later change of the
     * default locale does not affect paths built through getString.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    
    /**
     * Maps the content kind of a comment screen to its tagname path template; tagname() formats
     * the chosen path with the content id.
     */
    public enum Tagname {
        ITEM("/item/%d/tagname/"), EVENT("/event/%d/tagname/"), TALK("/talk/%d/tagname/"), GUESTBOOK("/user/%d/tagname/");
        
        public String path;
        
        private Tagname(String path) {
            this.path = path;
        }
        
        /**
         * The nested conditional checks EVENT, ITEM, TALK and GUESTBOOK in that order and returns
         * null for any other ApiType, null included. tagname() reads tagname.path directly, so a
         * null result has to be handled before it is passed there.
         */
        public static Tagname getTagname(CommentFragment.ApiType apiType) {
            return apiType == CommentFragment.ApiType.EVENT ? EVENT : apiType == CommentFragment.ApiType.ITEM ? ITEM : apiType == CommentFragment.ApiType.TALK ? TALK : (apiType == CommentFragment.ApiType.GUESTBOOK ? GUESTBOOK : null);
        }
    }
    
    /**
     * Finishes one HTTP exchange. doInBackground runs postProcess off the main thread, and
     * onPostExecute, which AsyncTask runs on the main thread, dismisses the spinner, frees the tag
     * and calls the listener. As an inner class it reads context, zibitPref and the spinner of the
     * ZibitAPI that created it.
     */
    public class ZibitAPITask extends AsyncTask<Void, Void, ZibitAPITaskResult> {
        
        private GZHttpURLRequestResult result;
        private ZibitAPIListener listener;
        /**
         * True for raw-path requests. postProcess then skips cookie capture and JSON parsing, and
         * onPostExecute hands the body back as a string.
         */
        private boolean rawRequest;

        /**
         * Only the four-argument constructor sets this, and the delegate in request always uses
         * that one. With the other two constructors it stays 0; see REQ_TAG_ACC_CHECK_NICKNAME.
         */
        private int reqTag;
        
        /**
         * The two-argument form treats the reply as JSON and leaves reqTag at 0.
         */
        public ZibitAPITask(GZHttpURLRequestResult result, ZibitAPIListener listener) {
            this(result, listener, false);
        }

        public ZibitAPITask(GZHttpURLRequestResult result, ZibitAPIListener listener, boolean rawRequest) {
            super();
            this.result = result;
            this.listener = listener;
            this.rawRequest = rawRequest;
        }
        
        public ZibitAPITask(GZHttpURLRequestResult result, ZibitAPIListener listener, boolean rawRequest, int reqTag) {
            this(result, listener, rawRequest);
            this.reqTag = reqTag;
        }
        
        @Override
        protected ZibitAPITaskResult doInBackground(Void... params) {
            // postProcess decodes the body, may write the session cookie to preferences and parses
            // the JSON; the ZibitAPITaskResult it returns is what onPostExecute receives.
            return postProcess(result, listener, rawRequest);
        }
        
        @Override
        protected void onPostExecute(ZibitAPITaskResult taskresult) {
            super.onPostExecute(taskresult);
            
            // The spinner is dismissed and the tag cleared before any listener call, so a listener
            // may start the same request again from inside its callback. If the tag were still in
            // ALREADY_PROGRESS, that new call would be dropped.
            dismissSpinner();
            ALREADY_PROGRESS.remove(reqTag);
            
            // A non-zero errorCode comes from postProcess: -2 when JSON parsing threw, or the HTTP
            // status negated, e.g. 404 gives -404. taskresult.requestTag equals result.tag, the
            // tag used in the other branches.
            if (taskresult.errorCode != 0) {
                listener.onError(taskresult.requestTag, taskresult.message, taskresult.errorCode, taskresult.ex);
            } else {
                // Raw replies carry no JSON. The body is wrapped in a fresh ZibitResultSet as
                // _resultString, and none of the result checks or preference updates below apply.
                if (taskresult.rawRequest) {
                    ZibitResultSet resultSet = new ZibitResultSet();
                    resultSet._resultString = taskresult.resultString;
                    listener.onComplete(resultSet, result.tag);
                } else {
                    // Gson returns null for an empty body, so a 200 reply with nothing in it ends
                    // here as error -3 rather than reaching the result checks.
                    if (taskresult.resultSet == null) {
                        listener.onError(result.tag, context.getString(R.string.FAILURE_REQUEST), -3, null);
                        return;
                    }
                    // On success the listener is called first and the ZibitPref updates below
                    // follow. Inside onComplete, ZibitPref therefore still holds the values from
                    // before this reply.
                    if ("success".equals(taskresult.resultSet.result)) {
                        listener.onComplete(taskresult.resultSet, result.tag);

                        // Points or achievements in the reply show a popup at once only when the
                        // root activity is set and is the root of its task; otherwise the tuple is
                        // added to achievementGoldTupleQueue instead. Either point or achievement
                        // may be null on its own; one non-null value is enough.
                        if(zibitPref.rootFragmentActivity != null && zibitPref.rootFragmentActivity.isTaskRoot()){
                            if(taskresult.resultSet.achievement != null || taskresult.resultSet.point != null){
                                ZibitAchievementPointTuple t = ZibitAchievementPointTuple.getInstance(taskresult.resultSet.point, taskresult.resultSet.achievement);
                                zibitPref.rootFragmentActivity.showAchievementPointPopup(t);
                            }
                        }else{
                            if(taskresult.resultSet.achievement != null || taskresult.resultSet.point != null){
                                zibitPref.achievementGoldTupleQueue.add(ZibitAchievementPointTuple.getInstance(taskresult.resultSet.point, taskresult.resultSet.achievement));
                            }
                        }

                        // update_check sends requestreviewpoint only while
                        // getAppRatingRequestReviewPoint() is true. This event clears that flag
                        // through setAppRatingRequestReviewPoint(false), so the argument stops
                        // being sent once a reply carries recvReviewPoint.
                        if (taskresult.resultSet.event != null) {
                            if (taskresult.resultSet.event.equals("recvReviewPoint")) { // 리뷰로 인한 포인트
                                zibitPref.setAppRatingRequestReviewPoint(false);
                            }
                        }
                        
                        // The account is stored only while logged in, and user or userDetail only
                        // when their id matches the logged-in account's id. Data about another
                        // user in the same reply therefore never overwrites the stored profile of
                        // the logged-in user.
                        if (taskresult.resultSet.info != null) {
                            if (taskresult.resultSet.info.account != null) {
                                if (zibitPref.isLogin()) {
                                    zibitPref.setAccount(taskresult.resultSet.info.account);
                                }
                            }
                            if (taskresult.resultSet.info.user != null && isLoginUser(taskresult.resultSet.info.user.id)) {
                                zibitPref.setUser(taskresult.resultSet.info.user);
                            }
                            if (taskresult.resultSet.info.userDetail != null && isLoginUser(taskresult.resultSet.info.userDetail.id)) {
                                zibitPref.setUserDetail(taskresult.resultSet.info.userDetail);
                            }
                        }

                        // totalPoint is stored only while logged in, the same guard the account
                        // update uses.
                        if (taskresult.resultSet.totalPoint != null && zibitPref.isLogin()) {
                            zibitPref.setTotalPoint(taskresult.resultSet.totalPoint);
                        }
                        
                    } else if ("failed".equals(taskresult.resultSet.result)) {
                        // A failed result with server error code 9 goes to onComplete, not
                        // onError, so listeners handling such a call must check resultSet.result
                        // themselves. Any other server failure passes the server's message and
                        // code to onError.
                        if (taskresult.resultSet.errorCode.intValue() == 9) {
                            listener.onComplete(taskresult.resultSet, result.tag);
                        } else {
                            listener.onError(result.tag, taskresult.resultSet.error, taskresult.resultSet.errorCode, null);
                        }
                    } else if ("needlogin".equals(taskresult.resultSet.result)) {
                        // Fixed negative codes mark the remaining outcomes: -5 when login is
                        // needed, -7 for maintenance and -4 for any other result value, each with
                        // a string resource as the message.
                        listener.onError(result.tag, context.getString(R.string.COMMON_ERROR_MESSAGE_LOGIN_NEEDED), -5, null);
                    } else if ("maintenance".equals(taskresult.resultSet.result)) {
                        listener.onError(result.tag, context.getString(R.string.FAILURE_REQUEST), -7, null);
                    } else {
                        listener.onError(result.tag, context.getString(R.string.FAILURE_REQUEST), -4, null);
                    }
                }
            }
        }
        
        /**
         * 현재 받은 유저Id가 로그인된 유저Id인지 확인
         */
        private boolean isLoginUser(int receivedId) {
            // Returns false whenever no one is logged in, before account.id is read.
            return zibitPref.isLogin() && zibitPref.account.id == receivedId;
        }
    }

    /**
     * Carries the outcome of postProcess to onPostExecute. resultString holds the body whenever
     * the status is 200, and resultSet is filled for non-raw calls.
     */
    public class ZibitAPITaskResult {
        
        public int requestTag;
        
        public ZibitResultSet resultSet;
        public String resultString;
        
        /**
         * 0 is the default and means success; postProcess sets it only on a parse failure or a
         * non-200 status.
         */
        public int errorCode;
        public String message;
        public Exception ex;
        public boolean rawRequest;
    }
    
    
    /**
     * A sent request normally reports through one of these two methods. A request dropped as a
     * duplicate in request, or never sent by search_naver_model_name or update_devicetoken because
     * of a null input, calls neither.
     */
    public interface ZibitAPIListener {
        public void onComplete(ZibitResultSet rs, int requestTag);
        /**
         * errcode is negative for client-side outcomes: minus the HTTP status for non-200 replies,
         * -2 for unparsable JSON, -3 for an empty reply, and -4, -5 or -7 for unknown, needlogin
         * or maintenance results. Server failures pass the server's own code, and network failures
         * pass the exception's hashCode, so ex is what tells those apart.
         */
        public void onError(int requestTag, String message, int errcode, Exception ex);
    }
    
    /**
     * Adds setView on top of the two callbacks; ZibitAPI itself calls only onComplete and onError.
     */
    public interface ViewZibitAPIListener extends ZibitAPIListener{
    	public void setView(View view);
    }

    /**
     * Application context from ZibitApplication, used for the string resources in error messages;
     * unlike activity, cleanup never clears it.
     */
    private Context context;
    /**
     * Non-null only when an Activity was passed in, and only until cleanup(); showSpinner and
     * dismissSpinner do nothing while it is null.
     */
    private Activity activity;
    /**
     * Holds the session cookie under ZIBIT_COOKIE: postProcess writes it and request reads it for
     * every outgoing call.
     */
    private SharedPreferences pref;
    private ZibitPref zibitPref;
    /**
     * Created on the first showSpinner and reused for later requests of this instance. Overlapping
     * requests share this one dialog, and the first of them to finish dismisses it.
     */
    private ProgressDialog progress;
    /**
     * True unless the constructor received a non-null Activity; while it is true, request never
     * calls showSpinner.
     */
    private boolean stopSpinner = true;
    
    /**
     * Host part of the URL, fixed at construction from zibitPref.isReal.
     */
    private String apiUrl;

    /**
     * Tags of requests now in flight. Being static, it is shared by every ZibitAPI instance.
     * request adds a tag before sending, and onPostExecute and the network-error callback remove
     * it. A tag left in the set blocks all later requests with that tag, except the three that
     * request lets through.
     */
    private static final Set<Integer> ALREADY_PROGRESS = new HashSet<Integer>();
    
    /**
     * Builds an instance without a spinner, bound to the application context.
     */
    public ZibitAPI() {
        this.context = ZibitApplication.getContext();
        this.pref = context.getSharedPreferences("ZibitAcc", Activity.MODE_PRIVATE);
        this.zibitPref = ZibitPref.getInstance();
        // The host is chosen here once, but getProtocol reads isReal again on every request, so a
        // later change to isReal alters the scheme but not the host for this instance.
        this.apiUrl = zibitPref.isReal ? DOMAIN : TEST_DOMAIN;
    }

    /**
     * A null activity gives the same result as the no-argument constructor.
     */
    public ZibitAPI(Activity activity) {
        this();
            
        if (activity != null) {
            this.activity = activity;
            // Uses the same preferences file name as the no-argument constructor. Named
            // SharedPreferences are shared across the app's contexts, so the cookie store stays
            // the same.
            this.pref = activity.getSharedPreferences("ZibitAcc", Activity.MODE_PRIVATE);
            this.zibitPref = ZibitPref.getInstance();
    
            // Only an instance built with an Activity shows the loading dialog.
            stopSpinner = false;
        }
    }

    /**
     * Appends four pairs describing the device: the token, the fixed type android, the app version
     * code and the display language. Nothing is added when the stored registration id equals the
     * empty string. Used by the account create, login and logout calls and by their Facebook and
     * Twitter variants.
     */
    public void addDeviceTokenInfoArgs(List<PairValue> args) {
        String deviceToken = zibitPref.getGcmRegistrationId();
        if (!"".equals(deviceToken)) {
            int deviceVersion = zibitPref.getVersionCode();
            String deviceLanguage = zibitPref.getDisplayLanguage();
            args.add(new PairValue("devicetoken", deviceToken));
            args.add(new PairValue("devicetype", "android"));
            args.add(new PairValue("deviceversion", "" + deviceVersion));
            args.add(new PairValue("ln", "" + deviceLanguage));
        }
    }
    
    /**
     * REQ_TAG_SELLER_PRODUCT_SEARCH gets special treatment in request: a new search cancels one
     * still running instead of being dropped, so the latest keyword is the one sent.
     */
    public void sellerProductSearch(String keyword, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("keyword", keyword)
                        .add("count", count)
                        .addIfNotNull("requestkey", requestkey)
                        .build();
                
        request(PATH_SELLER_PRODUCT_SEARCH, REQ_TAG_SELLER_PRODUCT_SEARCH, args, listener);
    }
    
    public void mediaSearch(int count, String keyword, String requestkey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("count", count)
                        .add("keyword", keyword)
                        .addIfNotNull("requestkey", requestkey)
                        .build();
        
        request(PATH_MEDIA_SEARCH, REQ_TAG_MEDIA_SEARCH, args, listener);
    }
    
    public void guestBookReport(int userId, int commentId, ZibitAPIListener listener) {
        // getString formats both ids with DEFAULT_LOCALE, user id first and comment id second.
        String reqPath = getString(PATH_GUESTBOOK_REPORT, userId, commentId);
        request(reqPath, REQ_TAG_GUESTBOOK_REPORT, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void guestBookSearch(int userId, int count, String requestkey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                    .add("count", count)
                                    .addIfNotNull("requestkey", requestkey)
                                    .build();
        
        String reqPath = getString(PATH_GUESTBOOK_SEARCH, userId);
        
        request(reqPath, REQ_TAG_GUESTBOOK_SEARCH, args, listener);
    }
    
    /**
     * The text fields travel as form parameters, and the photo, if any, as a multipart file part
     * named photo.
     */
    public void guestBookPost(int userId, String comment, int feedId, byte[] photo, int secretId, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("comment", comment)
                                        .addIfNotNull("itemid", feedId)
                                        .addIfNotNull("secretid", secretId)
                                        .build();
        
        List<PairValue> fileArgs = PairValueListBuilder.getInstance()
                                        .addIfNotNull("photo", photo)
                                        .build();
        
        String reqPath = getString(PATH_GUESTBOOK_POST, userId);

        // A null or zero-length photo sends a plain POST without a file part; only a photo with
        // bytes switches to multipart. Both forms are POST because REQ_TAG_GUESTBOOK_POST is in
        // getMethodType's list.
        if (photo != null && photo.length != 0) {
            request(reqPath, REQ_TAG_GUESTBOOK_POST, args, fileArgs, listener);
        } else {
            request(reqPath, REQ_TAG_GUESTBOOK_POST, args, listener);
        }
    }
    
    public void guestBookDelete(int userId, int commentId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_GUESTBOOK_DELETE, userId, commentId);
        
        request(reqPath, REQ_TAG_GUESTBOOK_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /**
     * The list is given to addArrayIfNotNull under the key targetids. This is a GET tag, so
     * whatever pairs that yields go into the query string.
     */
    public void guestBookCheckLike(List<Integer> targetIds, ZibitAPIListener listener) {

        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .addArrayIfNotNull("targetids", targetIds)
                                        .build();

        request(PATH_GUESTBOOK_CHECK_LIKE, REQ_TAG_GUESTBOOK_CHECK_LIKE, args, listener);
    }
    
    public void guestBookLike(int commentId, ZibitAPIListener listener) {
        
        String reqPath = getString(PATH_GUESTBOOK_LIKE, commentId);
        
        request(reqPath, REQ_TAG_GUESTBOOK_LIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void guestBookUnlike(int commentId, ZibitAPIListener listener) {
        
        String reqPath = getString(PATH_GUESTBOOK_UNLIKE, commentId);
        request(reqPath, REQ_TAG_GUESTBOOK_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void guestBookLikers(int commentId, int count, String requestkey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("requestkey", requestkey)
                                        .build();
        
        String reqPath = getString(PATH_GUESTBOOK_LIKERS, commentId);
        request(reqPath, REQ_TAG_GUESTBOOK_LIKERS, args, listener);
    }
    
    /**
     * Sent as a POST; itemIds go through addArrayIfNotNull, so how a null list is sent depends on
     * PairValueListBuilder.
     */
    public void collectionPost(String name, String namecolor, int coverPhotoId, List<Integer> itemIds, ZibitAPIListener listener) {

        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("name", name)
                                        .add("namecolor", namecolor)
                                        .addIfNotNull("coverphotoid", coverPhotoId)
                                        .addArrayIfNotNull("itemids", itemIds)
                                        .build();

        request(PATH_COLLECTION_POST, REQ_TAG_COLLECTION_POST, args, listener);
    }
    
    /**
     * Takes the same arguments as collectionPost, but the collection id goes into the path and the
     * tag is REQ_TAG_COLLECTION_EDIT, also a POST.
     */
    public void collectionEdit(int collectionId, String name, String namecolor, int coverPhotoId, List<Integer> itemIds, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("name", name)
                                        .add("namecolor", namecolor)
                                        .addIfNotNull("coverphotoid", coverPhotoId)
                                        .addArrayIfNotNull("itemids", itemIds)
                                        .build();

        String reqPath = getString(PATH_COLLECTION_EDIT, collectionId);

        request(reqPath, REQ_TAG_COLLECTION_EDIT, args, listener);
    }
    
    public void collectionSearch(int collectionId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_COLLECTION_SEARCH, collectionId);

        request(reqPath, REQ_TAG_COLLECTION_SEARCH, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void collectionDelete(int collectionId, ZibitAPIListener listener) {
        
        String reqPath = getString(PATH_COLLECTION_DELETE, collectionId);
        request(reqPath, REQ_TAG_COLLECTION_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void itemRandom(ZibitAPIListener listener) {
        request(PATH_ITEM_RANDOM, REQ_TAG_ITEM_RANDOM, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void channel(int channelId, ZibitAPIListener listener) {
       String reqPath = getString(PATH_CHANNEL, channelId);
       
       request(reqPath, REQ_TAG_CHANNEL, PairValueListBuilder.EMPTY_LIST, listener);
       
    }
    
    public void logFacebookInvite(String facebookinviteId, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("facebookid", facebookinviteId)
                                        .build();
        
        request(PATH_LOG_FACEBOOKINVITE, REQ_TAG_LOG_FACEBOOKINVITE, args, listener);
        
    }
    
    public void mainBanner(ZibitAPIListener listener) {
        request(PATH_MAIN_BANNER, REQ_TAG_MAIN_BANNER, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /**
     * count, type and the optional requestkey go into the query string of the media path.
     */
    public void media(int type, int count, String requestkey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .add("type", type)
                                        .addIfNotNull("requestkey", requestkey)
                                        .build();
        
        request(PATH_MEDIA_BANNER, REQ_TAG_MEDIA_BANNER, args, listener);
    }
    
    public void event(int eventId, ZibitAPIListener listener) {
        
        String reqPath = getString(PATH_EVENT, eventId);
        
        request(reqPath, REQ_TAG_EVENT, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void eventComment(int eventId, int count, String requestKey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                .add("count", count)
                .addIfNotNull("requestkey", requestKey)
                .build();
        
        String reqPath = getString(PATH_EVENT_COMMENT, eventId);
        request(reqPath, REQ_TAG_EVENT_COMMENT, args, listener);
    }
    
    /**
     * itemId is an Integer, so a caller may pass null and leave the decision to addIfNotNull. The
     * photo rule matches guestBookPost: multipart only when the array has bytes.
     */
    public void eventCommentPost(int eventId, String comment, Integer itemId, byte[] photo, ZibitAPIListener listener) {

        List<PairValue> args = PairValueListBuilder.getInstance()
                .add("comment", comment)
                .addIfNotNull("itemid", itemId)
                .build();

        List<PairValue> fileArgs = PairValueListBuilder.getInstance()
                                        .addIfNotNull("photo", photo)
                                        .build();
        
        String reqPath = getString(PATH_EVENT_COMMENT_POST, eventId);
        
        if (photo != null && photo.length != 0) {
            request(reqPath, REQ_TAG_EVENT_COMMENT_POST, args, fileArgs, listener);
        } else {
            request(reqPath, REQ_TAG_EVENT_COMMENT_POST, args, listener);
        }
    }
    
    public void eventCommentDelete(int eventId, int commentId, ZibitAPIListener listener) {
        
        String reqPath = getString(PATH_EVENT_COMMENT_DELETE, eventId, commentId);
        
        request(reqPath, REQ_TAG_EVENT_COMMENT_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /**
     * generateIntArrayParam joins the varargs ids with commas, so eventLikeCheck(l, 4, 8) sends
     * targetids=4,8; calling it with no ids sends an empty value.
     */
    public void eventLikeCheck(ZibitAPIListener listener, int...targetId) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                .add("targetids", generateIntArrayParam(targetId))
                .build();
        
        request(PATH_EVENT_CHECK_LIKE, REQ_TAG_EVENT_CHECK_LIKE, args, listener);
    }
    
    public void eventLike(int eventId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_EVENT_LIKE, eventId);
        
        request(reqPath, REQ_TAG_EVENT_LIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void eventUnlike(int eventId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_EVENT_UNLIKE, eventId);
        
        request(reqPath, REQ_TAG_EVENT_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void eventLikers(int eventId, int count, String requestKey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();
        
        String reqPath = getString(PATH_EVENT_LIKERS, eventId);
        request(reqPath, REQ_TAG_EVENT_LIKERS, args, listener);
    }
    
    public void eventCommentLikeCheck(ZibitAPIListener listener, int...targetId) {
        List<PairValue> args = PairValueListBuilder.getInstance()
        .add("targetids", generateIntArrayParam(targetId))
        .build();

        request(PATH_EVENT_COMMENT_CHECK_LIKE, REQ_TAG_EVENT_COMMENT_CHECK_LIKE, args, listener);
    }
    
    /**
     * List form of the method above. The list is joined with commas and must not be null, since
     * generateCSVByArrayParam reads its size directly.
     */
    public void eventCommentLikeCheck(List<Integer> targetId, ZibitAPIListener listener) {

        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("targetids", generateCSVByArrayParam(targetId))
                                        .build();
        
        request(PATH_EVENT_COMMENT_CHECK_LIKE, REQ_TAG_EVENT_COMMENT_CHECK_LIKE, args, listener);
        
    }
    
    public void eventCommentLike(int commentId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_EVENT_COMMENT_LIKE, commentId);
        
        request(reqPath, REQ_TAG_EVENT_COMMENT_LIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void eventCommentUnlike(int commentId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_EVENT_COMMENT_UNLIKE, commentId);
        
        request(reqPath, REQ_TAG_EVENT_COMMENT_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void eventCommentLikers(int commentId, int count, String requestKey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();

        String reqPath = getString(PATH_EVENT_COMMENT_LIKERS, commentId);
        request(reqPath, REQ_TAG_EVENT_COMMENT_LIKERS, args, listener);
    }
    
    public void eventCommentReport(int eventId, int commentId, ZibitAPIListener listener) {
        String reqPath = getString(PATH_EVENT_COMMENT_REPORT, eventId, commentId);
        
        request(reqPath, REQ_TAG_EVENT_COMMENT_REPORT, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /* 내 계정 정보를 얻어온다. */
    public void getAccount(ZibitAPIListener listener) {
        // No arguments; only the stored cookie that request attaches goes with this GET.
        request(PATH_ACC, REQ_TAG_ACC, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 계정 닉네임 체크 */
    public void acc_check_nickname(String nickname, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // The nickname travels in the query string, because this tag is not in getMethodType's
        // POST list; generateURL URL-encodes it.
        args.add(new PairValue("nickname", nickname));
        request(PATH_ACC_CHECK_NICKNAME, REQ_TAG_ACC_CHECK_NICKNAME, args, listener);
    }

    /* 계정 이메일 체크 */
    public void acc_check_email(String email, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("email", email));
        request(PATH_ACC_CHECK_EMAIL, REQ_TAG_ACC_CHECK_EMAIL, args, listener);
    }
    
    /* 계정 생성 */
    public void acc_create(String name, String email, String password, byte[] photo, ZibitAPIListener listener) {
        // Sent as POST. A non-null photo switches it to multipart. The device token details are
        // appended first, so they go along in either form.
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        args.add(new PairValue("nickname", name));
        args.add(new PairValue("email", email));
        args.add(new PairValue("password", password));
        addDeviceTokenInfoArgs(args);
        if (photo != null) {
            fileArgs.add(new PairValue("photo", photo));
        }
        
        if (fileArgs.size() > 0) {
            request(PATH_ACC_CREATE, REQ_TAG_ACC_CREATE, args, fileArgs, listener);
        } else {
            request(PATH_ACC_CREATE, REQ_TAG_ACC_CREATE, args, listener);
        }
    }

    /* 로그인 */
    public void acc_login(String email, String password, ZibitAPIListener listener) {
        // POST; in the plain branch of request each value, the password included, is URL-encoded
        // as UTF-8 before addParameter.
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("email", email));
        args.add(new PairValue("password", password));
        addDeviceTokenInfoArgs(args);
        request(PATH_ACC_LOGIN, REQ_TAG_ACC_LOGIN, args, listener);
    }
    

    /* 로그아웃 */
    public void acc_logout(ZibitAPIListener listener) {
        // Logout is a GET, so the device token details added here end up in the query string of
        // the logout URL.
        List<PairValue> args = new ArrayList<>();
        addDeviceTokenInfoArgs(args);
        request(PATH_ACC_LOGOUT, REQ_TAG_ACC_LOGOUT, args, listener);
    }

    /* 계정 설정 */
    public void acc_set(String nickname, String desc, byte[] photo, boolean photodelete, String website, ZibitAPIListener listener) {
        // Only non-null text fields are added, so a null nickname, desc or website is simply
        // absent from the request; photodelete is always present as yes or no.
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        if (nickname != null) {
            args.add(new PairValue("nickname", nickname));
        }
        if (desc != null) {
            args.add(new PairValue("desc", desc));
        }
        if (photodelete) {
            args.add(new PairValue("photodelete", "yes"));
        } else {
            args.add(new PairValue("photodelete", "no"));
        }
        if (photo != null) {
            fileArgs.add(new PairValue("photo", photo));
        }
        if (website != null) {
            args.add(new PairValue("website", website));
        }
        
        // A non-null photo makes this multipart; in that branch request adds the text fields with
        // toString and no URL encoding.
        if (fileArgs.size() > 0) {
            request(PATH_ACC_SET, REQ_TAG_ACC_SET, args, fileArgs, listener);
        } else {
            request(PATH_ACC_SET, REQ_TAG_ACC_SET, args, listener);
        }

    }

    /* 비밀번호 변경 */
    public void accountChangePassword(String prevpw, String newpw, ZibitAPIListener listener) {
        // POST with the old and new password; REQ_TAG_ACC_SET_PASSWORD is in the POST list, so
        // neither value reaches the URL.
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("prevpw", prevpw));
        args.add(new PairValue("newpw", newpw));
        request(PATH_ACC_SET_PASSWORD, REQ_TAG_ACC_SET_PASSWORD, args, listener);
    }

    /* 비밀번호 재설정 */
    public void acc_reset_password(String email, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("email", email));
        // Unlike the password change, this tag is not in the POST list, so the email goes into the
        // query string.
        request(PATH_ACC_RESET_PASSWORD, REQ_TAG_ACC_RESET_PASSWORD, args, listener);
    }

    /* 알람 설정 불러오기 */
    public void acc_alramflag(ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        request(PATH_ACC_ALRAMFLAG, REQ_TAG_ACC_ALRAMFLAG, args, listener);
    }

    /* 알람 설정 변경하기 */
    public void acc_alramflag_set(int flag, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // The flag is sent as its decimal string in the query.
        args.add(new PairValue("flag", "" + flag));
        request(PATH_ACC_ALRAMFLAG_SET, REQ_TAG_ACC_ALRAMFLAG_SET, args, listener);
    }

    /* 피드 보기 */
    public void acc_feed(int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // count is always sent and requestkey only when non-null, the same paging pattern the
        // follower, likers and comment listing calls use.
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        request(PATH_ACC_FEED, REQ_TAG_ACC_FEED, args, listener);
    }

    public void acc_feed_by_follow(int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        request(PATH_ACC_FEED_BY_FOLLOW, REQ_TAG_ACC_FEED_BY_FOLLOW, args, listener);
    }

    /* 계정 정보 가져오기 */
    public void acc_info(int feedcount, int popularcount, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // Both counts are sent as decimal strings in the query of the account info GET.
        args.add(new PairValue("feedcount", "" + feedcount));
        args.add(new PairValue("popularcount", "" + popularcount));
        request(PATH_ACC_INFO, REQ_TAG_ACC_INFO, args, listener);
    }

    /* 커버 사진 설정 */
    public void acc_setcoverphoto(byte[] coverphoto, boolean photodelete, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        // photodelete is always present; the cover image, when given, is sent as a file part named
        // photo.
        if (photodelete) {
            args.add(new PairValue("photodelete", "yes"));
        } else {
            args.add(new PairValue("photodelete", "no"));
        }
        if (coverphoto != null) {
            fileArgs.add(new PairValue("photo", coverphoto));
        }
        
        // Tests coverphoto directly rather than fileArgs.size(). The two tests agree, because
        // fileArgs gets an entry exactly when coverphoto is non-null.
        if (coverphoto != null) {
            request(PATH_ACC_SETCOVERPHOTO, REQ_TAG_ACC_SETCOVERPHOTO, args, fileArgs, listener);
        } else {
            request(PATH_ACC_SETCOVERPHOTO, REQ_TAG_ACC_SETCOVERPHOTO, args, listener);
        }
    }
    
    /* 페이스북으로 로그인 */
    public void acc_loginfacebook(String accessToken, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // Facebook login posts the access token together with the device details from
        // addDeviceTokenInfoArgs.
        args.add(new PairValue("accesstoken", accessToken));
        addDeviceTokenInfoArgs(args);
        request(PATH_ACC_LOGIN_FACEBOOK, REQ_TAG_ACC_LOGIN_FACEBOOK, args, listener);
    }
    
    /* 페이스북으로 계정 생성 */
    public void acc_createfacebook(String accessToken, String email, String name, byte[] photo, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        args.add(new PairValue("accesstoken", accessToken));
        args.add(new PairValue("nickname", name));
        args.add(new PairValue("email", email));
        addDeviceTokenInfoArgs(args);
        if (photo != null) {
            fileArgs.add(new PairValue("photo", photo));
        }
        
        if (fileArgs.size() > 0) {
            request(PATH_ACC_CREATE_FACEBOOK, REQ_TAG_ACC_CREATE_FACEBOOK, args, fileArgs, listener);
        } else {
            request(PATH_ACC_CREATE_FACEBOOK, REQ_TAG_ACC_CREATE_FACEBOOK, args, listener);
        }
    }
    
    /* 트위터로 로그인 */
    public void acc_logintwitter(String accessToken, String accesstokensecret, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // Twitter login posts both the token and its secret, plus the device details.
        args.add(new PairValue("accesstoken", accessToken));
        args.add(new PairValue("accesstokensecret", accesstokensecret));
        addDeviceTokenInfoArgs(args);
        request(PATH_ACC_LOGIN_TWITTER, REQ_TAG_ACC_LOGIN_TWITTER, args, listener);
    }
    
    /* 트위터로 계정 생성 */
    public void acc_createtwitter(String accessToken, String accesstokensecret, String email, String name, byte[] photo, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        
        // Twitter account creation sends the token and secret as well as nickname and email; the
        // photo rule is the same as in acc_create.
        args.add(new PairValue("accesstoken", accessToken));
        args.add(new PairValue("accesstokensecret", accesstokensecret));
        args.add(new PairValue("nickname", name));
        args.add(new PairValue("email", email));
        addDeviceTokenInfoArgs(args);
        if (photo != null) {
            fileArgs.add(new PairValue("photo", photo));
        }

        if (fileArgs.size() > 0) {
            request(PATH_ACC_CREATE_TWITTER, REQ_TAG_ACC_CREATE_TWITTER, args, fileArgs, listener);
        } else {
            request(PATH_ACC_CREATE_TWITTER, REQ_TAG_ACC_CREATE_TWITTER, args, listener);
        }
    }
    
    public void accountGenerateWebId(String webid, ZibitAPIListener listener) {
        // webid is POSTed, since REQ_TAG_ACC_GENERATE_WEBID is in getMethodType's list.
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("webid", webid)
                        .build();
    
        request(PATH_ACC_GENERATE_WEBID, REQ_TAG_ACC_GENERATE_WEBID, args, listener);
    }
    
    public void accLinkFacebook(String accessToken, ZibitAPIListener listener) {
        
        // Linking sends only the access token, as a POST; the two unlink calls below send nothing
        // and are GET.
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("accesstoken", accessToken)
                        .build();
        
        request(PATH_ACC_LINK_FACEBOOK, REQ_TAG_ACC_LINK_FACEBOOK, args, listener);
    }
    
    public void accLinkTwitter(String accessToken, String secret, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("accesstoken", accessToken)
                        .add("accesstokensecret", secret)
                        .build();
        
        request(PATH_ACC_LINK_TWITTER, REQ_TAG_ACC_LINK_TWITTER, args, listener);
    }
    
    public void accUnlinkFacebook(ZibitAPIListener listener) {
        request(PATH_ACC_UNLINK_FACEBOOK, REQ_TAG_ACC_UNLINK_FACEBOOK, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void accUnlinkTwitter(ZibitAPIListener listener) {
        request(PATH_ACC_UNLINK_TWITTER, REQ_TAG_ACC_UNLINK_TWITTER, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void accountGetAchievementPublic(ZibitAPIListener listener) {
        request(PATH_ACC_GET_ACHIEVEMENT_PUBLIC, REQ_TAG_ACC_GET_ACHIEVEMENT_PUBLIC, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void accountSetAchievementPublic(int pub/*public*/, ZibitAPIListener listener) {
        // pub is sent under the key public as a GET query argument.
        List<PairValue> params = PairValueListBuilder.getInstance()
                        .add("public", pub)
                        .build();
        
        request(PATH_ACC_SET_ACHIEVEMENT_PUBLIC, REQ_TAG_ACC_SET_ACHIEVEMENT_PUBLIC, params, listener);
    }

    /* 유저 검색 */
    public void usr_search(String nickname, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("nickname", nickname));
        request(PATH_USR_SEARCH, REQ_TAG_USR_SEARCH, args, listener);
    }

    /* 유저 정보를 얻어온다. */
    public void usr_usr(int user_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        
        // The id is turned into a string before formatting because the template uses %s.
        String tmpPath = String.format(PATH_USR_USR, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR, args, listener);
    }
    
    public void usr_usr_nickname(String userNickname, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("nickname", userNickname));
        
        request(PATH_USR_USR_NICKNAME, REQ_TAG_USR_USR_NICKNAME, args, listener);
    }
    
    /* 유저의 아이템 목록을 얻어온다. */
    public void usr_usr_items(int user_id, int count, int categoryId, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        // A categoryId of 0 or below leaves categoryid out: e.g. 0 sends only count and
        // requestkey, while 5 adds categoryid=5.
        if (categoryId > 0) {
            args.add(new PairValue("categoryid", "" + categoryId));
        }
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_USR_USR_ITEMS, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_ITEMS, args, listener);
    }

    /* 유저가 좋아하눈 아이템 목록을 얻어온다. */
    public void usr_usr_likeitems(int user_id, int count, int categoryId, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (categoryId > 0) {
            args.add(new PairValue("categoryid", "" + categoryId));
        }
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_USR_USR_LIKEITEMS, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_LIKEITEMS, args, listener);
    }

    /* 팔로우 확인하기 */
    public void usr_check_follow(List<Integer> userids, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // A null or empty list still sends userids as an empty string, so the argument is always
        // present; otherwise the ids are joined with commas, e.g. [3, 9] gives 3,9.
        if (userids != null && userids.size() != 0) {
            args.add(new PairValue("userids", generateCSVByArrayParam(userids)));
        } else {
            args.add(new PairValue("userids", ""));
        }
        request(PATH_USR_CHECK_FOLLOW, REQ_TAG_USR_CHECK_FOLLOW, args, listener);
    }

    /* 팔로우하기 */
    public void usr_follow(int user_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_USR_USR_FOLLOW, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_FOLLOW, args, listener);
    }

    /* 언팔로우하기 */
    public void usr_unfollow(int user_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_USR_USR_UNFOLLOW, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_UNFOLLOW, args, listener);
    }

    /* 팔로우 목록 보기*/
    public void usr_followees(int user_id, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_USR_USR_FOLLOWEES, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_FOLLOWEES, args, listener);
    }

    /* 팔로워 목록 보기*/
    public void usr_followers(int user_id, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_USR_USR_FOLLOWERS, "" + user_id);
        request(tmpPath, REQ_TAG_USR_USR_FOLLOWERS, args, listener);
    }

    /* 아이템 목록 가져오기 */
    public void item(int count, int categoryId, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        // The key is spelled categoryid here, while item_popular and item_search send categoryId;
        // keys go out exactly as written.
        args.add(new PairValue("count", "" + count));
        
        if (categoryId > 0) {
            args.add(new PairValue("categoryid", "" + categoryId));
        }
        
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }

        request(PATH_ITEM, REQ_TAG_ITEM, args, listener);
    }

    /* 지빗픽 아이템 */
    public void itemZibitPick(int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }

        request(PATH_ITEM_ZIBITPICK, REQ_TAG_ITEM_ZIBITPICK, args, listener);
    }
    
    public void itemInterest(int count, int interestId, String requestKey, ZibitAPIListener listener) {
        
        List<PairValue> args = PairValueListBuilder.getInstance()
                               .add("count", count)
                               .addIfNotNull("interestid", interestId)
                               .addIfNotNull("requestkey", requestKey)
                               .build();

        request(PATH_ITEM_INTEREST, REQ_TAG_ITEM_INTEREST, args, listener);
    }

    /* 인기 아이템 목록 가져오기 */
    public void item_popular(int count, int categoryId, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (categoryId > 0) {
            args.add(new PairValue("categoryId", "" + categoryId));
        }
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        request(PATH_ITEM_POPULAR, REQ_TAG_ITEM_POPULAR, args, listener);
    }

    /* 아이템 등록하기 */
    public void item_post(boolean editMode, int itemId, String itemName, int namePlateId, int categoryId, int statustype, 
            ZibitSeller seller, String purchaseDate, String purchaseLocation, 
            String purchasePrice, String desc, int likeImageId, int userscore, 
            ArrayList<ZibitNode> tagNodes, int mainPhotoId, String photos, ZibitSellerProduct selectedSellerProduct, ZibitAPIListener listener) {

        // Numeric ids are turned into strings with "" + value, and the optional strings go through
        // addIfNotNull. Seller, selected seller product and tags are expanded by addSeller,
        // addSeletedSellerProduct and addTagsIfNotNull.
        List<PairValue> args = PairValueListBuilder.getInstance()
                .add("name", itemName)
                .add("mainphotoid", "" + mainPhotoId)
                .add("categoryid", "" + categoryId)
                .add("statustype", "" + statustype)
                .add("nameplateid", "" + namePlateId) // 네임 플레이트
                .add("likeimageid", "" + likeImageId) // 좋아요 이미지
                .add("userscore", "" + userscore)
                .addIfNotNull("photos", photos)
                .addIfNotNull("desc", desc)
                .addIfNotNull("purchasedate", purchaseDate)
                .addIfNotNull("purchaselocation", purchaseLocation)
                .addIfNotNull("purchaseprice", purchasePrice)
                .addSeller(seller)
                .addSeletedSellerProduct(selectedSellerProduct)
                .addTagsIfNotNull(tagNodes)
                .build();

        // editMode switches both path and tag. Both tags are POST in getMethodType, so the same
        // arguments go out either way, and itemId is used only in edit mode.
        String tmpPath = PATH_ITEM_POST;
        int reqTag = REQ_TAG_ITEM_POST;
        if (editMode) {
            tmpPath = String.format(PATH_ITEM_ITEM_EDIT, itemId);
            reqTag = REQ_TAG_ITEM_ITEM_EDIT;
        }

        request(tmpPath, reqTag, args, listener);
    }

    /* 아이템 문서 얻기 */
    public void item_item(int item_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_ITEM_ITEM, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM, args, listener);
    }
    
    public void itemSimilar(int itemId, int count, String reqeustkey, ZibitAPIListener listener) {
        
            // GET; requestkey is added only when non-null, checked here by hand rather than
            // through addIfNotNull.
            PairValueListBuilder builder = PairValueListBuilder.getInstance();
            String tmpPath = String.format(PATH_ITEM_SIMILARS, itemId);
        
            builder.add("count", count);
            if (reqeustkey != null) {
                builder.add("requestkey", reqeustkey);
            }
            
            request(tmpPath, REQ_TAG_ITEM_SIMILARS, builder.build(), listener);
    }

    /* 아이템 문서 업데이트 하기 */
    public void item_item_edit(int item_id, String name, int categoryId, int mainphotoid, int statustype, int nameplateid, int likeimageid, String desc, String maker,
                               String year, String price, String location, String purchasedate, ArrayList<String> tags, ArrayList<Integer> photos,
                               ArrayList<Integer> ratings, ZibitAPIListener listener) {
        // Sends to the same path and tag as item_post in edit mode, but with its own argument
        // names such as categoryId, maker and ratings.
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("name", name));
        args.add(new PairValue("categoryId", "" + categoryId));
        args.add(new PairValue("mainphotoid", "" + mainphotoid));
        args.add(new PairValue("statustype", "" + statustype));
        // nameplateid and likeimageid are sent only when positive; 0 leaves them out.
        if (nameplateid > 0) {
            args.add(new PairValue("nameplateid", "" + nameplateid));
        }
        if (likeimageid > 0) {
            args.add(new PairValue("likeimageid", "" + likeimageid));
        }
        if (desc != null) {
            args.add(new PairValue("desc", desc));
        }
        if (maker != null) {
            args.add(new PairValue("maker", maker));
        }
        if (year != null) {
            args.add(new PairValue("year", year));
        }
        if (price != null) {
            args.add(new PairValue("price", price));
        }
        if (location != null) {
            args.add(new PairValue("location", location));
        }
        if (purchasedate != null) {
            args.add(new PairValue("purchasedate", purchasedate));
        }
        // Tags, photos and ratings are always present: a null or empty list sends an empty string.
        // Tags are joined with semicolons, photos and ratings with commas, e.g. tags [a, b] give
        // a;b and photos [4, 6] give 4,6.
        if (tags != null && tags.size() != 0) {
            args.add(new PairValue("tags", generateStringArrayParam(tags)));
        } else {
            args.add(new PairValue("tags", ""));
        }
        if (photos != null && photos.size() != 0) {
            args.add(new PairValue("photos", generateCSVByArrayParam(photos)));
        } else {
            args.add(new PairValue("photos", ""));
        }
        if (ratings != null && ratings.size() != 0) {
            args.add(new PairValue("ratings", generateCSVByArrayParam(ratings)));
        } else {
            args.add(new PairValue("ratings", ""));
        }

        String tmpPath = String.format(PATH_ITEM_ITEM_EDIT, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM_EDIT, args, listener);
    }

    /* 아이템 문서 삭제 하기 */
    public void item_item_delete(int item_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_ITEM_ITEM_DELETE, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM_DELETE, args, listener);
    }
    
    public void itemReport(int itemId, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_ITEM_REPORT, itemId);
        request(tmpPath, REQ_TAG_ITEM_REPORT, args, listener);
    }

    /* 아이템 검색 하기 */
    public void item_search(int count, String keyword, int categoryId, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        args.add(new PairValue("keyword", keyword));
        if (categoryId > 0) {
            args.add(new PairValue("categoryId", "" + categoryId));
        }
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        request(PATH_ITEM_SEARCH, REQ_TAG_ITEM_SEARCH, args, listener);
    }
    
    /**
     * Extends the four-argument search with nodetype and nodeid, both always sent; categoryId and
     * requestkey follow the same rules as the overload above.
     */
    public void item_search(
                    int count, 
                    String keyword, 
                    int categoryId,
                    String requestkey,
                    String nodetype,    // NodeType
                    int nodeId,
                    ZibitAPIListener listener) {
        
        PairValueListBuilder builder = PairValueListBuilder.getInstance()
                    .add("count", count)
                    .add("keyword", keyword)
                    .add("nodetype", nodetype)
                    .add("nodeid", nodeId);
        
        if (categoryId > 0) {
            builder.add("categoryId", categoryId);
        }
        if (requestkey != null) {
            builder.add("requestkey", requestkey);
        }
        
        request(PATH_ITEM_SEARCH, REQ_TAG_ITEM_SEARCH, builder.build(), listener);
    }
    
    public void item_check_like(List<Integer> targetids, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();

        // Null or empty ids send targetids as an empty string; the comment variant below follows
        // the same rule.
        if (targetids != null && targetids.size() != 0) {
            args.add(new PairValue("targetids", generateCSVByArrayParam(targetids)));
        } else {
            args.add(new PairValue("targetids", ""));
        }

        request(PATH_ITEM_CHECK_LIKE, REQ_TAG_ITEM_CHECK_LIKE, args, listener);
    }

    /* 아이템 좋아요 하기 */
    public void item_item_like(int item_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_ITEM_ITEM_LIKE, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM_LIKE, args, listener);
    }

    /* 아이템 안좋아요 하기 */
    public void item_item_unlike(int item_id, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        String tmpPath = String.format(PATH_ITEM_ITEM_UNLIKE, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM_UNLIKE, args, listener);
    }

    /* 아이템 좋아요 한 사람 목록 */
    public void item_item_likers(int itemId, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_ITEM_ITEM_LIKERS, "" + itemId);
        request(tmpPath, REQ_TAG_ITEM_ITEM_LIKERS, args, listener);
    }

    /* 아이템 코멘트 목록 가져오기 */
    public void item_item_comment(int item_id, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("count", "" + count));
        if (requestkey != null) {
            args.add(new PairValue("requestkey", requestkey));
        }
        String tmpPath = String.format(PATH_ITEM_ITEM_COMMENT, "" + item_id);
        request(tmpPath, REQ_TAG_ITEM_ITEM_COMMENT, args, listener);
    }

    /* 아이템 코멘트 등록하기 */
    public void item_item_comment_post(int item_id, String comment, int myitemid, byte[] photo, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();
        args.add(new PairValue("comment", comment));
        if (myitemid > 0) {
            args.add(new PairValue("itemid", "" + myitemid));
        }
        if (photo != null) {
            fileArgs.add(new PairValue("photo", photo));
        }
        String tmpPath = String.format(PATH_ITEM_ITEM_COMMENT_POST, "" + item_id);

        // Here a non-null photo switches to multipart even with zero bytes, whereas guestBookPost
        // and eventCommentPost also need a non-zero length.
        if (photo != null) {
            request(tmpPath, REQ_TAG_ITEM_ITEM_COMMENT_POST, args, fileArgs, listener);
        } else {
            request(tmpPath, REQ_TAG_ITEM_ITEM_COMMENT_POST, args, listener);
        }
    }

    /* 아이템 코멘트 지우기 */
    public void item_item_comment_delete(int itemId, int commentId, ZibitAPIListener listener) {
        // Both ids are turned into strings for the %s placeholders, item first and comment second.
        String tmpPath = String.format(PATH_ITEM_ITEM_COMMENT_DELETE, "" + itemId, "" + commentId);
        request(tmpPath, REQ_TAG_ITEM_ITEM_COMMENT_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 아이템 코멘트 좋아요 상태 조회*/
    public void item_comment_check_like(List<Integer> targetids, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();

        if (targetids != null && targetids.size() != 0) {
            args.add(new PairValue("targetids", generateCSVByArrayParam(targetids)));
        } else {
            args.add(new PairValue("targetids", ""));
        }

        request(PATH_ITEM_COMMENT_CHECK_LIKE, REQ_TAG_ITEM_COMMENT_CHECK_LIKE, args, listener);
    }
    
    public void item_comment_like(int commentId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_ITEM_COMMENT_LIKE, commentId);
        
        request(tmpPath, REQ_TAG_ITEM_COMMENT_LIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void item_comment_unlike(int commentId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_ITEM_COMMENT_UNLIKE, commentId);
        
        request(tmpPath, REQ_TAG_ITEM_COMMENT_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void item_comment_likers(int commentId, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .add("requestkey", requestkey)
                                        .build();
        String tmpPath = String.format(PATH_ITEM_COMMENT_LIKERS, commentId);
        
        request(tmpPath, REQ_TAG_ITEM_COMMENT_LIKERS, args, listener);
    }
    
    public void itemCommentReport(int itemId, int commentId, ZibitAPIListener listener) {

        String tmpPath = String.format(PATH_ITEM_COMMENT_REPORT, itemId, commentId);

        request(tmpPath, REQ_TAG_ITEM_COMMENT_REPORT, PairValueListBuilder.EMPTY_LIST, listener);
    }
    

    /* 토크 보기 */
    public void talk(int count, int boardId, String requestkey, int headerType, ZibitAPIListener listener) {
        // boardid and headertype are always sent; requestkey goes through addIfNotNull.
        List<PairValue> args = PairValueListBuilder.getInstance()
                .add("count", count)
                .add("boardid", boardId)
                .addIfNotNull("requestkey", requestkey)
                .add("headertype", headerType)
                .build();
        
        request(PATH_TALK, REQ_TAG_TALK, args, listener);
    }

    /* 토크 포스팅 하기 */
    public void talkPost(int boardId, String contentString, int headerType, ZibitAPIListener listener) {

        // POST with board, text and header type; REQ_TAG_TALK_POST is in the POST list.
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("boardid", boardId)
                                        .add("contentstring", contentString)
                                        .add("headertype", headerType)
                                        .build();
        request(PATH_TALK_POST, REQ_TAG_TALK_POST, args, listener);
    }

    /* 토크 글 얻기 */
    public void talkTalk(int talkId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_TALK, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 토크 글 수정 하기 */
    public void talkTalkEdit(int talkId, int boardId, String contentString, int headerType, ZibitAPIListener listener) {
        // Posts the same three fields as talkPost, to the talk's edit path.
        List<PairValue> args = PairValueListBuilder.getInstance()
                                .add("boardid", boardId)
                                .add("contentstring", contentString)
                                .add("headertype", headerType)
                                .build();
        String tmpPath = String.format(PATH_TALK_TALK_EDIT, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_EDIT, args, listener);
    }

    /* 토크 글 삭제 */
    public void talkTalkDelete(int talkId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_TALK_DELETE, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void talkReport(int talkId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_REPORT, talkId);
        request(tmpPath, REQ_TAG_TALK_REPORT, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 토크에 좋아요 했는지 확인 하기*/
    public void talkCheckLike(List<Integer> targetIds, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                .addArrayIfNotNull("targetids", targetIds)
                .build();
        
        request(PATH_TALK_CHECK_LIKE, REQ_TAG_TALK_CHECK_LIKE, args, listener);
    }
    
    /* 토크에 좋아요 하기*/
    public void talkTalkLike(int talkId, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                .build();
        String tmpPath = String.format(PATH_TALK_TALK_LIKE, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_LIKE, args, listener);
    }
    
    /* 토크에 좋아요 취소 */
    public void talkTalkUnlike(int talkId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_TALK_UNLIKE, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /* 토크에 좋아요 한 사람 목록 */
    public void talkTalkLikers(int talkId, int count, int status, String requestKey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("status", status)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();
        String tmpPath = String.format(PATH_TALK_TALK_LIKERS, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_LIKERS, args, listener);
    }
    
    /* 토크에 코멘트 보기 */
    public void talkTalkComment(int talkId, int count, String requestKey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();
        String tmpPath = String.format(PATH_TALK_TALK_COMMENT, talkId);
        request(tmpPath, REQ_TAG_TALK_TALK_COMMENT, args, listener);
    }

    /* 토크 코멘트 등록하기 */
    public void talkTalkCommentPost(int talkId, String comment, int myItemId, byte[] photo, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                    .add("comment", comment)
                                    .addIfNotNull("itemid", myItemId)
                                    .build();

        List<PairValue> fileArgs = PairValueListBuilder.getInstance()
                                        .addIfNotNull("photo", photo)
                                        .build();
        String tmpPath = String.format(PATH_TALK_TALK_COMMENT_POST, talkId);

        // A non-null photo switches to multipart, even when empty, the same rule
        // item_item_comment_post uses.
        if (photo != null) {
            request(tmpPath, REQ_TAG_TALK_TALK_COMMENT_POST, args, fileArgs, listener);
        } else {
            request(tmpPath, REQ_TAG_TALK_TALK_COMMENT_POST, args, listener);
        }
    }
    
    /* 토크 코멘트 삭제 */
    public void talkTalkCommentDelete(int talkId, int commentId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_TALK_COMMENT_DELETE, talkId, commentId);
        request(tmpPath, REQ_TAG_TALK_TALK_COMMENT_DELETE, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 토크의 코멘트에 좋아요 했는지 확인 하기*/
    public void talkCommentCheckLike(List<Integer> targetidsList, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .addArrayIfNotNull("targetids", targetidsList)
                                        .build();
        
        request(PATH_TALK_COMMENT_CHECK_LIKE, REQ_TAG_TALK_COMMENT_CHECK_LIKE, args, listener);
    }
    
    /* 토크의 코멘트에 좋아요*/
    public void talkCommentLike(int commentId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_COMMENT_LIKE, commentId);
        request(tmpPath, REQ_TAG_TALK_COMMENT_LIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /* 토크의 코멘트에 좋아요 해제*/
    public void talkCommentUnlike(int commentId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_TALK_COMMENT_UNLIKE, commentId);
        request(tmpPath, REQ_TAG_TALK_COMMENT_UNLIKE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    /** 토크 댓글의 좋아요한 사람 불러오기 */
    public void talkCommentLikers(int commentId, int count, String requestkey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .addIfNotNull("requestkey", requestkey)
                                        .build();
        String tmpPath = String.format(PATH_TALK_COMMENT_LIKERS, commentId);
        request(tmpPath, REQ_TAG_TALK_COMMENT_LIKERS, args, listener);
    }
    
    public void talkCommentReport(int talkId, int commentId, ZibitAPIListener listener) {

        String tmpPath = String.format(PATH_TALK_COMMENT_REPORT, talkId, commentId);

        request(tmpPath, REQ_TAG_TALK_COMMENT_REPORT, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    
    /** 내 포스트 조회하기 */
    public void talkMyPost(int userId, int count, int boardId, String requestKey, ZibitAPIListener listener) {

        // The user id goes into the path; count, board and the optional requestkey go into the
        // query.
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("count", count)
                                        .add("boardid", boardId)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();

        String tmpPath = String.format(PATH_TALK_MY_POST, userId);
        request(tmpPath, REQ_TAG_TALK_MY_POST, args, listener);
    }
    
    public void talkSearch(String keyword, int count, int boardId, String requestKey, ZibitAPIListener listener) {
        List<PairValue> args = PairValueListBuilder.getInstance()
                                        .add("keyword", keyword)
                                        .add("count", count)
                                        .add("boardid", boardId)
                                        .addIfNotNull("requestkey", requestKey)
                                        .build();
        
        request(PATH_TALK_SEARCH, REQ_TAG_TALK_SEARCH, args, listener);
    }

    /* 임시 포토 저장하기 */
    public void photo(byte[] photo, String caption, ZibitAPIListener listener) {
        // The photo is added to fileArgs without a check, so this call always takes the multipart
        // branch of request; caption is sent only when non-null.
        List<PairValue> args = new ArrayList<>();
        List<PairValue> fileArgs = new ArrayList<>();

        if (caption != null) {
            args.add(new PairValue("caption", caption));
        }
        
        fileArgs.add(new PairValue("photo", photo));

        request(PATH_PHOTO, REQ_TAG_PHOTO, args, fileArgs, listener);
    }
    
    public void photoSearch(String photoUrlEncoded, ZibitAPIListener listener) {
        // getString places photoUrlEncoded into the path unchanged; see PATH_PHOTO_SEARCH.
        String reqPath = getString(PATH_PHOTO_SEARCH, photoUrlEncoded);
        request(reqPath, REQ_TAG_PHOTO_SEARCH, PairValueListBuilder.EMPTY_LIST, listener);
    }

    /* 포토 캡션 설정하기 */
    public void photo_photo_caption_set(int photo_id, String caption, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("caption", caption));

        // photo_id is an int in a %s template and is formatted as its decimal string.
        String tmpPath = String.format(PATH_PHOTO_PHOTO_CAPTION_SET, photo_id);
        request(tmpPath, REQ_TAG_PHOTO_PHOTO_CAPTION_SET, args, listener);
    }

    /* 통합 검색 임시 */
    public void search(int itemcount, int usercount, int mediacount, String keyword, String requestKey, ZibitAPIListener listener) {
        // A single GET with separate counts for items, users and media plus the keyword;
        // requestkey is sent only when given.
        List<PairValue> args = PairValueListBuilder.getInstance()
                                    .add("itemcount", itemcount)
                                    .add("usercount", usercount)
                                    .add("mediacount", mediacount)
                                    .add("keyword", keyword)
                                    .addIfNotNull("requestkey", requestKey)
                                    .build();

        request(PATH_SEARCH, REQ_TAG_SEARCH, args, listener);
    }
    
    public void search_info(String type, int categoryid, int parentid, String keyword, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        args.add(new PairValue("type", type));
        args.add(new PairValue("parentid", "" + parentid));
        args.add(new PairValue("categoryid", "" + categoryid));
        if (keyword != null) {
            args.add(new PairValue("keyword", keyword));
        }

        // enableMutiplueRequest is true, so overlapping info lookups are all sent; rawPath is
        // false, so the normal host and APIPREFIX apply.
        request(PATH_SEARCH_INFO, REQ_TAG_SEARCH_INFO, args, null, false, true, listener);
    }

    public void search_seller(String keyword, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<>();
        if (keyword != null) {
            args.add(new PairValue("keyword", keyword));
        }

        // Same multiple-request setting as search_info; with a null keyword the GET goes out with
        // no arguments.
        request(PATH_SEARCH_SELLER, REQ_TAG_SEARCH_SELLER, args, null, false, true, listener);
    }
    
    public void search_naver_model_name(String url, String query, ZibitAPIListener listener) {
        // url is a format string with one %s that receives the URL-encoded query, e.g. a query of
        // a b becomes a+b. A null query sends nothing and calls no listener method.
        if (query != null) {
            List<PairValue> args = new ArrayList<>();
            
            try {
                String tmpQuery = URLEncoder.encode(query, "utf-8");
                // UTF-8 is a charset every Java platform must support, so the catch branch is not
                // reached in practice; if it were, url would be sent unformatted.
                url = String.format(url, tmpQuery);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // rawPath true sends url as the full address, with no host, APIPREFIX or args added.
            // The stored cookie is still attached, but any cookie in the reply is ignored and the
            // body comes back as a raw string.
            request(url, REQ_TAG_NAVER_SEARCH, args, null, true, true, listener);
        }
    }
    
    public void infoNameplate(ZibitAPIListener listener) {
        request(PATH_INFO_NAMEPLATE, REQ_TAG_INFO_NAMEPLATE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void infoLikeImage(ZibitAPIListener listener) {
        request(PATH_INFO_LIKEIMAGE, REQ_TAG_INFO_LIKEIMAGE, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void logShare(String type, int itemId, ZibitAPIListener listener) {
        // The type and item id are sent as a GET query to the share log path.
        PairValueListBuilder builder = PairValueListBuilder.getInstance();
        
        builder.add("type", type)
            .add("itemid", itemId);
        
        request(PATH_INFO_LOG_SHARE, REQ_TAG_INFO_LOG_SHARE, builder.build(), listener);
    }

    private void request(String reqPath, int reqTag, List<PairValue> args, ZibitAPIListener listener) {
        // Overload chain: no files, then rawPath and enableMutiplueRequest both false. That is the
        // setting for every call except the three search methods that pass their own flags.
        request(reqPath, reqTag, args, null, listener);
    }

    private void request(String reqPath, int reqTag, List<PairValue> args, List<PairValue> fileArgs, ZibitAPIListener listener) {
        request(reqPath, reqTag, args, fileArgs, false, false, listener);
    }
    
    /* 스피너 보여주는 루틴 */
    public void showSpinner() {
        if (activity != null) {
            // runOnUiThread lets request be called from any thread, while the dialog itself is
            // built and shown on the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built once per instance and cannot be cancelled by the user.
                    // It is shown only if not already visible, so repeated calls do not stack
                    // dialogs.
                    if (progress == null) {
                        progress = new ProgressDialog(activity);
                        progress.setOwnerActivity(activity);
                        progress.setCancelable(false);
                        progress.setMessage(activity.getString(R.string.LOADING));
                    }
                    if (progress != null && !progress.isShowing()) {
                        progress.show();
                    }
                }
            });
        }
    }
    
    /* 스피너 꺼주는 루틴 */
    public void dismissSpinner() {
        if (activity != null) {
            // Any exception thrown by dismiss is discarded. Called from onPostExecute, from the
            // network-error callback and from the failure paths of postProcess.
            if (progress != null && progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception ex) {
                    
                }
            }
        }
    }

    /**
     * Core send routine. Its steps run in order: duplicate check, spinner, URL, delegate, then
     * either a multipart or a plain request. rawPath means reqPath is already a complete URL.
     * enableMutiplueRequest skips ALREADY_PROGRESS entirely, so such tags are never added and
     * never block.
     */
    private void request(String reqPath, int reqTag, List<PairValue> args, List<PairValue> fileArgs, boolean rawPath, boolean enableMutiplueRequest, ZibitAPIListener listener) {

        if (!enableMutiplueRequest) {

            // A repeated tag is normally dropped. REQ_TAG_MAIN_BANNER, REQ_TAG_ITEM_POPULAR and
            // REQ_TAG_SELLER_PRODUCT_SEARCH are let through and sent again while their earlier
            // call is still pending.
            if (ALREADY_PROGRESS.contains(reqTag)) {
                if (reqTag == REQ_TAG_MAIN_BANNER || reqTag == REQ_TAG_ITEM_POPULAR || reqTag == REQ_TAG_SELLER_PRODUCT_SEARCH) {
                    if(reqTag == REQ_TAG_SELLER_PRODUCT_SEARCH){
                        if(prevSellerProductRequest != null) {
                            GZLog.d("Cancel prevSellerProductRequest!");
                            // Only the seller product search cancels its predecessor; for banners
                            // and popular items both calls run. The resulting cancel state is
                            // written to the log.
                            prevSellerProductRequest.cancel(true);

                            GZLog.d(prevSellerProductRequest.isCancelled() ? "cancel" : "not cancel");
                        }
                    }
                    
                } else {
                    // A dropped duplicate returns without any callback and without showing the
                    // spinner, so the caller hears only from the first request.
                    return;
                }
            } else {
                // The tag stays in the set until onPostExecute or requestError removes it.
                ALREADY_PROGRESS.add(reqTag);
            }
        }

        if (!stopSpinner) {
            showSpinner();
        }
        
        // For non-raw calls, generateURL adds the host, APIPREFIX and, for GET tags, the query
        // string; POST arguments are added to the request object below instead.
        String url = (rawPath) ? reqPath : generateURL(reqPath, reqTag, args);

        GZLog.d("REQUEST URL = " + url);
        if (args != null) GZLog.d("REQUEST ARGS SIZE = " + args.size());
        if (fileArgs != null) GZLog.d("REQUEST FILEARGS SIZE = " + fileArgs.size());

        // On success the delegate hands the raw result to a new ZibitAPITask; on failure it cleans
        // up and reports at once.
        GZHttpURLRequestDelegate delegate = new GZHttpURLRequestDelegate() {

            @Override
            public void requestComplete(GZHttpURLRequestResult result) {
                // reqTag and rawPath are captured here so the task clears the right tag and treats
                // the body the same way the request was built.
                ZibitAPITask postTask = new ZibitAPITask(result, listener, rawPath, reqTag);
                postTask.execute();
            }

            @Override
            public void requestError(Exception ex) {
                GZLog.e(ex.toString());
                ex.printStackTrace();
                dismissSpinner();
                ALREADY_PROGRESS.remove(reqTag);
                // No ZibitAPITask runs on this path, so the spinner and tag are cleaned up here.
                // The errcode is ex.hashCode(), which varies between exceptions and has no fixed
                // meaning.
                listener.onError(reqTag, context.getString(R.string.COMMON_ERROR_MESSAGE_NETWORK_FAILED), ex.hashCode(), ex);
            }

        };

        if (fileArgs != null && fileArgs.size() > 0) {
            // Every caller that passes files uses a tag listed as POST in getMethodType, so this
            // branch always posts.
            GZHttpMultipartRequest request = new GZHttpMultipartRequest(delegate, url, reqTag);

            /* 메소드 타입 얻기 */
            String method = getMethodType(reqTag);

            // The cookie saved by postProcess, sessionid and path joined by a semicolon, is sent
            // as stored; nothing is attached while the stored value is empty.
            if (!pref.getString("ZIBIT_COOKIE", "").equals("")) {
                GZLog.d("SENDCOOKIE");
                request.setHeader("Cookie", pref.getString("ZIBIT_COOKIE", ""));
            }

            /* 파라미터 추가 */
            if (method.equals("POST") && args.size() > 0) {
                // Multipart parameters are added with toString and no URL encoding, unlike the
                // plain branch below.
                for (PairValue pairValue : args) {
                    request.addParameter(pairValue.key, pairValue.value.toString());
                }
            }

            /* 파일 추가 */
            if (fileArgs.size() > 0) {
                for (PairValue pairValue : fileArgs) {
                    // Every file part gets the file name zibit.jpg whatever its content. Its value
                    // is cast to byte[], so fileArgs may hold only byte arrays.
                    request.addFile(pairValue.key, "zibit.jpg", (byte[]) pairValue.value);
                }
            }

            request.execute();
        } else {
            // The HTTP method is given to the task up front; for GET, the arguments are already in
            // url.
            GZHttpURLRequestTask request = new GZHttpURLRequestTask(getMethodType(reqTag), delegate, url, reqTag);

            String method = getMethodType(reqTag);
            
            // Kept so the next seller product search can cancel this one. Only the plain branch
            // records it, and every seller product search takes that branch.
            if(reqTag == REQ_TAG_SELLER_PRODUCT_SEARCH){
                prevSellerProductRequest = request;
            }
            
            if (!pref.getString("ZIBIT_COOKIE", "").equals("")) {
                GZLog.d("SENDCOOKIE");
                request.setHeader("Cookie", pref.getString("ZIBIT_COOKIE", ""));
            }

            if (method.equals("POST") && args.size() > 0) {
                for (PairValue pairValue : args) {
                    try {
                        // Each POST value is URL-encoded as UTF-8 first, e.g. a b & c becomes
                        // a+b+%26+c.
                        String ret = URLEncoder.encode(String.valueOf(pairValue.value), "utf-8");
                        request.addParameter(pairValue.key, ret);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            request.execute();
        }
    }

    /**
     * Builds the full URL for non-raw requests. GET arguments are appended only when the list is
     * non-empty, and args must not be null, since its size is read.
     */
    private String generateURL(String reqPath, int reqTag, List<PairValue> args) {
        // The setting "toytaku.api" (a system property such as http://127.0.0.1:8080) points the
        // app at another server; without it the scheme and host above apply.
        String base = System.getProperty("toytaku.api", getProtocol(reqTag) + apiUrl);
        String url = base + APIPREFIX + reqPath;
        
        // POST tags keep the bare URL. For a GET such as item(20, 3, null), base + /v0/item/ is
        // followed by ?count=20&categoryid=3, with the pairs in list order and & only between
        // them.
        if (getMethodType(reqTag).equals("GET") && args.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(url);
            sb.append("?");
            for (int i = 0; i < args.size(); i++) {
                PairValue tmpPair = args.get(i);
                sb.append(tmpPair.key);
                sb.append("=");
                // The one-argument URLEncoder.encode uses the platform default charset, which is
                // UTF-8 on Android.
                sb.append(URLEncoder.encode((tmpPair.value.toString())));
                if (i < args.size() - 1) {
                    sb.append("&");
                }
            }
            url = sb.toString();
        }
        return url;
    }

    /**
     * Joins the elements' string forms with commas and no spaces, e.g. [12, 7, 3] gives 12,7,3 and
     * an empty list gives an empty string; a null list throws.
     */
    private String generateCSVByArrayParam(List<? extends Object> arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.size(); i++) {
            sb.append("" + arr.get(i));
            if (i < arr.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    /**
     * Boxes the varargs ints into a list so they share the comma join, e.g. (4, 8) gives 4,8.
     */
    private String generateIntArrayParam(int... numbers) {
        List<Integer> list = new ArrayList<Integer>();
        for (int number : numbers) {
            list.add(number);
        }
        
        return generateCSVByArrayParam(list);
    }
    
    /**
     * Semicolon join used for item tag strings, e.g. [car, red] gives car;red and an empty list
     * gives an empty string.
     */
    private String generateStringArrayParam(List<String> arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.size(); i++) {
            sb.append("" + arr.get(i));
            if (i < arr.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }
    
    /**
     * reqTag is ignored: the scheme depends only on zibitPref.isReal at the time of the call, HTTP
     * when it is false and HTTPS when it is true.
     */
    private String getProtocol(int reqTag) {
        if (!zibitPref.isReal) {
            return HTTP;
        }
        return HTTPS;
    }

    /**
     * Lists the 24 tags sent as POST: account create, login, set and password change; the Facebook
     * and Twitter login, create and link calls; web id; caption set; item post and edit; the item,
     * talk and event comment posts; talk post and edit; photo; cover photo; collection post and
     * edit; guestbook post. A write call left off this list goes out as GET with its arguments in
     * the URL.
     */
    private String getMethodType(int reqTag) {
        /* 메소드 타입 얻기 */
        String ret = "";
        switch (reqTag) {
            case REQ_TAG_ACC_CREATE:
            case REQ_TAG_ACC_LOGIN:
            case REQ_TAG_ACC_SET:
            case REQ_TAG_ACC_SET_PASSWORD:
            case REQ_TAG_ACC_LOGIN_FACEBOOK:
            case REQ_TAG_ACC_CREATE_FACEBOOK:
            case REQ_TAG_ACC_LOGIN_TWITTER:
            case REQ_TAG_ACC_CREATE_TWITTER:
            case REQ_TAG_ACC_LINK_FACEBOOK:
            case REQ_TAG_ACC_LINK_TWITTER:
            case REQ_TAG_ACC_GENERATE_WEBID:
            case REQ_TAG_PHOTO_PHOTO_CAPTION_SET:
            case REQ_TAG_ITEM_POST:
            case REQ_TAG_ITEM_ITEM_EDIT:
            case REQ_TAG_ITEM_ITEM_COMMENT_POST:
            case REQ_TAG_TALK_TALK_COMMENT_POST:
            case REQ_TAG_TALK_POST:
            case REQ_TAG_TALK_TALK_EDIT:
            case REQ_TAG_EVENT_COMMENT_POST:
            case REQ_TAG_PHOTO:
            case REQ_TAG_ACC_SETCOVERPHOTO:
            case REQ_TAG_COLLECTION_POST:
            case REQ_TAG_COLLECTION_EDIT:
            case REQ_TAG_GUESTBOOK_POST:
                ret = "POST";
                break;

            // Every other tag is GET, including deletes, likes, reports and logout, with its
            // arguments in the query string that generateURL builds.
            default:
                ret = "GET";
                break;
        }
        return ret;
    }

    /**
     * Runs on the background thread of ZibitAPITask and returns a result for onPostExecute to
     * interpret. It decodes the body as text, saves any session cookie, then checks the HTTP
     * status and, for non-raw calls, parses the JSON.
     */
    private ZibitAPITaskResult postProcess(GZHttpURLRequestResult result, ZibitAPIListener listener, boolean rawRequest) {
        int requestTag = result.tag;

        /* 요청 타입 출력 */
        GZLog.d("requestTag = " + requestTag);

        // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
        String resultString = new String(result.bytes);

        /* 요청 결과 출력 */
        GZLog.d(resultString);

        GZLog.d(result.responseHeaders.toString());

        String sessionid = null;
        String path = null;

        // Raw requests never touch the stored cookie. For the others, the header is looked up in
        // both spellings. Cookie capture runs before the status check, so a non-200 response that
        // sets a sessionid cookie still replaces the stored one.
        if (!rawRequest) {
            // containsKey checks both spellings; get then tries the capitalised name first and
            // falls back to lower case, so either style of header map works.
            if (result.responseHeaders.containsKey("Set-Cookie") || result.responseHeaders.containsKey("set-cookie")) {
                List<String> cookieList = result.responseHeaders.get("Set-Cookie");
                if (cookieList == null) {
                    cookieList = result.responseHeaders.get("set-cookie");
                }

                for (String s : cookieList) {
                    // Each cookie header is split on a semicolon and a space; e.g. sessionid=ab12;
                    // expires=...; Path=/ yields sessionid=ab12 and Path=/. When several headers
                    // match, the last matching parts win.
                    String[] cookieValues = s.split("; ");
                    for (int i = 0; i < cookieValues.length; i++) {
                        GZLog.d("cookieValue " + i);
                        if (cookieValues[i].startsWith("sessionid")) {
                            sessionid = cookieValues[i];
                        }
                        if (cookieValues[i].startsWith("Path")) {
                            path = cookieValues[i];
                        }
                    }
                }
                if (sessionid != null) {
                    // Stored as sessionid and path joined by a semicolon and a space, e.g.
                    // sessionid=ab12; Path=/, which is the form request sends back as the Cookie
                    // header. commit writes before returning, on this background thread.
                    pref.edit().putString("ZIBIT_COOKIE", String.format("%s; %s", sessionid, path)).commit();
                }
            }
        }

        ZibitAPITaskResult taskresult = new ZibitAPITaskResult();
        // requestTag is copied from result.tag, the tag the HTTP task was created with.
        taskresult.requestTag = result.tag;

        // Only status 200 counts as success; any other, including other 2xx codes, becomes an
        // error.
        if (result.httpStatus == 200) {

            if (!rawRequest) {
                try {
                    ZibitResultSet rs = null;
                    Gson gson = new Gson();
                    // Gson maps the JSON onto ZibitResultSet. An empty body yields null, which
                    // onPostExecute reports as -3, while malformed JSON throws and lands in the
                    // catch.
                    rs = gson.fromJson(resultString, ZibitResultSet.class);
                    taskresult.resultSet = rs;
                } catch (Exception ex) {
                    // Returns early with errorCode -2, leaving rawRequest and resultString unset;
                    // onPostExecute reads only the error fields when errorCode is non-zero.
                    dismissSpinner();

                    taskresult.message = context.getString(R.string.FAILURE_REQUEST);
                    taskresult.errorCode = -2;
                    taskresult.ex = ex;
                    
                    return taskresult;
                }
            }
            // rawRequest and resultString are set only on the 200 path; the non-200 branch leaves
            // rawRequest false.
            taskresult.rawRequest = rawRequest;
            taskresult.resultString = resultString;

        } else {

            dismissSpinner();

            taskresult.message = context.getString(R.string.FAILURE_REQUEST);
            // Negates the status so every HTTP failure is below zero, e.g. 500 gives -500 and 404
            // gives -404, keeping 0 free to mean success.
            taskresult.errorCode = -result.httpStatus;
            taskresult.ex = null;
        }
        return taskresult;
    }
    
    private String getString(String format, Object...args) {
        // Formats with the locale captured at class load. Used by the guestbook, collection,
        // channel, event and photo search methods; the rest call String.format directly.
        return String.format(DEFAULT_LOCALE, format, args);
    }

    public void report(ZibitReport report, ZibitAPIListener listener) {
        // Routes a report by type to the matching report method. A type outside these six cases
        // sends nothing and calls no listener method. ITEM and TALK use only the content id.
        switch (report.getReportType()) {
        case ITEM:
            itemReport(report.getReportContentId(), listener);
            break;
        case ITEM_COMMENT:
            itemCommentReport(report.getReportContentId(), report.getReportReplyId(), listener);
            break;
        case TALK:
            talkReport(report.getReportContentId(), listener);
            break;
        case TALK_COMMENT:
            talkCommentReport(report.getReportContentId(), report.getReportReplyId(), listener);
            break;
        case EVENT_COMMENT:
            eventCommentReport(report.getReportContentId(), report.getReportReplyId(), listener);
            break;
        case GUESTBOOK:
            // For guestbook reports, the content id is the owner's user id and the reply id is the
            // comment id, the order PATH_GUESTBOOK_REPORT expects.
            guestBookReport(report.getReportContentId(), report.getReportReplyId(), listener);
            break;
        }
    }
    
    /**
     * The last plain seller product search task; request writes it and cancels it when another
     * seller product search starts.
     */
    private GZHttpURLRequestTask prevSellerProductRequest;
    
    /**
     *leak cleanup 용 method
     */
    public void cleanup() {
        // Drops the Activity reference. Afterwards showSpinner and dismissSpinner return without
        // doing anything for this instance, while requests and callbacks go on as before.
        activity = null;
    }
    
    /* 업데이트 확인 하기 */
    public void update_check(String categoryver, String packagever, String talkresourcever, String interestVer, String mainpopupver, String eventbannerver, ZibitAPIListener listener) {
        PairValueListBuilder builder = PairValueListBuilder.getInstance();
        
        // requestreviewpoint goes out only while the flag is set; onPostExecute clears the flag
        // when a reply carries the recvReviewPoint event.
        if (zibitPref.getAppRatingRequestReviewPoint()) { //리뷰 포인트 얻을 수 있는 경우
        	builder.add("requestreviewpoint", "true");
        }
        // Each resource version is sent only when given, while achievementver, read from
        // ZibitPref, is always sent.
        builder.addIfNotNull("categoryver", categoryver)
               .addIfNotNull("packagever", packagever)
               .addIfNotNull("talkresourcever", talkresourcever)
               .addIfNotNull("interestver", interestVer)
               .addIfNotNull("mainpopupver", mainpopupver)
               .addIfNotNull("eventbannerver", eventbannerver)
               .add("achievementver", zibitPref.getAchievementsVersion());

        request(PATH_UPDATE_CHECK, REQ_TAG_UPDATE_CHECK, builder.build(), listener);
    }
    
    /* 업데이트 AchievementInfo 받아오기 */
    public void update_achievementinfo(String version, ZibitAPIListener listener) {
        List<PairValue> args = new ArrayList<PairValue>();
        // Without a version, the GET carries no arguments.
        if (version != null) {
            args.add(new PairValue("version", version));
        }
        request(PATH_UPDATE_ACHIEVEMENTINFO, REQ_TAG_UPDATE_ACHIEVEMENTINFO, args, listener);
    }

    /* GCM DeviceToken 업데이트하기 */
    public void update_devicetoken(String deviceToken, String prevDeviceToken, int deviceVersion, String deviceLanguage, ZibitAPIListener listener) {
        // A null token sends nothing and calls no listener method.
        if (deviceToken != null) {

            List<PairValue> args = new ArrayList<PairValue>();
            args.add(new PairValue("devicetoken", deviceToken));
            args.add(new PairValue("deviceversion", "" + deviceVersion));
            args.add(new PairValue("devicetype", "android"));
            if (deviceLanguage != null) {
            	args.add(new PairValue("ln", deviceLanguage));
            }
            // deletetoken is added only when a previous token exists, is not empty and differs
            // from the new one; e.g. previous A and new B send deletetoken=A, while previous B and
            // new B send none.
            if (prevDeviceToken != null && !prevDeviceToken.equals("") && !deviceToken.equals(prevDeviceToken)) {
                args.add(new PairValue("deletetoken", prevDeviceToken));
            }
            request(PATH_UPDATE_DEVICE_TOKEN, REQ_TAG_UPDATE_DEVICE_TOKEN, args, listener);
        }
    }
    
    public void shop(int count, Integer type, String reqeustkey, ZibitAPIListener listener) {
        
        // type is an Integer, so callers may pass null; requestkey is optional as well.
        List<PairValue> args = PairValueListBuilder.getInstance()
                        .add("count", count)
                        .addIfNotNull("type", type)
                        .addIfNotNull("requestkey", reqeustkey)
                        .build();

        request(PATH_SHOP, REQ_TAG_SHOP, args, listener);
    }
    
    public void shopProduct(int productId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_SHOP_PRODUCT, productId);
        request(tmpPath, REQ_TAG_SHOP_PRODUCT, PairValueListBuilder.EMPTY_LIST, listener);
    }

    public void shopProductBuy(int productId, ZibitAPIListener listener) {
        String tmpPath = String.format(PATH_SHOP_PRODUCT_BUY, productId);
        request(tmpPath, REQ_TAG_SHOP_PRODUCT_BUY, PairValueListBuilder.EMPTY_LIST, listener);
    }
    
    public void tagname(int id, String keyword, Tagname tagname, ZibitAPIListener listener) {
        // tagname must not be null, since its path is read directly; Tagname.getTagname returns
        // null for unmatched types.
        String tmpPath = String.format(tagname.path, id);
        PairValueListBuilder builder = PairValueListBuilder.getInstance();
        builder.add("keyword", keyword);
        
        // Every kind uses REQ_TAG_ITEM_TAGNAME, so a listener cannot tell the kinds apart by tag,
        // and one pending lookup blocks the others in request.
        request(tmpPath, REQ_TAG_ITEM_TAGNAME, builder.build(), listener);
    }
}
