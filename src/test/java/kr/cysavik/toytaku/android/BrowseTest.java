/*
 * Robolectric tests drive the app's browsing screens against a StubServer. Each test seeds users,
 * items, likes or comments on the server, opens the home screen through Host, clicks views, and
 * checks what RootFragmentActivity shows in its center fragment container. The private helpers at
 * the bottom do the navigation: center reads that container, shown and detailOf wait for a
 * fragment type or item title there, and child, button and find locate views by text or class.
 * Popups are reached through Host.next, and their results or new intents are handed back by hand
 * through receiveResult or the instrumentation's callActivityOn methods.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import kr.cysavik.toytaku.android.popup.LoginPopupActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitCollection;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.sns.GZSnsTwitterAuthDialog;
import stubserver.StubServer;

/**
 * The home feed, a random item, categories, interests, the hall of fame, item
 * detail, likes, comments, reports, sharing, the integrated search.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The server is shared with the app: tests seed it directly, and the links the app builds
	 * start with server.baseUrl().
	 */
	private final StubServer server = Host.server();
	/**
	 * The System.nanoTime() suffix gives each test its own user name, so users, mentions and
	 * search keywords from other tests on the same server do not match it.
	 */
	private final String name = "browse" + System.nanoTime();

	@Before
	public void fresh() {
		// Runs before every test, so each test starts from whatever state Host.fresh() sets up.
		Host.fresh();
	}

	@Test
	public void homeShowsBannersPicksAndPagesOfPopularItemsAndRefreshes() {
		// One user posts 40 items, more than the feed's first page shows, so that scrolling has a
		// second page to fetch.
		int me = server.addUser(name);
		for (int i = 0; i < 40; i++) {
			server.postItem(me, "Paged toy " + i, 3);
		}
		RootFragmentActivity root = Host.home();
		PullToRefreshListView pull = (PullToRefreshListView) root.findViewById(R.id.zibitevent_listView);
		ListView list = pull.getRefreshableView();
		// The adapter count includes the header and footer views, so item counts below subtract
		// this chrome total; for example, 35 adapter entries with 2 chrome views means 33 items.
		int chrome = list.getHeaderViewsCount() + list.getFooterViewsCount();
		// The condition needs at least one real item row, not just the header and footer, before
		// the screen text is read.
		Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > chrome);
		String home = Host.texts(root.getWindow().getDecorView());
		// The picks and the event banner come from the server's own seed data, not this test; the
		// message is the whole screen text, so a failure shows what was there.
		assertTrue(home, home.contains("Pick: Red robot") && home.contains("Pick: Blue racer") && home.contains("Summer event"));
		// The first page holds 33 items even though 40 were posted, so the remaining items can
		// only come from paging.
		assertEquals(33, list.getAdapter().getCount() - chrome);

		// Selecting the second-to-last entry scrolls the list near its end, which is what asks for
		// the next page; settle lets layout run so the list notices the scroll.
		list.setSelection(list.getAdapter().getCount() - 2);
		settle();
		Host.idleUntil(() -> list.getAdapter().getCount() - chrome > 33);

		// Twelve likes from twelve new users push this item into the popular feed, so the refresh
		// below has something new to show.
		int loved = server.postItem(me, "Loved toy", 3);
		for (int i = 0; i < 12; i++) {
			server.like(server.addUser(name + "fan" + i), "item", loved);
		}
		// Pull-to-refresh only reacts when the list is at its top, so the list is scrolled back
		// there first.
		list.setSelection(0);
		settle();
		pullDown(pull);
		// A refresh starts over from one page: the count drops back to exactly 33 and includes the
		// newly liked item.
		Host.idleUntil(() -> list.getAdapter().getCount() - chrome == 33 && names(list).contains("Loved toy"));
		// Paging must still work after a refresh has reset the list.
		list.setSelection(list.getAdapter().getCount() - 2);
		settle();
		Host.idleUntil(() -> list.getAdapter().getCount() - chrome > 33);

		((ViewGroup) root.findViewById(R.id.mainHackyViewPager)).getChildAt(0).performClick();
		// Tapping the first child of the pager replaces the home fragment in the center container.
		Host.idleUntil(() -> !(center(root) instanceof ZibitMainActivity));
	}

	@Test
	public void theShuffleButtonOpensARandomItemOnceLoggedIn() {
		RootFragmentActivity root = Host.home();
		// With no one logged in, shuffle shows the login popup instead of an item.
		root.findViewById(R.id.gnbShuffleButton).performClick();
		Host.next(LoginPopupActivity.class);

		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		root.findViewById(R.id.gnbShuffleButton).performClick();
		// Once logged in, shuffle opens an item detail whose title fills in later, after it loads
		// from the server.
		ItemDetailActivity detail = shown(root, ItemDetailActivity.class);
		Host.idleUntil(() -> text(detail, R.id.textView_item_title).length() > 0);
	}

	@Test
	public void theRightMenuOpensACategoryGalleryThatRefreshes() {
		int me = server.addUser(name);
		// The item goes into category 11, the category the menu path below leads to, so the
		// gallery has this test's item in it.
		server.postItem(me, "Figure " + name, 11);
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.slideButton_category).performClick();
		ExpandableListView menu = (ExpandableListView) root.findViewById(R.id.categoryList);
		// settle lets the expandable list lay out its groups; child only searches rows that are
		// laid out.
		settle();
		// The first click expands the group, and the second opens its subcategory.
		child(menu, "Figures").performClick();
		settle();
		child(menu, "Action figures").performClick();
		ItemGalleryActivity gallery = shown(root, ItemGalleryActivity.class);
		// The title bar shows the chosen subcategory.
		assertEquals("Action figures", ((TextView) root.findViewById(R.id.textView_gnb_title)).getText().toString());
		PullToRefreshListView pull = (PullToRefreshListView) gallery.getView().findViewById(R.id.item_gallery_listView);
		ListView list = pull.getRefreshableView();
		Host.idleUntil(() -> list.getAdapter() != null && Host.texts(list).contains("Figure " + name));

		server.postItem(me, "Fresh figure", 11);
		// A pull on the gallery fetches the item posted after it opened.
		pullDown(pull);
		Host.idleUntil(() -> Host.texts(list).contains("Fresh figure"));
		child(list, "Fresh figure").performClick();
		detailOf(root, "Fresh figure");
	}

	@Test
	public void anInterestKeywordOpensAGridOfMatchingItems() {
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.slideButton_category).performClick();
		ExpandableListView menu = (ExpandableListView) root.findViewById(R.id.categoryList);
		settle();
		// The interest keywords sit at the bottom of the menu, so the menu is scrolled to its last
		// entry before child looks for a keyword row.
		menu.setSelection(menu.getCount() - 1);
		settle();
		child(menu, "robot").performClick();
		GridGalleryFragment grid = shown(root, GridGalleryFragment.class);
		ListView list = ((PullToRefreshListView) grid.getView().findViewById(R.id.item_gallery_listView)).getRefreshableView();
		Host.idleUntil(() -> list.getAdapter() != null && rowsOf(list) > 0);
		settle();
		// findViewById returns the first match in the list, which is the first image of the first
		// grid row.
		list.findViewById(R.id.itemGallery_imageView_1).performClick();
		Host.idleUntil(() -> center(root) instanceof ItemDetailActivity);
		// The item text is compared in lower case, so "robot" is found whatever its case on
		// screen.
		String shown = Host.texts(shown(root, ItemDetailActivity.class).getView()).toLowerCase();
		assertTrue(shown, shown.contains("robot"));
	}

	@Test
	public void theHallOfFameListsThePicksByDate() {
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.slideButton_category).performClick();
		root.findViewById(R.id.hallOfFameIcon).performClick();
		HallOfFameFragment fame = shown(root, HallOfFameFragment.class);
		ListView list = (ListView) fame.getView().findViewById(R.id.hallOfFameList);
		// The condition waits for at least two rows of picks from the seed data.
		Host.idleUntil(() -> list.getAdapter() != null && rowsOf(list) >= 2);
		settle();
		View pick = child(list, "Red robot");
		// The pick's row shows its date header.
		assertEquals(View.VISIBLE, pick.findViewById(R.id.hallOffameDateTitleWrapper).getVisibility());
		pick.findViewById(R.id.hallOfFameItemImageView).performClick();
		detailOf(root, "Red robot");
	}

	@Test
	public void itemDetailShowsTheItemAndItsPhotosInTheViewerWithCaptions() {
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = redRobot(root);
		String shown = Host.texts(detail.getView());
		// Each of these values belongs to the seed item "Red robot" and must appear somewhere in
		// the detail's text.
		for (String part : new String[] {"toymaster", "Red robot", "9.0", "Robotech", "Red Robot RX-1", "2014-12-24", "Toy Mall", "35000",
				"My first robot figure.", "robot"}) {
			assertTrue(part + " in " + shown, shown.contains(part));
		}

		// The two extra strings are the captions of the item's two photos; the second is empty, so
		// it gets no caption.
		int item = server.postItem(server.addUser(name), "Captioned toy", 3, "The front", "");
		ItemDetailActivity captioned = open(root, item, "Captioned toy");
		ViewPager pager = (ViewPager) captioned.getView().findViewById(R.id.pager);
		// One pager child per photo.
		assertEquals(2, pager.getChildCount());
		pager.findViewWithTag("detailImage").performClick();
		DetailImagesActivity viewer = Host.next(DetailImagesActivity.class);
		TextView caption = (TextView) viewer.findViewById(R.id.detail_images_caption);
		assertEquals("The front", caption.getText().toString());
		((ViewPager) viewer.findViewById(R.id.detail_images_pager)).setCurrentItem(1);
		// Paging to the second photo, whose caption is empty, hides the whole caption wrapper.
		assertEquals(View.GONE, viewer.findViewById(R.id.captionWrapper).getVisibility());
		viewer.onBackPressed();
		// The viewer's result is handed to the root by hand; it carries the page the viewer ended
		// on, so the detail's pager follows it to page 1.
		shadowOf(root).receiveResult(startedForResult(root), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void itemDetailLeadsToItsWriterTagBrandAndSimilarItems() {
		// Posted in the same category as "Red robot" before home opens, so it can show among the
		// similar items.
		server.postItem(server.addUser(name), "Similar robot", 11);
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = redRobot(root);

		detail.getView().findViewById(R.id.textView_user_name).performClick();
		shown(root, UserInfoActivity.class);
		// Back returns to the detail; detailOf is called again each time because the detail shown
		// after back may be a new fragment instance.
		root.onBackPressed();

		detail = detailOf(root, "Red robot");
		// button matches a TextView whose whole text is "robot", which is the tag, not the title
		// "Red robot".
		button(detail.getView(), "robot").performClick();
		GridGalleryFragment tag = shown(root, GridGalleryFragment.class);
		Host.idleUntil(() -> Host.texts(tag.getView()).contains("New robot line"));
		root.onBackPressed();

		detail = detailOf(root, "Red robot");
		detail.getView().findViewById(R.id.brandSearch).performClick();
		GridGalleryFragment brand = shown(root, GridGalleryFragment.class);
		ListView grid = ((PullToRefreshListView) brand.getView().findViewById(R.id.item_gallery_listView)).getRefreshableView();
		// The brand gallery must show at least one item row beyond its header and footer.
		Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > grid.getHeaderViewsCount() + grid.getFooterViewsCount());
		root.onBackPressed();

		ItemDetailActivity last = detailOf(root, "Red robot");
		ViewGroup similar = (ViewGroup) last.getView().findViewById(R.id.recommendItemList);
		Host.idleUntil(() -> Host.texts(similar).contains("Similar robot"));
		settle();
		child(similar, "Similar robot").performClick();
		// center must first change away from this detail; the new detail's title is then checked
		// by detailOf.
		Host.idleUntil(() -> center(root) != last);
		detailOf(root, "Similar robot");
	}

	@Test
	public void likingAnItemCountsItAndListsMeAmongItsLikers() {
		int item = server.postItem(server.addUser(name + "w"), "Likeable toy", 3);
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = open(root, item, "Likeable toy");
		// Liking while logged out opens the login popup.
		detail.getView().findViewById(R.id.likeItemIcon).performClick();
		Host.next(LoginPopupActivity.class);

		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		// The item is opened again after logging in, so the detail loads for the logged-in user.
		detail = open(root, item, "Likeable toy");
		TextView count = (TextView) detail.getView().findViewById(R.id.likeItemCount);
		detail.getView().findViewById(R.id.likeItemIcon).performClick();
		assertEquals("You like this!", Host.texts(ShadowToast.getLatestToast().getView()).trim());
		// The toast appears at once, while the count only changes after the server replies.
		Host.idleUntil(() -> count.getText().toString().equals("1"));

		// Tapping the count icon lists the users who like the item.
		detail.getView().findViewById(R.id.likeItemCountIcon).performClick();
		UserListFragment likers = shown(root, UserListFragment.class);
		Host.idleUntil(() -> Host.texts(likers.getView()).contains(name));
		root.onBackPressed();

		ItemDetailActivity again = detailOf(root, "Likeable toy");
		TextView recount = (TextView) again.getView().findViewById(R.id.likeItemCount);
		Host.idleUntil(() -> recount.getText().toString().equals("1"));
		ImageView icon = (ImageView) again.getView().findViewById(R.id.likeItemIcon);
		// getCurrent() resolves a state-list drawable to the drawable it is currently showing;
		// btn_good_d marks the liked state once the detail has reloaded.
		Host.idleUntil(() -> shadowOf(icon.getDrawable().getCurrent()).getCreatedFromResId() == R.drawable.btn_good_d);
		Drawable liked = icon.getDrawable();
		icon.performClick();
		// A second tap unlikes the item: the icon gets a different drawable, and the count falls
		// back to 0.
		assertNotSame(liked, icon.getDrawable());
		Host.idleUntil(() -> recount.getText().toString().equals("0"));
	}

	@Test
	public void reportingAnItemAsksFirstThenThanks() {
		int item = server.postItem(server.addUser(name + "w"), "Reported toy", 3);
		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		open(root, item, "Reported toy").getView().findViewById(R.id.reportButton).performClick();
		// The report button asks for confirmation in an alert dialog; only the positive button
		// sends the report.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> "Thank you. Your report has been sent.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsArePostedWithMentionsRepliedDeletedAndReported() {
		String writer = name + "w";
		int item = server.postItem(server.addUser(writer), "Talked-about toy", 3);
		// The writer's comment gives the list one row before the logged-in user says anything.
		server.comment(server.userId(writer), "item", item, "Ask me anything");
		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = open(root, item, "Talked-about toy");
		ListView comments = (ListView) detail.getView().findViewById(R.id.listView_comment);
		EditText input = (EditText) detail.getView().findViewById(R.id.commentInput);
		View submit = detail.getView().findViewById(R.id.commentSubmit);
		Host.idleUntil(() -> commentsShown(comments).contains("Ask me anything"));

		// Submitting an empty input adds no comment, so the list still has one row.
		submit.performClick();
		settle();
		assertEquals(1, rowsOf(comments));

		// Typing "@" plus the user's name brings up the mention list; both name and name + "w"
		// start with that text, which is why exactly 2 rows appear.
		input.setText("Nice one @" + name);
		ListView tagnames = (ListView) detail.getView().findViewById(R.id.tagnameListView);
		Host.idleUntil(() -> tagnames.getVisibility() == View.VISIBLE && rowsOf(tagnames) == 2);
		settle();
		child(tagnames, writer).findViewById(R.id.itemUserListRoot).performClick();
		// Picking the writer replaces the partial mention with the writer's full name and a
		// trailing space.
		assertEquals("Nice one @" + writer + " ", input.getText().toString());
		submit.performClick();
		Host.idleUntil(() -> commentsShown(comments).contains("Nice one @" + writer) && rowsOf(comments) == 2);
		// The comment count in the header follows the two rows.
		assertEquals("2", ((TextView) detail.getView().findViewById(R.id.commentCount)).getText().toString());

		// commentsShown is called here for its scroll, so that the rows child searches are laid
		// out.
		commentsShown(comments);
		View theirs = child(comments, "Ask me anything");
		// The slide wrapper reveals the row's reply, delete and report buttons.
		theirs.findViewById(R.id.replySlideButtonWrapper).performClick();
		theirs.findViewById(R.id.replyButton).performClick();
		// Reply fills the input with a mention of the comment's author.
		assertEquals("@" + writer + " ", input.getText().toString());
		input.append("thanks");
		submit.performClick();
		Host.idleUntil(() -> rowsOf(comments) == 3);
		settle();

		commentsShown(comments);
		// "Nice one" is the logged-in user's own comment, so it shows delete but not report.
		View mine = child(comments, "Nice one");
		mine.findViewById(R.id.replySlideButtonWrapper).performClick();
		assertEquals(View.GONE, mine.findViewById(R.id.reportButton).getVisibility());
		mine.findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming the delete, the list is back to two rows and the deleted text is gone.
		Host.idleUntil(() -> rowsOf(comments) == 2 && !commentsShown(comments).contains("Nice one"));

		commentsShown(comments);
		theirs = child(comments, "Ask me anything");
		theirs.findViewById(R.id.replySlideButtonWrapper).performClick();
		// Another user's comment shows report but not delete.
		assertEquals(View.GONE, theirs.findViewById(R.id.deleteButton).getVisibility());
		theirs.findViewById(R.id.reportButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> "Thank you. Your report has been sent.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsCarryAPhotoOrOneOfMyItemsAndCommentLikesListTheLikers() throws Exception {
		String writer = name + "w";
		int item = server.postItem(server.addUser(writer), "Photographed toy", 3);
		server.comment(server.userId(writer), "item", item, "Show me yours");
		server.postItem(server.addUser(name), "My own toy", 3);
		Host.logIn(name + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = open(root, item, "Photographed toy");
		ListView comments = (ListView) detail.getView().findViewById(R.id.listView_comment);
		EditText input = (EditText) detail.getView().findViewById(R.id.commentInput);
		Host.idleUntil(() -> commentsShown(comments).contains("Show me yours"));

		View theirs = child(comments, "Show me yours");
		// Liking a comment raises its own like count.
		theirs.findViewById(R.id.TextView_like).performClick();
		Host.idleUntil(() -> "1".equals(((TextView) theirs.findViewById(R.id.TextView_like_count)).getText().toString()));
		theirs.findViewById(R.id.likeCountStarLayout).performClick();
		UserListFragment likers = shown(root, UserListFragment.class);
		Host.idleUntil(() -> Host.texts(likers.getView()).contains(name));
		root.onBackPressed();

		// The detail and its input are looked up again after back, since the fragment shown may be
		// a new instance.
		detail = detailOf(root, "Photographed toy");
		ListView list = (ListView) detail.getView().findViewById(R.id.listView_comment);
		input = (EditText) detail.getView().findViewById(R.id.commentInput);
		detail.getView().findViewById(R.id.item_detail_outer_reply_add_photo_ll).performClick();
		detail.getView().findViewById(R.id.item_detail_outer_reply_add_photo_device_tv).performClick();
		// Adding a photo from the device asks another app for content through a started-for-result
		// intent.
		Intent pick = startedForResult(root);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri image = Uri.parse("content://com.example.gallery/images/7");
		File file = File.createTempFile("toy", ".jpg");
		// The content resolver gets three bytes for the image's content URI, and a cursor that
		// claims a first row and returns the temp file's path for any column, so the chosen image
		// resolves to a real file.
		shadowOf(root.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(root.getContentResolver()).setCursor(image, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return file.getPath();
			}

			@Override
			public void close() {
			}
		});
		// The picker's answer is handed to the root, which passes results on to the screens it
		// hosts.
		shadowOf(root).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		input.setText("Here is mine");
		detail.getView().findViewById(R.id.commentSubmit).performClick();
		Host.idleUntil(() -> commentsShown(list).contains("Here is mine"));
		View photo = child(list, "Here is mine");
		assertEquals(View.VISIBLE, photo.findViewById(R.id.imageView_linked_photo).getVisibility());
		// A photo from the device shows the photo but no linked-item indicator.
		assertEquals(View.GONE, photo.findViewById(R.id.linkedItemIndicator).getVisibility());

		detail.getView().findViewById(R.id.item_detail_outer_reply_add_photo_ll).performClick();
		detail.getView().findViewById(R.id.item_detail_outer_reply_add_photo_my_item_tv).performClick();
		pick = startedForResult(root);
		// Picking from "my items" opens a gallery of the user's own items; it holds exactly one
		// row because this user posted only "My own toy".
		ItemGalleryForPickPhotoActivity gallery = Host.next(ItemGalleryForPickPhotoActivity.class);
		ListView mine = (ListView) gallery.findViewById(R.id.item_gallery_listView);
		Host.idleUntil(() -> mine.getAdapter() != null && rowsOf(mine) == 1);
		settle();
		mine.findViewById(R.id.itemGallery_imageView_1).performClick();
		// The gallery's result is handed back by hand, like the device photo.
		shadowOf(root).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		input.setText("And my toy");
		detail.getView().findViewById(R.id.commentSubmit).performClick();
		Host.idleUntil(() -> commentsShown(list).contains("And my toy"));
		// A comment made with one of the user's items shows the linked-item indicator.
		assertEquals(View.VISIBLE, child(list, "And my toy").findViewById(R.id.linkedItemIndicator).getVisibility());
	}

	@Test
	public void sharingAnItemHandsItsLinkToKakaoLineMailAndOtherApps() {
		int item = server.postItem(server.addUser(name + "w"), "Shared toy", 3);
		// Every share target must carry this web link to the item.
		String link = server.baseUrl() + "/web/item/" + item;
		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = open(root, item, "Shared toy");

		// shareTo returns the intent each share row hands to another app; the expected strings
		// show how each target builds its text from the item name, the link and the user's name.
		Intent kakao = shareTo(detail, R.id.layout_Share02);
		assertEquals("kakaolink://sendurl?msg=Take a look at \"Shared toy\" on Toytaku!&url=" + link
				+ "&appid=kr.cysavik.toytaku.android&appver=1.0&appname=Toytaku", kakao.getDataString());
		assertEquals("line://msg/text/[Toytaku] Shared toy\n" + link, shareTo(detail, R.id.lineShareWrapper).getDataString());
		String message = name + " wants to show you \"Shared toy\" on Toytaku.\n" + link;
		Intent mail = shareTo(detail, R.id.layout_Share03);
		assertEquals("mailto:", mail.getDataString());
		assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
		Intent other = shareTo(detail, R.id.layout_Share04);
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertEquals("A toy on Toytaku", other.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(message, other.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// can take a started intent, so the mail share fails and the app shows its error title in
		// a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shareTo(detail, R.id.layout_Share03);
		assertEquals(root.getString(R.string.ALERT_VIEW_ERROR_TITLE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingACollectionNamesTheCollection() {
		int me = server.addUser(name);
		int item = server.postItem(me, "Shelf toy", 3);
		Host.logIn(name + "@example.com", "password");
		// The listener writes into a one-element array because code in an anonymous class cannot
		// assign to a local variable.
		ZibitCollection[] made = new ZibitCollection[1];
		new ZibitAPI().collectionPost("Shelf", "#000000", 0, Arrays.asList(item), new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				made[0] = resultSet.info.collection;
			}
		});
		// The collection is created through the app's API before home opens, so the profile lists
		// it.
		Host.idleUntil(() -> made[0] != null);
		RootFragmentActivity root = Host.home();
		root.findViewById(R.id.userProfileWrapper).performClick();
		UserInfoActivity profile = shown(root, UserInfoActivity.class);
		Host.idleUntil(() -> button(profile.getView(), "Shelf") != null);
		View tapped = button(profile.getView(), "Shelf");
		// The label itself may have no click listener, so the walk climbs to the first ancestor
		// that has one.
		while (!tapped.hasOnClickListeners()) {
			tapped = (View) tapped.getParent();
		}
		tapped.performClick();
		CollectionDetailFragment shelf = shown(root, CollectionDetailFragment.class);
		shelf.getView().findViewById(R.id.collectionShareButton).performClick();
		Host.next(SharePopupActivity.class).findViewById(R.id.layout_Share03).performClick();
		// The third share row starts a mail intent whose subject and text name the collection and
		// carry its web link.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("A toy collection on Toytaku", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(name + " wants to show you the collection \"Shelf\" on Toytaku.\n" + server.baseUrl() + "/web/collection/" + made[0].id,
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharingOnFacebookLinksTheAccountAndOpensTheFeedDialog() {
		int item = server.postItem(server.addUser(name + "w"), "Facebook toy", 3);
		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		// The Facebook session gets a test access token, and the feed dialog is given a result
		// bundle with a post id, so no real sign-in or dialog is needed.
		Session.setTestAccessToken("fb-" + name);
		Bundle posted = new Bundle();
		posted.putString("post_id", "fb-post-1");
		WebDialog.setTestResult(posted);
		RootFragmentActivity root = Host.home();
		open(root, item, "Facebook toy").getView().findViewById(R.id.shareItemIcon).performClick();
		SharePopupActivity popup = Host.next(SharePopupActivity.class);
		popup.findViewById(R.id.layout_Share00).performClick();
		// Linking the account stores the Facebook name in the app's account preferences; the
		// condition waits for it to match this test's user.
		Host.idleUntil(() -> name.equals(ZibitPref.getInstance().account.facebookName));
		assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());
		// A successful share closes the popup.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void sharingOnTwitterSignsInThenTweetsTheEditedText() throws Exception {
		int item = server.postItem(server.addUser(name + "w"), "Tweeted toy", 3);
		server.addUser(name);
		Host.logIn(name + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		ItemDetailActivity detail = open(root, item, "Tweeted toy");
		detail.getView().findViewById(R.id.shareItemIcon).performClick();
		SharePopupActivity popup = Host.next(SharePopupActivity.class);
		popup.findViewById(R.id.layout_Share01).performClick();
		ShareEditorActivity editor = Host.next(ShareEditorActivity.class);
		EditText text = (EditText) editor.findViewById(R.id.editText_share_content);
		String tweet = "Tweeted toy " + server.baseUrl() + "/web/item/" + item + " Look!";
		// The editor is filled with the item name and link followed by a space, and the test
		// appends "Look!" to get the full tweet.
		assertEquals(tweet.replace("Look!", ""), text.getText().toString());
		text.append("Look!");
		editor.findViewById(R.id.btn_share_submit).performClick();

		// The remainder keeps the screen name to at most six digits after "tw".
		String screenName = "tw" + System.nanoTime() % 1000000;
		signInAtTwitter(screenName);
		Host.idleUntil(() -> "Shared on Twitter.".equals(ShadowToast.getTextOfLatestToast()));
		// The server records each tweet it receives; the last one must carry the screen name that
		// signed in and the edited text.
		StubServer.Tweet last = server.tweets().get(server.tweets().size() - 1);
		assertEquals(screenName + ": " + tweet, last.screenName() + ": " + last.text());
		// The editor's result reaches the popup by hand, and the popup then finishes.
		shadowOf(popup).receiveResult(startedForResult(popup), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(popup.isFinishing());

		// A sign-in that Twitter no longer takes: the tweet fails, says so, and the text stays.
		editor.getSharedPreferences("NXSNS", 0).edit().putString("twitter_accessToken", "1001-revoked").commit();
		detail.getView().findViewById(R.id.shareItemIcon).performClick();
		Host.next(SharePopupActivity.class).findViewById(R.id.layout_Share01).performClick();
		ShareEditorActivity again = Host.next(ShareEditorActivity.class);
		again.findViewById(R.id.btn_share_submit).performClick();
		Host.idleUntil(() -> "updateStatus failed".equals(ShadowToast.getTextOfLatestToast()));
		// A failed tweet leaves the editor open with its text.
		assertFalse(again.isFinishing());
	}

	@Test
	public void searchHandsBackItsKeywordItemsAndUsersAndBackReturnsToIt() {
		int me = server.addUser(name);
		// The item's name contains the keyword, so the search finds both the user and the item.
		server.postItem(me, name + " figure", 3);
		RootFragmentActivity root = Host.home();
		SearchPopupActivity popup = search(root, name);
		ListView results = (ListView) popup.findViewById(R.id.listView_search);
		Host.idleUntil(() -> Host.texts(results).contains(name));

		// The gallery button hands the keyword search back to the root as a grid with one matching
		// item.
		results.findViewById(R.id.button_gallery).performClick();
		GridGalleryFragment gallery = handedBack(root, GridGalleryFragment.class);
		ListView grid = ((PullToRefreshListView) gallery.getView().findViewById(R.id.item_gallery_listView)).getRefreshableView();
		Host.idleUntil(() -> grid.getAdapter() != null && rowsOf(grid) == 1);
		backToSearch(root, popup);

		// Position 1 scrolls the result list to the item row before its image is looked up.
		results.setSelection(1);
		settle();
		results.findViewById(R.id.ImageView01).performClick();
		handedBack(root, ItemDetailActivity.class);
		detailOf(root, name + " figure");
		backToSearch(root, popup);

		// The row showing the user's name opens that user's profile.
		child(results, name).performClick();
		handedBack(root, UserInfoActivity.class);
	}

	@Test
	public void searchHandsBackAMediaAndTheMediaSearch() {
		RootFragmentActivity root = Host.home();
		SearchPopupActivity popup = search(root, "robot");
		ListView results = (ListView) popup.findViewById(R.id.listView_search);
		Host.idleUntil(() -> Host.texts(results).contains("New robot line"));

		// A media result opens in a web fragment.
		results.findViewById(R.id.mediaWrapper).performClick();
		handedBack(root, ZibitDispatchUtil.EventWebFragment.class);
		backToSearch(root, popup);

		// The more button opens the full media search for the keyword.
		results.findViewById(R.id.resultMoreButton).performClick();
		MediaSearchResultFragment medias = handedBack(root, MediaSearchResultFragment.class);
		Host.idleUntil(() -> Host.texts(medias.getView()).contains("New robot line"));
	}

	/** A finger pulling the list down from its top, as far as a refresh needs. */
	private static void pullDown(View view) {
		// Every event shares the same down time t, so the list treats them as one gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves run from y = 20 to y = 400 in steps of 20, twenty moves in all, each stamped y
		// milliseconds after the down event.
		for (int y = 20; y <= 400; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		// Lifting at y = 400, 390 pixels below the first touch, ends the pull.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The right menu's search bar, a keyword and the enter key; the popup covers the root. */
	private static SearchPopupActivity search(RootFragmentActivity root, String keyword) {
		root.findViewById(R.id.slideButton_category).performClick();
		root.findViewById(R.id.LinearLayout_search_popup).performClick();
		SearchPopupActivity popup = Host.next(SearchPopupActivity.class);
		// On a device the popup covering the root would pause it; here the pause is done by hand.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(root);
		EditText field = (EditText) popup.findViewById(R.id.editText_search);
		field.setText(keyword);
		// Only a key-down event is sent; the field starts the search on the enter key.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		return popup;
	}

	/** A result brings the root to the front (REORDER_TO_FRONT), whose right menu opens it. */
	private static <T extends Fragment> T handedBack(RootFragmentActivity root, Class<T> type) {
		// The result must start the root again, and the root receives that intent through
		// onNewIntent and then onResume, as a reordered activity would.
		Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RootFragmentActivity.class.getName(), front.getComponent().getClassName());
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(root, front);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(root);
		return shown(root, type);
	}

	/** Back on a result brings the popup to the front again. */
	private static void backToSearch(RootFragmentActivity root, SearchPopupActivity popup) {
		// Back on the result must start the search popup again; the root is paused and the popup
		// receives the intent as a new one.
		root.onBackPressed();
		Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SearchPopupActivity.class.getName(), front.getComponent().getClassName());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(root);
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(popup, front);
		settle();
	}

	/**
	 * In the app's Twitter dialog, the user signs in at the Twitter stand-in's page (as its form
	 * sends it), which leads the web view to the app's callback.
	 */
	private static void signInAtTwitter(String screenName) throws Exception {
		Dialog[] auth = new Dialog[1];
		Host.idleUntil(() -> {
			// Every shown dialog is scanned, and the last Twitter auth dialog found wins; the
			// array is needed because the lambda cannot assign to a local.
			ShadowDialog.getShownDialogs().forEach(d -> auth[0] = d instanceof GZSnsTwitterAuthDialog ? d : auth[0]);
			return auth[0] != null;
		});
		WebView web = find(auth[0].getWindow().getDecorView(), WebView.class);
		// The condition waits until the dialog's web view has loaded a page from the test server,
		// whose address the sign-in form posts to.
		Host.idleUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(Host.server().baseUrl()));
		// The appended parameter assumes the loaded address already has a query string; the page
		// is then fetched directly over HTTP.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + screenName).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// (?s) lets the pattern span lines; it keeps the value after "url=" up to the next
			// quote and unescapes &amp;, so a page holding url=cb?a=1&amp;b=2" gives cb?a=1&b=2.
			// If nothing matches, the whole page is passed on unchanged.
			shadowOf(web).getWebViewClient().onPageStarted(web, page.replaceFirst("(?s).*url=([^\"]*)\".*", "$1").replace("&amp;", "&"), null);
		}
	}

	/**
	 * Depth-first search in child order; returns the view itself if it matches, else the first
	 * matching descendant, else null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps share on the item, then this row of the share popup; returns what it asked another app to do. */
	private static Intent shareTo(ItemDetailActivity detail, int row) {
		detail.getView().findViewById(R.id.shareItemIcon).performClick();
		SharePopupActivity popup = Host.next(SharePopupActivity.class);
		popup.findViewById(row).performClick();
		// The intent the chosen row started for another app, taken from the application's queue of
		// started activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The last intent that the screens of the root started for a result. */
	private static Intent startedForResult(Activity root) {
		Intent last = null;
		// The queue is drained, and the last entry with a request code of 0 or more is kept; the
		// method returns null if none qualifies.
		for (ShadowActivity.IntentForResult i = shadowOf(root).getNextStartedActivityForResult(); i != null; i = shadowOf(root).getNextStartedActivityForResult()) {
			last = i.requestCode >= 0 ? i.intent : last;
		}
		return last;
	}

	/** Scrolls past the item to its comments and reads them. */
	private static String commentsShown(ListView list) {
		// The item detail is the list's headers, so selecting the last header scrolls to where the
		// comments begin.
		list.setSelection(list.getHeaderViewsCount() - 1);
		settle();
		return Host.texts(list);
	}

	private static int rowsOf(ListView list) {
		// Only the adapter's data rows count; for example, 5 entries with 1 header and 1 footer
		// give 3.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Opens the item as a link to it does (toytaku://item/ID). */
	private static ItemDetailActivity open(RootFragmentActivity root, int item, String itemName) {
		// The fragment shown before the dispatch is kept, so the wait can tell when a new one has
		// replaced it.
		Fragment before = center(root);
		ZibitDispatchUtil.dispatch(root, "toytaku://item/" + item);
		Host.idleUntil(() -> center(root) != before);
		return detailOf(root, itemName);
	}

	/** Home's first pick is the seed's "Red robot". */
	private static ItemDetailActivity redRobot(RootFragmentActivity root) {
		View pick = root.findViewById(R.id.zibitPickImage1Wrapper);
		// The pick wrapper stays hidden until the home data has loaded.
		Host.idleUntil(() -> pick.getVisibility() == View.VISIBLE);
		pick.performClick();
		return detailOf(root, "Red robot");
	}

	private static ItemDetailActivity detailOf(RootFragmentActivity root, String itemName) {
		// The view is checked for null first, because text dereferences it.
		Host.idleUntil(() -> center(root) instanceof ItemDetailActivity && center(root).getView() != null
				&& text(center(root), R.id.textView_item_title).equals(itemName));
		settle();
		return (ItemDetailActivity) center(root);
	}

	/** The direct child of a list that shows this text. */
	private static View child(ViewGroup list, String shown) {
		// Only the direct children are searched, which are just the rows currently laid out; rows
		// scrolled out of view are missed.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(shown)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists everything the list shows.
		throw new AssertionError(shown + " not in " + Host.texts(list));
	}

	private static View button(View root, String label) {
		// Matches the whole text exactly, depth first; a Button is also a TextView, so buttons
		// match too. Returns null when nothing matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Reads the adapter's items rather than views, so items off screen count too; header and
		// footer entries that are not items are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ZibitItem) {
				sb.append(((ZibitItem) list.getAdapter().getItem(i)).name).append('\n');
			}
		}
		return sb.toString();
	}

	private static String text(Fragment fragment, int id) {
		// Throws if the fragment has no view or the id is not a TextView.
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** Lets layout passes run (frames are due on the clock), without drawing. */
	private static void settle() {
		// Ten steps of 20 ms advance the main looper by 200 ms, so pending frames and posted tasks
		// run.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static <T extends Fragment> T shown(RootFragmentActivity root, Class<T> type) {
		// The fragment needs a view as well as the right type, because callers look up views in it
		// right away.
		Host.idleUntil(() -> type.isInstance(center(root)) && center(root).getView() != null);
		settle();
		return type.cast(center(root));
	}

	private static Fragment center(RootFragmentActivity root) {
		// The fragment in the root's center container, or null if none is attached there.
		return root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment);
	}

}
