/*
 * Drives the own-profile screens end to end under Robolectric. Each test adds a new user on the
 * server, logs in by e-mail and opens the profile from the left menu header. It then acts through
 * the edit screen or the cover image and checks both the shown text and the user record the server
 * returns. Results from child activities are handed back by hand with receiveResult, so each
 * finished screen's result reaches the screen that started it.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitUser;

/** Editing one's profile, setting and deleting the cover photo. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {
	/**
	 * The nanoTime suffix keeps the nickname, and the e-mail built from it, distinct between runs
	 * against the same server. The % 100000 keeps at most five digits, so a reading ending in
	 * 1234567 gives "prof34567".
	 */
	private final String nick = "prof" + System.nanoTime() % 100000;
	private int id;

	@Before
	public void fresh() {
		Host.fresh();
		// The server's id for the new user is kept so serverUser can fetch this same record later.
		id = Host.server().addUser(nick);
		Host.logIn(nick + "@example.com", "password");
	}

	@Test
	public void editingTheProfileShowsAndKeepsTheNewValues() throws Exception {
		RootFragmentActivity root = myProfile();
		root.findViewById(R.id.gnbPostEditButton).performClick();
		ProfileEditActivity edit = Host.next(ProfileEditActivity.class);
		EditText nickname = (EditText) edit.findViewById(R.id.profile_edit_nickname_et);
		nickname.setText("x");
		AccountTest.click(edit, edit.getString(R.string.profile_save));
		// A one-letter nickname is rejected on the device with the missing-name toast, and the
		// edit screen stays open for the corrected try below.
		assertEquals(edit.getString(R.string.REGISTER_ERROR_NAME_MISSING), ShadowToast.getTextOfLatestToast());
		nickname.setText("re" + nick);
		((EditText) edit.findViewById(R.id.profile_edit_input_website_et)).setText("toys.example/" + nick);
		edit.findViewById(R.id.profile_edit_message_tv).performClick();
		WriteActivity write = Host.next(WriteActivity.class);
		((EditText) write.findViewById(R.id.write_text_et)).setText("I collect robots");
		write.findViewById(R.id.write_ok_btn).performClick();
		// The write screen's result is handed to the edit screen here; without it the typed
		// message never reaches the form.
		shadowOf(edit).receiveResult(write.getIntent(), Activity.RESULT_OK, shadowOf(write).getResultIntent());
		edit.findViewById(R.id.profile_edit_profileImage_imgview).performClick();
		AccountTest.pick(0);
		AccountTest.albumPhoto(edit);
		AccountTest.click(edit, edit.getString(R.string.profile_save));
		// Saving waits for the server, and the edit screen finishes only then, so its result
		// intent exists only after this wait.
		Host.idleUntil(edit::isFinishing);
		shadowOf(root).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("re" + nick, text(root, R.id.userNickName));
		assertEquals("I collect robots", text(root, R.id.userSay));
		assertEquals("toys.example/" + nick, text(root, R.id.userWebLink));
		ZibitUser saved = serverUser();
		assertEquals("re" + nick, saved.nickname);
		assertNotNull(saved.photo);
	}

	@Test
	public void theCoverPhotoIsSetAndDeleted() throws Exception {
		RootFragmentActivity root = myProfile();
		ImageView cover = (ImageView) root.findViewById(R.id.userCoverImage);
		cover.performClick();
		AccountTest.pick(0);
		AccountTest.albumPhoto(root);
		// The cover counts as set only once its drawable holds an actual bitmap, not merely once
		// the tap is handled.
		Host.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
		assertNotNull(serverUser().coverPhoto);
		cover.performClick();
		// Item 2 of the cover dialog is taken here as delete: the bitmap must go null and the
		// server must drop the cover photo.
		AccountTest.pick(2);
		Host.idleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() == null);
		assertNull(serverUser().coverPhoto);
	}

	/** The own profile, from the left menu's header. */
	private static RootFragmentActivity myProfile() {
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.userProfileWrapper).performClick();
		// The edit button turns visible only once the own profile has loaded, so it marks the
		// screen as ready.
		Host.idleUntil(() -> root.findViewById(R.id.gnbPostEditButton).getVisibility() == View.VISIBLE);
		return root;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The user as the server now holds them. */
	private ZibitUser serverUser() {
		// A one-element array lets the anonymous listener pass its result out; the wait below
		// polls it, and an error callback fails the test at once.
		final ZibitUser[] user = new ZibitUser[1];
		new ZibitAPI().usr_usr(id, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				throw new AssertionError(errorMessage);
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				user[0] = resultSet.info.user;
			}
		});
		Host.idleUntil(() -> user[0] != null);
		return user[0];
	}
}
