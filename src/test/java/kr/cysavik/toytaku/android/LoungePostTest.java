/*
 * Drives the lounge writing screen end to end against the shared StubServer: a member logs in and
 * builds a talk from a chosen category, two text blocks dragged into a new order, and one photo
 * each from the album and the camera, then checks the detail screen it lands on. A second test has
 * a writer edit a talk's text and then delete it. Each screen the app starts is caught from the
 * shadow application and built by hand, and results are handed back through
 * shadowOf(...).receiveResult, so the order of taps, starts and result deliveries matters.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.camera.CameraImageProcessActivity;
import kr.cysavik.toytaku.android.camera.CameraPickerActivity;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;

import stubserver.StubServer;

/** Writing a lounge talk (text blocks in a new order, photos from the album and the camera) and, with LoungeTalkTest, its writer's edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class LoungePostTest {
	/**
	 * One server serves the whole run, so users and talks from other tests stay on it; nicknames
	 * and texts carry the tag to keep them apart.
	 */
	private final StubServer server = Host.server();
	/**
	 * Base-36 text of System.nanoTime(), added to nicknames and talk texts so each test finds only
	 * its own data on the shared server.
	 */
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Before
	public void fresh() {
		// Drops the app's singletons and restarts the application before every test, so no login
		// or setting carries over from the last one.
		Host.fresh();
	}

	@Test
	public void aMemberWritesATalkOfReorderedTextsAndPhotos() throws Exception {
		String nickname = "writer" + tag;
		server.addUser(nickname);
		Host.logIn(nickname + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		LoungeTest.openLounge(root);
		root.findViewById(R.id.gnbWriteButton).performClick();
		// Kept as a controller rather than built through Host.next, because the camera step later
		// delivers a new intent to this same screen through it.
		ActivityController<LifeTalkPostActivity> controller = started(LifeTalkPostActivity.class);
		LifeTalkPostActivity post = controller.get();
		ListView blocks = (ListView) post.findViewById(R.id.lifeTalkPostListView);

		// With no text or photo yet, OK only raises the no-contents dialog, which must be
		// dismissed before the next dialog is read as the latest.
		post.findViewById(R.id.write_ok_btn).performClick();
		assertTrue(Host.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView())
				.contains(post.getString(R.string.TALK_POST_ERROR_NO_CONTENTS)));
		ShadowAlertDialog.getLatestDialog().dismiss();

		// Adapter position 0 is the category row; item 3 of its dialog must set the humor title,
		// which the posted result later reports as header type 5.
		blocks.getAdapter().getView(0, null, blocks).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(post.getString(R.string.TALK_HEADER_TYPE_HUMOR), ((TextView) post.findViewById(R.id.talkCategoryTitle)).getText().toString());
		// The last adapter row adds a text block: each click starts the writer screen, which
		// write() fills and returns, giving blocks First then Second.
		View footer = blocks.getAdapter().getView(blocks.getCount() - 1, null, blocks);
		for (String text : new String[] {"First " + tag, "Second " + tag}) {
			footer.performClick();
			write(post, text);
		}
		// Lets the list lay out the new rows, since row() only scans children that are already
		// attached.
		LoungeTest.frames();
		// Long-press drag of Second onto First; the detail check below expects Second to come out
		// ahead.
		drag(blocks, row(blocks, "Second " + tag), row(blocks, "First " + tag));

		// One resource image serves as both the album file and the camera shot, each copied under
		// its own tagged name into the app's files directory.
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/talk_01.png"));
		File inAlbum = new File(post.getFilesDir(), "album_" + tag + ".png");
		Files.write(inAlbum.toPath(), image);
		post.findViewById(R.id.imageAdd).performClick();
		// Item 0 of the add-photo dialog opens the album grid, whose intent carries the 20-photo
		// limit.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent album = Host.next(GridAlbumActivity.class).getIntent();
		assertEquals(20, album.getIntExtra("photoCount", 0));
		// Robolectric's bitmap decoder reports no MIME type, so the album grid lists no file: its
		// answer is handed back as the album screen builds it on "select".
		Intent picked = new Intent(album).putStringArrayListExtra("selectedThumbnailImagePaths", new ArrayList<>(List.of(inAlbum.getPath())));
		shadowOf(post).receiveResult(album, Activity.RESULT_OK, picked);

		post.findViewById(R.id.imageAdd).performClick();
		// Item 1 opens the camera picker, flagged as coming from a lounge post.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent camera = Host.next(CameraPickerActivity.class).getIntent();
		assertTrue(camera.getBooleanExtra("lifeTalkPost", false));
		// The shot as the camera screen hands it on: a file in the app's storage.
		File shot = new File(post.getFilesDir(), "shot_" + tag + ".png");
		Files.write(shot.toPath(), image);
		// Builds the process screen with the extras the camera screen would pass; its done button
		// starts the post screen again.
		Intent process = new Intent(post, CameraImageProcessActivity.class).putExtra("filePath", shot.getPath())
				.putExtra("lifeTalkPost", true).putExtra("retakeType", "camera");
		Robolectric.buildActivity(CameraImageProcessActivity.class, process).setup().get()
				.findViewById(R.id.camera_image_process_button_done).performClick();
		// That start is delivered as a new intent to the running post screen, so the shot joins
		// the album photo, giving 2 of 20 below.
		controller.newIntent(nextIntent(LifeTalkPostActivity.class));
		assertEquals(post.getString(R.string.TALK_POST_PHOTO_COUNT, 2, 20), ((TextView) post.findViewById(R.id.photoCount)).getText().toString());

		post.findViewById(R.id.write_ok_btn).performClick();
		// Posting waits on the server call; the screen finishing marks its reply.
		Host.idleUntil(post::isFinishing);
		assertEquals(5, ((ZibitTalk) shadowOf(post).getResultIntent().getParcelableExtra("talk")).headerType);
		// Hands the post's result to the home screen as the system would, and the home screen then
		// opens the new talk's detail.
		shadowOf(root).receiveResult(post.getIntent(), Activity.RESULT_OK, shadowOf(post).getResultIntent());
		Host.idleUntil(() -> LoungeTest.center(root) instanceof LifeTalkDetailFragment);
		View detail = LoungeTest.center(root).getView();
		String shown = Host.texts(detail);
		// Both texts must show, with Second at a lower index than First, matching the drag.
		assertTrue(shown.indexOf("Second " + tag) >= 0 && shown.indexOf("Second " + tag) < shown.indexOf("First " + tag));
		LinearLayout content = (LinearLayout) detail.findViewById(R.id.talk_item_detail_top);
		// Each ImageView child of the detail's top block is one posted photo: album plus camera
		// make 2.
		int photos = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			photos += content.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		assertEquals(2, photos);
	}

	@Test
	public void theWriterEditsThenDeletesATalk() {
		String nickname = "author" + tag;
		// The talk starts as header type 2 under a fresh writer, who is the one logging in.
		server.postTalk(server.addUser(nickname), 2, "Old news " + tag);
		Host.logIn(nickname + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		LoungeTalkTest.openTopTalk(root, "Old news " + tag);
		// The edit button's dialog: item 0 edits here, item 1 deletes further down.
		root.findViewById(R.id.gnbPostEditButton).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		LifeTalkPostActivity post = Host.next(LifeTalkPostActivity.class);
		ListView blocks = (ListView) post.findViewById(R.id.lifeTalkPostListView);
		LoungeTest.frames();
		// Tapping the block's content wrapper opens a dialog whose item 3 leads to the text editor
		// that write() expects next.
		row(blocks, "Old news " + tag).findViewById(R.id.talkPostContentWrapper).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		write(post, "New news " + tag);
		post.findViewById(R.id.write_ok_btn).performClick();

		// Saving an edit starts the home screen anew instead of returning a result, and the
		// updated detail is awaited there.
		RootFragmentActivity again = Host.next(RootFragmentActivity.class);
		Host.idleUntil(() -> LoungeTest.center(again) instanceof LifeTalkDetailFragment);
		String shown = Host.texts(LoungeTest.center(again).getView());
		assertTrue(shown.contains("New news " + tag) && !shown.contains("Old news " + tag));

		again.findViewById(R.id.gnbPostEditButton).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		LoungeTalkTest.confirm();
		// Deleting closes the detail; the toast confirms it, and the lounge, once loaded, must
		// hold no talk with this tag.
		Host.idleUntil(() -> !(LoungeTest.center(again) instanceof LifeTalkDetailFragment));
		assertEquals(again.getString(R.string.TALK_BOARD_DELETE_TALK_DONE_MESSAGE), ShadowToast.getTextOfLatestToast());
		ListView lounge = LoungeTest.list(LoungeTest.openLounge(again));
		Host.idleUntil(() -> !LoungeTest.talks(lounge).isEmpty());
		for (ZibitTalk talk : LoungeTest.talks(lounge)) {
			assertFalse(talk.text.contains(tag));
		}
	}

	/** The intent of the activity that the app starts next. */
	private static Intent nextIntent(Class<?> type) {
		Intent[] started = new Intent[1];
		// Polls the shadow application's queue of started intents until one appears; a different
		// component fails the test.
		Host.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private static <T extends Activity> ActivityController<T> started(Class<T> type) {
		// setup() takes the activity through create, start and resume, as a launch would.
		return Robolectric.buildActivity(type, nextIntent(type)).setup();
	}

	/** Types a text block in the editor that the post screen opened, and hands it back. */
	private static void write(LifeTalkPostActivity post, String text) {
		// The editor is whatever the post screen started last, so each write must follow the click
		// that opens it.
		LifeTalkWritePostActivity writer = Host.next(LifeTalkWritePostActivity.class);
		((EditText) writer.findViewById(R.id.editText)).setText(text);
		writer.findViewById(R.id.okButton).performClick();
		// Delivers the editor's OK result back to the post screen, which adds or replaces the
		// block.
		shadowOf(post).receiveResult(writer.getIntent(), Activity.RESULT_OK, shadowOf(writer).getResultIntent());
	}

	private static View row(ListView list, String text) {
		// Only attached children are scanned, with no scrolling, unlike LoungeTalkTest.row; a
		// missing text fails at once.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A long press on one row, then the finger moved onto another row and lifted. */
	private static void drag(ListView list, View from, View to) {
		// Press at x 50 in the middle of the source row, then idle 200 ms past the long-press
		// timeout so the list's long press fires before any move.
		long down = SystemClock.uptimeMillis();
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, from.getTop() + from.getHeight() / 2f, 0);
		list.dispatchTouchEvent(press);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		long now = SystemClock.uptimeMillis();
		// The move and the lift, at the middle of the target row, share the press's down time as
		// one gesture needs; the lift comes 50 ms after the move.
		MotionEvent move = MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 50, to.getTop() + to.getHeight() / 2f, 0);
		list.dispatchTouchEvent(move);
		MotionEvent lift = MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_UP, 50, to.getTop() + to.getHeight() / 2f, 0);
		list.dispatchTouchEvent(lift);
		LoungeTest.frames();
	}
}
