/*
 * Robolectric tests of app launch: the first run's splash and tutorial, a later run reaching home,
 * a forced update driven by the server's version config, and a retry after a network error.
 * Host.fresh runs before each test.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.popup.ForceUpdatePopupActivity;

/** Launch and update check, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@After
	public void restore() {
		// Undoes the changes that the forced-update and network-error tests make, so later tests
		// see version "0" and the server's base URL again.
		Host.server().setConfig("VERSION_INFO_A", "0", "", "", "");
		System.setProperty("toytaku.api", Host.server().baseUrl());
	}

	@Test
	public void firstRunShowsTheSplashIconCenteredGetsThePackageOnceAndLeadsThroughTheTutorial() {
		View screen = Host.launch().findViewById(android.R.id.content);
		View icon = image(screen);
		// The icon's vertical centre must sit within one pixel of half the content height: a
		// height of 800 gives 400, matched by a top of 360 and an icon height of 80.
		assertEquals(screen.getHeight() / 2, icon.getTop() + icon.getHeight() / 2, 1);
		TutorialActivity tutorial = Host.next(TutorialActivity.class);
		TextView next = (TextView) tutorial.findViewById(R.id.nextButton);
		TextView getStarted = (TextView) tutorial.findViewById(R.id.getStartedButton);
		// A second tap while the page still slides does not skip a page.
		next.performClick();
		// Advances the main looper by only 16 ms and draws once, so the second tap lands while the
		// slide is under way; the pager must still end on page 1 (0-based), not 2.
		frame(tutorial);
		next.performClick();
		Host.animate(tutorial);
		assertEquals(1, ((ViewPager) tutorial.findViewById(R.id.pager)).getCurrentItem());
		// Pages 2 to 4 take three more taps with get-started hidden; it shows only on page 4, the
		// fifth page.
		for (int page = 2; page < 5; page++) {
			assertEquals(View.GONE, getStarted.getVisibility());
			next.performClick();
			Host.animate(tutorial);
		}
		assertEquals(View.VISIBLE, getStarted.getVisibility());
		getStarted.performClick();
		Host.next(RootFragmentActivity.class);
		// Finishing the tutorial must have stored the package's frame image.
		assertTrue(SimpleInternalStorage.getInstance().isExist("frame_gold.png"));
		// the next launch has the package's version: no download, no updating dialog
		Host.launch();
		Host.next(RootFragmentActivity.class);
		String updating = tutorial.getString(R.string.DIALOG_UPDATING_TITLE);
		// Shown dialogs pile up over both launches, so a count of one means only one launch showed
		// the updating dialog; the title is read through the AlertDialog shadow, since
		// ProgressDialog extends AlertDialog.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& updating.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
	}

	/** One frame of the screen, drawn a moment later. */
	private static void frame(Activity activity) {
		// Bitmap.createBitmap rejects a zero width or height, so the decor must already be laid
		// out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The first image on the screen. */
	private static View image(View view) {
		// Depth-first search in child order, returning the first ImageView found, or null when
		// there is none.
		if (view instanceof ImageView) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = image(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void laterRunsOpenHomeWithTheServersItems() {
		final RootFragmentActivity root = Host.home();
		final ListView list = ((PullToRefreshListView) root.findViewById(R.id.zibitevent_listView)).getRefreshableView();
		// Passes once the list holds at least one row beyond its headers and footers, that is,
		// items from the server.
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
	}

	@Test
	public void aServerAskingForANewerVersionShowsTheForcedUpdate() {
		// Version "99" in VERSION_INFO_A makes the app open the forced-update popup, which must
		// show the server's message.
		Host.server().setConfig("VERSION_INFO_A", "99", "Update", "A newer version is out", "market://details?id=x");
		Host.launch();
		ForceUpdatePopupActivity popup = Host.next(ForceUpdatePopupActivity.class);
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("A newer version is out"));
	}

	@Test
	public void aNetworkErrorOffersARetry() {
		// A loopback address on port 1, where the launch request is expected to fail and bring up
		// an alert.
		System.setProperty("toytaku.api", "http://127.0.0.1:1");
		Host.launch();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// Pointing back at the server before the tap lets the retried request succeed, so the
		// tutorial follows.
		System.setProperty("toytaku.api", Host.server().baseUrl());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.next(TutorialActivity.class);
	}
}
