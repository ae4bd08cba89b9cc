/*
 * Covers the account settings reached from the left menu: log out, notification flags, Facebook
 * and Twitter links, password, web id, achievements and device-only options. Each test logs a
 * fresh user in through settings(), then opens one row with open(), which returns the view of
 * whatever fragment then fills the center pane. Checks read the screen, the ZibitPref singleton or
 * the server. Dialog and toast checks read the latest one Robolectric recorded, so each must
 * follow directly after the action that raised it. Rows that talk to the server show a spinner,
 * and loaded() waits for it to close before the next tap.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.cysavik.toytaku.android.preference.AccountSettingRootFragmentActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.utils.ZibitPref;

/** Log out, notification flags, Facebook and Twitter links, password, web id, achievements, local options. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
	/**
	 * The six-digit suffix keeps the nickname, e-mail, web id and social account names unique
	 * across runs against one server.
	 */
	private final String nick = "setter" + System.nanoTime() % 1000000;

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void loggingOutReturnsHomeLoggedOut() {
		AccountSettingRootFragmentActivity settings = settings(true);
		settings.findViewById(R.id.myPreferenceLogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog names the e-mail being logged out, which ties it to the user
		// settings() created.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(nick + "@example.com"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RootFragmentActivity root = Host.next(RootFragmentActivity.class);
		assertFalse(ZibitPref.getInstance().isLogin());
		assertEquals(root.getString(R.string.ACCOUNT_SETTING_PROFILE_LOGOUT_SUCCESS_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationFlagChangedStaysChanged() {
		AccountSettingRootFragmentActivity settings = settings(true);
		View screen = open(settings, R.id.myPreferenceNotify);
		CheckedTextView follow = (CheckedTextView) screen.findViewById(R.id.socialFollowCheckbox);
		// The follow flag shows checked only after the server's flags load; waiting on it makes
		// the tap flip a loaded value, not a default.
		Host.idleUntil(follow::isChecked);
		follow.performClick();
		// The save spinner must close before going back, so the change has reached the server
		// before the screen reloads.
		loaded();
		settings.onBackPressed();
		screen = open(settings, R.id.myPreferenceNotify);
		CheckedTextView notice = (CheckedTextView) screen.findViewById(R.id.noticeCheckbox);
		Host.idleUntil(notice::isChecked);
		// Only the tapped flag changed; the others reload still checked from the server.
		assertFalse(((CheckedTextView) screen.findViewById(R.id.socialFollowCheckbox)).isChecked());
		assertTrue(((CheckedTextView) screen.findViewById(R.id.guestbookCheckbox)).isChecked());
	}

	@Test
	public void aTapWhileTheFlagsFailedToLoadKeepsTheOtherFlags() {
		AccountSettingRootFragmentActivity settings = settings(true);
		// Opening inside Host.unreachable is how this test gets the failed flag load; the tap that
		// follows must not clear the notice and guestbook flags.
		View screen = Host.unreachable(() -> open(settings, R.id.myPreferenceNotify));
		loaded();
		screen.findViewById(R.id.socialFollowCheckbox).performClick();
		loaded();
		settings.onBackPressed();
		screen = open(settings, R.id.myPreferenceNotify);
		CheckedTextView notice = (CheckedTextView) screen.findViewById(R.id.noticeCheckbox);
		loaded();
		assertTrue(notice.isChecked());
		assertTrue(((CheckedTextView) screen.findViewById(R.id.guestbookCheckbox)).isChecked());
	}

	@Test
	public void facebookAndTwitterLinkAndUnlink() throws Exception {
		AccountSettingRootFragmentActivity settings = settings(true);
		View screen = open(settings, R.id.myPreferenceConnection);
		CheckedTextView facebook = (CheckedTextView) screen.findViewById(R.id.facebookCheckbox);
		CheckedTextView twitter = (CheckedTextView) screen.findViewById(R.id.twitterCheckbox);
		// The test access token on the Facebook Session lets the link complete within the test;
		// the nick suffix keeps the linked id unique.
		Session.setTestAccessToken("fb" + nick);
		facebook.performClick();
		Host.idleUntil(facebook::isChecked);
		twitter.performClick();
		AccountTest.signInAtTwitter("tw" + nick);
		Host.idleUntil(twitter::isChecked);
		// Once linked, the Twitter row shows the screen name that was signed in with.
		assertEquals("tw" + nick, twitter.getText().toString());
		// Unlinking works the same way for both: tap the checked box, confirm the dialog, and wait
		// until the box clears.
		for (CheckedTextView box : new CheckedTextView[] { facebook, twitter }) {
			box.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idleUntil(() -> !box.isChecked());
		}
	}

	@Test
	public void unlinkingTheOnlyLogInAsksForAPasswordFirst() {
		// This user has only a Facebook log-in and no password, so unlinking Facebook must first
		// ask for one.
		AccountSettingRootFragmentActivity settings = settings(false);
		View screen = open(settings, R.id.myPreferenceConnection);
		screen.findViewById(R.id.facebookCheckbox).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> settings.getString(R.string.EXTERNAL_LOGIN_NEED_TO_SET_PASSWORD_MESSAGE).equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the pending screen change a chance to settle before the center fragment is read,
		// as open() also does.
		Host.idleUntil(() -> true);
		screen = settings.getSupportFragmentManager().findFragmentById(R.id.centerFragment).getView();
		// With no password set yet, the current-password row is hidden and only the new entry and
		// its repeat are asked for.
		assertEquals(View.GONE, screen.findViewById(R.id.currentPasswordWrapper).getVisibility());
		((EditText) screen.findViewById(R.id.newPassword)).setText("mypass1");
		((EditText) screen.findViewById(R.id.newPasswordAgain)).setText("mypass1");
		screen.findViewById(R.id.newPasswordSubmit).performClick();
		Host.idleUntil(() -> settings.getString(R.string.PASSWORD_CHANGE_COMPLETED).equals(ShadowToast.getTextOfLatestToast()));
		// Logging in with the new password shows that the server stored it for this account.
		Host.logIn(nick + "@example.com", "mypass1");
	}

	@Test
	public void changingThePasswordNeedsMatchingEntries() {
		AccountSettingRootFragmentActivity settings = settings(true);
		View screen = open(settings, R.id.myPreferencePassword);
		((EditText) screen.findViewById(R.id.currentPassword)).setText("password");
		((EditText) screen.findViewById(R.id.newPassword)).setText("newpass1");
		((EditText) screen.findViewById(R.id.newPasswordAgain)).setText("newpass2");
		screen.findViewById(R.id.newPasswordSubmit).performClick();
		// Mismatched entries are caught on the device: the alert is there at once, with no wait
		// and no request.
		assertEquals(settings.getString(R.string.PASSWORD_CHANGE_ERROR_PASSWORD_DOES_NOT_MATCH), message());
		((EditText) screen.findViewById(R.id.newPasswordAgain)).setText("newpass1");
		screen.findViewById(R.id.newPasswordSubmit).performClick();
		Host.idleUntil(() -> settings.getString(R.string.PASSWORD_CHANGE_COMPLETED).equals(ShadowToast.getTextOfLatestToast()));
		Host.logIn(nick + "@example.com", "newpass1");
	}

	@Test
	public void aWebIdIsSetOnceAndShownOnTheProfile() {
		AccountSettingRootFragmentActivity settings = settings(true);
		View screen = open(settings, R.id.myPreferenceWebId);
		screen.findViewById(R.id.webIdSubmit).performClick();
		// An empty web id fails the length check before any request is sent.
		assertEquals(settings.getString(R.string.WEBID_GENERATE_TOO_SHORT), message());
		((EditText) screen.findViewById(R.id.webId)).setText("kim");
		screen.findViewById(R.id.webIdSubmit).performClick();
		// "kim" is expected to be taken already; the refusal is the server's own text, so it is
		// compared literally and waited for.
		Host.idleUntil(() -> "This web id is already taken.".equals(message()));
		((EditText) screen.findViewById(R.id.webId)).setText(nick);
		screen.findViewById(R.id.webIdSubmit).performClick();
		Host.idleUntil(() -> settings.getString(R.string.WEBID_GENERATE_DONE_MESSAGE).equals(ShadowToast.getTextOfLatestToast()));
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.userProfileWrapper).performClick();
		Host.idleUntil(() -> root.findViewById(R.id.userWebId) != null && root.findViewById(R.id.userWebId).getVisibility() == View.VISIBLE);
		// The profile shows the web id with a leading slash, e.g. "/setter123456".
		assertEquals("/" + nick, ((TextView) root.findViewById(R.id.userWebId)).getText().toString());
	}

	@Test
	public void achievementsCanBeMadePrivate() {
		AccountSettingRootFragmentActivity settings = settings(true);
		CheckedTextView box = (CheckedTextView) open(settings, R.id.myPreferenceAchievement).findViewById(R.id.achievementCheckbox);
		loaded();
		assertTrue(box.isChecked());
		box.performClick();
		// The pref flips only after the server takes the change, so the box is checked against it
		// after that wait.
		Host.idleUntil(() -> !ZibitPref.getInstance().isAchievementPublic());
		assertFalse(box.isChecked());
	}

	@Test
	public void localOptionsAreKeptOnTheDevice() {
		AccountSettingRootFragmentActivity settings = settings(true);
		open(settings, R.id.myPreferencePhotoStore).findViewById(R.id.itemUploadCheckbox).performClick();
		// These options are stored on the device with no server call, so each check follows its
		// tap with no wait.
		assertFalse(ZibitPref.getInstance().isStoreImageWhenUploadItem());
		settings.onBackPressed();
		View sound = open(settings, R.id.commonPreferenceSound);
		sound.findViewById(R.id.soundBox2).performClick();
		// soundBox2 stores the raw resource id of its sound, and the default box stores 0.
		assertEquals(R.raw.news_2, ZibitPref.getInstance().getNotiSound());
		sound.findViewById(R.id.soundBoxDefault).performClick();
		assertEquals(0, ZibitPref.getInstance().getNotiSound());
		settings.onBackPressed();
		settings.findViewById(R.id.commonPreferenceFeedback).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		// Feedback hands off to a mail app through an ACTION_SENDTO intent with a mailto address.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		settings.findViewById(R.id.commonPreferenceAgreement).performClick();
		Host.next(TermsActivity.class);
		open(settings, R.id.commonPreferenceTutorial).findViewById(R.id.resetTutorialSubmit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the tutorial reset, a fresh launch must lead to the tutorial again.
		Host.fresh();
		Host.launch();
		Host.next(TutorialActivity.class);
	}

	// ---- helpers

	/** Logs in a new user (by e-mail, or with Facebook only) and opens the settings from the left menu. */
	private AccountSettingRootFragmentActivity settings(boolean byEmail) {
		// By e-mail the user gets the known password; the other path creates an account from a
		// Facebook id alone, so it has no password.
		if (byEmail) {
			Host.server().addUser(nick);
			Host.logIn(nick + "@example.com", "password");
		} else {
			Host.signIn(listener -> new ZibitAPI().acc_createfacebook("fb" + nick, nick + "@example.com", nick, null, listener));
		}
		RootFragmentActivity root = Host.home();
		((ListView) root.findViewById(R.id.listView_left_menu)).performItemClick(null, 4, 0);
		return Host.next(AccountSettingRootFragmentActivity.class);
	}

	/** Taps a settings row; returns the screen it opened. */
	private static View open(AccountSettingRootFragmentActivity settings, int row) {
		settings.findViewById(row).performClick();
		Host.idleUntil(() -> true);
		// The tapped row swaps the centerFragment; reading it after the idle returns the new
		// screen's view.
		return settings.getSupportFragmentManager().findFragmentById(R.id.centerFragment).getView();
	}

	/** Waits until the loading spinner, which keeps the user from tapping, is gone. */
	private static void loaded() {
		// This reads the latest dialog, so it must run after the spinner was created, or it checks
		// an older dialog.
		Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Text of the latest alert, used right after the action that should have raised it.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
