/*
 * Shows a user's profile as a fragment: a header with cover, avatar, counts and follow or edit
 * controls, a footer with the latest achievement and liked items, and a list of collection folders
 * followed by category cells in pairs. onCreateView reads the user and detail from the arguments
 * through init and binds the header and footer views. It then either renders at once through
 * setupView or first fetches both with usr_usr; pull-to-refresh and cover uploads repeat that
 * fetch-and-render path. zibitUser and zibitUserDetail are shared by the click handlers, API
 * callbacks and the inner adapter, and are replaced whenever the server answers. Cover editing is
 * a chain of activity results: album or camera, then crop, then decode and upload.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAPI.ZibitAPIListener;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementCompletion;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItemSummaryInfo;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.protocol.ZibitUserDetail;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.webview.WebViewFragment;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Registered as the click listener for the web link, cover image, avatar, achievement row,
 * liked-items row and guest book view; onClick dispatches on the view id.
 */
public class UserInfoActivity extends ZibitFragment implements OnClickListener {
	public static final String ARGS_ZIBITUSER_DETAIL = "zibitUserDetail";
	public static final String ARGS_ZIBITUSER = "zibitUser";
	public static final String ARGS_NEED_LOADING = "needLoading";
	/**
	 * Upper bound on folders: tapping the create title at 30 or more folders shows an error dialog
	 * instead of opening the create screen.
	 */
	private static final int COLLECTION_MAX_SIZE = 30;
	private static final int COLLECTION_EMPTY_FOLDER_TITLE = 0; //사진첩 만들기 위한 타이틀 뷰 타입
	private static final int COLLECTION_FOLDER_TITLE = 1; //사진첩 타이틀 뷰 타입
	private static final int COLLECTION_FOLDER_ITEM = 2; //사진첩 아이템 타입
	private static final int CATEGORY_ITEM = 3; //카테고리 아이템 타입
	/**
	 * Row type used when itemSummary is empty; getCount still yields one category row in that
	 * case.
	 */
	private static final int CATEGORY_EMPTY = 4;
	/**
	 * Row type for staff users, drawn as a zero-height row. getViewTypeCount returns 6, so every
	 * row type value here must stay within 0 to 5.
	 */
	private static final int CATEGORY_ADMIN = 5;
	private static final int PROFILEEDIT_REQUEST_CODE = 11111;
	/**
	 * Indices into the cover dialog's item list in editCover, not request codes; their order must
	 * match that list.
	 */
	private static final int PICK_FROM_ALBUM = 0;
	private static final int PICK_FROM_CAMERA = 1;
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult; album and
	 * camera results both lead on to REQUEST_CROP.
	 */
	private static final int REQUEST_TAKE_PHOTO_FROM_ALBUM = 2;
	private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 3;
	private static final int REQUEST_CROP = 4;
    /**
     * Evaluated once when the class loads; getTmpDirectory creates the directory on demand.
     */
    public static final String TMP_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zibit";
    /**
     * Orders achievements with the larger completionTime first, so after sorting index 0 is the
     * most recent completion; equal times compare as 0.
     */
    private static final Comparator<ZibitAchievementCompletion> achComparator = new Comparator<ZibitAchievementCompletion>() {
			@Override
			public int compare(ZibitAchievementCompletion zi1, ZibitAchievementCompletion zi2) {
				return zi1.completionTime.compareTo(zi2.completionTime) > 0 ?  -1 : zi1.completionTime.compareTo(zi2.completionTime) == 0 ? 0 : 1;
			}
	};
	
	/**
	 * Header cover options: cached in memory and on disk, scaled EXACTLY, loaded without delay.
	 */
	private DisplayImageOptions defaultCoverDisplayImageOption = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.displayer(new PhotoviewBitmapDisplayer())
	.cacheOnDisc(true)
	.delayBeforeLoading(0)
	.imageScaleType(ImageScaleType.EXACTLY)
	.build();
	
