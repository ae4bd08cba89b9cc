/*
 * Robolectric tests that drive the main activity through the media list, a tag's media search,
 * channel pages, event pages and web-view pages, and check both what is shown and what the stub
 * server keeps. Each test reaches its screens by clicking real views, then waits in center until
 * the centre fragment slot holds the expected fragment type with its view. The static helpers read
 * results straight from the live view tree and the web view's shadow. loggedInHome adds a new user
 * to the server for each test and keeps its name in me, so the likes and comments a test checks
 * are that user's own.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.webview.WebViewFragment;

/** Media list, media search, channel page, event pages, web pages. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Before
	public void fresh() {
		// Runs before every test, so each test starts from Host.fresh's state rather than what the
		// previous test left behind.
		Host.fresh();
	}

	/** The centre fragment once it is of this type and has its view. */
	static <T extends Fragment> T center(RootFragmentActivity root, Class<T> type) {
		// Both checks are needed: a fragment can be attached before its view exists, and callers
		// call getView() on the result right away.
		Host.idleUntil(() -> {
			Fragment f = root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment);
			return type.isInstance(f) && f.getView() != null;
		});
		// Lets the fragment's posted loads and layout run before the caller reads views; the
		// fragment is then looked up again because the lambda cannot hand it back.
		settle();
		return type.cast(root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment));
	}

	/** Lets posted work and layout passes run, without drawing. */
	static void settle() {
		// Ten steps of 50 ms move the main looper 500 ms ahead, so work posted with a delay of
		// under half a second runs, while longer delays stay pending.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Clicks the nearest clickable view around the text shown, as a finger on that row would. */
	static void tap(View screen, String text) {
		View v = Host.find(screen, text);
		if (v == null) {
			throw new AssertionError("not shown: " + text + " in\n" + Host.texts(screen));
		}
		// Climbs from the matched text to the first ancestor with an OnClickListener, so a label
		// inside a clickable layout clicks that layout; ListView item clicks are not used.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** What the list shows once scrolled to its end, where the newest comments are. */
	static String atTheEnd(Fragment f, int listId) {
		ListView list = (ListView) f.getView().findViewById(listId);
		// A ListView only creates views for rows on screen, so the last row must be selected
		// before Host.texts can see the newest comments.
		list.setSelection(list.getCount() - 1);
		settle();
		return Host.texts(list);
	}

	static String url(Fragment f) {
		// The shadow reports the URL last passed to the web view's load call, whether or not a
		// page ever finished loading.
		return shadowOf((WebView) f.getView().findViewById(R.id.webview_webview)).getLastLoadedUrl();
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static MediaListFragment mediaList(RootFragmentActivity root) {
		// The media screen is opened from the media icon in the sliding menu's secondary menu, as
		// a user would.
		root.getSlidingMenu().getSecondaryMenu().findViewById(R.id.mediaIcon).performClick();
		MediaListFragment list = center(root, MediaListFragment.class);
		// Waits for a known server entry so callers can assume the list has loaded.
		Host.idleUntil(() -> Host.texts(list.getView()).contains("New robot line"));
		return list;
	}

	@Test
	public void theMediaListShowsTheServersMediaAndItsBannerOpensTheEventPage() {
		RootFragmentActivity root = Host.home();
		MediaListFragment list = mediaList(root);
		String shown = Host.texts(list.getView());
		assertTrue(shown, shown.contains("Three new robot figures are coming.") && shown.contains("Unboxing channel"));
		tap(list.getView(), "Media week");
		Fragment page = center(root, ZibitDispatchUtil.EventWebFragment.class);
		// The banner must lead to event 2's web page on the stub server.
		assertEquals(Host.server().baseUrl() + "/web/event/2", url(page));
	}

	@Test
	public void aTagsMoreMediaListsTheMediaOfTheTag() {
		RootFragmentActivity root = Host.home();
		View home = root.findViewById(R.id.linearLayout_center_fragment);
		// The home picks load asynchronously, so the tap waits until the pick is shown.
		Host.idleUntil(() -> Host.find(home, "Pick: Red robot") != null);
		tap(home, "Pick: Red robot");
		ItemDetailActivity item = center(root, ItemDetailActivity.class);
		Host.idleUntil(() -> Host.find(item.getView(), "robot") != null);
		tap(item.getView(), "robot");
		GridGalleryFragment tag = center(root, GridGalleryFragment.class);
		Host.idleUntil(() -> Host.texts(tag.getView()).contains("New robot line"));
		// The button label is formatted with 2, so the tap only matches when the button shows that
		// count of media for the tag.
		tap(tag.getView(), root.getString(R.string.GALLERY_VIEW_MORE_MEDIA_INFO_BUTTON_TITLE, 2));
		MediaSearchResultFragment result = center(root, MediaSearchResultFragment.class);
		Host.idleUntil(() -> Host.texts(result.getView()).contains("New robot line") && Host.texts(result.getView()).contains("Robot joints"));
		// The search must keep to the tag's media; the channel, which is not tagged, stays out.
		assertFalse(Host.texts(result.getView()).contains("Unboxing channel"));
	}

	private String me;

	private RootFragmentActivity loggedInHome(String prefix) {
		// nanoTime modulo 1000000 appends up to six digits, so repeated runs against one server
		// rarely reuse a nickname; the name is kept so a later likers list can be checked for it.
		me = prefix + System.nanoTime() % 1000000;
		Host.server().addUser(me);
		Host.logIn(me + "@example.com", "password");
		return Host.home();
	}

	private static int count(Fragment f, int id) {
		return Integer.parseInt(text(f, id));
	}

	@Test
	public void aChannelPageShowsItsStillAndContentPageAndTakesALike() {
		RootFragmentActivity root = loggedInHome("ch");
		tap(mediaList(root).getView(), "Unboxing channel");
		MediaChannelFragment channel = center(root, MediaChannelFragment.class);
		// The channel's data has arrived once its web view has been asked for /web/channel/1.
		Host.idleUntil(() -> (Host.server().baseUrl() + "/web/channel/1").equals(url(channel)));
		View screen = channel.getView();
		// A channel with a still image shows the image and hides the video web view.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.videoImage).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.youtubeWebView).getVisibility());
		int likes = count(channel, R.id.eventLikeCount);
		screen.findViewById(R.id.eventLikeCountBackground).performClick();
		// The shown like count must rise by one right after the click, without waiting for the
		// server.
		assertEquals(likes + 1, count(channel, R.id.eventLikeCount));
		// Lets the like's posted work run before the comment page opens, since that page has to
		// show the raised count.
		settle();
		screen.findViewById(R.id.eventReplyCountBackground).performClick();
		EventCommentListFragment comments = center(root, EventCommentListFragment.class);
		assertEquals(likes + 1, count(comments, R.id.eventLikeCount));
		// The top banner opens the likers list, where the logged-in user must appear.
		comments.getView().findViewById(R.id.eventTopBannerWrapper).performClick();
		UserListFragment likers = center(root, UserListFragment.class);
		Host.idleUntil(() -> Host.texts(likers.getView()).contains(me));
	}

	@Test
	public void aChannelLinkWithoutAnEventLeavesItsLikeAndCommentCountsAlone() {
		RootFragmentActivity root = loggedInHome("cl");
		// A channel opened by link has no event behind it, so the like and reply clicks below have
		// nothing to act on.
		ZibitDispatchUtil.dispatch(root, "toytaku://channel/1");
		MediaChannelFragment channel = center(root, MediaChannelFragment.class);
		channel.getView().findViewById(R.id.eventLikeCountBackground).performClick();
		channel.getView().findViewById(R.id.eventReplyCountBackground).performClick();
		settle();
		assertEquals("0", text(channel, R.id.eventLikeCount));
		// The reply click must not replace the centre fragment: the same channel instance stays.
		assertSame(channel, root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment));
	}

	@Test
	public void anEventPageCountsLikesAndTakesComments() {
		String said = "Can't wait " + System.nanoTime();
		// Another user's comment on event 8 is placed before the login, and its text is made
		// unique with nanoTime so the check at the list's end finds only this run's comment.
		Host.server().comment(Host.server().addUser("fan" + System.nanoTime() % 1000000), "event", 8, said);
		RootFragmentActivity root = loggedInHome("ev");
		MediaListFragment list = mediaList(root);
		tap(list.getView(), "New robot line");
		Fragment page = center(root, ZibitDispatchUtil.EventWebFragment.class);
		int likes = count(page, R.id.eventLikeCount);
		int replies = count(page, R.id.eventReplyCount);
		page.getView().findViewById(R.id.eventLikeCountBackground).performClick();
		assertEquals(likes + 1, count(page, R.id.eventLikeCount));
		page.getView().findViewById(R.id.eventReplyCountBackground).performClick();
		EventCommentListFragment comments = center(root, EventCommentListFragment.class);
		// New comments go at the end of the list, hence atTheEnd.
		Host.idleUntil(() -> atTheEnd(comments, R.id.listView_comment).contains(said));
		String mine = "See you there " + System.nanoTime();
		((EditText) comments.getView().findViewById(R.id.commentInput)).setText(mine);
		comments.getView().findViewById(R.id.commentSubmit).performClick();
		Host.idleUntil(() -> atTheEnd(comments, R.id.listView_comment).contains(mine));

		// Two backs go from the comments, past the event page, to the media list; the reopened
		// page reads its counts again, so +1 on both shows the like and the comment were kept.
		root.onBackPressed();
		root.onBackPressed();
		tap(center(root, MediaListFragment.class).getView(), "New robot line");
		Fragment again = center(root, ZibitDispatchUtil.EventWebFragment.class);
		assertEquals(likes + 1, count(again, R.id.eventLikeCount));
		assertEquals(replies + 1, count(again, R.id.eventReplyCount));
	}

	@Test
	public void noticesAndWebLinksOpenInTheWebView() {
		RootFragmentActivity root = Host.home();
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		// getChildAt counts only the rows on screen, so index 3 is position 3 only while the menu
		// is scrolled to its top; the wait also covers the new-notice mark arriving.
		Host.idleUntil(() -> menu.getChildCount() > 3 && menu.getChildAt(3).findViewById(R.id.newIcon).getVisibility() == View.VISIBLE);
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		// Opening the notice clears its mark, and the view keeps its space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, menu.getChildAt(3).findViewById(R.id.newIcon).getVisibility());
		WebViewFragment notice = center(root, WebViewFragment.class);
		assertEquals(Host.server().baseUrl() + "/web/notice", url(notice));
		// The notice page hides the web toolbar, while a media web link shows it (checked at the
		// end).
		assertEquals(View.GONE, notice.getView().findViewById(R.id.webview_toolbar).getVisibility());
		assertEquals(root.getString(R.string.MAIN_MENU_NOTICE), ((TextView) root.findViewById(R.id.textView_gnb_title)).getText().toString());

		ListView media = (ListView) mediaList(root).getView().findViewById(R.id.listViewMedia);
		// The web link entry is the last row, so the list is scrolled to its end before the tap.
		media.setSelection(media.getCount() - 1);
		settle();
		tap(media, "Vintage toys");
		WebViewFragment page = center(root, WebViewFragment.class);
		assertEquals(Host.server().baseUrl() + "/web/media/vintage", url(page));
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.webview_toolbar).getVisibility());
	}
}
