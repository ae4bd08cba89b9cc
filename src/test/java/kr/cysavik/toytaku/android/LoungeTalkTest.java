/*
 * Reads a lounge talk as a member other than its writer, against the shared StubServer: liking the
 * talk and its comments, opening likers, mentioning, commenting, reporting, deleting one's own
 * comment, and retrying comments after a failed load with older pages fetched later. Each test
 * seeds users, a talk and comments on the server, logs in and reaches the detail through
 * openTopTalk or the lounge list. The static helpers, also used by LoungePostTest, scroll the
 * comment list to find rows, count shown comments, page in older ones and confirm the latest
 * alert.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Reading a lounge talk: like (with the like image), likers, comments, report. The writer's edit and delete: LoungePostTest. */
@RunWith(RobolectricTestRunner.class)
public class LoungeTalkTest {
	private final StubServer server = Host.server();
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void aReaderLikesATalkSeesItsLikersAndReportsIt() {
		String reader = "reader" + tag;
		server.addUser(reader);
		// A header type 6 talk by another user, so the reader's detail shows no edit button.
		server.postTalk(server.addUser("talker" + tag), 6, "Where are the robots " + tag);
		Host.logIn(reader + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		Fragment detail = openTopTalk(root, "Where are the robots " + tag);
		assertTrue(Host.texts(detail.getView()).contains("talker" + tag));
		assertEquals(View.GONE, root.findViewById(R.id.gnbPostEditButton).getVisibility());

		TextView likes = (TextView) root.findViewById(R.id.life_talk_like_count);
		// The like count arrives after the detail opens; waiting for 0 keeps the tap from racing
		// that load.
		Host.idleUntil(() -> "0".equals(likes.getText().toString()));
		root.findViewById(R.id.life_talk_like_icon).performClick();
		// The like toast has its own view, from which its text and like image are read.
		Toast popup = ShadowToast.getLatestToast();
		assertEquals("Liked!", ((TextView) popup.getView().findViewById(R.id.textView_msg)).getText().toString());
		ImageView likeImage = (ImageView) popup.getView().findViewById(R.id.imageView_likeImage);
		// The server's like image (48 px) takes the place of the built-in one (120 px).
		Host.idleUntil(() -> likeImage.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) likeImage.getDrawable()).getBitmap().getWidth() == 48);
		// The count reaches 1 once the like's reply has come back, which the image wait above
		// already needed.
		assertEquals("1", likes.getText().toString());

		// Tapping the count opens the likers list, which must name the reader; back must return
		// the very same detail instance.
		likes.performClick();
		Host.idleUntil(() -> LoungeTest.center(root) instanceof UserListFragment && Host.texts(LoungeTest.center(root).getView()).contains(reader));
		root.onBackPressed();
		Host.idleUntil(() -> LoungeTest.center(root) == detail);

