/*
 * Tests app-wide behaviour seen from the home screen: the ad and notice popups, the rating prompt,
 * new marks refreshed on return, push notifications, achievement popups and exit by back. Server
 * config set in one test would stay for later ones, so restore() puts the popup version and both
 * popup configs back after each test. Tests that need lifecycle control build the home activity
 * themselves from the launch intent with homeController. They move it through the background with
 * foreground(), which first waits until no request is in flight.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;

import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.model.ZibitAchievementPointTuple;
import kr.cysavik.toytaku.android.popup.WelcomePopupActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.utils.ZibitPref;

/** Home-screen popups, foreground refresh, push messages, achievements, exit. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Nickname of the user logIn created; the rating test logs in as it again.
	 */
	private String me;

	@Before
	public void fresh() {
		Host.fresh();
	}

	@After
	public void restore() {
		// Runs after every test, failed ones included, so a popup set by one test never shows in
		// the next.
		Host.server().setMainPopupVer("0");
		Host.server().setConfig("NOTICE_POPUP_A", "", "");
		Host.server().setConfig("APP_RATING_A", "Enjoying TOYTAKU?", "Please rate the app.", "20", "172800", "86400");
	}

	private void logIn() {
		me = "app" + System.nanoTime() % 1000000;
		Host.server().addUser(me);
		Host.logIn(me + "@example.com", "password");
	}

	/** The home screen as the launcher reaches it, with its lifecycle in the test's hands. */
	private static ActivityController<RootFragmentActivity> homeController() {
		// With the tutorial off, the launch leads straight to the home activity, whose intent is
		// caught below.
		ZibitPref.getInstance().setShowTutorial(false);
		Host.launch();
		Intent[] root = new Intent[1];
		// The assignment inside the lambda keeps the first started intent; the wait ends once
		// there is one.
		Host.idleUntil(() -> (root[0] = started()) != null);
		// Building the activity from that intent yields a controller, so the test can pause, stop
		// and resume it.
		return Robolectric.buildActivity(RootFragmentActivity.class, root[0]).setup();
	}

	/** The app goes to the background and comes back. */
	private static void foreground(ActivityController<RootFragmentActivity> home) {
		answered();
		// Waiting first means the resume sees settled state and not answers still on their way.
		home.pause().stop().restart().resume();
	}

	/** Waits until the app has the answers to the requests it sent. */
	private static void answered() {
		Host.idleUntil(() -> {
			// ZibitAPI's private static ALREADY_PROGRESS set is read by reflection; an empty set
			// counts as no request in flight.
			Field inFlight = ZibitAPI.class.getDeclaredField("ALREADY_PROGRESS");
			inFlight.setAccessible(true);
			return ((Set<?>) inFlight.get(null)).isEmpty();
		});
	}

	/**
	 * Each call takes the next started activity off the application's queue, so two calls see two
	 * intents and null means none.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theAdShowsAfterLaunchUntilItIsTurnedOff() {
		// A new popup version each run makes the ad show; ticking its box closes it, and the
		// second launch below must start nothing.
		Host.server().setMainPopupVer("ad" + System.nanoTime());
		Host.home();
		AdvertisementActivity ad = Host.next(AdvertisementActivity.class);
		ad.findViewById(R.id.checkBox).performClick();
		assertTrue(ad.isFinishing());

		answered();
		Host.launch();
		Host.next(RootFragmentActivity.class);
		MediaTest.settle();
		assertNull(started());
	}

	@Test
	public void aNewNoticeShowsOnTheHomeScreenOnce() {
		// The notice key is unique per run; the bold markup in the message is shown as plain text,
		// which notices() matches.
		Host.server().setConfig("NOTICE_POPUP_A", "n" + System.nanoTime(), "The shop is <b>closed</b> today.");
		Host.home();
		Host.idleUntil(() -> notices() == 1);
		answered();
		Host.launch();
		Host.next(RootFragmentActivity.class);
		MediaTest.settle();
		// Still one after the second launch: the same notice is not shown again.
		assertEquals(1, notices());
	}

	private static long notices() {
		// Counts the shown alert dialogs whose message equals the notice text with the markup
		// gone.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "The shop is closed today.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	@Test
	public void theRatingPromptComesAfterTheServersUseCountAndRatingEarnsGold() {
		logIn();
		// With "2" in the fourth place, the prompt must not come on launch but on the first return
		// to the foreground.
		Host.server().setConfig("APP_RATING_A", "Like it?", "Rate us.", "2", "172800", "86400");
		ActivityController<RootFragmentActivity> home = homeController();
		MediaTest.settle();
		assertNull(started());
		foreground(home);
		ReviewPopupActivity review = Host.next(ReviewPopupActivity.class);
		String shown = Host.texts(review.getWindow().getDecorView());
		assertTrue(shown.contains("Like it?") && shown.contains("Rate us."));
		review.findViewById(R.id.app_review_popup_go_button).performClick();
		shadowOf(home.get()).receiveResult(review.getIntent(), Activity.RESULT_OK, shadowOf(review).getResultIntent());
		Intent store = started();
		// Rating opens the server's /web/store page.
		assertEquals(Host.server().baseUrl() + "/web/store", store.getDataString());
		// Coming back from the store cancelled still counts; after the next return the points
		// reach 1100.
		shadowOf(home.get()).receiveResult(store, Activity.RESULT_CANCELED, null);
		foreground(home);
		Host.idleUntil(() -> ZibitPref.getInstance().account.point == 1100);
		// A fresh log-in shows that the server kept the 1100 as well.
		Host.logIn(me + "@example.com", "password");
		assertEquals(1100, ZibitPref.getInstance().account.point);
	}

	@Test
	public void comingBackRefreshesTheNewMarks() {
		logIn();
		ActivityController<RootFragmentActivity> home = homeController();
		RootFragmentActivity root = home.get();
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		View topBarNew = ((View) root.findViewById(R.id.slideButton_favorite).getParent()).findViewById(R.id.newIcon);
		// Menu row 3 shows its new mark on launch; waiting on it marks the menu as loaded.
		Host.idleUntil(() -> menu.getChildCount() > 3 && menu.getChildAt(3).findViewById(R.id.newIcon).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, root.findViewById(R.id.mediaNewMark).getVisibility());
		assertEquals(View.GONE, topBarNew.getVisibility());

		int fan = Host.server().addUser("fan" + System.nanoTime() % 1000000);
		// A new follower is added on the server; after the return, the top-bar mark and menu row 2
		// must turn visible.
		Host.server().follow(fan, ZibitPref.getInstance().account.id);
		foreground(home);
		Host.idleUntil(() -> topBarNew.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, menu.getChildAt(2).findViewById(R.id.newIcon).getVisibility());
	}

	@Test
	public void eachPushMessageShowsANotificationThatOpensItsOwnScreen() {
		ActivityController<RootFragmentActivity> home = homeController();
		// The app is in the background before the pushes arrive.
		home.pause().stop();
		String said = "See you at the event " + System.nanoTime() + " #";
		int kim = Host.server().addUser("kim" + System.nanoTime() % 1000000);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		for (int event = 8; event <= 9; event++) {
			// Each push follows a real server comment, so the screen it opens has that comment to
			// show.
			Host.server().comment(kim, "event", event, said + event);
			// The id extra "7" + event gives "78" and "79"; the test expects notifications under
			// those ids, 70 + event.
			service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "7" + event)
					.putExtra("title", "TOYTAKU").putExtra("message", "kim commented on event " + event)
					.putExtra("photourl", Host.server().baseUrl() + "/res/push.png")
					.putExtra("action", "eventcomment").putExtra("targetlink", "" + event));
		}
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		Host.idleUntil(() -> notifications.getNotification(78) != null && notifications.getNotification(79) != null);
		for (int event = 8; event <= 9; event++) {
			Notification shown = notifications.getNotification(70 + event);
			assertEquals("kim commented on event " + event, shadowOf(shown).getContentText());
			assertTrue(shown.getLargeIcon() != null);
			// The notification's saved intent is delivered to the stopped home activity, which
			// then resumes, as a tap would do; each push must open its own event's comments.
			home.newIntent(shadowOf(shown.contentIntent).getSavedIntent()).restart().resume();
			String own = said + event;
			// Waits until the end of the center comment list shows this event's own comment.
			Host.idleUntil(() -> MediaTest.atTheEnd(MediaTest.center(home.get(), EventCommentListFragment.class), R.id.listView_comment).contains(own));
			// Back to the background, so the second notification is opened the same way.
			home.pause().stop();
		}
	}

	@Test
	public void aNewMemberIsWelcomedAndAFirstItemsAchievementSlidesInOnTheHomeScreen() throws IOException {
		String nick = "new" + System.nanoTime() % 1000000;
		Host.signIn(listener -> new ZibitAPI().acc_create(nick, nick + "@example.com", "password", null, listener));
		RootFragmentActivity root = Host.home();
		WelcomePopupActivity welcome = Host.next(WelcomePopupActivity.class);
		View popup = root.findViewById(R.id.achievementPopup);
		// The welcome achievement appears in the home screen's popup together with the welcome
		// activity.
		assertTrue(Host.texts(popup).contains("Welcome"));
		welcome.findViewById(R.id.welcomePopupClose).performClick();
		// Closing it first makes the later wait see the first-item popup, not this one.
		popup.findViewById(R.id.achievementPopupClose).performClick();
		postAFirstItem(root);
		Host.idleUntil(() -> popup.getVisibility() == View.VISIBLE);
		assertTrue(Host.texts(popup).contains("First item"));
	}

	@Test
	public void anAchievementMissingFromTheAppsListHoldsNoLaterOneBack() throws IOException {
		RootFragmentActivity root = Host.home();
		// The app's stored list of achievements lacks the one that the server gives for joining.
		ZibitPref.getInstance().totalAchievementMap.remove(1);
		String nick = "new" + System.nanoTime() % 1000000;
		Host.signIn(listener -> new ZibitAPI().acc_create(nick, nick + "@example.com", "password", null, listener));
		View popup = root.findViewById(R.id.achievementPopup);
		// Without its entry, joining brings no popup, yet the later first-item popup must still
		// show.
		assertEquals(View.GONE, popup.getVisibility());
		postAFirstItem(root);
		Host.idleUntil(() -> popup.getVisibility() == View.VISIBLE);
		assertTrue(Host.texts(popup).contains("First item"));

		// Answers that came while another screen was in front wait in the queue; closing drops this one's.
		LinkedList<ZibitAchievementPointTuple> queued = ZibitPref.getInstance().achievementGoldTupleQueue;
		// Three entries are queued; closing removes only one, leaving two, so the rest still wait.
		queued.addAll(Arrays.asList(new ZibitAchievementPointTuple(null, 2), new ZibitAchievementPointTuple(10, null), new ZibitAchievementPointTuple(20, null)));
		popup.findViewById(R.id.achievementPopupClose).performClick();
		assertEquals(2, queued.size());
	}

	/** Posts an item from a photo picked from the gallery, as the home screen opens the post screen for it. */
	private static void postAFirstItem(RootFragmentActivity root) throws IOException {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 64 by 64 JPEG is written as the picked photo.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The post screen is built directly, with the photo path in the extra the home screen
		// would set.
		ItemPostActivity post = Robolectric.buildActivity(ItemPostActivity.class, new Intent(root, ItemPostActivity.class)
				.putStringArrayListExtra("selectedThumbnailImagePaths", new ArrayList<>(Arrays.asList(photo.getPath())))).setup().get();
		((EditText) post.findViewById(R.id.name_panel)).setText("My first robot");
		post.findViewById(R.id.item_have_btn).performClick();
		post.findViewById(R.id.categorySelected).performClick();
		CategoryChoiceActivity choice = Host.next(CategoryChoiceActivity.class);
		MediaTest.tap(choice.getWindow().getDecorView(), "Statues");
		// The category result is handed back by hand before posting.
		shadowOf(post).receiveResult(choice.getIntent(), shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		post.findViewById(R.id.buttonPostDone).performClick();
	}

	@Test
	public void backTwiceOnTheHomeScreenExits() throws InterruptedException {
		RootFragmentActivity root = Host.home();
		root.onBackPressed();
		assertEquals(root.getString(R.string.EXIT_CONFIRM_MESSAGE), ShadowToast.getTextOfLatestToast());
		assertFalse(root.isFinishing());
		// A second press 200 ms after the first finishes the activity; the first press only shows
		// the exit prompt.
		Thread.sleep(200);
		root.onBackPressed();
		assertTrue(root.isFinishing());
	}
}
