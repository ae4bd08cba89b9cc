/*
 * Hosts the app's main screen: a sliding left and right menu around a center fragment container,
 * with a top bar whose buttons and title the center fragments reshape through chained calls that
 * return this activity. onCreate builds the menus, the top bar listeners and the first main
 * fragment, then routes the launch intent. onNewIntent routes later intents the same way into
 * center fragments or dispatch URIs. Each onStart asks the server for update info, copies it into
 * the shared ZibitPref singleton and then refreshes the new-mark icons from those stored flags.
 * Results from the pickers, editors and rating popups started here come back through
 * onActivityResult, and slide-in popups show points and achievements.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.LIFE_TALK_BOARD_ID;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.cysavik.toytaku.android.camera.CameraPickerActivity;
import kr.cysavik.toytaku.android.camera.ImagePreviewActivity;
import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.model.ZibitAchievementPointTuple;
import kr.cysavik.toytaku.android.popup.WelcomePopupActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUpdateKeyValueInfo;
import kr.cysavik.toytaku.android.protocol.ZibitUser;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Registers itself as ZibitPref.rootFragmentActivity in both onCreate and onStart, so code that
 * holds only the singleton can reach the current root screen.
 */
public class RootFragmentActivity extends SlidingFragmentActivity {

	/**
	 * Length of every slide-in and slide-out animation of the point and achievement popups.
	 */
	private static final int ANIMATION_DURATION_MILLIS = 300;

	/**
	 * Request code for the life talk editor, so onActivityResult can open the new talk's detail
	 * page.
	 */
	private static final int LIFE_TALK_WRITE = 20;

	private TextView gnbTitle;
	private Button gnbPostEditButton;
	private ImageButton gnbShuffleButton;
	private ZibitPref zibitPref;
	private ZibitAPI api;

	/**
	 * These request codes sit in the 5000s so they never clash with 2, 3 and 20 in the single
	 * switch of onActivityResult.
	 */
	private static final int POST_METHOD_POPUP_REQUEST_CODE = 5001;
	private static final int ITEM_POST_REQUEST_CODE = 5002;
	private static final int REVIEW_POPUP_REQUEST_CODE = 5003;
	private static final int REVIEW_ACTION_REQUEST_CODE = 5004;
	private static final int EXTERNAL_GALLERY_REQUEST_CODE = 5005;

	/**
	 * Request code that onActivityResult handles by sending the picked image to the preview
	 * screen.
	 */
	private static final int REQUEST_PICK_IMAGE_FROM_ALBUM = 2;

	/**
	 * Volatile because a background thread clears it while the UI thread reads it on the next back
	 * press.
	 */
	volatile boolean exitConfirmWaiting = false;
	private static final int REQUEST_PICK_IMAGE_FROM_EXTERNAL = 3;

	private static final int SHORT_DELAY = 2000;

	private SlidingMenu slidingMenu;
	/**
	 * Also serves in onCreate as the marker that the layout has already been set up, and its
	 * tagged child views tell which screen is on top.
	 */
	ViewGroup centerFragmentContainer;
	int centerFragmentWidth;
	int leftFragmentWidth;
	int rightFragmentWidth;
	HorizontalScrollView horizontalScrollView;
	/**
	 * Set by showPostEditButton and cleared by restoreDefaultGnb.
	 */
	private ZibitItem itemToEdit;
	private LeftMenuActivity leftMenuActivity;

	/**
	 * Delay from the start of the point popup's slide-in to the start of its slide-out: with the
	 * 300 ms animation, the popup rests fully shown for about 700 ms.
	 */
	private static final int STAY_DURATION_MILLIS = 1000;

	/**
	 * Created during construction on the UI thread, so runnables posted to it run on the main
	 * looper and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stops a second point popup from starting while one is still on screen; the blocked call is
	 * dropped, not queued.
	 */
	private boolean currentlyPointPopupExposed = false;
	ViewGroup pointPopup;

	/**
	 * True while an achievement popup is open; only its close button clears it, so later
	 * achievements wait in the queue.
	 */
	private boolean currentlyAchievementPopupExposed;

	/**
	 * When set and a view tagged "CollectionDetail" is on screen, the back key opens the user's
	 * own profile instead of going back.
	 */
	private boolean userInfoRefresh = false;

	public void setUserInfoRefresh(boolean userInfoRefresh) {
		this.userInfoRefresh = userInfoRefresh;
	}
	
	public boolean isUserInfoRefresh() {
		return userInfoRefresh;
	}

	/**
	 * Back stack entry name on which the back key reopens the search popup, used only while
	 * activedSearchPopup is true.
	 */
	private String enableBackButtonFragmentTag;
	
	public void setEnableBackButtonFragmentTag(String tag) {
		this.enableBackButtonFragmentTag = tag;
	}

	public String getEnableBackButtonFragmentTag() {
		return this.enableBackButtonFragmentTag;
	}

	private boolean activedSearchPopup;

	public void activeSearchPopup(boolean bool) {
		this.activedSearchPopup = bool;
	}

	private boolean isActiveSearchPopup() {
		return this.activedSearchPopup;
	}

