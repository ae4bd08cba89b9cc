/*
 * Exercises a user's guestbook with Robolectric and a stub server. In the first test a visitor
 * posts with a mention, as a secret, and with and without a photo. The photo comes from the
 * gallery or from a provider that gives only a stream, and the visitor also likes and reports a
 * friend's entry. The second test checks that a secret entry is hidden from a third user but shown
 * to the owner, who can also delete entries. The third test checks that 61 entries page in from
 * ten, and that a new entry resets the list to its first page. galleryPhoto writes a small JPEG to
 * the cache, and the cloud case reads that same file, so it must run after galleryPhoto.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.PeopleTest.centre;
import static kr.cysavik.toytaku.android.PeopleTest.find;
import static kr.cysavik.toytaku.android.PeopleTest.likers;
import static kr.cysavik.toytaku.android.PeopleTest.open;
import static kr.cysavik.toytaku.android.PeopleTest.row;
import static kr.cysavik.toytaku.android.PeopleTest.tap;
import static kr.cysavik.toytaku.android.PeopleTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;

import stubserver.StubServer;

/** The guestbook. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GuestBookTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void aVisitorWritesWithAMentionASecretAndAPhotoLikesAndReports() throws IOException {
		StubServer server = Host.server();
		String host = unique("host"), visitor = unique("vis"), friend = unique("friend"), pal = unique("pal");
		int hostId = server.addUser(host);
		server.addUser(visitor);
		server.addUser(pal);
		// A friend's entry is on the host's guestbook before the visitor logs in; it is later
		// liked and reported.
		server.comment(server.addUser(friend), "user", hostId, "Hello from a friend");
		Host.logIn(visitor + "@example.com", "password");
		// The user deep link opens the host's profile, where the "Guestbook" entry leads to the
		// guestbook screen.
		RootFragmentActivity root = open("toytaku://user/" + hostId);
		View page = centre(root, UserInfoActivity.class).getView();
		tap(page, "Guestbook");
		page = centre(root, GuestBookFragment.class).getView();
		find(page, "Hello from a friend");
		assertEquals(host + "'s guestbook", ((TextView) page.findViewById(R.id.guestbookTitle)).getText().toString());

		EditText input = (EditText) page.findViewById(R.id.commentInput);
		View submit = page.findViewById(R.id.commentSubmit);
		input.requestFocus();
		// Submitting with an empty input must show no toast at all.
		submit.performClick();
		assertEquals(null, ShadowToast.getLatestToast());

		// Typing @ and the first six characters of pal's name offers pal in the tag list; picking
		// pal completes the mention with a trailing space.
		input.setText("Hi @" + pal.substring(0, 6));
		tap(page.findViewById(R.id.tagnameListView), pal);
		assertEquals("Hi @" + pal + " ", input.getText().toString());
		input.append("a secret");
		// The secret box marks the entry, which then shows its secretIcon.
		page.findViewById(R.id.secretCheckBox).performClick();
		submit.performClick();
		// Posting is asynchronous, so the test waits for the confirmation toast before looking for
		// the row.
		Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Your message has been added to the guestbook.", ShadowToast.getTextOfLatestToast());
		View secret = row(find(page, "Hi @" + pal + " a secret").get(0));
		assertEquals(View.VISIBLE, secret.findViewById(R.id.secretIcon).getVisibility());

		input.requestFocus();
		// The add-photo area and then its device option start an ACTION_GET_CONTENT picker; the
		// result hands back the gallery URI, and the preview image becomes visible.
		page.findViewById(R.id.item_detail_outer_reply_add_photo_ll).performClick();
		page.findViewById(R.id.item_detail_outer_reply_add_photo_device_tv).performClick();
		Intent pick = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(root).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.item_detail_outer_reply_photo_iv).getVisibility());
		input.setText("With a photo");
		submit.performClick();
		View withPhoto = row(find(page, "With a photo").get(0));
		assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.imageView_linked_photo).getVisibility());
		// A photo taken off again is not sent.
		page.findViewById(R.id.item_detail_outer_reply_add_photo_ll).performClick();
		page.findViewById(R.id.item_detail_outer_reply_add_photo_device_tv).performClick();
		shadowOf(root).receiveResult(shadowOf(root).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		// The x button removes the chosen photo before sending.
		page.findViewById(R.id.item_detail_outer_reply_x_iv).performClick();
		input.setText("Without a photo");
		submit.performClick();
		assertFalse(row(find(page, "Without a photo").get(0)).findViewById(R.id.imageView_linked_photo).isShown());
		// A photo from an app that names no file for it.
		Uri cloud = Uri.parse("content://com.example.cloud/photo/1");
		// Only an input stream is registered for this URI, unlike galleryPhoto, which also records
		// a file path in the media store.
		shadowOf(root.getContentResolver()).registerInputStream(cloud, new FileInputStream(new File(root.getCacheDir(), "shelf.jpg")));
		page.findViewById(R.id.item_detail_outer_reply_add_photo_ll).performClick();
		page.findViewById(R.id.item_detail_outer_reply_add_photo_device_tv).performClick();
		shadowOf(root).receiveResult(shadowOf(root).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(cloud));
		input.setText("From the cloud");
		submit.performClick();
		assertTrue(row(find(page, "From the cloud").get(0)).findViewById(R.id.imageView_linked_photo).isShown());

		View friendsRow = row(find(page, "Hello from a friend").get(0));
		// Liking is asynchronous: the like-count layout appears once it is done, and its likers
		// list must name the visitor.
		friendsRow.findViewById(R.id.TextView_like).performClick();
		Host.idleUntil(() -> friendsRow.findViewById(R.id.likeCountStarLayout).getVisibility() == View.VISIBLE);
		likers(root, friendsRow.findViewById(R.id.likeCountStarLayout), visitor);

		page = centre(root, GuestBookFragment.class).getView();
		View row = row(find(page, "Hello from a friend").get(0));
		// The visitor is not the owner, so the slide-out row hides delete but offers report, which
		// a confirmed dialog sends.
		row.findViewById(R.id.replySlideButtonWrapper).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.deleteButton).getVisibility());
		row.findViewById(R.id.reportButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> "Thank you. Your report has been sent.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theOwnerReadsSecretsOthersDoNotAndTheOwnerDeletes() {
		StubServer server = Host.server();
		String host = unique("host"), visitor = unique("vis"), other = unique("oth");
		int hostId = server.addUser(host);
		server.addUser(visitor);
		server.addUser(other);
		server.comment(server.userId(other), "user", hostId, "Plain hello");
		Host.logIn(visitor + "@example.com", "password");
		// posted is a one-element array so the anonymous listener can set it; any error fails the
		// test through an AssertionError.
		boolean[] posted = new boolean[1];
		// The entry is posted straight through ZibitAPI as the visitor, and the checks below show
		// it as a secret meant only for the host.
		new ZibitAPI().guestBookPost(hostId, "Only for you", 0, null, hostId, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				throw new AssertionError(errorMessage);
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				posted[0] = true;
			}
		});
		Host.idleUntil(() -> posted[0]);

		Host.logIn(other + "@example.com", "password");
		RootFragmentActivity root = open("toytaku://user/" + hostId);
		tap(centre(root, UserInfoActivity.class).getView(), "Guestbook");
		View page = centre(root, GuestBookFragment.class).getView();
		find(page, "Plain hello");
		// The third user sees exactly one placeholder in place of the secret entry and never its
		// text.
		assertTrue(find(page, "This is a secret message.").size() == 1);
		assertFalse(Host.texts(page).contains("Only for you"));

		// The host logs in and reaches the own guestbook through the profile header, where the
		// secret shows with its icon and delete is offered.
		Host.logIn(host + "@example.com", "password");
		root = Host.home();
		root.findViewById(R.id.userProfileWrapper).performClick();
		tap(centre(root, UserInfoActivity.class).getView(), "Guestbook");
		page = centre(root, GuestBookFragment.class).getView();
		View secret = row(find(page, "Only for you").get(0));
		assertEquals(View.VISIBLE, secret.findViewById(R.id.secretIcon).getVisibility());
		View plain = row(find(page, "Plain hello").get(0));
		plain.findViewById(R.id.replySlideButtonWrapper).performClick();
		plain.findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion is confirmed by its toast, after which the deleted entry's text is no longer on
		// the page.
		Host.idleUntil(() -> "The guestbook message has been deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Host.texts(page).contains("Plain hello"));
	}

	@Test
	public void aLongGuestbookShowsItsOlderEntriesPageByPageAlsoAfterANewEntry() {
		StubServer server = Host.server();
		String host = unique("host"), visitor = unique("vis");
		int hostId = server.addUser(host);
		int visitorId = server.addUser(visitor);
		// 61 entries make a first page of 10 plus older entries to load.
		for (int i = 0; i < 61; i++) {
			server.comment(visitorId, "user", hostId, "Entry " + i);
		}
		Host.logIn(visitor + "@example.com", "password");
		RootFragmentActivity root = open("toytaku://user/" + hostId);
		tap(centre(root, UserInfoActivity.class).getView(), "Guestbook");
		ListView comments = (ListView) centre(root, GuestBookFragment.class).getView().findViewById(R.id.listView_comment);
		// The first page shows 10; one tap on the row that holds commentWaiting raises the count
		// to 60.
		Host.idleUntil(() -> LoungeTalkTest.shownComments(comments) == 10);
		((View) comments.findViewById(R.id.commentWaiting).getParent()).performClick();
		Host.idleUntil(() -> LoungeTalkTest.shownComments(comments) == 60);

		// A new entry shows the first page again, and the older pages load once more.
		View page = centre(root, GuestBookFragment.class).getView();
		((EditText) page.findViewById(R.id.commentInput)).setText("One more");
		page.findViewById(R.id.commentSubmit).performClick();
		// Submitting an entry resets the list to its first 10; loading the older pages again then
		// shows all 62 (61 plus the new one).
		Host.idleUntil(() -> LoungeTalkTest.shownComments(comments) == 10);
		LoungeTalkTest.loadOlderComments(comments);
		assertEquals(62, LoungeTalkTest.shownComments(comments));
	}

	/** A photo in the device's gallery, as the media store hands it to the app that picks it. */
	private static Uri galleryPhoto() throws IOException {
		// Writes a 64 by 48 JPEG at quality 90 into the cache; the cloud case in the first test
		// reads the same file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Records the file's path in the DATA column under the media-store authority, then
		// registers a stream of the file for the same URI.
		PeopleTest.Device.holds(MediaStore.AUTHORITY, new String[] { MediaStore.Images.Media.DATA }, new Object[] { file.getPath() });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		return uri;
	}
}
