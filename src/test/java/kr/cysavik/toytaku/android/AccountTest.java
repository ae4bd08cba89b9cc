/*
 * Walks the log-in and sign-up paths that start at the chooser screen: e-mail sign-up with terms
 * and photo, e-mail log-in, password reset, and Facebook and Twitter sign-up followed by log-in.
 * Two failures are covered too: a refused Twitter callback and a picked photo that cannot be read.
 * Most tests reach the chooser by tapping the menu header on a logged-out home screen, pick
 * sign-up or log-in from the e-mail dialog, fill the form and tap by visible text through click.
 * pick, click, albumPhoto and signInAtTwitter are package-visible because the settings and profile
 * tests drive the same dialogs, photo flow and Twitter sign-in with them. Results are read from
 * Robolectric's latest dialog, toast or started activity.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.popup.LoginPopupActivity;
import kr.cysavik.toytaku.android.popup.WelcomePopupActivity;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.sns.GZSnsTwitterAuthDialog;

/**
 * The log-in/sign-up chooser, e-mail sign-up and terms, e-mail log-in, forgot password,
 * Facebook and Twitter log-in/sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void theChooserOpensFromTheMenuHeaderThePostButtonAndTheLoginPopup() {
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.userProfileWrapper).performClick();
		// Logged out, the header opens the chooser; skipping returns to home, where the post
		// button now reads as a log-in button.
		Host.next(LoginMainActivity.class).findViewById(R.id.skipText).performClick();
		assertEquals(root.getString(R.string.MAIN_MENU_LOGIN_BUTTON_TITLE), ((TextView) root.findViewById(R.id.itemPostText)).getText().toString());
		root.findViewById(R.id.itemPostWrapper).performClick();
		Activity chooser = Host.next(LoginMainActivity.class);
		chooser.findViewById(R.id.skipText).performClick();
		// Skip only finishes the chooser and starts nothing else.
		assertTrue(chooser.isFinishing());
		ListView menu = (ListView) root.findViewById(R.id.listView_left_menu);
		menu.performItemClick(null, 1, 0); // write to the lounge, which needs a log-in
		Host.next(LoginPopupActivity.class).findViewById(R.id.login).performClick();
		Host.next(LoginMainActivity.class);
	}

	@Test
	public void signingUpByEmailNeedsTheTermsAndALongEnoughPassword() {
		LoginMainActivity chooser = chooser();
		EmailJoinActivity join = email(chooser, 0, EmailJoinActivity.class);
		View terms = join.findViewById(R.id.termsWrapper); // a tap on the row beside the box shows the terms
		// The tap goes as a raw down/up pair through the decor view, 10 pixels inside the row's
		// right edge and at its middle height. That way it lands on the row beside the box, which
		// performClick would not test.
		int[] at = new int[2];
		terms.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			join.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + terms.getWidth() - 10, at[1] + terms.getHeight() / 2, 0));
		}
		Host.next(TermsActivity.class);
		// Viewing the terms does not tick the box.
		assertFalse(((CheckBox) join.findViewById(R.id.checkBox)).isChecked());
		String nick = "joiner" + System.nanoTime() % 100000;
		((EditText) join.findViewById(R.id.email_join_nickname_et)).setText(nick);
		((EditText) join.findViewById(R.id.email_join_email_et)).setText(nick + "@example.com");
		((EditText) join.findViewById(R.id.email_join_pw_et)).setText("short");
		// With the box unticked, the terms popup comes before the short password is checked;
		// ticking it then brings the short-password popup.
		click(join, join.getString(R.string.REGISTER_VIEW_TITLE));
		assertPopup(join.getString(R.string.ACCOUNT_NEED_TO_AGREE_TERMS_TITLE));
		join.findViewById(R.id.checkBox).performClick();
		click(join, join.getString(R.string.REGISTER_VIEW_TITLE));
		assertPopup(join.getString(R.string.REGISTER_ERROR_SHORT_PASSWORD));
		((EditText) join.findViewById(R.id.email_join_pw_et)).setText("secret1");
		click(join, join.getString(R.string.REGISTER_VIEW_TITLE));
		Host.next(WelcomePopupActivity.class); // every new member is welcomed
		RootFragmentActivity root = Host.next(RootFragmentActivity.class);
		// The menu header now shows the new nickname, and the server has an id for it.
		assertTrue(Host.texts(root.findViewById(R.id.userProfileWrapper)).contains(nick));
		assertTrue(Host.server().userId(nick) > 0);
		// No photo was picked, so the stored account has none.
		assertNull(ZibitPref.getInstance().account.user.photo);
	}

	@Test
	public void signingUpWithAProfilePhotoUploadsTheCroppedPhoto() throws Exception {
		EmailJoinActivity join = email(chooser(), 0, EmailJoinActivity.class);
		join.findViewById(R.id.email_join_profileImage_imgview).performClick();
		// Item 0 of the photo dialog leads to the album, whose request albumPhoto then answers and
		// crops.
		pick(0);
		albumPhoto(join);
		String nick = "pictured" + System.nanoTime() % 100000;
		((EditText) join.findViewById(R.id.email_join_nickname_et)).setText(nick);
		((EditText) join.findViewById(R.id.email_join_email_et)).setText(nick + "@example.com");
		((EditText) join.findViewById(R.id.email_join_pw_et)).setText("secret1");
		join.findViewById(R.id.checkBox).performClick();
		click(join, join.getString(R.string.REGISTER_VIEW_TITLE));
		Host.next(WelcomePopupActivity.class); // every new member is welcomed
		Host.next(RootFragmentActivity.class);
		// The cropped photo goes up with the sign-up, so the account returned holds a photo.
		assertNotNull(ZibitPref.getInstance().account.user.photo);
	}

	@Test
	public void loggingInByEmailShowsTheAccountInTheMenu() {
		String nick = "returning" + System.nanoTime() % 100000;
		Host.server().addUser(nick);
		LoginActivity login = email(chooser(), 1, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_email_et)).setText("a b@example.com");
		((EditText) login.findViewById(R.id.login_pw_et)).setText("pass word");
		// The fields keep spaces exactly as typed; nothing is stripped while typing.
		assertEquals("a b@example.com", ((EditText) login.findViewById(R.id.login_email_et)).getText().toString());
		assertEquals("pass word", ((EditText) login.findViewById(R.id.login_pw_et)).getText().toString());
		((EditText) login.findViewById(R.id.login_email_et)).setText(" " + nick + "@example.com ");
		((EditText) login.findViewById(R.id.login_pw_et)).setText("pass");
		click(login, login.getString(R.string.LOGIN_VIEW_TITLE));
		// "pass" gets the missing-password toast on the device, before any request.
		assertEquals(login.getString(R.string.ERROR_PASSWORD_IS_MISSING), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_pw_et)).setText("wrongpass");
		click(login, login.getString(R.string.LOGIN_VIEW_TITLE));
		// A wrong password is the server's answer, so its text is matched literally and waited
		// for.
		Host.idleUntil(() -> "Wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) login.findViewById(R.id.login_pw_et)).setText("password");
		click(login, login.getString(R.string.LOGIN_VIEW_TITLE));
		RootFragmentActivity root = Host.next(RootFragmentActivity.class);
		assertTrue(Host.texts(root.findViewById(R.id.userProfileWrapper)).contains(nick));
	}

	@Test
	public void aForgottenPasswordSendsAResetMailForAKnownAddress() {
		String nick = "forgetful" + System.nanoTime() % 100000;
		Host.server().addUser(nick);
		LoginActivity login = email(chooser(), 1, LoginActivity.class);
		click(login, login.getString(R.string.login_forgot_password));
		ForgotPWActivity forgot = Host.next(ForgotPWActivity.class);
		((EditText) forgot.findViewById(R.id.forgotpw_email_et)).setText("nobody" + nick + "@example.com");
		click(forgot, forgot.getString(R.string.forgot_pw_send));
		Host.idleUntil(() -> "No account uses this e-mail.".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) forgot.findViewById(R.id.forgotpw_email_et)).setText(nick + "@example.com");
		click(forgot, forgot.getString(R.string.forgot_pw_send));
		Host.idleUntil(forgot::isFinishing);
		assertEquals(forgot.getString(R.string.FORGOT_PASSWORD_SEND_EMAIL), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookSignsUpANewUserAndThenLogsThemIn() {
		LoginMainActivity chooser = chooser();
		chooser.findViewById(R.id.facebookIcon).performClick(); // the user cancels at Facebook
		Host.idleUntil(() -> true);
		// Cancelling at Facebook starts no further activity.
		assertNull(shadowOf(chooser).getNextStartedActivity());
		// With a token for an unused Facebook id, the tap goes on to the join form.
		Session.setTestAccessToken("fb" + System.nanoTime());
		chooser.findViewById(R.id.facebookIcon).performClick();
		String nick = join(Host.next(EmailJoinActivity.class), "face");
		// The second tap below reuses the same token and must log straight in to the account
		// joined above.
		laterRunLoggedOut();
		chooser().findViewById(R.id.facebookIcon).performClick();
		assertTrue(Host.texts(Host.next(RootFragmentActivity.class).findViewById(R.id.userProfileWrapper)).contains(nick));
	}

	@Test
	public void twitterSignsUpANewUserAndThenLogsThemIn() throws Exception {
		String screenName = "tw" + System.nanoTime() % 1000000;
		chooser().findViewById(R.id.twitterIcon).performClick();
		signInAtTwitter(screenName);
		String nick = join(Host.next(EmailJoinActivity.class), "bird");
		// The account keeps the Twitter screen name it was joined with.
		assertEquals(screenName, ZibitPref.getInstance().account.twitterName);
		laterRunLoggedOut();
		chooser().findViewById(R.id.twitterIcon).performClick();
		signInAtTwitter(screenName);
		assertTrue(Host.texts(Host.next(RootFragmentActivity.class).findViewById(R.id.userProfileWrapper)).contains(nick));
	}

	@Test
	public void aFailedTwitterSignInShowsAnError() throws Exception {
		LoginMainActivity chooser = chooser();
		chooser.findViewById(R.id.twitterIcon).performClick();
		WebView web = twitterPage();
		// The redirect is reported to the dialog's client by hand; this token and verifier are
		// refused, and the app shows an alert with the error title.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.auth-callback.example/twitauth?oauth_token=old&oauth_verifier=expired", null);
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(chooser.getString(R.string.ALERT_VIEW_ERROR_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	@Config(shadows = PostTest.Decoder.class)
	public void aPickedPhotoThatCannotBeReadClosesTheCropper() {
		EmailJoinActivity join = email(chooser(), 0, EmailJoinActivity.class);
		join.findViewById(R.id.email_join_profileImage_imgview).performClick();
		pick(0);
		// This file is never written, so the cropper cannot read it; it must finish cancelled with
		// the cannot-load toast.
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
		shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		ImageCropperActivity cropper = Host.next(ImageCropperActivity.class);
		assertTrue(cropper.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		assertEquals(cropper.getString(R.string.CANNOT_LOAD_IMAGE), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** A later run of the app, logged out; what the social services stored stays. */
	private static void laterRunLoggedOut() {
		// The account is cleared before Host.fresh, so the next home screen is logged out.
		ZibitPref.getInstance().clearAccount();
		Host.fresh();
	}

	/** Completes the join form that a social log-in opened (no password row); returns the nickname. */
	private static String join(EmailJoinActivity join, String prefix) {
		// A social sign-up needs no password, so that row is hidden.
		assertEquals(View.GONE, join.findViewById(R.id.email_join_pw_ll).getVisibility());
		String nick = prefix + System.nanoTime() % 100000;
		((EditText) join.findViewById(R.id.email_join_nickname_et)).setText(nick);
		((EditText) join.findViewById(R.id.email_join_email_et)).setText(nick + "@example.com");
		join.findViewById(R.id.checkBox).performClick();
		click(join, join.getString(R.string.REGISTER_VIEW_TITLE));
		Host.next(WelcomePopupActivity.class); // every new member is welcomed
		Host.next(RootFragmentActivity.class);
		return nick;
	}

	/**
	 * In the app's Twitter dialog, the user signs in at the Twitter stand-in's page (as its form
	 * sends it), which leads the web view to the app's callback.
	 */
	static void signInAtTwitter(String screenName) throws Exception {
		WebView web = twitterPage();
		// The sign-in page the dialog loaded is fetched directly, with screen_name appended as its
		// form would send it.
		URL signIn = new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + screenName);
		String page;
		try (InputStream in = signIn.openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The callback is what follows url= up to the next quote ((?s) lets .* cross lines), with
		// &amp; unescaped. For example, url=cb?a=1&amp;b=2" gives cb?a=1&b=2.
		String callback = page.replaceFirst("(?s).*url=([^\"]*)\".*", "$1").replace("&amp;", "&");
		// The callback is reported to the dialog's WebViewClient, which is where the app reads the
		// token and verifier.
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
	}

	/** The web view of the app's Twitter dialog, once it shows the stand-in's sign-in page. */
	private static WebView twitterPage() {
		GZSnsTwitterAuthDialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// The last Twitter dialog shown wins, so a second sign-in in one test uses the newer
			// dialog; if none was shown, the next line fails.
			dialog = shown instanceof GZSnsTwitterAuthDialog ? (GZSnsTwitterAuthDialog) shown : dialog;
		}
		WebView web = (WebView) find(dialog.getWindow().getDecorView(), WebView.class);
		// Waits until the web view has loaded a page from the test server's base URL.
		Host.idleUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(Host.server().baseUrl()));
		return web;
	}

	private static View find(View view, Class<?> type) {
		// This is a depth-first search. The loop runs only while the view itself does not match
		// and is a group, so a matching view is returned without visiting its children.
		for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(view) ? view : null;
	}

	private static LoginMainActivity chooser() {
		Host.home().findViewById(R.id.userProfileWrapper).performClick();
		return Host.next(LoginMainActivity.class);
	}

	/** The e-mail icon's dialog: 0 sign up, 1 log in. */
	private static <T extends Activity> T email(LoginMainActivity chooser, int which, Class<T> next) {
		chooser.findViewById(R.id.emailIcon).performClick();
		pick(which);
		return Host.next(next);
	}

	static void pick(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Both position and id are set to which; the dialog's list picks by position.
		dialog.getListView().performItemClick(null, which, which);
		Host.idleUntil(() -> true);
	}

	private static void assertPopup(String message) {
		// Idling first lets the popup appear before the latest alert is read.
		Host.idleUntil(() -> true);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Taps the button, or else the text, that shows this text (titles may show it too). */
	static void click(Activity activity, String text) {
		// Buttons are searched first, since a title may show the same text: if "Register" is both
		// title and button, the button is tapped.
		View decor = activity.getWindow().getDecorView(), view = find(decor, text, Button.class);
		view = view != null ? view : find(decor, text, TextView.class);
		// A missing view fails with the sought text as the message.
		assertNotNull(text, view);
		view.performClick();
	}

	private static View find(View view, String text, Class<? extends TextView> type) {
		// Only an exact, whole-text match counts.
		if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The user picks a photo in the album app that the host asked for, and crops it. The device has
	 * its storage mounted and a media store, where the cropper registers its output.
	 */
	static void albumPhoto(Activity host) throws Exception {
		PeopleTest.Device.holds(MediaStore.AUTHORITY, new String[0]);
		Intent album = shadowOf(host).getNextStartedActivity();
		// The host must have asked for content; any other intent fails here.
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// A 1200 by 800 bitmap is written as a lossless PNG to the cache directory and returned as
		// the album's pick.
		Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3060C0);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(host).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ImageCropperActivity cropper = Host.next(ImageCropperActivity.class);
		// Done crops the default area; once the cropper finishes, its result goes back to the host
		// as the framework would pass it.
		cropper.findViewById(R.id.camera_image_cropper_done).performClick();
		Host.idleUntil(cropper::isFinishing);
		shadowOf(host).receiveResult(cropper.getIntent(), Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}
}