	/**
	 * Once a web view is registered, the back key first walks its history and only falls through
	 * to the other rules when it cannot go back.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	private WebView webView;

	private ImageButton gnbSearchButton, gnbTalkWriteButton;

	private ImageView gnbZibit;

	public static boolean initStart = true;

	private ImageView newIcon;

	/**
	 * Back handling tries these rules in order and stops at the first that applies: profile
	 * refresh, search popup return, web history, double-press exit on the main screen, and finally
	 * a plain back.
	 */
	@Override
	public void onBackPressed() {
		GZLog.d("onBack");

		// Runs on every press before any routing, so the category new-marks match the stored flags
		// even if the press leaves the app.
		refreshRightMenu();

		// Rebuilds the profile from the logged-in account with needLoading true, so the profile
		// reloads data changed on the collection screen.
		if ((centerFragmentContainer.findViewWithTag("CollectionDetail") != null) && isUserInfoRefresh()) {
			UserInfoActivity userInfoActivity = new UserInfoActivity();
			Bundle bundle = new Bundle();
			bundle.putString("zibitUser", new Gson().toJson(zibitPref.account.user));
			bundle.putString("zibitUserDetail", null);
			bundle.putBoolean("needLoading", true);
			userInfoActivity.setArguments(bundle);
			FragmentUtil.insertCenterFragment(zibitPref.rootFragmentActivity.getSupportFragmentManager(),
					userInfoActivity, "MyProfile");
		} else {
			// The search popup is reopened only when the top back stack entry's name equals the
			// stored tag; REORDER_TO_FRONT brings an existing popup forward instead of stacking a
			// new one.
			if (isActiveSearchPopup()) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				int backStackEntryCount = fragmentManager.getBackStackEntryCount();
				if (backStackEntryCount > 0) {
					String currentFragmentTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
					if (currentFragmentTag.equals(this.enableBackButtonFragmentTag)) {
						Intent intent = new Intent(RootFragmentActivity.this, SearchPopupActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("activeSearchPopup", true);
						startActivity(intent);
						return;
					}
				}
			}

			// Only a view tagged "zibitMain" in the center container counts as the main screen for
			// the exit confirmation.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else if ((centerFragmentContainer.findViewWithTag("zibitMain") != null)) {
				if (exitConfirmWaiting) {
					// Activities collected in shouldFinishedActivites are closed before this one,
					// so none of them is left behind after exit.
					if (zibitPref.shouldFinishedActivites != null) {
						GZLog.d("shouldFinishedActivites size is " + zibitPref.shouldFinishedActivites.size());
						for (Activity activity : zibitPref.shouldFinishedActivites) {
							activity.finish();
						}
					} else {
						GZLog.d("shouldFinishedActivites is NULL");
					}
					super.onBackPressed();
				} else {
					Toast.makeText(getApplicationContext(), R.string.EXIT_CONFIRM_MESSAGE, Toast.LENGTH_SHORT).show();
					// The second press must come within SHORT_DELAY. The flag is set here and a
					// background thread clears it after 2000 ms. Example: a press at 0 s shows the
					// toast, a press at 1.5 s exits, and a press at 2.5 s shows the toast again.
					Thread exitConfirmWaitThread = new Thread() {
						// Sleeps on its own thread, not the UI thread; if interrupted, the flag
						// stays true until a later press.
						public void run() {
							try {
								Thread.sleep(SHORT_DELAY);
								exitConfirmWaiting = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					// The flag is raised before the thread starts, so a second press is accepted
					// at once.
					exitConfirmWaiting = true;
					exitConfirmWaitThread.start();
				}
			} else {
				// 백버튼 눌렀을시 키보드 보이는 경우 숨기기
				ZibitUtil.hideKeyboard(this);
				super.onBackPressed();
			}
		}
	}

	private ImageButton slideButtonFavorite, slideButtonCategory;

	private ViewGroup achievementPopup;

	private ZibitImageStoreLoader storeLoader;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GZLog.d("RootFragmentActivity onCreate");

		setContentView(R.layout.activity_fragment_root);

		// Publishes this activity through the singleton before any fragment is added, since
		// fragments and listeners reach it through zibitPref.rootFragmentActivity.
		zibitPref = ZibitPref.getInstance();
		zibitPref.rootFragmentActivity = this;
		this.storeLoader = new ZibitImageStoreLoader();
		this.api = new ZibitAPI();

		// Skips the whole setup when the container is already known, so menus, fragments and
		// listeners are never added twice.
		if (centerFragmentContainer == null) {
			// The primary (left) behind view holds LeftMenuActivity and the secondary (right) one
			// holds CategoryActivity; both are placed by replace, so an existing fragment in
			// either frame is swapped out.
			setBehindContentView(R.layout.menu_frame);

			leftMenuActivity = new LeftMenuActivity();
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftMenuActivity).commit();

			getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, new CategoryActivity())
					.commit();

			centerFragmentContainer = (ViewGroup) findViewById(R.id.linearLayout_center_fragment);

			/* 포인트 팝업 */
			pointPopup = (ViewGroup) findViewById(R.id.layout_point_popup);

			/* 업적 달성 팝업 */
			achievementPopup = (ViewGroup) findViewById(R.id.achievementPopup);

			FragmentManager fragmentManager = getSupportFragmentManager();
			// Adds the main fragment only when the fragment manager holds none for the container,
			// so a restored fragment is not covered by a second main screen.
			if (fragmentManager.findFragmentById(R.id.linearLayout_center_fragment) == null) {
				FragmentTransaction centerFragmentTransaction = getSupportFragmentManager().beginTransaction();
				centerFragmentTransaction.add(R.id.linearLayout_center_fragment, new ZibitMainActivity());
				centerFragmentTransaction.commit();
			}

			gnbZibit = (ImageView) findViewById(R.id.imageView_gnb_zibit);
			gnbTitle = (TextView) findViewById(R.id.textView_gnb_title);
			gnbShuffleButton = (ImageButton) findViewById(R.id.gnbShuffleButton);
			gnbPostEditButton = (Button) findViewById(R.id.gnbPostEditButton);

			newIcon = (ImageView) findViewById(R.id.newIcon);

			slideButtonFavorite = (ImageButton) findViewById(R.id.slideButton_favorite);
			slideButtonCategory = (ImageButton) findViewById(R.id.slideButton_category);

			gnbTalkWriteButton = (ImageButton) findViewById(R.id.gnbWriteButton);
			gnbSearchButton = (ImageButton) findViewById(R.id.gnbSearchButton);

			// The write button asks guests to log in; logged-in users get a new, not edited, talk
			// editor whose result comes back under LIFE_TALK_WRITE.
			gnbTalkWriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!zibitPref.isLogin()) {
						ZibitUtil.showLoginPopup(RootFragmentActivity.this);
					} else {
						Intent intent = new Intent(getApplicationContext(), LifeTalkPostActivity.class);
						intent.putExtra("isModify", false);
						startActivityForResult(intent, LIFE_TALK_WRITE);
					}
				}
			});

			// Refreshes the top bar new icon before opening the left menu, so the icon matches the
			// menu's marks.
			slideButtonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ZibitUtil.hideKeyboard(RootFragmentActivity.this);
					refreshTopbarLeftNewIcon();
					toggle();
				}
			});

			// Ends by asking for the right menu in every case; when it is already showing, the
			// content is shown first.
			slideButtonCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ZibitUtil.hideKeyboard(RootFragmentActivity.this);
					if (getSlidingMenu().isSecondaryMenuShowing()) {
						RootFragmentActivity.this.getSlidingMenu().showContent();
					}
					RootFragmentActivity.this.getSlidingMenu().showSecondaryMenu();
				}
			});

			gnbShuffleButton = (ImageButton) findViewById(R.id.gnbShuffleButton);
			// Logged-in users get a random item from the server opened as a detail page tagged
			// "ITEMDETAIL" plus its id; a response without an item does nothing and errors are
			// only printed.
			gnbShuffleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ZibitUtil.hideKeyboard(RootFragmentActivity.this);
					if (zibitPref.isLogin()) {
						RootFragmentActivity.this.api.itemRandom(new ZibitAPI.ZibitAPIListener() {
							@Override
							public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
								if (ex != null) {
									ex.printStackTrace();
								}
							}

							@Override
							public void onComplete(ZibitResultSet resultSet, int requestTag) {
								if (resultSet.info.item != null) {
									ZibitItem item = resultSet.info.item;
									ItemDetailActivity detailActivity = new ItemDetailActivity();
									Bundle args = new Bundle();
									args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(item));
									detailActivity.setArguments(args);
									FragmentUtil.insertCenterFragment(RootFragmentActivity.this.getSupportFragmentManager(), detailActivity, "ITEMDETAIL" + item.id);
								}
							}
						});
					} else {
						ZibitUtil.showLoginPopup(RootFragmentActivity.this);
					}
				}
			});

			slidingMenu = getSlidingMenu();
			// The left menu's offset is 42% of the device width, cast down to whole pixels: a 1080
			// px wide device gives 1080 × 0.42 = 453.6, so 453 px. The right menu uses a fixed
			// dimension resource.
			slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			slidingMenu.setBehindOffsetValue((int) (zibitPref.getDeviceWidth() * 0.42));
			slidingMenu.setSecondaryBehindOffsetRes(R.dimen.px_96);
			// A scroll scale this close to zero keeps the menus almost still while the content
			// slides over them.
			slidingMenu.setBehindScrollScale(0.001f);

			// The left menu's event banner rotates only when a drag starts with no menu open.
			slidingMenu.setOnStartDragListener(new SlidingMenu.OnStartDragListener() {
				@Override
				public void onStartDrag() {
					if (!slidingMenu.isMenuShowing()) {
						GZLog.d("slidingmenu start drag");
						leftMenuActivity.rotateEventBanner();
					}
				}
			});

			// Handles the intent that launched the activity; later intents arrive through
			// onNewIntent.
			dispatchIntentAction(getIntent());
		}
	}

	/**
	 * Lets the talk screens install their own search action on the shared top bar button.
	 */
	public void setTalkSearchOnClickListener(View.OnClickListener onClickListener) {
		gnbSearchButton.setOnClickListener(onClickListener);
	}

	/**
	 * Center screens that need horizontal gestures can switch off menu dragging here and turn it
	 * back on with enableSlidingMenuTouch.
	 */
	public void disableSlidingMenuTouch() {
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	public void enableSlidingMenuTouch() {
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	/**
	 * Shows at most one popup per call, in priority order: the advertisement when there is main
	 * popup info and the previous screen was "ZibitIntro", else the notice, else the app rating
	 * prompt.
	 */
	private void showPopupIfNeeded() {
		if ((zibitPref.getMainPopupInfo() != null) && zibitPref.getPrevActivity().equals("ZibitIntro")) {
			Intent intent = new Intent(RootFragmentActivity.this, AdvertisementActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else if (zibitPref.getNoticePopupContent() != null) {
			ZibitUtil.showNoticePopup(RootFragmentActivity.this);
		} else if (isTimeToPromptAppRatingPopup()) {
			Intent intent = new Intent(getApplicationContext(), ReviewPopupActivity.class);
			startActivityForResult(intent, REVIEW_POPUP_REQUEST_CODE);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		GZLog.d("RootFragmentActivity onStart");

		// Registers again because another activity may have replaced the singleton's reference
		// while this one was stopped.
		zibitPref.rootFragmentActivity = this;

		// Only the first queued achievement is shown per start; the rest stay in the queue, and
		// closing a popup removes every queued tuple with the same id.
		if (!zibitPref.achievementGoldTupleQueue.isEmpty()) {
			showAchievementPointPopup(zibitPref.achievementGoldTupleQueue.removeFirst());
		}

		// The analytics session starts only when isReal is set and is ended under the same
		// condition in onStop.
		if (zibitPref.isReal) {
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		}

		// Counts each start; this count is read by isTimeToPromptAppRatingPopup a few lines later,
		// so the current start is already included.
		zibitPref.setAppUseCount(zibitPref.getAppUseCount() + 1);

		// Popups appear only when the main screen is in the center, not over deeper screens.
		if (centerFragmentContainer.findViewWithTag("zibitMain") != null) {
			showPopupIfNeeded();
		}

		// All six filters are null, so the server's general update info is requested.
		api.update_check(null, null, null, null, null, null, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				if (ex != null) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				ZibitUpdateInfo updateInfo = resultSet.info.updateInfos;

				// Achievement data is replaced only when the server sends both the version and the
				// list and that version differs from the stored one.
				if (resultSet.info.achievementVer != null && resultSet.info.achievementInfos != null && !zibitPref.getAchievementsVersion().equals(resultSet.info.achievementVer)) {
					zibitPref.updateTotalAchievement(resultSet.info.achievementVer, resultSet.info.achievementInfos);
				}

				// Recent feed and guestbook ids only move forward: a stored 120 stays when the
				// server sends 118 and becomes 125 when it sends 125.
				if (zibitPref.isLogin()) {
					GZLog.d("Feed info updated");
					try {
						if (resultSet.info.account.myFeedRecentId > zibitPref.getMyFeedRecentId()) {
							zibitPref.setMyFeedRecentId((resultSet.info.account.myFeedRecentId));
						}
						if (resultSet.info.account.followFeedRecentId > zibitPref.getFollowFeedRecentId()) {
							zibitPref.setFollowFeedRecentId(resultSet.info.account.followFeedRecentId);
						}
						if (resultSet.info.account.myGuestbookRecentId > zibitPref.getMyGuestbookRecentId()) {
							zibitPref.setMyGuestbookRecentId(resultSet.info.account.myGuestbookRecentId);
						}
					} catch (NullPointerException e) {
						//SILENCE
					}
				}

				// Each entry is matched by key; keys not listed below are ignored.
				for (ZibitUpdateKeyValueInfo infoItem : updateInfo.info) {
					if (infoItem.key.equals("CATEGORY_NEW_MARK_HOLDING_SEC")) {
						int categoryNewMarkHoldingSec = Integer.parseInt(infoItem.value1);
						zibitPref.setCategoryNewMarkHoldingSec(categoryNewMarkHoldingSec);
					} else if (infoItem.key.equals("NAVER_SEARCH_URL")) {
						// When either the URL or the number differs, both stored values are
						// overwritten together, so they always come from the same entry.
						if (zibitPref.getNaverSearchUrl().equals(infoItem.value1) && zibitPref.getNaverSearchNo().equals(infoItem.value2));
						else {
							zibitPref.setNaverSearchUrl(infoItem.value1);
							zibitPref.setNaverSearchNo(infoItem.value2);
						}
					} else if (infoItem.key.equals("APP_RATING_A")) {
						if (!zibitPref.getAppRatingTitle().equals(infoItem.value1)) {
							zibitPref.setAppRatingTitle(infoItem.value1);
						}
						if (!zibitPref.getAppRatingMessage().equals(infoItem.value2)) {
							zibitPref.setAppRatingMessage(infoItem.value2);
						}
						// The stored counts are compared as decimal text: a stored 10 with value3
						// "10" writes nothing, while "15" stores 15.
						if (!("" + zibitPref.getAppRatingPromptUseCount()).equals(infoItem.value3)) {
							zibitPref.setAppRatingPromptUseCount(Integer.parseInt(infoItem.value3));
						}
						if (!("" + zibitPref.getAppRatingPromptSecond()).equals(infoItem.value4)) {
							zibitPref.setAppRatingPromptSecond(Integer.parseInt(infoItem.value4));
						}
						if (!("" + zibitPref.getAppRatingRemindSecond()).equals(infoItem.value5)) {
							zibitPref.setAppRatingRemindSecond(Integer.parseInt(infoItem.value5));
						}
					} else if (infoItem.key.equals("APP_RATING_URL_A")) {
						if (!zibitPref.getAppRatingReviewUrl().equals(infoItem.value1)) {
							zibitPref.setAppRatingReviewUrl(infoItem.value1);
						}
					} else if (infoItem.key.equals("NOTICE_BOARD_INFO")) {
						ZibitUpdateKeyValueInfo noticeBoardInfo = zibitPref.getNoticeBoardInfo();
						// The new-mark flag is raised when nothing was stored before or the
						// server's value1 changed; the stored entry is replaced either way. The
						// version checks for shop, news, plan and channel below follow the same
						// rule, and this code only ever raises these flags, never clears them.
						if (noticeBoardInfo == null || noticeBoardInfo != null && !noticeBoardInfo.value1.equals(infoItem.value1)) {
							zibitPref.setExistNewNoticeBoard(true);
						}
						zibitPref.setNoticeBoardInfo(infoItem);
					} else if (infoItem.key.equals("INVITE_MESSAGE")) {
						// An empty value keeps the previous message; only non-empty values
						// overwrite.
						if(!"".equals(infoItem.value1)) {
							String recallFriendInviteMessage = infoItem.value1;
							zibitPref.setRecallFriendInviteMessage(recallFriendInviteMessage);
						}
						if(!"".equals(infoItem.value2)) {
							String recallFriendFacebookInviteMessage = infoItem.value2;
							zibitPref.setRecallFriendFacebookInviteMessage(recallFriendFacebookInviteMessage);
						}
						if(!"".equals(infoItem.value3)) {
							String recallFriendInviteCommonUrl = infoItem.value3;
							zibitPref.setRecallFriendInviteCommonUrl(recallFriendInviteCommonUrl);
						}
						if(!"".equals(infoItem.value4)) {
							String recallFriendInviteIosUrl = infoItem.value4;
							zibitPref.setRecallFriendInviteIosUrl(recallFriendInviteIosUrl);
						}
						if(!"".equals(infoItem.value5)) {
							String recallFriendInviteAndroidUrl = infoItem.value5;
							zibitPref.setRecallFriendInviteAndroidUrl(recallFriendInviteAndroidUrl);
						}
					} else if (infoItem.key.equals("SHOP_VERSION")) {
						ZibitUpdateKeyValueInfo shopVersion = zibitPref.getShopVersion();
						if (shopVersion == null || shopVersion != null && !shopVersion.value1.equals(infoItem.value1)) {
							zibitPref.setExistNewShopVersion(true);
						}
						zibitPref.setShopVersion(infoItem);
					} else if (infoItem.key.equals("NEWS_VERSION")) {
						ZibitUpdateKeyValueInfo newsVersion = zibitPref.getNewsVersion();
						if (newsVersion == null || newsVersion != null && !newsVersion.value1.equals(infoItem.value1)) {
							zibitPref.setExistNewNewsVersion(true);
						}
						zibitPref.setNewsVersion(infoItem);
					} else if (infoItem.key.equals("FEATURE_STORY_VERSION")) {
						ZibitUpdateKeyValueInfo planVersion = zibitPref.getPlanVersion();
						if (planVersion == null || planVersion != null && !planVersion.value1.equals(infoItem.value1)) {
							zibitPref.setExistNewPlanVersion(true);
						}
						zibitPref.setPlanVersion(infoItem);
					} else if (infoItem.key.equals("CHANNEL_VERSION")) {
						ZibitUpdateKeyValueInfo channelVersion = zibitPref.getChannelVersion();
						if (channelVersion == null || channelVersion != null && !channelVersion.value1.equals(infoItem.value1)) {
							zibitPref.setExistNewChannelVersion(true);
						}
						zibitPref.setChannelVersion(infoItem);
					} else if (infoItem.key.equals("NEED_LOGIN_TO_VIEW_CONTENTS")) {
						if(!"".equals(infoItem.value1)) {
							// parseBoolean gives true only for "true" in any letter case; any
							// other non-empty text stores false.
							boolean needLoginToViewContents = Boolean.parseBoolean(infoItem.value1);
							zibitPref.setNeedLoginToViewContents(needLoginToViewContents);
						}
					}
				}

				// These run after the loop so the refreshes below read the flags and maps the loop
				// just wrote.
				zibitPref.initAccount();
				zibitPref.initCompletionAchievementMap();
				zibitPref.updateRecentItemInfoMap(updateInfo.item);
				zibitPref.updateRecentTalkInfoMap(updateInfo.talk);

				refreshTopbarLeftNewIcon();
				refreshRightMenu();
				refreshLeftMenu();
			}
		});
	}

	@Override
	protected void onStop() {
		// Ends the analytics session begun in onStart.
		super.onStop();

		if (zibitPref.isReal) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Intents delivered to the running activity are routed the same way as the launch intent.
		super.onNewIntent(intent);

		if (intent != null) {
			dispatchIntentAction(intent);
		}
	}

	/**
	 * Resolves an explicit component with MATCH_DEFAULT_ONLY and reports whether at least one
	 * activity matches.
	 */
	public boolean isActivityAvailable(Context context, String packageName, String className) {
		PackageManager packageManager = context.getPackageManager();

		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return (list.size() > 0);
	}

	/**
	 * Checks that this class resolves as an activity under its Java package name before routing;
	 * if it does not, the intent is ignored.
	 */
	@SuppressLint("DefaultLocale") private void dispatchIntentAction(Intent intent) {

		if (isActivityAvailable(this, getClass().getPackage().getName(), getClass().getName())) {

			String action = intent.getStringExtra("action");
			String targetLink = intent.getStringExtra("targetLink");
			String myFeedId = intent.getStringExtra("myFeedId");
			String followFeedId = intent.getStringExtra("followFeedId");
			Uri data = intent.getData();
			String link = intent.getDataString();
			// Zero means no posted item id was given.
			int postedItemId = intent.getIntExtra("ARGS_POSTED_ITEM_ID", 0);

			GZLog.d("data :" + data + " link : " + link);

			// Feed ids arrive as strings and overwrite the stored values without the forward-only
			// check used in onStart.
			if (myFeedId != null) {
				zibitPref.setMyFeedRecentId((Integer.parseInt(myFeedId)));
			}
			if (followFeedId != null) {
				zibitPref.setFollowFeedRecentId(Integer.parseInt(followFeedId));
			}

			if ((action != null) && (targetLink != null)) {
				String uri = String.format("toytaku://%s/%s", action, targetLink);
				ZibitDispatchUtil.dispatch(this, uri);
			} else if(postedItemId != 0) {
				String uri = String.format("toytaku://item/%d", postedItemId);
				FragmentUtil.popCenterFragment(getSupportFragmentManager());
				ZibitDispatchUtil.dispatch(this, uri);
			} else {
				// Without a target link, the action name alone picks the center fragment to open.
				if ("feed".equals(action)) {
					FeedListActivity feedListActivity = new FeedListActivity();
					FragmentUtil.insertCenterFragment(getSupportFragmentManager(), feedListActivity, "FeedListActivity");
					showContent(false);
				} else if ("user".equals(action)) {
					int userId = Integer.parseInt(targetLink);
					ZibitAPI api = new ZibitAPI(this);
					// The user is fetched first; the profile opens only if the login check passes
					// when the response arrives, and errors are ignored.
					api.usr_usr(userId, new ZibitAPI.ZibitAPIListener() {
						@Override
						public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							if (ZibitUtil.checkLogin(RootFragmentActivity.this)) {
								UserInfoActivity userInfoActivity = new UserInfoActivity();
								Bundle userInfoBundle = new Bundle();

								
								ZibitUser zibitUser = resultSet.info.user;
								userInfoBundle.putString("zibitUser", new Gson().toJson(zibitUser));
								userInfoBundle.putBoolean("needLoading", true);
								
								userInfoActivity.setArguments(userInfoBundle);
								FragmentUtil.insertCenterFragment(RootFragmentActivity.this.getSupportFragmentManager(),  userInfoActivity, "USERINFO" + targetLink);
							}
						}
					});
				} else if ("item".equals(action)) {
					int itemId = Integer.parseInt(targetLink);
					ZibitAPI api = new ZibitAPI(this);
					// Same flow as the user case: fetch the item, then open its detail page only
					// after the login check passes.
					api.item_item(itemId, new ZibitAPI.ZibitAPIListener() {
						@Override
						public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

						}

						@Override
						public void onComplete(ZibitResultSet resultSet, int requestTag) {
							if (ZibitUtil.checkLogin(RootFragmentActivity.this)) {
								ItemDetailActivity detailActivity  = new ItemDetailActivity();
								Bundle itemDetailBundle = new Bundle();
								
								ZibitItem zibitItem = resultSet.info.item;
								itemDetailBundle.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(zibitItem));
								detailActivity.setArguments(itemDetailBundle);
								FragmentUtil.insertCenterFragment(RootFragmentActivity.this.getSupportFragmentManager(), detailActivity, "ITEMDETAIL" + targetLink);
							}
						}
					});
				} else if("eventcomment".equals(action)){
					int eventId = Integer.parseInt(targetLink);
					EventCommentListFragment eventCommentListFragment = new EventCommentListFragment();
					Bundle args = new Bundle();
					args.putInt("targetId", eventId);
					eventCommentListFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(getSupportFragmentManager(), eventCommentListFragment, "EVENT_COMMENT_LIST_" + eventId);
				} else if ("talk".equals(action)) {
					// The talk arrives whole as a parcelable extra, so no request is made; its id
					// builds the fragment tag.
					ZibitTalk zibitTalk = (ZibitTalk) intent.getParcelableExtra("talk");
					LifeTalkDetailFragment lifeTalkDetailFragment = new LifeTalkDetailFragment();
					Bundle args = new Bundle();
					args.putParcelable("talk", zibitTalk);
					lifeTalkDetailFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(getSupportFragmentManager(), lifeTalkDetailFragment, "LifeTalkDetail" + zibitTalk.id);
				}

				// The intent's data URI is dispatched after any action handling in this branch.
				if (link != null) {
					ZibitDispatchUtil.dispatch(this, link);
				}
			}
		}
	}

	public View getCenterFragment() {
		// Returns the sliding menu's content view, not a fragment.
		return getSlidingMenu().getContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GZLog.d("RootFragmentActivity onResume");

	}

	/**
	 * All times are in seconds. After a "remind me" click, the prompt waits strictly longer than
	 * the remind interval. Before that, either enough time since first use or enough starts is
	 * sufficient: with a use count of 10 and 604800 s, the tenth start prompts even on the second
	 * day. Once rating is marked finished, it never prompts.
	 */
	public boolean isTimeToPromptAppRatingPopup() {
		boolean timeToPrompt = false;
		if (!zibitPref.getAppRatingFinished()) {
			long tsNow = System.currentTimeMillis() / 1000;
			if (zibitPref.getAppRatingRemindClickDateTimestamp() != 0) {
				if (tsNow - zibitPref.getAppRatingRemindClickDateTimestamp() > zibitPref.getAppRatingRemindSecond()) {
					timeToPrompt = true;
				}
			} else {
				long firstUseTime = zibitPref.getAppFirstUseDateTimestamp();
				long timePassedAfterFirstUse = tsNow - firstUseTime;
				int useCount = zibitPref.getAppUseCount();
				if (timePassedAfterFirstUse >= zibitPref.getAppRatingPromptSecond()) {
					timeToPrompt = true;
				} else if (useCount >= zibitPref.getAppRatingPromptUseCount()) {
					timeToPrompt = true;
				}
			}
		}
		return timeToPrompt;
	}

	/**
	 * The top bar dot shows when there is a new feed.
	 */
	public void refreshTopbarLeftNewIcon() {
		if (zibitPref.isExistNewFeed()) {
			newIcon.setVisibility(View.VISIBLE);
		} else {
			newIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the feed and notice marks through the static Navigation entries of the left menu, then
	 * syncs the top bar dot.
	 */
	public void refreshLeftMenu() {
		if (zibitPref.isExistNewFeed()) {
			LeftMenuActivity.Navigation.FEED.showNewIcon();
		} else {
			LeftMenuActivity.Navigation.FEED.hideNewIcon();
		}

		if (zibitPref.isExistNewNoticeBoard()) {
			LeftMenuActivity.Navigation.NOTICE.showNewIcon();
		} else {
			LeftMenuActivity.Navigation.NOTICE.hideNewIcon();
		}
		
		refreshTopbarLeftNewIcon();
	}

	public void refreshRightMenu() {
		
		// Every view is null-checked because the right menu's fragment may not have built its
		// views yet.
		View categoryMenu = getSlidingMenu().getSecondaryMenu();
		
		View lifeTalkNewMarkIcon = categoryMenu.findViewById(R.id.categoryNewMark);
		if (lifeTalkNewMarkIcon != null) {
			if (zibitPref.isWatchedTalkBoard(LIFE_TALK_BOARD_ID)) {
				// INVISIBLE rather than GONE, so showing or hiding the mark does not shift the
				// row's layout.
				lifeTalkNewMarkIcon.setVisibility(View.INVISIBLE);
			} else {
				lifeTalkNewMarkIcon.setVisibility(View.VISIBLE);
			}
				
		}
			
		View mediaNewMarkIcon = categoryMenu.findViewById(R.id.mediaNewMark);
		if (mediaNewMarkIcon != null) {
			if (zibitPref.isExistNewNewsVersion()) {
				mediaNewMarkIcon.setVisibility(View.VISIBLE);
			} else {
				mediaNewMarkIcon.setVisibility(View.INVISIBLE);
			}	
		}
		
		// Redraws the category rows so their adapter can read the current flags; nothing happens
		// when the list or its adapter is not there yet.
		ListView rightCategoryListView = (ListView) categoryMenu.findViewById(R.id.categoryList);
		if (rightCategoryListView != null) {
			if (rightCategoryListView.getAdapter() != null) {
				BaseAdapter rightCategoryAdapter = (BaseAdapter)rightCategoryListView.getAdapter();
				if (rightCategoryAdapter != null) {
					rightCategoryAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Fetches the achievement list for the given version and stores it under that version;
	 * failures are ignored and the stored list stays.
	 */
	public void reloadAchievements(final String version) {

		GZLog.d("reloadAchievements");

		ZibitAPI api = new ZibitAPI();
		api.update_achievementinfo(version, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {

			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {

				List<ZibitAchievementInfo> infos = resultSet.info.achievementInfos;
				zibitPref.updateTotalAchievement(version, infos);

			}
		});

	}

	/**
	 * Touches on ignored views do not start a menu drag, which keeps horizontal scrollers usable.
	 */
	public void addIgnoreView(View v) {
		getSlidingMenu().addIgnoredView(v);
	}

	public void addIgnoreViews(View... views) {
		for (View view : views) {
			this.addIgnoreView(view);
		}
	}

	public void removeIgnoreView(View v) {
		getSlidingMenu().removeIgnoredView(v);
	}

	public void removeIgnoreViews(View... views) {
		for (View view : views) {
			this.removeIgnoreView(view);
		}
	}

	/**
	 * Looks the logo up again by id; it is the same view held in gnbZibit, which restoreDefaultGnb
	 * shows again.
	 */
	private void hideGnbZibitLogo() {
		ImageView zibitTitle = (ImageView) findViewById(R.id.imageView_gnb_zibit);
		zibitTitle.setVisibility(View.GONE);
	}

	/**
	 * The button text is always the shared edit title; the item is kept for the edit flow until
	 * restoreDefaultGnb clears it.
	 */
	public RootFragmentActivity showPostEditButton(ZibitItem itemToEdit, View.OnClickListener onPostEditButtonClickListener) {
		this.gnbPostEditButton.setVisibility(View.VISIBLE);
		this.gnbPostEditButton.setText(getString(R.string.COMMON_EDIT_BUTTON_TITLE));
		this.gnbPostEditButton.setOnClickListener(onPostEditButtonClickListener);
		this.itemToEdit = itemToEdit;
		return this;
	}

	public RootFragmentActivity showTalkEditButton(View.OnClickListener onPostEditButtonClickListener) {
		this.gnbPostEditButton.setVisibility(View.VISIBLE);
		this.gnbPostEditButton.setText(getString(R.string.COMMON_EDIT_BUTTON_TITLE));
		this.gnbPostEditButton.setOnClickListener(onPostEditButtonClickListener);
		return this;
	}

	public RootFragmentActivity showEditButton(String text, View.OnClickListener onPostEditButtonClickListener) {
		this.gnbPostEditButton.setVisibility(View.VISIBLE);
		this.gnbPostEditButton.setText(text);
		this.gnbPostEditButton.setOnClickListener(onPostEditButtonClickListener);
		return this;
	}

	/**
	 * Hides the logo and shows the category's name from the pref map in its place.
	 */
	public RootFragmentActivity changeGnbTitleBycategoryId(int categoryId) {
		this.hideGnbZibitLogo();
		gnbTitle.setText(zibitPref.categoryInfoMap.get(categoryId).name);
		gnbTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public RootFragmentActivity changeGnbTitleInMypageByCategoryId(int categoryId, boolean isLikeList) {
		this.hideGnbZibitLogo();

		// The category title is placed into a "liked" or "my photos" format string, depending on
		// isLikeList.
		String categoryTitle = zibitPref.getCategoryTitle(categoryId);
		if (isLikeList)
			categoryTitle = getString(R.string.PROFILE_LIKE_PHOTOS_GALLERY_VIEW_TITLE, categoryTitle);
		else
			categoryTitle = getString(R.string.PROFILE_MY_PHOTOS_GALLERY_VIEW_TITLE, categoryTitle);

		gnbTitle.setText(categoryTitle);
		gnbTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public RootFragmentActivity changeGnbTitle(String prefix, String... suffix) {
		this.hideGnbZibitLogo();
		// String.valueOf turns a null prefix into "null", and only the first suffix is used:
		// ("Talk", " - 3", "x") gives "Talk - 3". A long title is cut with an ellipsis at the end.
		String title = new StringBuilder(String.valueOf(prefix)).append(suffix != null && suffix.length != 0 ? suffix[0] : "").toString();
		gnbTitle.setText(title);
		gnbTitle.setEllipsize(TextUtils.TruncateAt.END);
		gnbTitle.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Talk screens trade the category and shuffle buttons for write and search.
	 */
	public RootFragmentActivity changeTalkGnb() {
		gnbTalkWriteButton.setVisibility(View.VISIBLE);
		gnbSearchButton.setVisibility(View.VISIBLE);
		slideButtonCategory.setVisibility(View.GONE);
		gnbShuffleButton.setVisibility(View.GONE);
		return this;
	}

	public RootFragmentActivity setTalkDetailGnb() {
		gnbShuffleButton.setVisibility(View.VISIBLE);
		gnbTalkWriteButton.setVisibility(View.GONE);
		return this;
	}

	public RootFragmentActivity setTalkGnbMyPost() {
		gnbShuffleButton.setVisibility(View.VISIBLE);
		gnbSearchButton.setVisibility(View.GONE);
		gnbTalkWriteButton.setVisibility(View.GONE);
		slideButtonCategory.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Resets every top bar control to the main-screen layout and drops itemToEdit; listeners set
	 * earlier stay attached.
	 */
	public RootFragmentActivity restoreDefaultGnb() {
		gnbZibit.setVisibility(View.VISIBLE);
		gnbTitle.setVisibility(View.GONE);
		gnbShuffleButton.setVisibility(View.VISIBLE);
		slideButtonCategory.setVisibility(View.VISIBLE);
		gnbPostEditButton.setVisibility(View.GONE);
		gnbTalkWriteButton.setVisibility(View.GONE);
		gnbSearchButton.setVisibility(View.GONE);
		itemToEdit = null;
		return this;
	}

	@Override
	public void showContent() {
		refreshTopbarLeftNewIcon();
		getSlidingMenu().showContent();
	}

	public void showContent(boolean animated) {
		refreshTopbarLeftNewIcon();
		getSlidingMenu().showContent(animated);
	}

	/**
	 * Asks any app that offers images for one; the result comes back under
	 * EXTERNAL_GALLERY_REQUEST_CODE.
	 */
	private void requestPickFromExternal() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		startActivityForResult(intent, EXTERNAL_GALLERY_REQUEST_CODE);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_PICK_IMAGE_FROM_ALBUM:
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
				String filePath = getFilenameFromUri(selectedImageUri);
				ArrayList<String> photourls = new ArrayList<String>();
				photourls.add(new StringBuilder("file://").append(filePath).toString());
				Intent intent = new Intent(getApplicationContext(), ImagePreviewActivity.class);
				intent.setData(selectedImageUri);
				intent.putExtra("photourls", photourls);
				intent.putExtra("single", true);
				startActivity(intent);
			}

			break;
		// A successful post opens the new talk's detail page, but only when the user is still
		// logged in.
		case LIFE_TALK_WRITE:
			if (resultCode == RESULT_OK) { 
				if (ZibitUtil.checkLogin(this)) {
					ZibitTalk zibitTalk = data.getParcelableExtra("talk");
					LifeTalkDetailFragment lifeTalkDetailFragment = new LifeTalkDetailFragment();
					Bundle args = new Bundle();
					args.putParcelable("talk", zibitTalk);
					lifeTalkDetailFragment.setArguments(args);
					FragmentUtil.insertCenterFragment(getSupportFragmentManager(), lifeTalkDetailFragment, "LifeTalkDetail" + zibitTalk.id);
				}
			}
			break;
		case POST_METHOD_POPUP_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Choice 1 opens the camera, 2 the in-app album, 3 the external picker; any other
				// value does nothing.
				int result = data.getIntExtra("result", 0);
				if (result == 1) {
					Intent intent = new Intent(getApplicationContext(), CameraPickerActivity.class);
					intent.putExtra("startType", "camera");
					startActivity(intent);
				} else if (result == 2) {
					Intent intent = new Intent(getApplicationContext(), GridAlbumActivity.class);
					startActivity(intent);
				} else if (result == 3) {
					requestPickFromExternal();
				}
			}
			break;
		case ITEM_POST_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				final boolean deleted = data.getBooleanExtra("deleted", false);
				// Posted to a new Handler so the fragment change runs on a later message-loop
				// turn, after onActivityResult returns.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (zibitPref.itemToShow != null) {
							if (ZibitUtil.checkLogin(RootFragmentActivity.this)) {
								ZibitItem item = zibitPref.itemToShow;
								// The item is cleared before it is shown, so it opens only once.
								zibitPref.itemToShow = null;

								Bundle args = new Bundle();
								args.putString("ARGS_ZIBIT_ITEM_JSON", new Gson().toJson(item));
								ItemDetailActivity detailActivity = new ItemDetailActivity();
								detailActivity.setArguments(args);
								FragmentUtil.insertCenterFragment(RootFragmentActivity.this.getSupportFragmentManager(), detailActivity, "ITEMDETAIL_" + item.id);
							}
						} else {
							// Without an item to show, a delete result pops the center fragment
							// that showed the item.
							if (deleted) {
								FragmentUtil.popCenterFragment(getSupportFragmentManager());
							}
						}
					}
				};
				Handler h = new Handler();
				h.post(r);
			}
		}
		break;
		case REVIEW_POPUP_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// A positive answer opens the stored review URL; its return is marked under
				// REVIEW_ACTION_REQUEST_CODE.
				String url = zibitPref.getAppRatingReviewUrl();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivityForResult(intent, REVIEW_ACTION_REQUEST_CODE);
			}
			break;
		case REVIEW_ACTION_REQUEST_CODE:
			// Whatever the result code, coming back from the review page records the review point
			// request.
			zibitPref.setAppRatingRequestReviewPoint(true);
			break;
		case EXTERNAL_GALLERY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				GZLog.d(data.toString());
				// Any failure while turning the URI into a path, or while starting the post
				// screen, ends in a toast instead of a crash.
				try {
					String filePath = ZibitUtil.getUriToFilePath(data.getData(), getContentResolver());
					ArrayList<String> selectedThumbnailImagePaths = new ArrayList<String>();
					selectedThumbnailImagePaths.add(filePath);
					Intent intent = new Intent(getApplicationContext(), ItemPostActivity.class);
					intent.putStringArrayListExtra("selectedThumbnailImagePaths", selectedThumbnailImagePaths);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.CANNOT_LOAD_IMAGE, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

	}

	private String getFilenameFromUri(Uri uri) {
		String fileName = "unknown";//default fileName
		Uri filePathUri = uri;
		if (uri.getScheme().toString().compareTo("content") == 0) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				Uri fileUri = Uri.parse(cursor.getString(column_index));
				fileName = fileUri.getPath();
			}
			cursor.close();
		} else if (uri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getPath();

		}
		return fileName;
	}

	@Override
	protected void onDestroy() {
		// Empties both caches of the shared ImageLoader instance before the activity is torn down.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		super.onDestroy();
	}

	/**
	 * A zero gain or a popup already on screen makes the call a no-op. Otherwise the popup slides
	 * up from 100 px below, stays until STAY_DURATION_MILLIS after it started, then starts to
	 * slide down and is hidden.
	 */
	public void exposePointPopup(int pointGained) {
		if (!currentlyPointPopupExposed && (pointGained != 0)) {
			currentlyPointPopupExposed = true;
			TextView tvPoint = (TextView) pointPopup.findViewById(R.id.textView_point_gained);
			tvPoint.setText(getString(R.string.GOLD_POPUP_TEXT, pointGained));
			//애니메이션 변화 적용
			final Animation anim = new TranslateAnimation(0, 0, 100, 0);
			anim.setDuration(ANIMATION_DURATION_MILLIS);
			pointPopup.setVisibility(View.VISIBLE);
			pointPopup.startAnimation(anim);

			//스테이 적용
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					//애니메이션 변화 적용
					Animation anim = new TranslateAnimation(0, 0, 0, 100);
					anim.setDuration(ANIMATION_DURATION_MILLIS);
					pointPopup.startAnimation(anim);
					pointPopup.setVisibility(View.GONE);
					currentlyPointPopupExposed = false;
				}
			}, STAY_DURATION_MILLIS);
		}
	}

	/**
	 * A null id throws; an id missing from the achievement map, or any call while a popup is open,
	 * does nothing. Id 1 also starts the welcome popup.
	 */
	public void showAchievementPopup(final Integer achievementId) {

		if (achievementId == null) {
			throw new IllegalArgumentException("achevementId is null!");
		}
		if (!currentlyAchievementPopupExposed) {

			final ZibitAchievementInfo achievementInfo = zibitPref.totalAchievementMap.get(achievementId.intValue());
			if (achievementInfo != null) {
				currentlyAchievementPopupExposed = true;

				final ImageView achievementIcon = (ImageView) achievementPopup.findViewById(R.id.achievementIcon);
				final TextView achievementTitle = (TextView) achievementPopup.findViewById(R.id.achievementTitle);
				final TextView achievementDescription = (TextView) achievementPopup.findViewById(R.id.achievementDescription);
				final ImageView achievementPopupClose = (ImageView) achievementPopup.findViewById(R.id.achievementPopupClose);
				storeLoader.displayImage(achievementInfo.iconSmall, achievementIcon);
				achievementTitle.setText(achievementInfo.name);
				achievementDescription.setText(achievementInfo.desc);
				// Closing hides the popup, removes every queued tuple with the same achievement id
				// so it is not shown again on the next start, and allows the next popup.
				achievementPopupClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//애니메이션 변화 적용
						Animation anim = new TranslateAnimation(0, 0, 0, 100);
						anim.setDuration(ANIMATION_DURATION_MILLIS);
						achievementPopup.startAnimation(anim);
						achievementPopup.setVisibility(View.GONE);
						Iterator<ZibitAchievementPointTuple> tuples = zibitPref.achievementGoldTupleQueue.iterator();
						while (tuples.hasNext()) {
							if (achievementId.equals(tuples.next().achievementId)) {
								tuples.remove();
							}
						}
						currentlyAchievementPopupExposed = false;
					}
				});
				//애니메이션 변화 적용
				final Animation anim = new TranslateAnimation(0, 0, 100, 0);
				anim.setDuration(ANIMATION_DURATION_MILLIS);
				achievementPopup.setVisibility(View.VISIBLE);
				achievementPopup.startAnimation(anim);

				//웰컴 팝업
				if (achievementId == 1) {
					Intent intent = new Intent(RootFragmentActivity.this, WelcomePopupActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Tuples without an achievement id are skipped.
	 */
	public void showAchievementPointPopup(final ZibitAchievementPointTuple tuple) {
		if (tuple.achievementId != null) {
			showAchievementPopup(tuple.achievementId);
		}
	}

}