	/**
	 * Category cell thumbnails: black placeholder while loading, and RGB_565 decoding, which uses
	 * two bytes per pixel instead of four.
	 */
	private DisplayImageOptions categoryItemImageOption = new DisplayImageOptions.Builder()
	.showImageOnLoading(android.R.color.black)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.delayBeforeLoading(0)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.EXACTLY)
	.displayer(new PhotoviewBitmapDisplayer())
	.build();

	/**
	 * Folder cover options, with the same settings as the category options but kept as a separate
	 * instance for folder rows.
	 */
	private DisplayImageOptions collectionFolderItemImageOption = new DisplayImageOptions.Builder()
	.showImageOnLoading(android.R.color.black)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.delayBeforeLoading(0)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.EXACTLY)
	.displayer(new PhotoviewBitmapDisplayer())
	.build();
	private PullToRefreshListView userInfoListView;
	private ImageLoader imageLoader;
	private DisplayMetrics metrics;
	private FrameLayout userInfoWrapper;
	private ImageView userCoverImage;
	private TextView userFollowingCount;
	private TextView userFollowersCount;
	private TextView userWebLink;
	private TextView userWebId;
	private View userSayWrapper;
	private TextView userSay;
	private ImageView userImage;
	private TextView userNickName;
	private ImageView followButton;
	/**
	 * Counts, web id, website, collections, item summaries, likes and achievements of the shown
	 * user; replaced on every successful usr_usr or cover upload and changed in place by the
	 * follow buttons.
	 */
	private ZibitUserDetail zibitUserDetail;
	private FragmentManager fragmentManager;
	private RelativeLayout userStatisticsWrapper;
	private ImageView adminBadge;
	private LinearLayout adminLicenseWrapper;
	private TextView guestBook;
	private ImageView guestBookNewMarkIcon;
	private View userInfoHeader;
	private View userInfoFooter;
	private LayoutInflater inflater;
	
	private RelativeLayout archeivementWrapper;
	private TextView archeivementRate;
	private TextView archeivementName;
	private TextView archeivemenDate;
	private ImageView archeivementIcon;

	private RelativeLayout likeItemWrapper;
	private TextView likeItemTitle;
	private TextView userLevel;
	private TextView userCollectionsCount;
	private DisplayImageOptions userImageOption;
	/**
	 * The profile being shown; set by init from the arguments and replaced by server responses.
	 * Its id drives every API call and the isMe test.
	 */
	private ZibitUser zibitUser;
	private Display display;
	private UserInfoListViewAdapter userInfoListViewAdapter;
	/**
	 * Chooses progressApi over asyncApi in loadUserInfo; defaults to true when the argument is
	 * absent.
	 */
	private boolean needLoading;
	private View userFollowingCountWrapper;
	private View userFollowerCountWrapper;
	private View userItemCountWrapper;
	
	
	/**
	 * Bytes of the cropped cover passed to acc_setcoverphoto.
	 */
	private byte[] cropImgData;
	/**
	 * Output file Uri given to the camera intent; the camera result handler hands it to the
	 * cropper.
	 */
	private Uri takeImageUri;
	/**
	 * Decoded crop kept until the upload succeeds, then shown as the cover.
	 */
	Bitmap coverBitmap;
	/**
	 * Set true when the delete option is chosen and passed as photodelete; reset to false after a
	 * successful delete.
	 */
	private boolean bDelete;
	
	
	/**
	 * Restores state from the arguments and clears the activity's user-info refresh flag. A writer
	 * parcelable, when present, wins over the JSON user. Detail is set only when its JSON is
	 * present, so a missing key leaves it null and makes onCreateView call loadUserInfo.
	 */
	public void init() {
		(( RootFragmentActivity ) getActivity()).setUserInfoRefresh(false);
		Bundle args = getArguments();
		String tmpZibitUser = args.getString(ARGS_ZIBITUSER);
		String tmpZibitUserDetail = args.getString(ARGS_ZIBITUSER_DETAIL);
		ZibitUser tmpWriter = args.getParcelable("writer");
		
		if (tmpZibitUser != null)
			zibitUser = new Gson().fromJson(tmpZibitUser, ZibitUser.class);
		if (tmpWriter != null)
			zibitUser = tmpWriter;
		
		if (tmpZibitUserDetail != null)
			zibitUserDetail = new Gson().fromJson(tmpZibitUserDetail, ZibitUserDetail.class);
		
		needLoading = args.getBoolean(ARGS_NEED_LOADING, true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GZLog.e("onCreateView");
		// init must run first: userImageOption below uses zibitUser.id for its placeholder.
		init();
		imageLoader = ImageLoader.getInstance();
		metrics = new DisplayMetrics();
		this.inflater = inflater;
		// The placeholder is the per-user colored default picture; the displayer rounds the loaded
		// bitmap with a px_180 corner radius and no margin.
		userImageOption = new DisplayImageOptions.Builder().showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitUser.id)).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.px_180), 0)).build();
		display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		View view = inflater.inflate(R.layout.fragment_user_info, container, false);
		userInfoListView = (PullToRefreshListView) view.findViewById(R.id.userInfoListView);
		// Header and footer are inflated without a parent and attached to the list later in
		// setUserInfoListView, so their child views can be bound here before any adapter exists.
		userInfoHeader = inflater.inflate(R.layout.fragment_user_info_header, null);
		userInfoFooter = inflater.inflate(R.layout.fragment_user_info_footer, null);
		// Pull-to-refresh refetches the user with a fresh ZibitAPI and reruns setupView.
		// onRefreshComplete stops the spinner on error, and on success only after the
		// isNotAvailable check passes.
		userInfoListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				
				ZibitAPI api = new ZibitAPI();
				api.usr_usr(zibitUser.id, new ZibitAPIListener() {
					@Override
					public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
						refreshView.onRefreshComplete();
						
					}
					
					@Override
					public void onComplete(ZibitResultSet resultSet, int requestTag) {
						if (isNotAvailable())
							return;
						zibitUser = resultSet.info.user;
						zibitUserDetail = resultSet.info.userDetail;
						setupView();
						refreshView.onRefreshComplete();
					}
				});
			}
		});
		userStatisticsWrapper = (RelativeLayout) userInfoHeader.findViewById(R.id.userStatisticsWrapper);
		
		adminLicenseWrapper = (LinearLayout) userInfoHeader.findViewById(R.id.adminLicenseWrapper);
		adminBadge = (ImageView) userInfoHeader.findViewById(R.id.adminBadge);
		fragmentManager = getActivity().getSupportFragmentManager();
		userInfoWrapper = (FrameLayout) userInfoHeader.findViewById(R.id.userInfoWrapper);

		userCoverImage = (ImageView) userInfoHeader.findViewById(R.id.userCoverImage);
		userFollowingCountWrapper = userInfoHeader.findViewById(R.id.userFollowingCountWrapper);
		userFollowerCountWrapper = userInfoHeader.findViewById(R.id.userFollowersCountWrapper);
		userItemCountWrapper = userInfoHeader.findViewById(R.id.userCollectionsCountWrapper);
		
		userFollowersCount = (TextView) userInfoHeader.findViewById(R.id.userFollowersCount);
		userFollowingCount = (TextView) userInfoHeader.findViewById(R.id.userFollowingCount);
		userCollectionsCount = (TextView) userInfoHeader.findViewById(R.id.userCollectionsCount);
		userLevel = (TextView) userInfoHeader.findViewById(R.id.userLevel);
		userSayWrapper = userInfoHeader.findViewById(R.id.userSayWrapper);
		userWebId = (TextView) userInfoHeader.findViewById(R.id.userWebId);
		
		userSay = (TextView) userInfoHeader.findViewById(R.id.userSay);
		userImage = (ImageView) userInfoHeader.findViewById(R.id.userImage);
		userWebLink = (TextView) userInfoHeader.findViewById(R.id.userWebLink);
		userNickName = (TextView) userInfoHeader.findViewById(R.id.userNickName);
		followButton = (ImageView) userInfoHeader.findViewById(R.id.followButton);
		guestBook = (TextView) userInfoHeader.findViewById(R.id.guestBook);
		guestBookNewMarkIcon = (ImageView) userInfoHeader.findViewById(R.id.guestBookNewMarkIcon);
		
		archeivementWrapper = (RelativeLayout) userInfoFooter.findViewById(R.id.archeivementWrapper);
		archeivementRate = (TextView) userInfoFooter.findViewById(R.id.archeivementRate);
		archeivementName = (TextView) userInfoFooter.findViewById(R.id.archeivementName);
		archeivemenDate = (TextView) userInfoFooter.findViewById(R.id.archeivemenDate);
		archeivementIcon = (ImageView) userInfoFooter.findViewById(R.id.archeivementIcon);
		likeItemWrapper = (RelativeLayout) userInfoFooter.findViewById(R.id.likeItemWrapper);
		likeItemTitle = (TextView) userInfoFooter.findViewById(R.id.likeItemTitle);
		
		// isStaff == 1 marks a staff account; the same test hides likes, achievements and all list
		// rows elsewhere.
		if (zibitUser.isStaff == 1) {
			adminLicenseWrapper.setVisibility(View.VISIBLE);
			adminBadge.setVisibility(View.VISIBLE);
		}
		
		// The new-guestbook marker appears only on one's own profile; onClick hides it and marks
		// the guestbook read.
		if (pref.isExistNewMyGuestbook() && isMe())
			guestBookNewMarkIcon.setVisibility(View.VISIBLE);
		
		// Cover height is the device width times 0.5555556; for a 1080 px wide device that is
		// (int) 600.00005 = 600 px. The wrapper is px_40 taller than the cover.
		float ratio = 0.5555556f;
		int userCoverImageHeight = (int) (pref.getDeviceWidth() * ratio);
		
		userInfoWrapper.getLayoutParams().height = userCoverImageHeight + getResources().getDimensionPixelSize(R.dimen.px_40);
		userCoverImage.getLayoutParams().height = userCoverImageHeight;
		
		userWebLink.setOnClickListener(this);
		userCoverImage.setOnClickListener(this);
		userImage.setOnClickListener(this);
		archeivementWrapper.setOnClickListener(this);
		likeItemWrapper.setOnClickListener(this);
		guestBook.setOnClickListener(this);
		// Prefill before any fetch; setupView overwrites these texts once both objects are
		// available.
		if (zibitUser == null) {
			userNickName.setText("");
			userSay.setText("");
			userFollowersCount.setText("0");
			userFollowingCount.setText("0");
			userWebLink.setText("");
			userWebId.setText("");
			userCollectionsCount.setText("0");
			userLevel.setText("Lv. 1");
		}
		else {
			userNickName.setText(zibitUser.nickname);
			if(zibitUser.photo != null) {
				// Uses LARGE_THUMBNAIL here; setupViewForZibitUser later reloads the avatar at the
				// SMALL size.
				String url = zibitUser.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL);
				imageLoader.displayImage(url, userImage, userImageOption);
			}
			else {
				userImage.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitUser.id));
			}
		}
		
		
		if (zibitUserDetail == null) {
			userFollowersCount.setText("0");
			userFollowingCount.setText("0");
			userWebId.setText("");
			userWebLink.setText("");
		}
		else {
			userFollowersCount.setText("" + zibitUserDetail.followerCount);
			userFollowingCount.setText("" + zibitUserDetail.followeeCount);
			userWebId.setText(zibitUserDetail.webId);
			userWebLink.setText(zibitUserDetail.website);
		}
		
		// Renders immediately when both objects arrived in the arguments; otherwise fetches them,
		// and setupView runs from the callback.
		if (zibitUser == null || zibitUserDetail == null) {
			loadUserInfo();
		}
		else
			setupView();
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fills the header texts and sets the top-bar title. When the logged-in account id equals
	 * zibitUser.id it uses the own-profile title and like label; otherwise it uses the generic
	 * profile title and a label formatted with the nickname. Needs both zibitUser and
	 * zibitUserDetail non-null; a null website leaves the link text as it was.
	 */
	public void setupViewForZibitUser() {
		RootFragmentActivity rootFragmentActivity = (RootFragmentActivity) getActivity();
		if (pref.isLogin() && zibitUser != null && zibitUser.id == pref.account.id) {
			rootFragmentActivity.changeGnbTitle(getString(R.string.TAB_ME_TITLE));
			likeItemTitle.setText(R.string.PROFILE_LIKE_PHOTOS_CATEGORY_VIEW_TITLE);
		}
		else {
			rootFragmentActivity.changeGnbTitle(getString(R.string.ACCOUNT_SETTING_PROFILE_SECTION_TITLE));
			likeItemTitle.setText(getString(R.string.PROFILE_LIKE_PHOTOS_FIELD_TITLE_WITH_NICKNAME, zibitUser.nickname));
		}
		userSay.setText(zibitUser.desc);
		userFollowersCount.setText("" + zibitUserDetail.followerCount);
		userFollowingCount.setText("" + zibitUserDetail.followeeCount);
		if(zibitUser.photo != null) {
			String url = zibitUser.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_SMALL);
			
			imageLoader.displayImage(url, userImage, userImageOption);
		}
		else {
			userImage.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitUser.id));
		}
		if (zibitUserDetail.website != null)
			userWebLink.setText(zibitUserDetail.website);
		userNickName.setText(zibitUser.nickname);
		userLevel.setText(getString(R.string.USERINFO_LEVEL, zibitUser.level));
		userCollectionsCount.setText("" + zibitUser.totalItemCount);
	}
	/**
	 * Shows the unfollow image and rewires the button. A tap updates the count and isFollowing at
	 * once, before usr_unfollow answers, and onFollowInfoReceive undoes the change on error.
	 */
	private void setButtonFollowed() {
		followButton.setImageResource(R.drawable.btn_unfollow_state);
		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				asyncApi.usr_unfollow(zibitUser.id, onFollowInfoReceive);
				zibitUserDetail.followerCount--;
				zibitUserDetail.isFollowing = false;
				userFollowersCount.setText("" + zibitUserDetail.followerCount);
				setButtonNotYetFollowed();
			}
		});
	}
	
	/**
	 * Mirror of setButtonFollowed. Logged-out users get the login popup and nothing changes.
	 * Example: with 10 followers a tap shows 11 and the unfollow state, and a failed call makes
	 * the error handler restore 10.
	 */
	private void setButtonNotYetFollowed() {
		followButton.setImageResource(R.drawable.btn_follow_state);
		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pref.isLogin()) {
					asyncApi.usr_follow(zibitUser.id, onFollowInfoReceive);
					zibitUserDetail.followerCount++;
					zibitUserDetail.isFollowing = true;
					userFollowersCount.setText("" + zibitUserDetail.followerCount);
					setButtonFollowed();
				}
				else {
					ZibitUtil.showLoginPopup(getActivity());
				}
			}
		});
	}

	/**
	 * Shared by the follow and unfollow calls. onError inverts whatever isFollowing now holds,
	 * undoing the optimistic step made by the button handler, and redraws the count.
	 */
	private ZibitAPIListener onFollowInfoReceive = new ZibitAPIListener() {
		@Override
		public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
			if (isNotAvailable())
				return;
			if (zibitUserDetail.isFollowing) {
				zibitUserDetail.followerCount--;
				zibitUserDetail.isFollowing = false;
				setButtonNotYetFollowed();
			}
			else {
				zibitUserDetail.followerCount++;
				zibitUserDetail.isFollowing = true;
				setButtonFollowed();
			}
			userFollowersCount.setText("" + zibitUserDetail.followerCount);
		}

		@Override
		public void onComplete(ZibitResultSet resultSet, int requestTag) {
			if (resultSet.info.followInfo != null) {
				int status = resultSet.info.followInfo.status;
			}
		}
	};

	private SimpleImageLoadingListener imageResizeListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			int measuredWidth = view.getMeasuredWidth();
			if (measuredWidth > 0)
				pref.userInfoMeasureWidth = measuredWidth;
			view.getLayoutParams().height = pref.userInfoMeasureWidth;
		}
	};

	/**
	 * Picks progressApi when needLoading is true, else asyncApi. The argument is removed before
	 * the call, so a later init reads the default true again. Errors show the server message as a
	 * toast; success replaces both objects and renders.
	 */
	private void loadUserInfo() {
		ZibitAPI api;
		if (needLoading)
			api = progressApi;
		else
			api = asyncApi;
		
		getArguments().remove(ARGS_NEED_LOADING);
		api.usr_usr(zibitUser.id, new ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				if (isNotAvailable())
					return;
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (isNotAvailable())
					return;
				zibitUser = resultSet.info.user;
				zibitUserDetail = resultSet.info.userDetail;
				setupView();
			}
		});
	}

	/**
	 * Every click first passes ZibitUtil.checkLogin, and when it returns false nothing else runs.
	 * Each case pushes a fragment or starts an activity keyed by the shown user's id.
	 */
	@Override
	public void onClick(View v) {
		if (!ZibitUtil.checkLogin(getActivity()))
			return;
		switch (v.getId()) {
		case R.id.likeItemWrapper:
			// Opens the liked-items category view; user and detail travel as JSON strings,
			// together with a likeItems flag set to true.
			ItemCategoryActivity categoryActivity = new ItemCategoryActivity();
			Bundle args = new Bundle();
			args.putString("zibit_user", new Gson().toJson(zibitUser));
			args.putString("zibit_user_detail", new Gson().toJson(zibitUserDetail));
			args.putBoolean("likeItems", true);
			categoryActivity.setArguments(args);

			FragmentUtil.insertCenterFragment(fragmentManager, categoryActivity, "ITEMCATEGORY_like_" + zibitUser.id);
			break;
		case R.id.archeivementWrapper:
			AchActivity achActivity = new AchActivity();
			Bundle bundle = new Bundle();
			bundle.putInt("userid", zibitUser.id);
			// Sends the achievement list as JSON under aches, alongside the user id.
			bundle.putString("aches", new Gson().toJson(zibitUserDetail.achievements));
			achActivity.setArguments(bundle);
			FragmentUtil.insertCenterFragment(fragmentManager, achActivity, "achActivity" + zibitUser.id);
			break;
		case R.id.userCoverImage:
			// Cover editing is allowed when the fragment's tag contains the own-profile marker, or
			// when the logged-in account is the shown user.
			if (getTag().contains("UserInfoActivity_me") || (pref.isLogin() && pref.account.id == zibitUser.id)) {
				editCover();
			}
			break;
		case R.id.guestBook:
			// Marks the guestbook as read and hides the new marker before opening it.
			pref.readExistMyGuestbook();
			guestBookNewMarkIcon.setVisibility(View.GONE);
			GuestBookFragment guestBookFragment = new GuestBookFragment();
			Bundle guestBookFragmentBundle = new Bundle();
			guestBookFragmentBundle.putParcelable("user", zibitUser);
			guestBookFragment.setArguments(guestBookFragmentBundle);
			FragmentUtil.insertCenterFragment(fragmentManager, guestBookFragment, "GUESTBOOK_" + zibitUser.id);
			break;
		case R.id.userWebLink:
			Intent i = new Intent(Intent.ACTION_VIEW);
			String url = userWebLink.getText().toString();
			if(!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		case R.id.userImage:
			// Opens the original-size avatar in a single-image viewer; does nothing when the user
			// has no photo.
			if (zibitUser.photo != null) {
				Intent userProfileDetail = new Intent(getActivity(), DetailImagesActivity.class);
				ArrayList<String> photoruls = new ArrayList<String>();
				photoruls.add(zibitUser.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN));
				userProfileDetail.putStringArrayListExtra("photourls", photoruls);
				userProfileDetail.putExtra("single", true);
				startActivity(userProfileDetail);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Uploads img as the cover, or deletes the cover when photodelete is true and img is null. On
	 * success it takes the account's user and detail when the server returns them and writes both
	 * back into the arguments as JSON, so a later init starts from the updated profile. A delete
	 * clears the image and shows any cover the server still reports; an upload shows coverBitmap
	 * from handleImage.
	 */
	public void editCoverApi(byte[] img,boolean photodelete ) {
		ZibitAPI api = new ZibitAPI(getActivity());
		api.acc_setcoverphoto(img, photodelete,new ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				if (isNotAvailable())
					return;
				if (resultSet.info.account != null) {
					zibitUser = resultSet.info.account.user;
					zibitUserDetail = resultSet.info.account.userDetail;
				}
				Bundle args = getArguments();
				args.putString(ARGS_ZIBITUSER, new Gson().toJson(zibitUser));
				args.putString(ARGS_ZIBITUSER_DETAIL, new Gson().toJson(zibitUserDetail));
				if(photodelete){
					userCoverImage.setImageBitmap(null);
					if(zibitUser.coverPhoto != null) {
						imageLoader.displayImage(zibitUser.coverPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), userCoverImage, defaultCoverDisplayImageOption);
					}
					bDelete=false;
				}else{
					userCoverImage.setImageBitmap(coverBitmap);
				}
			}
		});
	}
	
	/**
	 * Three-item dialog. The tapped index is compared with PICK_FROM_ALBUM (0), PICK_FROM_CAMERA
	 * (1) and 2 for delete, so the mlist order is the contract.
	 */
	public void editCover() {
		  String[] mlist = {getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_FROM_LIBRARY),
				  			getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_FROM_CAMERA),
				  			getString(R.string.PROFILE_VIEW_SET_COVER_PHOTO_DELETE)};
		  new AlertDialog.Builder(getActivity()).setTitle(R.string.PROFILE_VIEW_SET_COVER_PHOTO_TITLE)
	        .setItems(mlist, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                case PICK_FROM_ALBUM:
	                	doTakePhotoFromAlbum();
	                    break;
	                case PICK_FROM_CAMERA:
	                	doTakePhotoFromCamera();
	                    break;
	                // A delete needs no picker: it calls the API with no image and the delete flag
	                // set.
	                case 2:
	                	bDelete = true;
	                	editCoverApi(null,bDelete);
	                default:
	                    break;
	                }
	            }
	        }).show();
	  }
	/**
	 * Returns TMP_DIRECTORY after creating it when absent, or null when mkdirs fails.
	 */
	public String getTmpDirectory() {
		File f = new File(TMP_DIRECTORY);
		if (!f.exists()) {
			if (!f.mkdirs())
				return null;
		}
		return TMP_DIRECTORY;
	}
	/**
	 * Lets any app that provides image content return one; the result arrives as
	 * REQUEST_TAKE_PHOTO_FROM_ALBUM with the image Uri in data.getData().
	 */
	private void doTakePhotoFromAlbum() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_ALBUM);
	}

	private void doTakePhotoFromCamera() {
		
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes to a timestamped file in the external storage root. The Uri is kept in
		// takeImageUri because the capture result is read from there, not from the returned
		// intent.
		String tempFile = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		takeImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tempFile));
		intent.putExtra(MediaStore.EXTRA_OUTPUT,takeImageUri);  
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
	}
	/**
	 * Handles the profile edit result and the cover chain. Any RESULT_CANCELED stops at once.
	 * Album and camera both send the picture to ImageCropperActivity with a 1024 by 640 crop, and
	 * its result comes back as REQUEST_CROP.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GZLog.d("onActivityResult " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_CANCELED) return;
		int cropWidth=1024;
		int cropHeight=640;
		if (requestCode == PROFILEEDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Bundle bundle = getArguments();
			// Clears every stored argument, including the JSON user and detail, so a later init no
			// longer restores the old profile and needLoading reverts to its default.
			bundle.clear();
			String nickname = data.getStringExtra("nickname");
			String desc = data.getStringExtra("desc");
			String website = data.getStringExtra("website");
			ZibitPhoto userPhoto = data.getParcelableExtra("userPhoto");
			String profileImgurl = data.getStringExtra("profileImgurl");

			// Applies the edit locally without a refetch; the website text goes straight into
			// userWebLink.
			zibitUser.nickname = nickname;
			zibitUser.desc = desc;
			zibitUser.webUrl = website;
			zibitUser.photo = userPhoto;
			// 프로필 수정 정보
			userNickName.setText(nickname);
			userSay.setText(desc);
			if (TextUtils.isEmpty(userSay.getText())){
				userSayWrapper.setVisibility(View.GONE);
			}
			else{
				userSayWrapper.setVisibility(View.VISIBLE);	
			}
			userWebLink.setText(website);
			// INVISIBLE, not GONE, so the link keeps its space, as in setupView.
			if (TextUtils.isEmpty(website)){
				userWebLink.setVisibility(View.INVISIBLE);
			}
			else{
				userWebLink.setVisibility(View.VISIBLE);
			}

			// The new avatar loads from the profileImgurl extra; without a photo the per-user
			// default is shown.
			if (userPhoto != null) {
				zibitUser.photo = userPhoto;
					imageLoader.displayImage(profileImgurl ,userImage, userImageOption);
			} else {
				userImage.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(zibitUser.id));
			}
			((RootFragmentActivity) getActivity()).refreshLeftMenu();
		}else{
			
			// Reached by the cover chain, and also by a non-OK profile edit result, which matches
			// no case and is ignored.
			switch(requestCode){
			case REQUEST_TAKE_PHOTO_FROM_ALBUM:
				// Album results can come back without data or without a Uri; both cases end here.
				if(data!=null){
					Uri imgUri=data.getData();
					if(imgUri==null) return;
					Intent intent=new Intent(getActivity(),ImageCropperActivity.class);
					intent.setData(data.getData());
					intent.putExtra("cropWidth",cropWidth);
					intent.putExtra("cropHeight",cropHeight);
					startActivityForResult(intent, REQUEST_CROP);
				}
				break;
			case REQUEST_TAKE_PHOTO_FROM_CAMERA:
				// The camera needs an explicit RESULT_OK check because only RESULT_CANCELED was
				// filtered above.
				if (resultCode != Activity.RESULT_OK)
					return;
				 if(takeImageUri!=null){
					 Intent intent=new Intent(getActivity().getApplicationContext(),ImageCropperActivity.class);
					 intent.setData(takeImageUri);
					 intent.putExtra("cropWidth",cropWidth);
					 intent.putExtra("cropHeight",cropHeight);
					 startActivityForResult(intent,REQUEST_CROP);
				 }
				break;
			case REQUEST_CROP:
				// The cropper returns a file name relative to the app cache directory, so it is
				// joined to that directory before decoding.
				if(data==null) return;
				 String prefixFilePath=getActivity().getCacheDir().getAbsolutePath()+"/";
				 String filePath=data.getStringExtra("filePath");
				 handleImage(prefixFilePath+filePath);
				break;
			}
		}
	}
	
	/**
	 * Decodes the cropped file with BitmapUtil using 1024 as its size argument and keeps the
	 * bitmap in coverBitmap for display after the upload. Its bytes are then sent as a non-delete
	 * upload.
	 */
	private void handleImage(String  filePath){
		coverBitmap = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);
		cropImgData = BitmapUtil.bitmapToByteArray(coverBitmap);
		editCoverApi(cropImgData, false);
	}
	/**
	 * Attaches header and footer only when the counts show they are not yet there (exactly one
	 * header, no footer), so repeated calls from setupView don't stack copies; then sets the
	 * adapter.
	 */
	private void setUserInfoListView() {
		if(userInfoListView.getRefreshableView().getHeaderViewsCount() ==1)
			userInfoListView.getRefreshableView().addHeaderView(userInfoHeader);
		if(userInfoListView.getRefreshableView().getFooterViewsCount()==0)
			userInfoListView.getRefreshableView().addFooterView(userInfoFooter);
		userInfoListView.setAdapter(userInfoListViewAdapter);
	}
	/**
	 * Renders everything that needs both zibitUser and zibitUserDetail, after init data or any
	 * successful fetch. Order matters: itemSummary is sorted and collections made non-null before
	 * the adapter reads them, and collectionViewCount is recomputed before notifyDataSetChanged.
	 * Each call replaces the count, web id and edit listeners.
	 */
	private void setupView() {
		setupViewForZibitUser();
		// 사용자의 카테고리를 아이템 수가 많은 순으로 정렬
		Collections.sort(zibitUserDetail.itemSummary, comparator);
		// The adapter sizes itself from collections.size(), so a null list is replaced by an empty
		// one.
		if (zibitUserDetail.collections == null) {
			List<ZibitCollection> tmpCollections = new ArrayList<ZibitCollection>();
			zibitUserDetail.collections = tmpCollections;
		}
		if (userInfoListViewAdapter == null) {
			userInfoListViewAdapter = new UserInfoListViewAdapter();
			setUserInfoListView();
		}
		else {
			// One's own profile adds a leading row for the create-folder title; 4 folders give 5
			// rows for the owner and 4 for a visitor.
			userInfoListViewAdapter.collectionViewCount = isMe() ? zibitUserDetail.collections.size() + 1 : zibitUserDetail.collections.size();
			// Reattaches when the list holds another adapter; otherwise just refreshes the rows.
			if (userInfoListView.getRefreshableView().getAdapter() != userInfoListViewAdapter) {
				setUserInfoListView();
			}
			else {
				
				userInfoListViewAdapter.notifyDataSetChanged();
			}
		}

		
		
		if (zibitUser.coverPhoto != null) {
			GZLog.d(zibitUser.coverPhoto.url);
			imageLoader.displayImage(zibitUser.coverPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), userCoverImage, defaultCoverDisplayImageOption);
		}

		userItemCountWrapper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The counts are read back from the TextViews filled in setupViewForZibitUser; a
				// zero count opens nothing.
				if (Integer.parseInt(userCollectionsCount.getText().toString()) > 0) {
					GridGalleryFragment gridGalleryFragment = new GridGalleryFragment();
					Bundle args = new Bundle();
					args.putInt("userid", zibitUser.id);
					args.putBoolean("like", false);
					gridGalleryFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY_" + zibitUser.id + "_total");
				}
			}
		});

		userFollowerCountWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Integer.parseInt(userFollowersCount.getText().toString()) > 0) {
					UserListFragment userListFragment = new UserListFragment();
					Bundle args = new Bundle();
					args.putInt("requestType", UserListFragment.API_USER_FOLLOWERS);
					args.putInt("requestArg", zibitUser.id);
					userListFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(getFragmentManager(), userListFragment, "USERLIST_USER_FOLLOWERS");
				}
			}
		});

		userFollowingCountWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Integer.parseInt(userFollowingCount.getText().toString()) > 0) {
					UserListFragment userListFragment = new UserListFragment();
					Bundle args = new Bundle();
					args.putInt("requestType", UserListFragment.API_USER_FOLLOWEES);
					args.putInt("requestArg", zibitUser.id);
					userListFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(getFragmentManager(), userListFragment, "USERLIST_USER_FOLLOWEES");
				}
			}
		});

		// A non-empty web id is shown with a leading slash. Tapping it opens the web profile,
		// built from ZIBIT_WEB_ADDERESS plus the id, in a WebViewFragment with its toolbar.
		if (zibitUserDetail.webId != null && zibitUserDetail.webId.length() > 0) {
			userWebId.setText("/" + zibitUserDetail.webId);
			userWebId.setVisibility(View.VISIBLE);
			userWebId.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					WebViewFragment webview = new WebViewFragment();
					Bundle args = new Bundle();
					args.putBoolean("showToolBar", true);
					String url = getString(R.string.ZIBIT_WEB_ADDERESS) + zibitUserDetail.webId;
					args.putString("url", url);
					webview.setArguments(args);
					FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), webview, "webview"+url);
				}
			});
		}
		else {
			userWebId.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(zibitUser.desc)){
			userSayWrapper.setVisibility(View.GONE);
		}
		else {
			userSay.setText(zibitUser.desc);
			userSayWrapper.setVisibility(View.VISIBLE);
		}

		// A website also forces the say wrapper visible, even when an empty desc hid it just
		// above.
		if (TextUtils.isEmpty(zibitUserDetail.website)) {
			userWebLink.setVisibility(View.INVISIBLE);
		} else {
			userWebLink.setVisibility(View.VISIBLE);
			userWebLink.setText(zibitUserDetail.website);
			userSayWrapper.setVisibility(View.VISIBLE);
		}

		// The liked-items row is hidden when there are no likes, or for staff.
		if (zibitUserDetail.likeItems.size() == 0 || zibitUser.isStaff == 1)
			likeItemWrapper.setVisibility(View.GONE);
		else
			likeItemWrapper.setVisibility(View.VISIBLE);
		
		// On one's own profile the follow button is hidden and the edit button shown.
		// ProfileEditActivity gets the current texts, and its result returns to onActivityResult
		// under PROFILEEDIT_REQUEST_CODE.
		if (pref.isLogin() && zibitUser.id == pref.account.id) {
			followButton.setVisibility(View.GONE);
			((RootFragmentActivity)getActivity()).showEditButton(getString(R.string.PROFILE_VIEW_EDIT), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
					intent.putExtra("userId", zibitUser.id);
					intent.putExtra("nickname", userNickName.getText());
					intent.putExtra("desc", userSay.getText());
					intent.putExtra("website", userWebLink.getText());
					if (pref.account.user.photo == null)
						intent.putExtra("profileImgUrl", "");
					else 
						intent.putExtra("profileImgUrl", pref.account.user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL));
					intent.putExtra("email", pref.account.email);
					startActivityForResult(intent, PROFILEEDIT_REQUEST_CODE);
				}
			});
		}
		else if (pref.isLogin() && zibitUserDetail != null && zibitUserDetail.isFollowing)
			setButtonFollowed();
		else
			setButtonNotYetFollowed();
		
		// For the latest achievement, completions are sorted newest first, their share of all
		// achievements is computed, and the newest one's name, relative time and icon are shown.
		// Example: 3 completed of 12 total gives 3 / 12 * 100 = 25.0, shown as 25%.
		List<ZibitAchievementCompletion> achievementCompletions = zibitUserDetail.achievements;
		GZLog.d("User Aches = " + achievementCompletions);
		if (achievementCompletions != null && achievementCompletions.size() > 0) {
			Collections.sort(achievementCompletions, achComparator);
			List<ZibitAchievementInfo> totalAches = new Gson().fromJson(pref.getTotalAchievementJson(), new TypeToken<List<ZibitAchievementInfo>>(){}.getType()); 
			
			GZLog.d("complete aches = " + achievementCompletions.size() + " total aches = " + totalAches.size());
			float completionRate = (float)(achievementCompletions.size()) / totalAches.size() * 100;
			archeivementRate.setText((int)(completionRate) + "%");
			
			
			
			GZLog.d("totalAches " + totalAches.toString());
			// Hidden first, and shown again only when the newest completion's id is found in the
			// total list.
			archeivementWrapper.setVisibility(View.GONE);
			
			// 가장 최근에 달성한 업적의 정보를 찾아 표시
			ZibitAchievementCompletion lastComAch = achievementCompletions.get(0);
			
			for (int i = 0 ; i < totalAches.size() ; i++) {
				ZibitAchievementInfo achievementInfo = totalAches.get(i);
				if (achievementInfo.id == lastComAch.id) {
					archeivementName.setText(achievementInfo.name);
					archeivemenDate.setText(TimeUtils.getInstance().getCommentModified(lastComAch.completionTime));
					GZLog.d("select ach info " + achievementInfo.toString());
					storeLoader.displayImage(achievementInfo.iconSmall, archeivementIcon);
					archeivementWrapper.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		else
			archeivementWrapper.setVisibility(View.GONE);
		
		// Staff never show the achievement row, whatever the branch above decided.
		if (zibitUser.isStaff == 1)
			archeivementWrapper.setVisibility(View.GONE);
	}
	/**
	 * Sorts category summaries by itemCount, largest first; counts 3, 7, 5 end as 7, 5, 3.
	 */
	private Comparator<ZibitItemSummaryInfo> comparator = new Comparator<ZibitItemSummaryInfo>() {

		@Override
		public int compare(ZibitItemSummaryInfo category1, ZibitItemSummaryInfo category2) {
			return category1.itemCount > category2.itemCount ? -1 : (category1.itemCount == category2.itemCount ? 0 : 1);
		}
	};
	
	/**
	 * Rows: first collectionViewCount folder rows, with a create-folder title at 0 on one's own
	 * profile, then category rows holding two summaries each. Reads the outer fragment's objects
	 * directly rather than keeping copies.
	 */
	public class UserInfoListViewAdapter extends BaseAdapter {
		/**
		 * This is set when the adapter is built, and setupView recomputes it before the list is
		 * refreshed.
		 */
		int collectionViewCount;
		/**
		 * Cell width is the device width less px_5, halved for two columns; computed once when the
		 * adapter is built.
		 */
		private final int gridSize = (pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_5)) / 2;

		public UserInfoListViewAdapter() {
			if (isMe()) {
				collectionViewCount = zibitUserDetail.collections.size() + 1;
			}
			else {
				collectionViewCount = zibitUserDetail.collections.size();
			}
		}
		/**
		 * Staff get no rows. Otherwise the count is the folder rows plus ceil(size / 2) category
		 * rows, so 5 summaries make 5 / 2 + 1 = 3 rows. Below 3 summaries a single row is counted:
		 * the empty row for 0, or one pair for 1 or 2.
		 */
		@Override
		public int getCount() {
			int rtn = 0;
			
			if (zibitUser.isStaff != 1) {
				if (zibitUserDetail.itemSummary.size() < 3) {
					rtn = collectionViewCount + 1;
				}
				else
					rtn = collectionViewCount + zibitUserDetail.itemSummary.size() / 2 + (zibitUserDetail.itemSummary.size() % 2 == 0 ? 0 : 1);
			}
			return rtn;
		}

		/**
		 * Folder positions map to collections, shifted by one on one's own profile, where position
		 * 0 is the title and yields null. Later positions return the left summary of the pair at
		 * index (position - collectionViewCount) * 2; with collectionViewCount 3, position 4 gives
		 * index 2.
		 */
		@Override
		public Object getItem(int position) {
			Object rtn = null;
			if (position < collectionViewCount) {
				if (isMe()) {
					if (position == 0) {
						
					}
					else {
						rtn = zibitUserDetail.collections.get(position - 1);
					}
				}
				else {
					rtn = zibitUserDetail.collections.get(position);
				}
			}
			else {
				if (zibitUserDetail.itemSummary.size() == 0) {
				}
				else {
					rtn = zibitUserDetail.itemSummary.get((position - collectionViewCount) * 2);
				}
			}
			return rtn;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * On one's own profile position 0 is the title: the empty-title variant when there are no
		 * folders, otherwise COLLECTION_FOLDER_TITLE. Rows past the folders are ADMIN for staff,
		 * EMPTY with no summaries, and ITEM otherwise.
		 */
		@Override
		public int getItemViewType(int position) {
			int rtn = COLLECTION_FOLDER_TITLE;
			if (position < collectionViewCount) {
				if (isMe() && position == 0) {
					if (zibitUserDetail.collections.size() == 0)
						rtn = COLLECTION_EMPTY_FOLDER_TITLE;
				}
				else {
					rtn = COLLECTION_FOLDER_ITEM;
				}
			}
			else {
				rtn = zibitUser.isStaff == 1 ? CATEGORY_ADMIN : (zibitUserDetail.itemSummary.size() == 0 ? CATEGORY_EMPTY : CATEGORY_ITEM);
			}
			return rtn;
		}
		
		/**
		 * getItemViewType must return values below this count; the six row type constants are 0 to
		 * 5.
		 */
		@Override
		public int getViewTypeCount() {
			return 6;
		}
		
		/**
		 * Dispatches on the row type; both title types share one builder with different layouts.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			return type == COLLECTION_EMPTY_FOLDER_TITLE ? getCollectionFolderTitleView(R.layout.listview_collection_empty_folder_title, convertView, parent) : (type == COLLECTION_FOLDER_TITLE ? getCollectionFolderTitleView(R.layout.listview_collection_folder_title, convertView, parent) : (type == COLLECTION_FOLDER_ITEM ? getCollectionFolderItemView(position, convertView, parent) : (type == CATEGORY_EMPTY ? getCategoryEmptyView(convertView, parent) : (type == CATEGORY_ADMIN ? getCategoryAdminView(convertView, parent) : getCategoryItemView(position, convertView, parent)))));
		}
		
		/**
		 * The tag set in getCategoryItemView holds the category id as an Integer; the category and
		 * user id go to a gallery fragment. The null-detail path uses category 1 with no user id.
		 */
		private View.OnClickListener categoryItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GridGalleryFragment gridGalleryFragment = new GridGalleryFragment();
				Bundle args = new Bundle();
				if (zibitUserDetail == null){
					args.putInt("category", 1);
					gridGalleryFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY" + 0);
				}
				else {
					args.putInt("category", (Integer) v.getTag());
					args.putInt("userid", zibitUserDetail.id);
					args.putBoolean("like", false);
					gridGalleryFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(fragmentManager, gridGalleryFragment, "GALLERY_" + zibitUserDetail.id + "_upload");
				}
			}
		};
		/**
		 * Staff rows reuse the empty layout, hide its text and set its height to 0, so the row
		 * takes no space.
		 */
		private View getCategoryAdminView(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_collection_empty_item, parent, false);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.textView);
			textView.setVisibility(View.GONE);
			convertView.getLayoutParams().height = 0;
			return convertView;
		}
		private View getCategoryEmptyView(View convertView, ViewGroup parent) {
			return convertView == null ? inflater.inflate(R.layout.listview_collection_empty_item, parent, false) : convertView;
		}
		
		/**
		 * The left cell shows getItem(position); the right cell uses the next index. Example: with
		 * 5 summaries the last row has itemIndex 4, which becomes 5 after ++ and is not below 5,
		 * so the right cell is hidden and the empty placeholder shown.
		 */
		private View getCategoryItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_collection_item, parent, false);
			}
			LinearLayout llLeft = (LinearLayout) convertView.findViewById(R.id.item_category_item_left_ll);
			LinearLayout llRight = (LinearLayout) convertView.findViewById(R.id.item_category_item_right_ll);
			FrameLayout rightCategoryItemWrapper = (FrameLayout) convertView.findViewById(R.id.rightCategoryItemWrapper);
			RelativeLayout categoryEmptyWrapper = (RelativeLayout) convertView.findViewById(R.id.categoryEmptyWrapper);
			ImageView ivLeft = (ImageView) convertView.findViewById(R.id.item_category_item_left_img);
			ImageView ivRight = (ImageView) convertView.findViewById(R.id.item_category_item_right_img);
			TextView tvLeftName = (TextView) convertView.findViewById(R.id.item_category_item_left_category_name_tv);
			TextView tvRightName = (TextView) convertView.findViewById(R.id.item_category_item_right_category_name_tv);
			TextView tvLeftCount = (TextView) convertView.findViewById(R.id.item_category_item_left_category_count_tv);
			TextView tvRightCount = (TextView) convertView.findViewById(R.id.item_category_item_right_category_count_tv);
			int itemIndex = (position - collectionViewCount)  * 2;
			
			ZibitItemSummaryInfo item = (ZibitItemSummaryInfo)getItem(position);
			
			int itemMargin = getResources().getDimensionPixelSize(R.dimen.px_10);
			// Cells are gridSize wide and gridSize * 0.5633803 tall; with a gridSize of 500 px the
			// height is (int) 281.69 = 281. The images themselves are set square at gridSize.
			float ratio = 0.5633803f;
			
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) llLeft.getLayoutParams();
			leftParams.bottomMargin = itemMargin;
			leftParams.width = gridSize;
			leftParams.height = (int) (gridSize *ratio);
			llLeft.setLayoutParams(leftParams);
			
			LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) llRight.getLayoutParams();
			rightParams.bottomMargin = itemMargin;
			rightParams.width = gridSize;
			rightParams.height = (int) (gridSize * ratio);
			llRight.setLayoutParams(rightParams);
			
			imageLoader.displayImage(item.mainItemPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LQ), ivLeft, categoryItemImageOption);
			ivLeft.getLayoutParams().width = gridSize;
			ivLeft.getLayoutParams().height = gridSize;
			tvLeftName.setText(pref.getCategoryTitle(item.categoryId));
			tvLeftCount.setText("" + item.itemCount);
			llLeft.setTag(item.categoryId);
			
			++itemIndex;
			if (itemIndex >= zibitUserDetail.itemSummary.size()) {
				categoryEmptyWrapper.setVisibility(View.VISIBLE);
				rightCategoryItemWrapper.setVisibility(View.GONE);
			
				llLeft.setOnClickListener(categoryItemClickListener);
				llRight.setOnClickListener(null);
			}
			else {
				categoryEmptyWrapper.setVisibility(View.GONE);
				rightCategoryItemWrapper.setVisibility(View.VISIBLE);
				
				ZibitItemSummaryInfo rightItem = zibitUserDetail.itemSummary.get(itemIndex);
				ImageLoader.getInstance().displayImage(rightItem.mainItemPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LQ), ivRight, categoryItemImageOption);
				ivRight.getLayoutParams().width = gridSize;
				ivRight.getLayoutParams().height = gridSize;
				tvRightName.setText(pref.getCategoryTitle(rightItem.categoryId));
				tvRightCount.setText("" + rightItem.itemCount);
				llRight.setTag(rightItem.categoryId);

				llLeft.setOnClickListener(categoryItemClickListener);
				llRight.setOnClickListener(categoryItemClickListener);
			}
			return convertView;
		}
		
		/**
		 * Folder row. nameColor is parsed with Color.parseColor, which throws
		 * IllegalArgumentException for text it cannot parse. The same color tints the title, count
		 * and divider, and fills the image area when there is no cover. Row height is the device
		 * width times 0.2777778, so 1080 px gives 300 px.
		 */
		private View getCollectionFolderItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_collection_folder_item, parent, false);
			}
			RelativeLayout collectionFolderWrapper = (RelativeLayout) convertView.findViewById(R.id.collectionFolderWrapper);
			ImageView collectionFolderImage = (ImageView) convertView.findViewById(R.id.collectionFolderImage);
			TextView collectionFolderTitle = (TextView) convertView.findViewById(R.id.collectionFolderTitle);
			TextView collectionFolderImageCount = (TextView) convertView.findViewById(R.id.collectionFolderImageCount);
			LinearLayout line = (LinearLayout) convertView.findViewById(R.id.line);

			final ZibitCollection collection = (ZibitCollection)getItem(position);
			
			int color = Color.parseColor(collection.nameColor);
			
			// Reset to black on every bind, since a recycled row may carry a previous folder's
			// color.
			collectionFolderImage.setBackgroundResource(android.R.color.black);
			
			if(collection.coverPhoto != null) {
				imageLoader.displayImage(collection.coverPhoto.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE), collectionFolderImage, collectionFolderItemImageOption);
			}
			else {
				collectionFolderImage.setBackgroundColor(color);
			}
					
			collectionFolderTitle.setText(collection.name);
			collectionFolderTitle.setTextColor(color);
			
			collectionFolderImageCount.setText("" + collection.itemCount);
			collectionFolderImageCount.setTextColor(color);
			
			line.setBackgroundColor(color);
			
			ViewGroup.LayoutParams layoutParams = collectionFolderWrapper.getLayoutParams();
			float ratio = 0.2777778f;
			layoutParams.height = (int) (pref.getDeviceWidth() * ratio);
			collectionFolderWrapper.setLayoutParams(layoutParams);

			// Opens the folder detail; the fragment tag uses the logged-in account's id, not the
			// shown user's.
			collectionFolderWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("collection", collection);
					CollectionDetailFragment collectionDetailFragment = new CollectionDetailFragment();
					collectionDetailFragment.setArguments(bundle);
					FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), collectionDetailFragment, "COLLECTION_DETAIL_" + pref.account.user.id);
				}
			});
			
			return convertView;
		}

		/**
		 * Title row for one's own profile. A tap opens the create screen unless the folder count
		 * has reached COLLECTION_MAX_SIZE, in which case an alert with a cancel button is shown.
		 */
		private View getCollectionFolderTitleView(int layoutResource, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layoutResource, parent, false);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int collectionSize = zibitUserDetail.collections.size();
					if (collectionSize >= COLLECTION_MAX_SIZE) {
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
						errorDialog.setMessage(getString(R.string.ERROR_EXCEED_COLLECTION_LIMIT_TITLE, COLLECTION_MAX_SIZE))
						.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, null)
						.create().show();
					}
					else {
						Intent intent = new Intent(getActivity(), CollectionFolderTitleInputActivity.class);
						intent.putExtra("collectionCreate", true);
						startActivity(intent);
					}
				}
			});

			return convertView;
		}
	}
	/**
	 * True only when logged in and the shown user's id equals the account id; row counts and view
	 * types depend on it.
	 */
	private boolean isMe() {
		return pref.isLogin() && zibitUser.id == pref.account.id;
	}
}
