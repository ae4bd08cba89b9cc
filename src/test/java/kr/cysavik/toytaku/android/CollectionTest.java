/*
 * Drives a collection folder through its whole life in Robolectric against a stub server, all
 * within one test method. A user with three posted items creates a titled, coloured folder, picks
 * items and a cover photo, then reopens it from the profile. The test then shares it, renames it
 * and drops an item, and finally deletes it. Each step acts on whatever screen the previous step
 * brought up, so the steps depend on their order: every lookup of CollectionDetailFragment or
 * UserInfoActivity through centre reads what root shows at that moment. message reads the text of
 * the latest alert dialog.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.PeopleTest.centre;
import static kr.cysavik.toytaku.android.PeopleTest.find;
import static kr.cysavik.toytaku.android.PeopleTest.logInHome;
import static kr.cysavik.toytaku.android.PeopleTest.tap;
import static kr.cysavik.toytaku.android.PeopleTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import kr.cysavik.toytaku.android.protocol.ZibitCollection;

import stubserver.StubServer;

/** Collections: new folder, items and cover, open, edit, share, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CollectionTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void makeOpenEditShareAndDeleteAFolder() throws Exception {
		StubServer server = Host.server();
		String name = unique("col");
		// Three items for this user: the post screen's grid is later expected to hold exactly
		// these three children.
		int me = server.addUser(name);
		server.postItem(me, "Robot A", 12);
		server.postItem(me, "Robot B", 12);
		server.postItem(me, "Car C", 22);
		RootFragmentActivity root = logInHome(name);
		root.findViewById(R.id.userProfileWrapper).performClick();
		// The profile header opens the user's own profile, and the "New collection" entry there
		// starts the title screen.
		tap(centre(root, UserInfoActivity.class).getView(), "New collection");

		CollectionFolderTitleInputActivity title = Host.next(CollectionFolderTitleInputActivity.class);
		// OK with an empty title must not move on; the toast text is the only check.
		title.findViewById(R.id.okButton).performClick();
		assertEquals("Please enter a collection name.", ShadowToast.getTextOfLatestToast());
		((EditText) title.findViewById(R.id.folderTitleInput)).setText("Robots");
		// The second colour swatch is the one the share intent later reports as nameColor #37b6ff.
		title.findViewById(R.id.colorSelector2Wrapper).performClick();
		title.findViewById(R.id.okButton).performClick();
		// A valid title finishes this screen, which hands over to the CollectionPostActivity taken
		// next.
		assertTrue(title.isFinishing());

		CollectionPostActivity post = Host.next(CollectionPostActivity.class);
		assertEquals("Robots", ((TextView) post.findViewById(R.id.folderTitle)).getText().toString());
		GridView grid = (GridView) post.findViewById(R.id.collectionItemGridView);
		// The grid fills asynchronously from the stub server, so the test waits until all three
		// items are laid out.
		Host.idleUntil(() -> grid.getChildCount() == 3);
		post.findViewById(R.id.okButton).performClick();
		// OK with nothing selected raises an alert dialog instead of saving.
		assertEquals("Please select at least one item.", message());
		// Selects two items: index 1 by its check box and index 2 by its thumbnail, which is why
		// the detail screen counts 2.
		grid.getChildAt(1).findViewById(R.id.itemCheckBox).performClick();
		grid.getChildAt(2).findViewById(R.id.thumbImage).performClick();
		// Cover change: the first entry of the dialog's list is chosen, and AccountTest.albumPhoto
		// answers the photo request; the shared cover is later expected to be 1024 wide.
		post.findViewById(R.id.folderEditImage).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		AccountTest.albumPhoto(post);
		post.findViewById(R.id.okButton).performClick();
		Host.idleUntil(post::isFinishing);

		CollectionDetailFragment detail = centre(root, CollectionDetailFragment.class);
		assertEquals("Robots", ((TextView) detail.getView().findViewById(R.id.folderTitle)).getText().toString());
		assertEquals(2, ((GridView) detail.getView().findViewById(R.id.collectionItemGridView)).getAdapter().getCount());

		// The first header tap shows a profile that already lists Robots; it is kept as earlier so
		// the back-navigation check at the end can return to it.
		root.findViewById(R.id.userProfileWrapper).performClick();
		UserInfoActivity earlier = centre(root, UserInfoActivity.class);
		find(earlier.getView(), "Robots");
		root.findViewById(R.id.userProfileWrapper).performClick();
		// The second header tap opens a fresh profile screen, and the wait makes sure it has
		// replaced earlier before its Robots entry is tapped.
		Host.idleUntil(() -> centre(root) != earlier);
		tap(centre(root, UserInfoActivity.class).getView(), "Robots");
		detail = centre(root, CollectionDetailFragment.class);
		GridView items = (GridView) detail.getView().findViewById(R.id.collectionItemGridView);
		Host.idleUntil(() -> items.getAdapter().getCount() == 2);

		detail.getView().findViewById(R.id.collectionShareButton).performClick();
		// Sharing starts SharePopupActivity with the folder as the parcelable "collection" extra,
		// whose name, colour and cover width are checked.
		Intent share = shadowOf(root).getNextStartedActivity();
		assertEquals(SharePopupActivity.class.getName(), share.getComponent().getClassName());
		ZibitCollection shared = share.getParcelableExtra("collection");
		assertEquals("Robots", shared.name);
		assertEquals("#37b6ff", shared.nameColor);
		assertEquals(1024, shared.coverPhoto.width);

		// "Edit" is searched for across the whole window, not only inside the detail fragment's
		// view.
		tap(root.getWindow().getDecorView(), "Edit");
		post = Host.next(CollectionPostActivity.class);
		assertEquals("Edit collection", ((TextView) post.findViewById(R.id.topBarTitle)).getText().toString());
		post.findViewById(R.id.folderTitleEditButton).performClick();
		// The rename screen is started for a result, so the test builds it from the captured
		// intent and later delivers its result to post by hand.
		Intent rename = shadowOf(post).getNextStartedActivity();
		title = Robolectric.buildActivity(CollectionFolderTitleInputActivity.class, rename).setup().get();
		assertEquals("Robots", ((EditText) title.findViewById(R.id.folderTitleInput)).getText().toString());
		((EditText) title.findViewById(R.id.folderTitleInput)).setText("Two robots");
		title.findViewById(R.id.okButton).performClick();
		shadowOf(post).receiveResult(rename, Activity.RESULT_OK, shadowOf(title).getResultIntent());
		GridView picks = (GridView) post.findViewById(R.id.collectionItemGridView);
		Host.idleUntil(() -> picks.getChildCount() == 3);
		// Index 1 was selected before, so this tap leaves one item, as the count of 1 after saving
		// confirms.
		picks.getChildAt(1).findViewById(R.id.itemCheckBox).performClick();
		post.findViewById(R.id.okButton).performClick();
		Host.idleUntil(post::isFinishing);
		detail = centre(root, CollectionDetailFragment.class);
		assertEquals("Two robots", ((TextView) detail.getView().findViewById(R.id.folderTitle)).getText().toString());
		assertEquals(1, ((GridView) detail.getView().findViewById(R.id.collectionItemGridView)).getAdapter().getCount());

		tap(root.getWindow().getDecorView(), "Edit");
		post = Host.next(CollectionPostActivity.class);
		post.findViewById(R.id.folderDeleteButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(post::isFinishing);
		View profile = centre(root, UserInfoActivity.class).getView();
		find(profile, "New collection");
		assertTrue(!Host.texts(profile).contains("Two robots"));

		root.onBackPressed();
		// Going back returns to earlier, whose list still shows the old Robots entry until a pull
		// to refresh reloads it.
		Host.idleUntil(() -> centre(root) == earlier && earlier.getView() != null);
		find(earlier.getView(), "Robots");
		PullToRefreshListView refreshable = (PullToRefreshListView) earlier.getView().findViewById(R.id.userInfoListView);
		LoungeTest.pull(refreshable);
		Host.idleUntil(() -> !refreshable.isRefreshing());
		find(earlier.getView(), "New collection");
		assertTrue(!Host.texts(earlier.getView()).contains("Robots"));
	}

	/**
	 * Reads the message view of the latest alert dialog; the empty-selection warning is checked
	 * through it.
	 */
	private static String message() {
		return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
