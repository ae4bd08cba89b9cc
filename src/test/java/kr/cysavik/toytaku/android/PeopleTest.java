/*
 * Robolectric tests of profiles, follow state, the follower, following and liker lists, and
 * inviting friends, run on a tall screen (h2000dp) so long pages lay out more rows at once. Each
 * test seeds the StubServer with uniquely named users, items, likes and follows, logs in, then
 * clicks through the centre fragment slot of RootFragmentActivity and reads text views. The
 * helpers wait with Host.idleUntil: find searches the visible view tree for exact text, tap climbs
 * from a match to a view that takes clicks, and row climbs to the list row holding a view.
 * Facebook test hooks set by a test are cleared in noFacebook after each one, and Device answers
 * the address book's contact queries with rows the test gives.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.popup.LoginPopupActivity;
import kr.cysavik.toytaku.android.preference.AccountSettingRootFragmentActivity;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.webview.WebViewFragment;

import stubserver.StubServer;

/** Invite friends, a profile, follow and unfollow, the follower, followee and liker lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PeopleTest {
	/**
	 * Static across every test in the JVM; unique appends it so two names made in the same
	 * nanosecond still differ.
	 */
	private static int count;

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void myProfileFromTheMenuShowsMyCountsCategoriesAndLikes() {
		StubServer server = Host.server();
		String name = unique("me");
		// Three items, two in one category and one in another, plus one like of someone else's
		// item and one follower, give the counts 3, 1 and 0 and the two category rows checked
		// below.
		int me = server.addUser(name);
		int other = server.addUser(unique("ot"));
		server.postItem(me, "Robot A", 12);
		server.postItem(me, "Robot B", 12);
		server.postItem(me, "Car C", 22);
		server.like(me, "item", server.postItem(other, "Their kit", 21));
		server.follow(other, me);
		RootFragmentActivity root = logInHome(name);
		root.findViewById(R.id.userProfileWrapper).performClick();
		UserInfoActivity profile = centre(root, UserInfoActivity.class);
		// The decor view is searched rather than the fragment's view, so the top bar's title and
		// the header's counts are found too.
		View page = root.getWindow().getDecorView();
		// find waits for a category name to show, which means the profile data has loaded before
		// the counts are read.
		find(page, "Die-cast cars");
		assertEquals("3", text(page, R.id.userCollectionsCount));
		assertEquals("1", text(page, R.id.userFollowersCount));
		assertEquals("0", text(page, R.id.userFollowingCount));
		assertEquals("Me", text(page, R.id.textView_gnb_title));
		// The category names are followed by their item counts, in this order.
		assertTrue(Host.texts(profile.getView()).contains("Statues\n2\nDie-cast cars\n1\n"));

		// My likes lists only the category of the one liked item; two backs return to the profile.
		tap(page, "My likes");
		centre(root, ItemCategoryActivity.class);
		tap(page, "Plastic kits");
		centre(root, GridGalleryFragment.class);
		assertEquals("Likes: Plastic kits", text(page, R.id.textView_gnb_title));
		root.onBackPressed();
		root.onBackPressed();
		centre(root, UserInfoActivity.class);
		tap(page, "Statues");
		centre(root, GridGalleryFragment.class);
		find(page, "Items: Statues");
	}

	@Test
	public void myLikesRefreshedAfterUnlikingTheOnlyOneShowNoRows() {
		StubServer server = Host.server();
		String name = unique("lk");
		int me = server.addUser(name);
		int item = server.postItem(server.addUser(unique("ow")), "Only like", 21);
		server.like(me, "item", item);
		RootFragmentActivity root = logInHome(name);
		root.findViewById(R.id.userProfileWrapper).performClick();
		tap(centre(root, UserInfoActivity.class).getView(), "My likes");
		ItemCategoryActivity likes = centre(root, ItemCategoryActivity.class);
		find(likes.getView(), "Plastic kits");

		ZibitDispatchUtil.dispatch(root, "toytaku://item/" + item);
		View detail = centre(root, ItemDetailActivity.class).getView();
		// Waits for the server's like count before the icon is checked.
		Host.idleUntil(() -> "1".equals(text(detail, R.id.likeItemCount)));
		// The server has said that I like it: the icon rests on the liked image.
		ImageView icon = (ImageView) detail.findViewById(R.id.likeItemIcon);
		// getCurrent picks the drawable for the icon's present state, so its source resource shows
		// whether the liked state is applied.
		Host.idleUntil(() -> shadowOf(icon.getDrawable().getCurrent()).getCreatedFromResId() == R.drawable.btn_good_d);
		icon.performClick();
		Host.idleUntil(() -> "0".equals(text(detail, R.id.likeItemCount)));
		root.onBackPressed();
		// Back must bring up the same likes fragment instance, and its view may not exist yet
		// while it is restored, hence both checks.
		Host.idleUntil(() -> centre(root) == likes && likes.getView() != null);
		PullToRefreshListView refreshable = (PullToRefreshListView) likes.getView().findViewById(R.id.item_category_listView);
		LoungeTest.pull(refreshable);
		// The pull starts a refresh; the row count is read only after it ends and frames has let
		// the list lay out again.
		Host.idleUntil(() -> !refreshable.isRefreshing());
		LoungeTest.frames();
		ListView list = refreshable.getRefreshableView();
		// The adapter count includes the list's header and footer views, so those are taken off to
		// leave the item rows; for example one header, one footer and no items give 2 - 1 - 1 = 0.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void anothersProfileFromALinkShowsAchievementsAndWebLinks() {
		// The profile is opened as an outside link, by the user id the server gives for that name.
		RootFragmentActivity root = open("toytaku://user/" + Host.server().userId("kim"));
		centre(root, UserInfoActivity.class);
		View page = root.getWindow().getDecorView();
		find(page, "Cars and more cars.");
		assertEquals("kim", text(page, R.id.userNickName));
		assertEquals("Lv.2", text(page, R.id.userLevel));
		assertEquals("kim's likes", text(page, R.id.likeItemTitle));
		assertEquals("50%", text(page, R.id.archeivementRate));
		// The web link is shown as plain text: the server's base URL plus /web/kim.
		assertEquals(Host.server().baseUrl() + "/web/kim", text(page, R.id.userWebLink));

		tap(page, Host.server().baseUrl() + "/web/kim");
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Tapping the web link starts an outside activity whose data is that URL.
		assertEquals(Host.server().baseUrl() + "/web/kim", browser.getDataString());
		// The achievement row opens AchActivity with the achievement's text.
		tap(page, "Welcome");
		centre(root, AchActivity.class);
		find(page, "Joined TOYTAKU.");
		root.onBackPressed();
		centre(root, UserInfoActivity.class);
		// The shorter link text opens inside the app's own web view.
		tap(page, "/kim");
		centre(root, WebViewFragment.class);
	}

	@Test
	public void followAndUnfollowFromTheProfileAndTheLists() {
		StubServer server = Host.server();
		String fan = unique("fan");
		server.addUser(fan);
		String starName = unique("star");
		int star = server.addUser(starName);
		// The fan logs in but opens the star's profile by link, so the follow button acts on the
		// star.
		Host.logIn(fan + "@example.com", "password");
		RootFragmentActivity root = open("toytaku://user/" + star);
		View page = centre(root, UserInfoActivity.class).getView();
		find(page, starName);
		assertEquals("0", text(page, R.id.userFollowersCount));
		ImageView follow = (ImageView) page.findViewById(R.id.followButton);
		// image compares the resource a drawable came from, so the follow and unfollow states can
		// be told apart.
		assertEquals(R.drawable.btn_follow_state, image(follow));
		follow.performClick();
		assertEquals("1", text(page, R.id.userFollowersCount));
		assertEquals(R.drawable.btn_unfollow_state, image(follow));
		// A page that failed to load is asked for again from the list's footer.
		View profile = page;
		// The Followers list is opened and its first page requested while Host.unreachable wraps
		// the calls; once the latest dialog is no longer showing, the list view is returned, and
		// Load more, tapped outside the wrapper, must bring the fan in.
		View followers = Host.unreachable(() -> {
			tap(profile, "Followers");
			View list = centre(root, UserListFragment.class).getView();
			Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			return list;
		});
		tap(followers, "Load more");
		find(followers, fan);

		root.findViewById(R.id.userProfileWrapper).performClick();
		find(centre(root, UserInfoActivity.class).getView(), "Following");
		tap(root.findViewById(R.id.userFollowingCountWrapper), "Following");
		// Among the star's following rows, the one with the star's name holds the follow button.
		View row = row(find(centre(root, UserListFragment.class).getView(), starName).get(0));
		ImageView button = (ImageView) row.findViewById(R.id.Button_follow);
		// The button's state arrives with the list's data, so it is waited for before the click.
		Host.idleUntil(() -> image(button) == R.drawable.btn_unfollow_state);
		button.performClick();
		assertEquals(R.drawable.btn_follow_state, image(button));

		// A fresh open by link must show follower count 0 and the follow state, so the unfollow
		// reached the server.
		page = centre(open("toytaku://user/" + star), UserInfoActivity.class).getView();
		find(page, starName);
		assertEquals("0", text(page, R.id.userFollowersCount));
		assertEquals(R.drawable.btn_follow_state, image((ImageView) page.findViewById(R.id.followButton)));
	}

	@Test
	public void likersListsOfItemsTalksEventsAndTheirComments() {
		StubServer server = Host.server();
		int owner = server.addUser(unique("own"));
		String fan = unique("fan"), commentFan = unique("cfan");
		int fanId = server.addUser(fan), commentFanId = server.addUser(commentFan);
		int item = server.postItem(owner, "Liked robot", 12);
		int talk = server.postTalk(owner, 1, "Liked talk");
		// The fan likes the item, the talk and event 2; the comment fan likes the fan's comment on
		// each, so every likers list has one known name.
		server.like(fanId, "item", item);
		server.like(fanId, "talk", talk);
		server.like(fanId, "event", 2);
		String said = unique("said");
		server.like(commentFanId, "item/comment", server.comment(fanId, "item", item, said));
		server.like(commentFanId, "talk/comment", server.comment(fanId, "talk", talk, said));
		server.like(commentFanId, "event/comment", server.comment(fanId, "event", 2, said));

		RootFragmentActivity root = open("toytaku://item/" + item);
		View page = centre(root, ItemDetailActivity.class).getView();
		// A likers list is opened from the item's like icon, then from the like stars of the
		// comment row holding the fan's comment.
		likers(root, page.findViewById(R.id.likeItemCountIcon), fan);
		likers(root, row(find(centre(root, ItemDetailActivity.class).getView(), said).get(0)).findViewById(R.id.likeCountStarLayout), commentFan);

		root = open("toytaku://talk/" + talk);
		page = centre(root, LifeTalkDetailFragment.class).getView();
		likers(root, page.findViewById(R.id.life_talk_like_count), fan);
		likers(root, row(find(centre(root, LifeTalkDetailFragment.class).getView(), said).get(0)).findViewById(R.id.likeCountStarLayout), commentFan);

		// The eventcomment link opens event 2's comment list, whose top banner opens the event's
		// likers.
		root = open("toytaku://eventcomment/2");
		page = centre(root, EventCommentListFragment.class).getView();
		likers(root, page.findViewById(R.id.eventTopBannerWrapper), fan);
		likers(root, row(find(centre(root, EventCommentListFragment.class).getView(), said).get(0)).findViewById(R.id.likeCountStarLayout), commentFan);
	}

	@Test
	public void followingWhileLoggedOutAsksToLogIn() {
		RootFragmentActivity root = open("toytaku://user/" + Host.server().userId("kim"));
		centre(root, UserInfoActivity.class);
		find(root.getWindow().getDecorView(), "kim");
		root.findViewById(R.id.followButton).performClick();
		// Logged out, the follow click must open the login popup activity instead of following.
		Host.next(LoginPopupActivity.class);
	}

	@Test
	public void inviteFromMyFollowersByKakaoLineAndTheAddressBook() throws JSONException {
		StubServer server = Host.server();
		String name = unique("inv");
		int me = server.addUser(name);
		server.follow(server.addUser(unique("fol")), me);
		RootFragmentActivity root = logInHome(name);
		root.findViewById(R.id.userProfileWrapper).performClick();
		find(centre(root, UserInfoActivity.class).getView(), "Followers");
		tap(root.findViewById(R.id.userFollowersCountWrapper), "Followers");
		centre(root, UserListFragment.class).getView().findViewById(R.id.recallFriendWrapper).performClick();
		RecallFriendActivity invite = Host.next(RecallFriendActivity.class);
		assertEquals(View.VISIBLE, invite.findViewById(R.id.recallFriendFacebookInterlockButton).getVisibility());

		Intent kakao = new Intent(Intent.ACTION_SEND, Uri.parse("kakaolink://sendurl"));
		ResolveInfo kakaoTalk = new ResolveInfo();
		kakaoTalk.activityInfo = new ActivityInfo();
		kakaoTalk.activityInfo.packageName = "com.kakao.talk";
		kakaoTalk.activityInfo.name = "com.kakao.talk.Link";
		// Registers an activity for the send intent with the kakaolink URI, so the app finds a
		// handler; the next test leaves it out and gets the not-installed toast.
		shadowOf(invite.getPackageManager()).addResolveInfoForIntent(kakao, kakaoTalk);
		invite.findViewById(R.id.recallFriendKakaoTalkWrapper).performClick();
		Uri link = shadowOf(invite).getNextStartedActivity().getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Join me on TOYTAKU!", link.getQueryParameter("msg"));
		// The metainfo parameter holds JSON with a metainfo array; its first entry's executeurl
		// must lead back to the inviter's profile.
		JSONObject android = new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo").getJSONObject(0);
		assertEquals("toytaku://user/" + me, android.getString("executeurl"));

		invite.findViewById(R.id.recallFriendLineWrapper).performClick();
		assertEquals("line://msg/text/Join me on TOYTAKU!\n" + server.baseUrl() + "/web/invite",
				shadowOf(invite).getNextStartedActivity().getData().toString());

		// Device is registered for the contacts authority with two name and number rows, which the
		// address book screen lists.
		Device.holds(ContactsContract.AUTHORITY, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				new Object[] { "Ann", "010-1234-5678" }, new Object[] { "Bo", "010-2222-3333" });
		invite.findViewById(R.id.recallFriendAddressBookWrapper).performClick();
		RecallFriendAddressBookActivity book = Host.next(RecallFriendAddressBookActivity.class);
		View ann = row(find(book.getWindow().getDecorView(), "Ann").get(0));
		find(book.getWindow().getDecorView(), "Bo");
		ann.findViewById(R.id.friendInviteButton).performClick();
		Intent sms = shadowOf(book).getNextStartedActivity();
		// The SMS address is the number without its hyphens.
		assertEquals("01012345678", sms.getStringExtra("address"));
		assertEquals("Join me on TOYTAKU!\n" + server.baseUrl() + "/web/invite", sms.getStringExtra("sms_body"));
	}

	@Test
	public void inviteFromTheSettingsLinksFacebookCountsTheFriendsAndInvitesOne() {
		String name = unique("fb");
		Host.server().addUser(name);
		RootFragmentActivity root = logInHome(name);
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		// Menu position 4 opens the account settings activity.
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		AccountSettingRootFragmentActivity settings = Host.next(AccountSettingRootFragmentActivity.class);
		Host.idleUntil(() -> settings.findViewById(R.id.recallFriendWrapper) != null);
		settings.findViewById(R.id.recallFriendWrapper).performClick();
		RecallFriendActivity invite = Host.next(RecallFriendActivity.class);
		invite.findViewById(R.id.recallFriendKakaoTalkWrapper).performClick();
		// No activity is registered for the share intent in this test, so the app shows this toast
		// instead.
		assertEquals("KakaoTalk is not installed.", ShadowToast.getTextOfLatestToast());

		Session.setTestAccessToken("fb-token-" + name);
		String pictures = Host.server().baseUrl() + "/res/";
		// Of the two friends, only the second has "installed":true, so one friend is left to
		// invite; the counter text includes its trailing space.
		Session.setTestFriends("[{\"id\":\"501\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"" + pictures + "ann.png\"}}},"
				+ "{\"id\":\"502\",\"name\":\"Bo\",\"picture\":{\"data\":{\"url\":\"" + pictures + "bo.png\"}},\"installed\":true}]");
		invite.findViewById(R.id.recallFriendFacebookInterlockButton).performClick();
		RecallFriendActivity linked = Host.next(RecallFriendActivity.class);
		View page = linked.getWindow().getDecorView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.recallFriendFacebookInterlockedWrapper).getVisibility());
		Host.idleUntil(() -> "1 ".equals(text(page, R.id.recallFriendFacebookRecalledCount)));
		assertEquals("1 friends to invite", text(page, R.id.recallFriendFacebookRecallWaitingMessage));
		// The link is kept once the account holds a non-empty facebook id.
		Host.idleUntil(() -> !ZibitPref.getInstance().account.facebookId.isEmpty());

		linked.findViewById(R.id.recallFriendFacebookWrapper).performClick();
		View friends = Host.next(RecallFriendFacebookActivity.class).getWindow().getDecorView();
		find(friends, "Bo");
		row(find(friends, "Ann").get(0)).findViewById(R.id.friendInviteButton).performClick();
		// With no test result set, the invite dialog ends without a request, which shows as
		// cancelled; with a request id and recipient 501 set, the same tap is sent.
		assertEquals("Invitation cancelled.", ShadowToast.getTextOfLatestToast());
		Bundle sent = new Bundle();
		sent.putString("request", "fb-request-1");
		sent.putString("to[0]", "501");
		WebDialog.setTestResult(sent);
		row(find(friends, "Ann").get(0)).findViewById(R.id.friendInviteButton).performClick();
		assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
		String logged = ZibitPref.getInstance().account.id + ":501";
		// The server records each invite as the inviter's account id and the friend's id joined by
		// a colon.
		Host.idleUntil(() -> Host.server().facebookInvites().contains(logged));
	}

	@After
	public void noFacebook() {
		// These hooks are static, so clearing them after every test keeps a session, token,
		// friends or dialog result from leaking into later tests.
		Session.setTestAccessToken(null);
		Session.setActiveSession(null);
		Session.setTestFriends(null);
		WebDialog.setTestResult(null);
	}

	// ---- helpers

	static String unique(String prefix) {
		// For example prefix "me", nanoTime modulo 100000000 of 12345678 and count 0 give
		// "me123456780".
		return prefix + (System.nanoTime() % 100000000) + (count++);
	}

	static RootFragmentActivity logInHome(String nickname) {
		Host.logIn(nickname + "@example.com", "password");
		return Host.home();
	}

	/** Opens a toytaku:// link as another app (a browser, a message) hands it to the app. */
	static RootFragmentActivity open(String link) {
		// The home screen exists first; the intro activity then gets the VIEW intent with the
		// link, runs its lifecycle in setup, and the root activity it starts is returned.
		Host.home();
		Robolectric.buildActivity(ZibitIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		return Host.next(RootFragmentActivity.class);
	}

	static Fragment centre(RootFragmentActivity root) {
		return root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment);
	}

	static <T extends Fragment> T centre(RootFragmentActivity root, Class<T> type) {
		// A fragment can be attached before its view exists, so both the type and the view are
		// checked.
		Host.idleUntil(() -> type.isInstance(centre(root)) && centre(root).getView() != null);
		return type.cast(centre(root));
	}

	/** Opens a likers list by the view and finds the user in it; back to where it was. */
	static void likers(RootFragmentActivity root, View opener, String nickname) {
		opener.performClick();
		UserListFragment list = centre(root, UserListFragment.class);
		// The row holding the name is tapped, so the click reaches the row's own clickable view.
		View row = row(find(list.getView(), nickname).get(0));
		tap(row, nickname);
		find(centre(root, UserInfoActivity.class).getView(), nickname);
		// Two backs leave the profile and the likers list, returning to the screen that opened
		// them.
		root.onBackPressed();
		root.onBackPressed();
	}

	/** The list row that holds the view. */
	static View row(View view) {
		// Climbs until the parent is an AbsListView, so the view returned is the row itself.
		while (!(view.getParent() instanceof AbsListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The shown text views with this text, once there is one. */
	static List<TextView> find(View page, String text) {
		List<TextView> found = new ArrayList<>();
		// Passes that find nothing add nothing, so once the list is non-empty it holds only the
		// matches of the pass that succeeded.
		Host.idleUntil(() -> !search(page, text, found).isEmpty());
		return found;
	}

	private static List<TextView> search(View view, String text, List<TextView> found) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				found.add((TextView) view);
			}
			// The loop condition tests for a ViewGroup on every turn, so a plain view runs no
			// turns.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				search(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
		return found;
	}

	/** Taps the text: the click goes to the first such text, or view around it, that takes clicks. */
	static void tap(View page, String text) {
		for (View view : find(page, text)) {
			// The climb ends when the parent is not a View, at the window root, and the next match
			// is tried.
			for (; view instanceof View; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view.hasOnClickListeners()) {
					view.performClick();
					return;
				}
			}
		}
		// Reached when no match, nor any view around one, takes clicks.
		throw new AssertionError("nothing takes a tap on " + text);
	}

	/** The device's own data (media store, contacts): every query gets the rows the test puts there; inserts are taken. */
	public static class Device extends ContentProvider {
		private static String[] columns;
		private static Object[][] rows;

		static void holds(String authority, String[] columns, Object[]... rows) {
			Device.columns = columns;
			Device.rows = rows;
			// Registers the provider under the given authority, so the app's resolver queries
			// reach it.
			Robolectric.setupContentProvider(Device.class, authority);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
