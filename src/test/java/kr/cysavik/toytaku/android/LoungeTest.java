/*
 * Browses the lounge list against the shared StubServer: filtering by category, pull-to-refresh,
 * keyword search, my posts for a guest and for a logged-in poster, and paging to the end. Talks
 * are seeded on the server first; the list is then read through the PullToRefreshListView's inner
 * ListView, whose adapter items, minus header and footer rows, are the talks. The static helpers,
 * shared with LoungeTalkTest and LoungePostTest, open the lounge from the side menu, step the main
 * looper's clock and replay a pull gesture.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.popup.LoginPopupActivity;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;

import stubserver.StubServer;

/** Browsing the lounge: category filters, search, my posts, paging, pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class LoungeTest {
	private final StubServer server = Host.server();
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void theLoungeFiltersRefreshesAndSearches() {
		int writer = server.addUser("lounger" + tag);
		server.postTalk(writer, 5, "Funny robot " + tag);
		server.postTalk(writer, 1, "Robot life " + tag);
		// No login here: the test runs as a guest, which is why my posts leads to the login popup
		// at the end.
		RootFragmentActivity root = Host.home();
		Fragment lounge = openLounge(root);
		ListView list = list(lounge);
		Host.idleUntil(() -> Host.texts(list).contains("Robot life " + tag));

		root.findViewById(R.id.gnbSearchButton).performClick();
		// The search button reveals the category icons; humor filters to header type 5.
		lounge.getView().findViewById(R.id.talkCategoryHumorIcon).performClick();
		// Forcing layout right away removes the old rows from view before the filtered reply
		// arrives.
		layOut(root.getWindow().getDecorView());
		assertTrue(!Host.texts(list).contains("Robot life " + tag));
		Host.idleUntil(() -> Host.texts(list).contains("Funny robot " + tag));
		assertTrue(Host.texts(list).contains(root.getString(R.string.TALK_HEADER_TYPE_HUMOR)));
		for (ZibitTalk talk : talks(list)) {
			assertEquals(5, talk.headerType);
		}

		server.postTalk(writer, 2, "Fresh news " + tag);
		// A talk added after the first load shows only after a pull to refresh.
		pull((PullToRefreshListView) lounge.getView().findViewById(R.id.life_talk_list_view));
		Host.idleUntil(() -> Host.texts(list).contains("Fresh news " + tag));

		root.findViewById(R.id.gnbSearchButton).performClick();
		EditText search = (EditText) lounge.getView().findViewById(R.id.talk_editText_search);
		search.setText(tag);
		// Enter submits the search, which replaces the lounge with a results list titled by the
		// query; all three tagged talks match.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.idleUntil(() -> center(root) != lounge);
		assertEquals(tag, ((TextView) root.findViewById(R.id.textView_gnb_title)).getText().toString());
		assertEquals(3, talks(list(center(root))).size());
		assertTrue(Host.texts(list(center(root))).contains("Fresh news " + tag));

		// Back restores the same lounge instance; as a guest, my posts opens the login popup.
		root.onBackPressed();
		Host.idleUntil(() -> center(root) == lounge);
		root.findViewById(R.id.gnbSearchButton).performClick();
		lounge.getView().findViewById(R.id.talk_my_post_look_button).performClick();
		Host.next(LoginPopupActivity.class);
	}

	@Test
	public void myPostsPageOnToTheEnd() {
		String nickname = "poster" + tag;
		int me = server.addUser(nickname);
		// 36 posts by one user; the first page is asserted to hold 33, and Post 35 must be among
		// them.
		for (int i = 0; i < 36; i++) {
			server.postTalk(me, 0, "Post " + i + " " + tag);
		}
		Host.logIn(nickname + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		Fragment lounge = openLounge(root);
		root.findViewById(R.id.gnbSearchButton).performClick();
		lounge.getView().findViewById(R.id.talk_my_post_look_button).performClick();
		Host.idleUntil(() -> center(root) != lounge);
		ListView mine = list(center(root));
		assertEquals(nickname, ((TextView) root.findViewById(R.id.textView_gnb_title)).getText().toString());
		assertEquals(33, talks(mine).size());
		assertTrue(Host.texts(mine).contains("Post 35 " + tag));

		// Selecting the last loaded row, header plus 32, triggers the next page, bringing all 36.
		mine.setSelection(mine.getHeaderViewsCount() + 32);
		Host.idleUntil(() -> talks(mine).size() == 36);
		// Header plus 36 is the footer position; with no further page, the end content shows and
		// the waiting view is gone.
		mine.setSelection(mine.getHeaderViewsCount() + 36);
		frames();
		assertTrue(Host.texts(mine).contains("Post 0 " + tag));
		assertTrue(center(root).getView().findViewById(R.id.endContent).isShown());
		assertEquals(View.GONE, center(root).getView().findViewById(R.id.waiting).getVisibility());
	}

	/** The R-menu's lounge icon, as the top bar's category button shows that menu. */
	static Fragment openLounge(RootFragmentActivity root) {
		// The category button opens the side menu, and its lounge icon swaps the center fragment.
		root.findViewById(R.id.slideButton_category).performClick();
		root.findViewById(R.id.loungeIcon).performClick();
		Host.idleUntil(() -> center(root) instanceof LifeTalkListFragment);
		return center(root);
	}

	/** A finger drawing the list down from its top and letting go. */
	static void pull(View view) {
		long down = SystemClock.uptimeMillis();
		// The y path runs from 10 down to 900 at x 100, 20 ms apart: first a press, last a lift,
		// the rest moves, and the last two share y 900.
		int[] ys = {10, 40, 60, 120, 900, 900};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		frames();
	}

	/** Lets the looper's clock run for half a second, as scrolling and layout passes need. */
	static void frames() {
		// 10 steps of 50 ms make half a second of looper time.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The layout pass of the next frame, before any reply can come in. */
	private static void layOut(View screen) {
		// Measures exactly at the current size and lays out, without waiting for the looper.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
	}

	static Fragment center(RootFragmentActivity root) {
		return root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment);
	}

	static ListView list(Fragment lounge) {
		// The lounge view wraps a ListView in a PullToRefreshListView, and the tests work on the
		// inner list.
		return ((PullToRefreshListView) lounge.getView().findViewById(R.id.life_talk_list_view)).getRefreshableView();
	}

	/** The talks in the list's rows, headers and footer not counted. */
	static List<ZibitTalk> talks(ListView list) {
		List<ZibitTalk> talks = new ArrayList<>();
		// Adapter positions include headers, so indexes run from the header count up to the count
		// less footers.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			talks.add((ZibitTalk) list.getAdapter().getItem(i));
		}
		return talks;
	}
}
