/*
 * Robolectric tests of the gold shop reached from the main popup ad, of a bet product opened from
 * a home banner, and of product links dispatched by URL. Each test registers a new user on
 * Host.server() and logs in, and the tests expect that user to start with 1000 gold. Purchases are
 * checked twice: on screen, and through serverGold(), which logs in again and reads the balance
 * stored for the account. After each test the main popup version is set back to "0".
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.webview.event.ShopBetProductPopupActivity;
import kr.cysavik.toytaku.android.webview.event.ShopProductDetailFragment;

/** The points shop: its tabs and banner, a product bought with gold, a bet product. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * Per-test user name built from System.nanoTime() modulo 1000000, so repeated runs against the
	 * same server are unlikely to reuse a name.
	 */
	private String me;

	@Before
	public void fresh() {
		Host.fresh();
		me = "shopper" + System.nanoTime() % 1000000;
		Host.server().addUser(me);
		Host.logIn(me + "@example.com", "password");
	}

	@After
	public void restore() {
		// Resets the popup version that the first test sets to a new value before it expects the
		// advertisement.
		Host.server().setMainPopupVer("0");
	}

	private static String screen(Activity a) {
		// Gathers the texts under the whole decor view into one string, so assertions can search
		// everything the activity shows.
		return Host.texts(a.getWindow().getDecorView());
	}

	private static String gold(Activity a) {
		return ((TextView) a.findViewById(R.id.goldShopMyGold)).getText().toString();
	}

	/** The gold the server holds, as a new log-in reads it. */
	private int serverGold() {
		Host.logIn(me + "@example.com", "password");
		return ZibitPref.getInstance().account.point;
	}

	private static void buy(GoldShopDetailActivity detail) {
		// The buy button only opens a confirmation dialog; the purchase goes ahead once its
		// positive button is clicked.
		detail.findViewById(R.id.goldShopInfoBuyButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theShopFromTheAdListsHotAndAllAndSellsForGold() {
		// A fresh version string per run, so the test can expect AdvertisementActivity to open on
		// the way home.
		Host.server().setMainPopupVer("shop" + System.nanoTime());
		Host.home();
		Host.next(AdvertisementActivity.class).findViewById(R.id.imageView).performClick();
		GoldShopListActivity shop = Host.next(GoldShopListActivity.class);
		// Waits for the Hot list to load; "Limited figure" must be absent until the All tab is
		// chosen.
		Host.idleUntil(() -> screen(shop).contains("Gold nameplate"));
		assertEquals("1000", gold(shop));
		assertFalse(screen(shop).contains("Limited figure"));
		shop.findViewById(R.id.goldShopAllItemButton).performClick();
		// Each pass scrolls to the last row so the list lays out its lower items and the figure's
		// text can show up among the rendered views.
		Host.idleUntil(() -> {
			ListView list = (ListView) shop.findViewById(R.id.goldShopListView);
			list.setSelection(list.getCount() - 1);
			return screen(shop).contains("Limited figure");
		});

		// The figure's row is found by its view tag, 3.
		shop.getWindow().getDecorView().findViewWithTag(3).performClick();
		GoldShopDetailActivity figure = Host.next(GoldShopDetailActivity.class);
		assertTrue(screen(figure).contains("A limited red robot figure."));
		buy(figure);
		// Buying the figure is refused with a toast, so its price must be above the 1000 gold
		// held.
		Host.idleUntil(() -> "Not enough gold.".equals(ShadowToast.getTextOfLatestToast()));

		MediaTest.tap(shop.getWindow().getDecorView(), "Gold nameplate");
		GoldShopDetailActivity detail = Host.next(GoldShopDetailActivity.class);
		buy(detail);
		// 1000 minus the nameplate's price leaves 700, which makes it 300 gold; the buy button is
		// then disabled so it cannot be bought twice.
		Host.idleUntil(() -> "700".equals(gold(detail)));
		assertFalse(detail.findViewById(R.id.goldShopInfoBuyButton).isEnabled());
		detail.onBackPressed();
		// The detail's result is handed to the shop by hand through its shadow, after which the
		// shop's own gold label must also read 700.
		shadowOf(shop).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("700", gold(shop));

		MediaTest.tap(shop.getWindow().getDecorView(), "Gold nameplate");
		// Reopening the nameplate keeps buy disabled, and a fresh log-in confirms the server
		// charged only once.
		assertFalse(Host.next(GoldShopDetailActivity.class).findViewById(R.id.goldShopInfoBuyButton).isEnabled());
		assertEquals(700, serverGold());
	}

	@Test
	public void aBetProductFromAHomeBannerIsEnteredWithGold() {
		RootFragmentActivity root = Host.home();
		View center = root.findViewById(R.id.linearLayout_center_fragment);
		// The banner appears asynchronously; tapping it must open the product detail, whose page
		// URL must become /web/product/2 on the test server.
		Host.idleUntil(() -> Host.texts(center).contains("Lucky draw"));
		MediaTest.tap(center, "Lucky draw");
		ShopProductDetailFragment product = MediaTest.center(root, ShopProductDetailFragment.class);
		Host.idleUntil(() -> (Host.server().baseUrl() + "/web/product/2").equals(MediaTest.url(product)));
		assertEquals("100 gold", MediaTest.text(product, R.id.textView_price));
		product.getView().findViewById(R.id.button_bet).performClick();
		ShopBetProductPopupActivity bet = Host.next(ShopBetProductPopupActivity.class);
		// The screen text is passed as the failure message, so a mismatch shows what the popup
		// actually said.
		assertTrue(screen(bet), screen(bet).contains("You have 1000 gold"));
		bet.findViewById(R.id.button_bet).performClick();
		// The popup finishes itself after the bet; 1000 minus the 100-gold price leaves 900 on the
		// server.
		Host.idleUntil(bet::isFinishing);
		assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
		assertEquals(900, serverGold());
	}

	@Test
	public void aProductLinkWithoutAnEventLeavesItsCountsAloneAndAMissingProductSaysSo() {
		RootFragmentActivity root = Host.home();
		ZibitDispatchUtil.dispatch(root, "toytaku://shopproduct/2");
		ShopProductDetailFragment product = MediaTest.center(root, ShopProductDetailFragment.class);
		Host.idleUntil(() -> "100 gold".equals(MediaTest.text(product, R.id.textView_price)));
		// Taps on the like and reply count areas of a product opened without an event must change
		// nothing: the like count stays 0 and this product is still the centre fragment.
		product.getView().findViewById(R.id.eventLikeCountBackground).performClick();
		product.getView().findViewById(R.id.eventReplyCountBackground).performClick();
		MediaTest.settle();
		assertEquals("0", MediaTest.text(product, R.id.eventLikeCount));
		assertSame(product, root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment));

		// The test expects product 9999 to be unknown to the server, which must end in the "No
		// such product." toast.
		ZibitDispatchUtil.dispatch(root, "toytaku://shopproduct/9999");
		Host.idleUntil(() -> "No such product.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
