/*
 * Robolectric tests of the camera, the photo editor, and posting, editing and deleting an item,
 * run with two shadows: Lens makes auto focus succeed and the shutter hand over a 640×480 JPEG,
 * and Decoder decodes files through streams. fresh registers Media for the MediaStore authority,
 * so the album and picker queries read images that tests write to storage. The activities are
 * driven one at a time: start builds the activity for the next intent the app started, back hands
 * a finishing activity's result to its caller, and reorder sends a REORDER_TO_FRONT intent to an
 * activity already running. Assertions read the photo files behind the post screen, dialog and
 * toast text, and what home shows after a post.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.cysavik.toytaku.android.camera.CameraImageProcessActivity;
import kr.cysavik.toytaku.android.camera.CameraPickerActivity;
import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;

/** The camera and photo editing, posting an item, editing and deleting one's own item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PostTest.Lens.class, PostTest.Decoder.class })
public class PostTest {
	// Set in fresh, so each test gets its own media store with no images.
	private Media media;

	@Before
	public void fresh() {
		Host.fresh();
		// Images and picker results are looked up through this provider once it holds the
		// MediaStore authority.
		media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void aCameraShotAndACroppedAlbumPhotoAreEditedAndHandedToThePost() {
		// The device: one back camera, its sensor turned 90 degrees.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Camera id 0 is back-facing with its sensor set to orientation 90, which the picker
		// reads.
		ShadowCamera.addCameraInfo(0, back);
		logIn("cam");
		RootFragmentActivity root = Host.home();
		ActivityController<CameraPickerActivity> picker = pickFrom(root, "Take a photo", CameraPickerActivity.class);
		// The preview's surface appears, as the window system makes it.
		SurfaceView preview = (SurfaceView) picker.get().findViewById(R.id.camera_picker_preview);
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			// Each callback gets the surface created, then changed to 480 by 640 with format 0, so
			// the picker can start its preview.
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, 0, 480, 640);
		}
		picker.get().findViewById(R.id.camera_picker_button_flash).performClick();
		// The shutter goes through Lens.takePicture, which hands over a red 640×480 JPEG.
		picker.get().findViewById(R.id.camera_picker_button_shutter).performClick();

		ActivityController<CameraImageProcessActivity> process = start(CameraImageProcessActivity.class);
		CameraImageProcessActivity editor = process.get();
		ViewGroup presets = (ViewGroup) editor.findViewById(R.id.camera_image_process_filter_scrollview);
		((ViewGroup) presets.getChildAt(9)).getChildAt(0).performClick();
		editor.findViewById(R.id.camera_image_process_button_sharpen).performClick();
		((SeekBar) editor.findViewById(R.id.camera_image_process_seekbar_sharpen)).setProgress(60);
		editor.findViewById(R.id.camera_image_process_button_sharpen).performClick();
		editor.findViewById(R.id.camera_image_process_button_blur).performClick();
		ViewGroup image = (ViewGroup) editor.findViewById(R.id.camera_image_process_filtered_image_view_frame);
		// The last child of the image frame is drawn on top, so the drag goes to the blur area and
		// not the picture under it.
		press(image.getChildAt(image.getChildCount() - 1), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		editor.findViewById(R.id.camera_image_process_button_blur).performClick();
		editor.findViewById(R.id.camera_image_process_button_vignette).performClick();
		press(editor.findViewById(R.id.camera_image_process_button_original), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		editor.findViewById(R.id.camera_image_process_button_rotate).performClick();
		editor.findViewById(R.id.camera_image_process_button_done).performClick();

		ActivityController<ItemPostActivity> post = start(ItemPostActivity.class);
		// The shot is 640×480, and after the edits the posted file must be 480 pixels on each
		// side.
		assertEquals(480, BitmapFactory.decodeFile(photos(post.get()).get(0)).getHeight());
		assertEquals(480, BitmapFactory.decodeFile(photos(post.get()).get(0)).getWidth());

		// Again from the post screen, through the camera screen's album shortcut and the cropper.
		Uri stored = media.add("album", Color.BLUE);
		post.get().findViewById(R.id.addPhotoKind_btn).performClick();
		choose("Take a photo", post.get());
		// The post screen's choice sends the camera picker that is already running to the front,
		// rather than starting a new one.
		reorder(picker);
		picker.get().findViewById(R.id.camera_picker_button_album).performClick();
		// The album shortcut starts a picker, whose result carries the stored image's URI.
		shadowOf(picker.get()).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(stored));
		ImageCropperActivity cropper = start(ImageCropperActivity.class).get();
		cropper.findViewById(R.id.camera_image_cropper_done).performClick();
		back(cropper, picker.get());
		// After the crop, the picker brings back the editor already running, so the earlier editor
		// instance is reused.
		reorder(process);
		editor.findViewById(R.id.camera_image_process_button_done).performClick();
		reorder(post);
		assertEquals(2, photos(post.get()).size());
		// The 800×600 album image must reach the post as 1024 by 1024.
		assertEquals(1024, BitmapFactory.decodeFile(photos(post.get()).get(1)).getWidth());
		assertEquals(1024, BitmapFactory.decodeFile(photos(post.get()).get(1)).getHeight());
	}

	@Test
	public void anItemWithPhotosAndEveryDetailIsPostedAndOpensOnHome() {
		logIn("poster");
		media.add("front", Color.RED);
		media.add("back", Color.GREEN);
		// Media.insert puts each new row first, so queries list side, then back, then front.
		Uri side = media.add("side", Color.BLUE);
		RootFragmentActivity root = Host.home();
		GridAlbumActivity album = pickFrom(root, "Choose from gallery", GridAlbumActivity.class).get();
		tick(album, 0);
		tick(album, 1);
		assertEquals(View.VISIBLE, album.findViewById(R.id.gridAlbumSelectedCount).getVisibility());
		album.findViewById(R.id.gridAlbumSelectButton).performClick();
		ActivityController<ItemPostActivity> posting = start(ItemPostActivity.class);
		ItemPostActivity post = posting.get();
		assertEquals(2, photos(post).size());
		// Turned sideways, the screen keeps its two photos.
		post = posting.recreate().get();
		assertEquals(2, photos(post).size());

		// A third photo from the system's picker, once the popup has been cancelled.
		post.findViewById(R.id.addPhotoKind_btn).performClick();
		// The popup is cancelled once first, so the second open must still work.
		choose("Cancel", post);
		post.findViewById(R.id.addPhotoKind_btn).performClick();
		choose("Other gallery apps", post);
		// Other gallery apps starts an outside picker, whose result carries the side image's URI;
		// the post screen then sends itself to the front.
		shadowOf(post).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(side));
		reorder(posting);
		assertEquals(3, photos(post).size());

		// Second photo: a caption and made the main photo.
		((ViewGroup) post.findViewById(R.id.item_add_layout)).getChildAt(1).findViewById(R.id.item_image).performClick();
		ItemPostPhotoDetailActivity detail = start(ItemPostPhotoDetailActivity.class).get();
		((TextView) detail.findViewById(R.id.photoCaptionEditText)).setText("The back side");
		detail.findViewById(R.id.photoDetailMainPhotoButton).performClick();
		detail.findViewById(R.id.photoDetailDoneButton).performClick();
		back(detail, post);

		post.findViewById(R.id.categorySelected).performClick();
		CategoryChoiceActivity category = start(CategoryChoiceActivity.class).get();
		tap(category, "Action figures");
		back(category, post);
		assertEquals("Action figures", text(post, R.id.item_result_category_name));

		((TextView) post.findViewById(R.id.name_panel)).setText("Red robot");
		post.findViewById(R.id.nameBoardChange_btn).performClick();
		ItemPostNameplateActivity nameplate = start(ItemPostNameplateActivity.class).get();
		ListView plates = (ListView) nameplate.findViewById(R.id.nameplateChoiceListView);
		Host.idleUntil(() -> plates.getAdapter() != null);
		item(plates, 1);
		// Nameplate 1 is refused with the locked-level alert, its title formatted with level 3;
		// nameplate 0 is then taken.
		assertEquals(post.getString(R.string.ALERT_LOCKED_LEVEL_LIMIT_TITLE, 3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		item(plates, 0);
		back(nameplate, post);

		post.findViewById(R.id.postItemLikeImageLayout).performClick();
		ItemPostLikeActivity like = start(ItemPostLikeActivity.class).get();
		ListView likes = (ListView) like.findViewById(R.id.likeImageListView);
		Host.idleUntil(() -> likes.getAdapter() != null);
		// The list needs a layout pass before getChildAt(0) returns a row.
		frames();
		likes.getChildAt(0).findViewById(R.id.likeImageView1).performClick();
		back(like, post);
		assertEquals("Heart", text(post, R.id.postItemLikeImageTextView));

		post.findViewById(R.id.item_have_btn).performClick();
		((SeekBar) post.findViewById(R.id.post_item_rating_seekbar)).setProgress(45);
		// The rating is progress divided by ten: 45 shows as 4.5.
		assertEquals("4.5", text(post, R.id.post_item_rating_score));

		post.findViewById(R.id.postItemDetailInfoLayout).performClick();
		ItemPostDetailInfoActivity info = start(ItemPostDetailInfoActivity.class).get();
		((TextView) info.findViewById(R.id.postItemDetailInfoPurchaseDateEditText)).setText("2014-05-01");
		((TextView) info.findViewById(R.id.postItemDetailInfoPurchasePriceEditText)).setText("30000");
		info.findViewById(R.id.postItemDetailInfoPurchaseLocationLayout).performClick();
		ItemPostPurchaseLocationSelectActivity place = start(ItemPostPurchaseLocationSelectActivity.class).get();
		((TextView) place.findViewById(R.id.postItemNodeSelectSearchEditText)).setText("toy");
		ListView sellers = (ListView) place.findViewById(R.id.postItemNodeSelectSearchResultListView);
		Host.idleUntil(() -> sellers.getAdapter().getCount() > 0);
		item(sellers, 0);
		back(place, info);
		info.findViewById(R.id.sellerProductSearch).performClick();
		ItemPostSelectSellerProductActivity product = start(ItemPostSelectSellerProductActivity.class).get();
		((TextView) product.findViewById(R.id.sellerProductSearchEditText)).setText("robot");
		Host.idleUntil(() -> Host.texts(product.getWindow().getDecorView()).contains("Red Robot RX-1"));
		tap(product, "Red Robot RX-1");
		back(product, info);
		info.findViewById(R.id.itemPostDetailInfoDoneButton).performClick();
		back(info, post);
		// The summary joins brand, product, place, date and price with middle dots.
		assertEquals("Robotech · Red Robot RX-1 · Toy Mall · 2014-05-01 · 30000", text(post, R.id.postItemDetailInfoTextView));
		// Opened again, the screen shows the chosen product, which can be removed.
		post.findViewById(R.id.postItemDetailInfoLayout).performClick();
		info = start(ItemPostDetailInfoActivity.class).get();
		assertEquals("Red Robot RX-1", text(info, R.id.model));
		info.findViewById(R.id.deleteButton).performClick();
		info.findViewById(R.id.itemPostDetailInfoDoneButton).performClick();
		back(info, post);
		// Removing the product drops both brand and product from the summary.
		assertEquals("Toy Mall · 2014-05-01 · 30000", text(post, R.id.postItemDetailInfoTextView));

		post.findViewById(R.id.postItemDescLayout).performClick();
		WriteActivity write = start(WriteActivity.class).get();
		((TextView) write.findViewById(R.id.write_text_et)).setText("Bought at the fair.");
		write.findViewById(R.id.write_ok_btn).performClick();
		back(write, post);

		post.findViewById(R.id.postItemTagLayout).performClick();
		ItemPostNodeSelectActivity tags = start(ItemPostNodeSelectActivity.class).get();
		ListView browse = (ListView) tags.findViewById(R.id.postItemNodeSelectNodeListView);
		Host.idleUntil(() -> browse.getAdapter().getCount() > 0);
		item(browse, 0);
		TextView search = (TextView) tags.findViewById(R.id.postItemNodeSelectSearchEditText);
		search.setText("vin");
		ListView suggested = (ListView) tags.findViewById(R.id.postItemNodeSelectSearchResultListView);
		Host.idleUntil(() -> suggested.getAdapter().getCount() > 0);
		// A browsed node, a suggestion for the typed letters, and a word committed with Enter make
		// up the three tags checked below.
		item(suggested, 0);
		search.setText("shelf");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		tags.findViewById(R.id.itemPostNodeSelectDoneButton).performClick();
		back(tags, post);
		assertEquals("robot, vintage, shelf", text(post, R.id.postItemTagTextView));

		post.findViewById(R.id.buttonPostDone).performClick();
		// Posting starts the root activity, built fresh here, whose home must show the new item.
		RootFragmentActivity home = start(RootFragmentActivity.class).get();
		Host.idleUntil(() -> Host.texts(home.getWindow().getDecorView()).contains("Bought at the fair."));
		String shown = Host.texts(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Red robot") && shown.contains("shelf"));
	}

	@Test
	public void anItemWhoseMainPhotoWasDeletedIsPostedWithTheOtherPhoto() {
		logIn("mainless");
		media.add("front", Color.RED);
		media.add("back", Color.GREEN);
		RootFragmentActivity root = Host.home();
		GridAlbumActivity album = pickFrom(root, "Choose from gallery", GridAlbumActivity.class).get();
		tick(album, 0);
		tick(album, 1);
		album.findViewById(R.id.gridAlbumSelectButton).performClick();
		ItemPostActivity post = start(ItemPostActivity.class).get();
		((ViewGroup) post.findViewById(R.id.item_add_layout)).getChildAt(0).findViewById(R.id.item_image).performClick();
		ItemPostPhotoDetailActivity detail = start(ItemPostPhotoDetailActivity.class).get();
		detail.findViewById(R.id.photoDetailDeleteButton).performClick();
		// Deleting a photo asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(detail, post);
		((TextView) post.findViewById(R.id.name_panel)).setText("Back robot");
		post.findViewById(R.id.item_donthave_btn).performClick();
		post.findViewById(R.id.categorySelected).performClick();
		CategoryChoiceActivity category = start(CategoryChoiceActivity.class).get();
		tap(category, "Action figures");
		back(category, post);

		post.findViewById(R.id.buttonPostDone).performClick();
		RootFragmentActivity home = start(RootFragmentActivity.class).get();
		Host.idleUntil(() -> Host.texts(home.getWindow().getDecorView()).contains("Back robot"));
		// With the main photo deleted, the posted item's pager holds only the remaining photo.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void thePostScreensNameWhatIsMissing() {
		logIn("oops");
		media.add("only", Color.GRAY);
		RootFragmentActivity root = Host.home();
		// Select is tapped while the album is still loading.
		media.slow = new CountDownLatch(1);
		GridAlbumActivity album = pickFrom(root, "Choose from gallery", GridAlbumActivity.class).get();
		album.findViewById(R.id.gridAlbumSelectButton).performClick();
		assertEquals(album.getString(R.string.ASSET_PICKER_SELECT_PHOTO_MESSAGE), ShadowToast.getTextOfLatestToast());
		media.slow.countDown();
		tick(album, 0);
		album.findViewById(R.id.gridAlbumSelectButton).performClick();
		ItemPostActivity post = start(ItemPostActivity.class).get();

		// Each refusal names the first missing field, so filling them in turn brings out name,
		// status, then category.
		assertEquals(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_NAME, refusal(post));
		((TextView) post.findViewById(R.id.name_panel)).setText("Nameless");
		assertEquals(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_STATUS, refusal(post));
		post.findViewById(R.id.item_donthave_btn).performClick();
		assertEquals(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_CATEGORY, refusal(post));

		// A product typed by hand, when the search does not find it, needs its model name.
		post.findViewById(R.id.postItemDetailInfoLayout).performClick();
		ItemPostDetailInfoActivity info = start(ItemPostDetailInfoActivity.class).get();
		info.findViewById(R.id.sellerProductSearch).performClick();
		ItemPostSelectSellerProductActivity search = start(ItemPostSelectSellerProductActivity.class).get();
		// The add link on the search screen opens the form for a product typed by hand.
		tap(search, search.getString(R.string.seller_product_add));
		ItemPostInputSellerProductActivity typed = start(ItemPostInputSellerProductActivity.class).get();
		typed.findViewById(R.id.okButton).performClick();
		assertEquals(typed.getString(R.string.SELLER_PRODUCT_INPUT_MODEL_NAME_MISSING_MESSAGE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) typed.findViewById(R.id.modelInput)).setText("Tin robot");
		typed.findViewById(R.id.okButton).performClick();
		back(typed, search);
		back(search, info);
		// The delete button is shown once a product is set.
		assertTrue(info.findViewById(R.id.deleteButton).isShown());
		info.findViewById(R.id.itemPostDetailInfoDoneButton).performClick();
		back(info, post);
		assertEquals("Tin robot", text(post, R.id.postItemDetailInfoTextView));

		((ViewGroup) post.findViewById(R.id.item_add_layout)).getChildAt(0).findViewById(R.id.item_image).performClick();
		ItemPostPhotoDetailActivity detail = start(ItemPostPhotoDetailActivity.class).get();
		detail.findViewById(R.id.photoDetailDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(detail, post);
		// Deleting the only photo makes the photo the missing field.
		assertEquals(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_PHOTO, refusal(post));
	}

	@Test
	public void theWriterEditsAndThenDeletesTheItem() {
		String nickname = "owner" + System.nanoTime() % 100000000;
		// The server creates the item in this user's name, so the logged-in user is its writer and
		// can edit it.
		int itemId = Host.server().postItem(Host.server().addUser(nickname), "Old robot", 11);
		Host.logIn(nickname + "@example.com", "password");
		RootFragmentActivity root = Host.home();
		// Opened as a link to it opens it (a feed entry, a push).
		ZibitDispatchUtil.dispatch(root, "toytaku://item/" + itemId);
		ItemPostActivity edit = edit(root, itemId);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.postItemDeleteButton).getVisibility());
		assertEquals("Old robot", text(edit, R.id.name_panel));
		assertEquals(1, photos(edit).size());
		((TextView) edit.findViewById(R.id.name_panel)).setText("New robot");
		// caption returns the caption the photo had before: none on the first edit, then the saved
		// one, which shows the caption was kept with the edit.
		assertEquals("", caption(edit, "Seen from the front"));
		edit.findViewById(R.id.buttonPostDone).performClick();

		RootFragmentActivity again = start(RootFragmentActivity.class).get();
		ItemPostActivity delete = edit(again, itemId);
		assertEquals("New robot", text(delete, R.id.name_panel));
		assertEquals("Seen from the front", caption(delete, "Seen from the front"));
		delete.findViewById(R.id.postItemDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(delete, again);
		// After the delete, the item's detail fragment, tagged ITEMDETAIL plus its id, is gone.
		assertNull(again.getSupportFragmentManager().findFragmentByTag("ITEMDETAIL" + itemId));
		final boolean[] gone = new boolean[1];
		// The item is asked for from the API; only onError sets the flag and onComplete does
		// nothing, so the wait ends only when the server no longer serves it.
		new ZibitAPI().item_item(itemId, new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				gone[0] = true;
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
			}
		});
		Host.idleUntil(() -> gone[0]);
	}

	// ---- the device: its camera, its media store, the system's activity stack

	/** The device's camera: focusing succeeds and a shot hands over a JPEG, as the sensor would. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Override
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// The focus callback runs at once with success, so the shutter is never held up
			// waiting for focus.
			callback.onAutoFocus(true, camera);
		}

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter and JPEG callbacks run in order; the raw callback is never called.
			shutter.onShutter();
			jpeg.onPictureTaken(jpeg(640, 480, Color.RED), camera);
		}
	}

	/**
	 * Robolectric's legacy graphics read an image file's type only from streams; the device's
	 * decoder reads it from files too.
	 */
	@Implements(BitmapFactory.class)
	public static class Decoder extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
			// Reads the file through a stream, which the stream decoder handles; a file that
			// cannot be opened gives null, as a failed decode does.
			try (InputStream in = new FileInputStream(path)) {
				return BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** The device's media store: images registered by path, as the gallery app finds them. */
	public static class Media extends ContentProvider {
		/**
		 * Newest first, each row keeping its path, id and size.
		 */
		private final List<ContentValues> rows = new ArrayList<>();
		/** When set, queries are answered only once it is counted down, as by a slow device. */
		volatile CountDownLatch slow;

		@Override
		public boolean onCreate() {
			return true;
		}

		/** Writes a JPEG to the device's storage and registers it. */
		Uri add(String name, int color) {
			// The file goes in external storage, named after the given name, holding an 800×600
			// image of one colour.
			File file = new File(Environment.getExternalStorageDirectory(), name + ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(jpeg(800, 600, color));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getPath());
			// Goes through the content resolver, so insert below keeps the row and makes its URI.
			return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The id is the row count after the add, so the first image gets 1 and the second 2,
			// while queries list the newest first.
			rows.add(0, values);
			values.put(MediaStore.Images.Media._ID, rows.size());
			values.put(MediaStore.Images.Media.SIZE, new File(values.getAsString(MediaStore.Images.Media.DATA)).length());
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (slow != null) {
				try {
					slow.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// With no projection, a query gets the id, path and size columns.
			String[] columns = projection != null ? projection
					: new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (ContentValues row : rows) {
				// The collection URI ends in "media" and gets every row; an item URI such as
				// .../media/2 gets only the row whose id is 2.
				if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(row.getAsString(MediaStore.Images.Media._ID))) {
					Object[] values = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						// Each value is looked up by column name; a column a row lacks gives null.
						values[i] = row.get(columns[i]);
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	static byte[] jpeg(int width, int height, int color) {
		// A bitmap filled with one colour, compressed as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void logIn(String prefix) {
		String nickname = prefix + System.nanoTime() % 100000000;
		Host.server().addUser(nickname);
		Host.logIn(nickname + "@example.com", "password");
	}

	/** L-menu "post", then a source in the add-photo popup; returns the screen that the choice opens. */
	private static <T extends Activity> ActivityController<T> pickFrom(RootFragmentActivity root, String choice, Class<T> opened) {
		// The favorite slide button opens the menu that holds the post entry.
		root.findViewById(R.id.slideButton_favorite).performClick();
		root.findViewById(R.id.itemPostWrapper).performClick();
		choose(choice, root);
		return start(opened);
	}

	/** Waits for the item's detail, then taps the top bar's edit button. */
	private static ItemPostActivity edit(RootFragmentActivity root, int itemId) {
		// The edit button only works once the item's detail fragment is there, so it is waited for
		// and given a few frames.
		Host.idleUntil(() -> root.getSupportFragmentManager().findFragmentByTag("ITEMDETAIL" + itemId) != null);
		frames();
		root.findViewById(R.id.gnbPostEditButton).performClick();
		return start(ItemPostActivity.class).get();
	}

	/** Opens the first photo's detail, sets its caption; returns the caption it had. */
	private static String caption(ItemPostActivity post, String caption) {
		((ViewGroup) post.findViewById(R.id.item_add_layout)).getChildAt(0).findViewById(R.id.item_image).performClick();
		ItemPostPhotoDetailActivity detail = start(ItemPostPhotoDetailActivity.class).get();
		String had = text(detail, R.id.photoCaptionEditText);
		((TextView) detail.findViewById(R.id.photoCaptionEditText)).setText(caption);
		detail.findViewById(R.id.photoDetailDoneButton).performClick();
		back(detail, post);
		return had;
	}

	/** Taps the post screen's done button; returns the message of the alert that refuses it. */
	private static int refusal(ItemPostActivity post) {
		// The refusal alert is read and then dismissed, so the next refusal's alert is the latest
		// one.
		post.findViewById(R.id.buttonPostDone).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(alert).getMessage().toString();
		alert.dismiss();
		// Maps the message back to one of the four missing-field strings, so callers compare
		// resource ids; 0 when none of them matches.
		for (int id : new int[] { R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_PHOTO, R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_NAME,
				R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_STATUS, R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_CATEGORY }) {
			if (post.getString(id).equals(message)) {
				return id;
			}
		}
		return 0;
	}

	/** Ticks a photo in the album grid. */
	private static void tick(GridAlbumActivity album, int position) {
		// The grid creates its cells asynchronously; each cell's first child takes the tick.
		Host.idleUntil(() -> ((GridView) album.findViewById(R.id.gridAlbumView)).getChildCount() > position);
		((ViewGroup) ((GridView) album.findViewById(R.id.gridAlbumView)).getChildAt(position)).getChildAt(0).performClick();
	}

	/** A finger on the view, moving a little between the events. */
	private static void press(View view, int... actions) {
		for (int i = 0; i < actions.length; i++) {
			// Event times step 50 ms and the position 20 px across and 30 px down per event, for
			// example the second event is at (60, 70) at 50 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 40 + i * 20, 40 + i * 30, 0));
		}
	}

	/** A list row tapped, once the list has drawn it. */
	private static void item(ListView list, int position) {
		frames();
		// getChildAt takes an index among the rows on screen, so the first visible position is
		// taken off.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Taps the view that shows this text (or the row holding it). */
	private static void tap(Activity activity, String text) {
		frames();
		View view = Host.find(activity.getWindow().getDecorView(), text);
		// Climbs until a view is clickable, which covers both rows and buttons holding the text.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A choice in the add-photo popup that this screen opened. */
	private static void choose(String choice, Activity caller) {
		AddPhotoSelectPopupActivity popup = start(AddPhotoSelectPopupActivity.class).get();
		tap(popup, choice);
		back(popup, caller);
	}

	/** The next start brings this running activity to the front: it gets the intent, as with FLAG_ACTIVITY_REORDER_TO_FRONT. */
	private static void reorder(ActivityController<? extends Activity> running) {
		Intent intent = started();
		assertEquals(running.get().getClass().getName(), intent.getComponent().getClassName());
		// Only an activity started with the reorder flag is brought back rather than recreated, so
		// the intent is delivered to the running controller with newIntent.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		running.newIntent(intent);
	}

	/** The intent of the next activity that the app starts. */
	private static Intent started() {
		final Intent[] intent = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities,
		// so each call to started uses up one start.
		Host.idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Starts the next activity, as the system would. */
	private static <T extends Activity> ActivityController<T> start(Class<T> expected) {
		Intent intent = started();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume with the app's intent, as the
		// system would.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Hands a finished activity's result to the one that started it, as the system does. */
	private static void back(Activity finished, Activity caller) {
		Host.idleUntil(finished::isFinishing);
		// Robolectric matches the request intent to its request code, so the caller's
		// onActivityResult gets the finished activity's result code and data.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		frames();
	}

	/** Lets the screen draw a few frames. */
	private static void frames() {
		// Moves the main looper 100 ms ahead, running the work posted in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The files of the photos on the post screen, in order. */
	private static List<String> photos(ItemPostActivity post) {
		ViewGroup strip = (ViewGroup) post.findViewById(R.id.item_add_layout);
		List<String> files = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			files.add(((kr.cysavik.toytaku.android.model.ItemPostPhotoInfo) strip.getChildAt(i).findViewById(R.id.item_image).getTag()).url.replace("file://", ""));
		}
		return files;
	}
}