		root.findViewById(R.id.talk_item_detail_report).performClick();
		confirm();
		// The report toast comes after the server reply, so it is polled rather than read once.
		Host.idleUntil(() -> root.getString(R.string.REPORT_COMPLETION_MESSAGE).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aReaderCommentsLikesReportsAndDeletesOnATalk() {
		String reader = "reader" + tag;
		server.addUser(reader);
		int writer = server.addUser("talker" + tag);
		int talk = server.postTalk(writer, 1, "My shelf " + tag);
		server.comment(writer, "talk", talk, "Thanks all " + tag);
		Host.logIn(reader + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		Fragment detail = openTopTalk(root, "My shelf " + tag);
		ListView comments = (ListView) detail.getView().findViewById(R.id.listView_comment);
		// The count label is part of the comment list itself, so it is found through the list.
		TextView count = (TextView) comments.findViewById(R.id.commentCount);
		assertEquals("1", count.getText().toString());
		// row() scrolls, so the seeded comment is found even when it starts off screen.
		Host.idleUntil(() -> row(comments, "Thanks all " + tag) != null);

		EditText input = (EditText) detail.getView().findViewById(R.id.commentInput);
		// An @ followed by a nickname, typed with focus, must bring up the tag-name list holding
		// the reader.
		input.requestFocus();
		input.setText("@" + reader);
		ListView names = (ListView) detail.getView().findViewById(R.id.tagnameListView);
		Host.idleUntil(() -> names.isShown() && Host.texts(names).contains(reader));
		input.setText("Nice one " + tag);
		detail.getView().findViewById(R.id.commentSubmit).performClick();
		// The count rises to 2 at once on submit, before the new row shows.
		assertEquals("2", count.getText().toString());
		Host.idleUntil(() -> row(comments, "Nice one " + tag) != null);

		View theirs = row(comments, "Thanks all " + tag);
		// Liking the other's comment shows its star layout, which in turn opens that comment's
		// likers.
		theirs.findViewById(R.id.TextView_like).performClick();
		Host.idleUntil(() -> row(comments, "Thanks all " + tag).findViewById(R.id.likeCountStarLayout).isShown());
		row(comments, "Thanks all " + tag).findViewById(R.id.likeCountStarLayout).performClick();
		Host.idleUntil(() -> LoungeTest.center(root) instanceof UserListFragment && Host.texts(LoungeTest.center(root).getView()).contains(reader));
		root.onBackPressed();
		Host.idleUntil(() -> LoungeTest.center(root) == detail);
		// The list and label are looked up again from the detail after coming back, and the rest
		// of the test uses these.
		ListView shown = (ListView) detail.getView().findViewById(R.id.listView_comment);
		TextView label = (TextView) shown.findViewById(R.id.commentCount);

		View report = row(shown, "Thanks all " + tag);
		// The slide wrapper reveals the row's buttons; a report needs a confirm.
		report.findViewById(R.id.replySlideButtonWrapper).performClick();
		report.findViewById(R.id.reportButton).performClick();
		confirm();
		Host.idleUntil(() -> root.getString(R.string.REPORT_COMPLETION_MESSAGE).equals(ShadowToast.getTextOfLatestToast()));

		View mine = row(shown, "Nice one " + tag);
		// On one's own comment there is no report button, and deleting after a confirm must drop
		// the count by exactly one from its value before.
		int before = Integer.parseInt(label.getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.reportButton).getVisibility());
		mine.findViewById(R.id.replySlideButtonWrapper).performClick();
		mine.findViewById(R.id.deleteButton).performClick();
		confirm();
		Host.idleUntil(() -> row(shown, "Nice one " + tag) == null);
		assertEquals(String.valueOf(before - 1), label.getText().toString());
	}

	@Test
	public void aMentionTypedWhileCommentsFailedToLoadAndOlderPagesLoadLater() {
		String reader = "reader" + tag;
		server.addUser(reader);
		int writer = server.addUser("talker" + tag);
		int talk = server.postTalk(writer, 1, "Long talk " + tag);
		// 61 comments: the first load shows 10, and the rest come in older pages.
		for (int i = 0; i < 61; i++) {
			server.comment(writer, "talk", talk, "Said " + i);
		}
		Host.logIn(reader + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		ListView talks = LoungeTest.list(LoungeTest.openLounge(root));
		Host.idleUntil(() -> Host.texts(talks).contains("Long talk " + tag));
		// With the API property pointing at an address the app cannot reach, the detail opens but
		// its comments fail and show the network error, and the mention is typed in that state;
		// the talk list itself was loaded before.
		View page = Host.unreachable(() -> {
			row(talks, "Long talk " + tag).findViewById(R.id.zibit_item_item_img).performClick();
			Host.idleUntil(() -> LoungeTest.center(root) instanceof LifeTalkDetailFragment);
			View shown = LoungeTest.center(root).getView();
			View failed = shown.findViewById(R.id.networkError);
			Host.idleUntil(() -> failed.getVisibility() == View.VISIBLE);
			EditText input = (EditText) shown.findViewById(R.id.commentInput);
			input.requestFocus();
			input.setText("@" + reader);
			return shown;
		});
		// With the property restored, tapping the error title retries: the error hides and 10
		// comments show.
		page.findViewById(R.id.networkErrorTitle).performClick();
		ListView comments = (ListView) page.findViewById(R.id.listView_comment);
		Host.idleUntil(() -> page.findViewById(R.id.networkError).getVisibility() == View.GONE && shownComments(comments) == 10);
		loadOlderComments(comments);
		assertEquals(61, shownComments(comments));
	}

	/** Taps the comment list's top row for older comments until every page is shown. */
	static void loadOlderComments(ListView comments) {
		// Selecting the top lays out the request-more row; the parent of its waiting view is the
		// tappable row.
		comments.setSelection(0);
		LoungeTest.frames();
		TextView more = (TextView) comments.findViewById(R.id.requestMoreText);
		View top = (View) comments.findViewById(R.id.commentWaiting).getParent();
		// Loops until the more label is GONE; each tap must be handled, then the label must leave
		// INVISIBLE, so a page that never arrives fails on idleUntil's 15 s limit.
		while (more.getVisibility() != View.GONE) {
			assertTrue(top.performClick());
			Host.idleUntil(() -> more.getVisibility() != View.INVISIBLE);
		}
	}

	static int shownComments(ListView comments) {
		// Adapter count less headers and footers, since the comment list also carries rows such as
		// the count header.
		return comments.getCount() - comments.getHeaderViewsCount() - comments.getFooterViewsCount();
	}

	/** Opens the lounge from the R-menu and the talk in its top row by the row's picture. */
	static Fragment openTopTalk(RootFragmentActivity root, String text) {
		ListView list = LoungeTest.list(LoungeTest.openLounge(root));
		Host.idleUntil(() -> Host.texts(list).contains(text));
		// The row is tapped on its picture, and the detail that opens must show the text.
		row(list, text).findViewById(R.id.zibit_item_item_img).performClick();
		Host.idleUntil(() -> LoungeTest.center(root) instanceof LifeTalkDetailFragment);
		Fragment detail = LoungeTest.center(root);
		assertTrue(Host.texts(detail.getView()).contains(text));
		return detail;
	}

	/** The shown row that holds the text, scrolled into view; null if none. */
	static View row(ListView list, String text) {
		// Steps the selection over every position with half a second of frames each and scans the
		// attached children; children at header positions are skipped, so the count header never
		// matches, and null comes back once every position is tried.
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			LoungeTest.frames();
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				if (list.getPositionForView(child) >= list.getHeaderViewsCount() && Host.texts(child).contains(text)) {
					return child;
				}
			}
		}
		return null;
	}

	static void confirm() {
		// Taps OK on the latest alert dialog, so callers must have just opened the one they mean.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
