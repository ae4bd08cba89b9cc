/*
 * Checks the news feed against a stub server. The first test seeds six actions by another user
 * plus twenty new followers, opens the feed from the left menu, loads the second page and checks
 * that each entry opens the matching screen. The second test opens the feed without logging in and
 * expects the login popup. leadsTo performs each entry check and presses back afterwards, so the
 * next check starts from the feed again.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.PeopleTest.centre;
import static kr.cysavik.toytaku.android.PeopleTest.find;
import static kr.cysavik.toytaku.android.PeopleTest.logInHome;
import static kr.cysavik.toytaku.android.PeopleTest.tap;
import static kr.cysavik.toytaku.android.PeopleTest.unique;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.cysavik.toytaku.android.comment.EventCommentListFragment;
import kr.cysavik.toytaku.android.popup.LoginPopupActivity;

import stubserver.StubServer;

/** The activity feed: what other users did, and where each kind of entry leads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FeedTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void othersActionsShowInTheFeedAndEachLeadsToItsScreen() {
		StubServer server = Host.server();
		String name = unique("me"), otherName = unique("ot");
		int me = server.addUser(name), other = server.addUser(otherName);
		// Twenty follows plus the six actions of other below give the 26 entries waited for later,
		// one more than a 25-entry page.
		for (int i = 0; i < 20; i++) {
			server.follow(server.addUser(unique("f")), me);
		}
		int item = server.postItem(me, "My robot", 12);
		int talk = server.postTalk(me, 1, "My shelf");
		server.like(other, "item", item);
		server.comment(other, "item", item, "Nice robot");
		server.like(other, "talk", talk);
		server.follow(other, me);
		server.comment(other, "event", 2, "@" + name + " see you there");
		// Here me follows other; other's item posted next is expected as "posted a new item".
		server.follow(me, other);
		server.postItem(other, "Their racer", 22);

		RootFragmentActivity root = logInHome(name);
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		// The third row of the left menu opens the feed, as the "News feed" title check confirms.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		ListView list = (ListView) centre(root, FeedListActivity.class).getView().findViewById(R.id.feedListView);
		assertEquals("News feed", ((TextView) root.findViewById(R.id.textView_gnb_title)).getText().toString());
		// 25 entries a page: the oldest comes with the next, at the end of the list
		Host.idleUntil(() -> list.getAdapter() != null);
		// Scrolling to the last row brings the "Load more" footer on screen so it can be tapped.
		list.setSelection(list.getCount() - 1);
		tap(list, "Load more");
		// The list wraps its adapter to add header and footer rows, so the entry count is read
		// from the wrapped adapter: 25 plus the one older entry makes 26.
		Host.idleUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 26);
		list.setSelection(0);

		leadsTo(root, otherName + " liked your item.", ItemDetailActivity.class, "My robot");
		leadsTo(root, otherName + " commented on your item.", ItemDetailActivity.class, "Nice robot");
		leadsTo(root, otherName + " liked your post.", LifeTalkDetailFragment.class, "My shelf");
		leadsTo(root, otherName + " started following you.", UserInfoActivity.class, otherName);
		// The event comment mentions me, so it shows as a reply and opens the event's comment
		// list.
		leadsTo(root, otherName + " replied to your comment on an event.", EventCommentListFragment.class, "@" + name + " see you there");
		leadsTo(root, otherName + " posted a new item.", ItemDetailActivity.class, "Their racer");
	}

	@Test
	public void theFeedNeedsALogin() {
		RootFragmentActivity root = Host.home();
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		// No log-in happened in this test, so picking the feed row is expected to bring up
		// LoginPopupActivity instead of the feed.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		Host.next(LoginPopupActivity.class);
	}

	/** Taps the entry with the text, finds the text on the screen it opens, and comes back. */
	private static void leadsTo(RootFragmentActivity root, String entry, Class<? extends Fragment> screen, String shown) {
		// The feed is looked up again on every call because the previous call's back press brings
		// it back to the centre.
		tap(centre(root, FeedListActivity.class).getView(), entry);
		find(centre(root, screen).getView(), shown);
		root.onBackPressed();
	}
}
