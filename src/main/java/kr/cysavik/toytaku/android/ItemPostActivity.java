/*
 * Lets the user compose a new item post or edit an existing one. It collects up to 20 photos along
 * with a name, nameplate style, have or don't-have status, category, purchase details,
 * description, tags, a like image and a rating, then sends everything to the server. Photos live
 * in photoInfoArray. Entries come from launch or new-intent extras through processImage, or from
 * the item being edited through setupWithItem. setViewAndListener builds one strip tile per entry.
 * Sub-screens report back through onActivityResult, which stores the returned values and calls
 * updateValues to redraw the summary rows. Uploading runs as a callback chain: requestUpload,
 * uploadPhotos/uploadPhoto, uploadCaptions/uploadCaption, and finally uploadItem, with each step
 * started from the previous network callback.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.cysavik.toytaku.android.camera.CameraImageProcessActivity;
import kr.cysavik.toytaku.android.camera.CameraPickerActivity;
import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.model.ItemPostPhotoInfo;
import kr.cysavik.toytaku.android.model.ZibitNameplateInfo;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitItem;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitSeller;
import kr.cysavik.toytaku.android.protocol.ZibitSellerProduct;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.LimitedLineTextWatcher;
import kr.cysavik.toytaku.android.widget.SimpleOnSeekBarChangeListener;
import kr.cysavik.toytaku.util.GZLog;

import org.apache.commons.io.FileUtils;

/**
 * A single onClick handles every wired button and row by comparing the clicked view with the
 * stored fields, so any new clickable view needs both setOnClickListener(this) and a branch there.
 */
public class ItemPostActivity extends Activity implements View.OnClickListener {
	//activity for result ids
	private static final int EXTERNAL_GALLERY_REQUEST_CODE = 2;
	/**
	 * Evaluated once when the class loads, using the external storage root; getPhotoSaveDirectory
	 * creates the folder on demand before uploadPhoto writes copies into it.
	 */
	public static final String SAVE_DIRECTORY = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TOYTAKU";

	/**
	 * Each request code differs from the others so that the onActivityResult switch can tell which
	 * sub-screen is returning.
	 */
	private static final int PHOTO_IMAGE_PROCESS_REQUEST_CODE = 70009;
	private static final int CATEGORY_SELECT_REQUEST_CODE = 70001;
	private static final int NAMEPLATE_SELECT_REQUEST_CODE = 70002;
	private static final int DETAIL_INFO_REQUEST_CODE = 70003;
	private static final int WRITE_DESC_REQUEST_CODE = 70004;
	private static final int TAG_SELECT_REQUEST_CODE = 70006;
	private static final int LIKE_IMAGE_SELECT_REQUEST_CODE = 70007;
	private static final int ADD_PHOTO_POPUP_REQUEST_CODE = 70008;
	private static final int PHOTO_DETAIL_REQUEST_CODE = 70011;

	/**
	 * Upper bound on photos per post; processImage, updateRestPhotoCount, the add-photo button
	 * check and the gallery launch's "photoCount" extra all compute against it.
	 */
	private static final int ADD_PHOTO_TOTAL_COUNT = 20;

	private ImageButton buttonPostDone;
	private ImageButton buttonPostCancel;
	private Button buttonPostDelete;
	private EditText nameplateEditText;
	private ImageView nameplateImageView;
	private TextView restPhotoCount;
	private TextView titleTextView;
	private LinearLayout postItemDetailInfoLayout;
	private TextView postItemDetailInfoTextView;
	private LinearLayout postItemDescLayout;
	private TextView postItemDescTextView;
	private LinearLayout postItemTagLayout;
	private TextView postItemTagTextView;
	private LinearLayout postItemLikeImageLayout;
	private TextView postItemLikeImageTextView;
	private SeekBar postItemRatingSeekBar;
	private Button postItemRatingResetBtn;
	private TextView postItemRatingScore;
	private ScrollView itemPostScrollView;
	private HorizontalScrollView itemPostPhotoScrollView;

	/**
	 * Null while no progress dialog is shown; showLoadingDialog creates it on first use and only
	 * changes the message afterwards, and hideLoadingDialog resets it to null.
	 */
	ProgressDialog loadingDialog;

	private ZibitImageStoreLoader storeLoader;

	LayoutInflater in;
	LinearLayout item_add_layout;

	private LinearLayout nameBoardChange_btn;
	private LinearLayout addPhotoKind_btn; // photo select button
	private LinearLayout categorySelected; // category select button

	private Button item_have_btn;
	private Button item_donthave_btn;
	private TextView item_result_category_name;
	private ImageLoader imageLoader; // image loading and caching

	/**
	 * Shows a white placeholder while loading, caches in memory and on disk, honours EXIF
	 * rotation, decodes as RGB_565 (two bytes per pixel instead of four for ARGB_8888) and
	 * subsamples by powers of two to keep strip thumbnails small.
	 */
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.wht_bg).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).delayBeforeLoading(0)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.displayer(new PhotoviewBitmapDisplayer()).build();

	/**
	 * 0 means no choice yet, 1 is the "have" tab and 2 the "don't have" tab; requestUpload refuses
	 * to upload while it is 0.
	 */
	int selectedItemStatusType = 0;
	/**
	 * 0 means no category; updateValues then clears the name label and requestUpload reports the
	 * category as missing.
	 */
	int selectedCategoryId = 0;
	int selectedNameplateId = 0;
	private ZibitNameplateInfo selectedNameplate;
	int selectedLikeImageId = 0;
	ZibitSellerProduct selectedSellerProduct;
	ZibitSeller selectedSeller;
	String purchaseDate;
	String purchaseLocation;
	String purchasePrice;
	String itemDescription;
	String selectedLikeImageName;
	ArrayList<ZibitNode> tagNodes;
	/**
	 * Display order is also upload order, and every entry's index field must equal its list
	 * position, because the arrow, detail and delete handlers use index to remove and insert
	 * entries.
	 */
	ArrayList<ItemPostPhotoInfo> photoInfoArray = new ArrayList<ItemPostPhotoInfo>();
	/**
	 * Position of the main photo in photoInfoArray; uploadItem reads it to pick mainPhotoId, so it
	 * has to be updated whenever entries are moved or removed.
	 */
	int mainPhotoIndex = 0;
	/**
	 * -1 means no rating; any other value is the seek bar progress in tenths, so a progress of 35
	 * displays as "3.5".
	 */
	private int userScore = -1;
	private boolean editMode = false;
	/**
	 * Set when the screen is launched with a startType extra, cleared once the add-photo popup
	 * returns OK, and kept across recreation through the saved state.
	 */
	private boolean finishWhenNoPhotoDelivered = false;
	private ZibitItem itemToEdit;

	/**
	 * Binds the views and listeners first, then fills state from one of three sources: a fresh
	 * launch (startType or photo extras), edit mode (item read from ZibitPref), or a saved Bundle.
	 * After that it applies the title and redraws through updateValues.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_post);

		// Guards against replacing a loader that already exists on this instance.
		if (storeLoader == null) {
			storeLoader = new ZibitImageStoreLoader();
		}
		
		imageLoader = ImageLoader.getInstance();

		Intent intent = getIntent();
		itemPostScrollView = (ScrollView) findViewById(R.id.itemPostScrollView);
		categorySelected = (LinearLayout) findViewById(R.id.categorySelected);
		item_have_btn = (Button) findViewById(R.id.item_have_btn);
		item_donthave_btn = (Button) findViewById(R.id.item_donthave_btn);
		item_result_category_name = (TextView) findViewById(R.id.item_result_category_name);
		nameplateImageView = (ImageView) findViewById(R.id.item_post_nameplate);
		nameplateEditText = (EditText) findViewById(R.id.name_panel);
		restPhotoCount = (TextView) findViewById(R.id.restPhotoCount);
		titleTextView = (TextView) findViewById(R.id.titlePostText);

		nameBoardChange_btn = (LinearLayout) findViewById(R.id.nameBoardChange_btn);
		nameBoardChange_btn.setOnClickListener(this);

		buttonPostCancel = (ImageButton) findViewById(R.id.buttonPostCancel);
		buttonPostCancel.setOnClickListener(this);
		buttonPostDone = (ImageButton) findViewById(R.id.buttonPostDone);
		buttonPostDone.setOnClickListener(this);

		postItemDetailInfoLayout = (LinearLayout) findViewById(R.id.postItemDetailInfoLayout);
		postItemDetailInfoLayout.setOnClickListener(this);
		postItemDetailInfoTextView = (TextView) findViewById(R.id.postItemDetailInfoTextView);
		postItemDescLayout = (LinearLayout) findViewById(R.id.postItemDescLayout);
		postItemDescLayout.setOnClickListener(this);
		postItemDescTextView = (TextView) findViewById(R.id.postItemDescTextView);
		postItemTagLayout = (LinearLayout) findViewById(R.id.postItemTagLayout);
		postItemTagLayout.setOnClickListener(this);
		postItemTagTextView = (TextView) findViewById(R.id.postItemTagTextView);
		postItemLikeImageLayout = (LinearLayout) findViewById(R.id.postItemLikeImageLayout);
		postItemLikeImageLayout.setOnClickListener(this);
		postItemLikeImageTextView = (TextView) findViewById(R.id.postItemLikeImageTextView);

		addPhotoKind_btn = (LinearLayout) findViewById(R.id.addPhotoKind_btn);
		addPhotoKind_btn.setOnClickListener(this);

		buttonPostDelete = (Button) findViewById(R.id.postItemDeleteButton);
		buttonPostDelete.setOnClickListener(this);

		itemPostPhotoScrollView = (HorizontalScrollView) findViewById(R.id.itemPostPhotoScrollView);
		item_add_layout = (LinearLayout) findViewById(R.id.item_add_layout);
		in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		postItemRatingScore = (TextView) findViewById(R.id.post_item_rating_score);
		postItemRatingSeekBar = (SeekBar) findViewById(R.id.post_item_rating_seekbar);
		postItemRatingResetBtn = (Button) findViewById(R.id.post_item_rating_reset);
		postItemRatingResetBtn.setOnClickListener(this);

		// Android calls onProgressChanged for programmatic setProgress calls too, so updateValues
		// and the reset button both pass through this listener; it shows the reset button and
		// copies the progress into userScore.
		postItemRatingSeekBar
				.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (postItemRatingResetBtn.getVisibility() == View.GONE) {
							postItemRatingResetBtn.setVisibility(View.VISIBLE);
						}

						userScore = progress;
						String ratingText = String
								.valueOf((userScore / 10.0));
						postItemRatingScore.setText(ratingText);
					}
				});

		updateRestPhotoCount();

		item_have_btn.setOnClickListener(this);
		item_donthave_btn.setOnClickListener(this);
		categorySelected.setOnClickListener(this);

		// Consuming Enter hides the keyboard and keeps the key from reaching the field, so no
		// newline is inserted into the name.
		nameplateEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean retValue = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					ZibitUtil.hideKeyboard(ItemPostActivity.this);
					retValue = true;
				}
				return retValue;
			}
		});

		nameplateEditText.addTextChangedListener(new LimitedLineTextWatcher(2,
				nameplateEditText));

		// A null Bundle means a fresh launch, where extras decide the setup; otherwise the
		// previous state is rebuilt from the Bundle.
		if (savedInstanceState == null) {
			if (intent != null) {
				String startType = intent.getStringExtra("startType");
				// Any startType marks the screen as photo-driven. "album" and "camera" immediately
				// open CameraImageProcessActivity for a result, passing the same value as both
				// startType and retakeType.
				if (startType != null) {
					finishWhenNoPhotoDelivered = true;
					if (startType.equals("album")) {
						Intent cameraImageProcessIntent = new Intent(
								getApplicationContext(),
								CameraImageProcessActivity.class);
						cameraImageProcessIntent.putExtra("startType", "album");
						cameraImageProcessIntent
								.putExtra("retakeType", "album");
						startActivityForResult(cameraImageProcessIntent,
								PHOTO_IMAGE_PROCESS_REQUEST_CODE);
					} else if (startType.equals("camera")) {
						Intent cameraImageProcessIntent = new Intent(
								getApplicationContext(),
								CameraImageProcessActivity.class);
						cameraImageProcessIntent.putExtra("startType", "camera");
						cameraImageProcessIntent.putExtra("retakeType",
								"camera");
						startActivityForResult(cameraImageProcessIntent,
								PHOTO_IMAGE_PROCESS_REQUEST_CODE);
					} else if (startType.equals("edit")) {
						// The item to edit is handed over through ZibitPref rather than the
						// intent; if it is missing, the activity finishes and returns before any
						// later setup runs.
						editMode = true;
						ZibitPref pref = ZibitPref.getInstance();
						itemToEdit = pref.getItemToEdit();
						if (itemToEdit == null) {
							finish();
							return;
						} else {
							setupWithItem();
						}
					}
				}
			}
		} else {
			// Called directly so the fields, including the parcelled photo list, are filled before
			// the strip tiles and the main-photo border are rebuilt from them.
			onRestoreInstanceState(savedInstanceState);
			makePhotoLayoutFromPhotoInfoArray();
			setMainPhoto(mainPhotoIndex);

			// itemToEdit is not written to the Bundle, so in edit mode it is read again from
			// ZibitPref after recreation.
			if (editMode) {
				ZibitPref pref = ZibitPref.getInstance();
				itemToEdit = pref.getItemToEdit();
			}
		}

		// For a fresh non-edit launch, the launching intent may already carry
		// "selectedThumbnailImagePaths" or "filePath"; processImage turns those into photo
		// entries.
		if (savedInstanceState == null && editMode == false && intent != null) {
			processImage(intent);
		}

		if (editMode) {
			titleTextView.setText(getString(R.string.POST_ITEM_EDIT_TITLE));
			buttonPostDelete.setVisibility(View.VISIBLE);
		}

		// When the preference is not marked real, the test-upload title replaces whatever title
		// was set above, including the edit title.
		ZibitPref pref = ZibitPref.getInstance();
		if (!pref.isReal) {
			titleTextView.setText(getString(R.string.POST_ITEM_TEST_UPLOAD_TITLE));
		}

		updateValues();
		
		// While a finger is down on the horizontal photo strip, the outer vertical ScrollView is
		// told not to intercept, so horizontal swipes are not stolen; the lock is released on up
		// or cancel. Returning false lets the strip still scroll.
		itemPostPhotoScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GZLog.d("ViewPager Touch!!");
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					itemPostScrollView.requestDisallowInterceptTouchEvent(false);
				}
				else {
					itemPostScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
	}

	/**
	 * Reached when this activity is brought to the front with a new intent, as the
	 * external-gallery path below does. A "removeIndex" extra replaces one photo in place; without
	 * it, the intent's paths are appended.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		int removeIndex = intent.getIntExtra("removeIndex", -1);

		// Example: with removeIndex 2, the old entry is dropped and a new entry with index 2 is
		// inserted at position 2, so positions and index fields stay aligned. All tiles are then
		// cleared and rebuilt, because makePhotoLayoutFromPhotoInfoArray only appends.
		if(removeIndex != -1) {
			photoInfoArray.remove(removeIndex);
			
			String filePath = intent.getStringExtra("filePath");
			ItemPostPhotoInfo photoInfo = new ItemPostPhotoInfo();
			photoInfo.index = removeIndex;
			photoInfo.uri = Uri.parse(filePath);
			photoInfo.url = filePath;
			
			photoInfoArray.add(removeIndex, photoInfo);

			item_add_layout.removeAllViews();
			makePhotoLayoutFromPhotoInfoArray();
			// 메인이미지 유지
			setMainPhoto(mainPhotoIndex);
			updateRestPhotoCount();
		} else {
			processImage(intent);
		}
	}
	
	private void processImage(Intent intent) {
		List<String> selectedThumbnailImagePaths = intent.getStringArrayListExtra("selectedThumbnailImagePaths");
		String cameraFilePath = intent.getStringExtra("filePath"); // for single photo-from camera
		
		if (selectedThumbnailImagePaths == null && cameraFilePath != null) {
			cameraFilePath = cameraFilePath.replace("file://", "");
			selectedThumbnailImagePaths = Arrays.asList(cameraFilePath);
		}
		
		// Only paths that fit under the 20-photo cap are added; the rest are dropped without
		// notice. For example, with 18 photos present and 4 selected, only the first 2 are added.
		if(selectedThumbnailImagePaths != null) {
			for (String path : selectedThumbnailImagePaths) {
				String scheme = "file://";
				String filePath = scheme + path;

				int photoCount = photoInfoArray.size();
				if (photoCount < ADD_PHOTO_TOTAL_COUNT) {
					ItemPostPhotoInfo photoInfo = new ItemPostPhotoInfo();
					photoInfo.index = photoCount;
					photoInfo.uri = Uri.parse(filePath);
					photoInfo.url = filePath;
					photoInfoArray.add(photoInfo);
					setViewAndListener(photoInfo);
					updateRestPhotoCount();

					if (photoInfo.index == mainPhotoIndex) {
						photoInfo.isMainPhoto = true;
					}
					// The very first photo of an empty list becomes the main photo and gets the
					// main border.
					if (photoCount == 0) {
						setMainPhoto(0);
					}
					
					tutorialUpdate(photoInfo);
				}
			}
		}

		// Clears the activity's intent so the same extras are not processed again by later
		// getIntent callers; onCreate has already kept its own reference.
		setIntent(null);
	}
	
	/**
	 * Keys and defaults mirror onSaveInstanceState and the field initialisers, for example -1 for
	 * userScore. The restored photo entries carry no view references until
	 * makePhotoLayoutFromPhotoInfoArray inflates new tiles for them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		editMode = inState.getBoolean("editMode");
		finishWhenNoPhotoDelivered = inState
				.getBoolean("finishWhenNoPhotoDelivered", false);
		nameplateEditText.setText(inState.getString("itemName"));
		selectedItemStatusType = inState.getInt("selectedItemStatusType", 0);
		selectedCategoryId = inState.getInt("selectedCategoryId", 0);
		selectedNameplateId = inState.getInt("selectedNameplateId", 0);
		selectedNameplate = inState.getParcelable("selectedNameplate");
		selectedLikeImageId = inState.getInt("selectedLikeImageId", 0);
		itemDescription = inState.getString("itemDescription");
		purchaseDate = inState.getString("purchaseDate");
		purchaseLocation = inState.getString("purchaseLocation");
		purchasePrice = inState.getString("purchasePrice");
		selectedSellerProduct = inState.getParcelable("selectedSellerProduct");
		selectedSeller = inState.getParcelable("selectedSeller");
		tagNodes = inState.getParcelableArrayList("tagNodes");
		userScore = inState.getInt("userScore", -1);
		selectedLikeImageName = inState.getString("selectedLikeImageName");
		photoInfoArray = inState.getParcelableArrayList("photoInfoArray");
		mainPhotoIndex = inState.getInt("mainPhotoIndex", 0);

	}

	/**
	 * Saves the name from the edit text and all selections. itemToEdit is not saved; only editMode
	 * is, and onCreate re-reads the item from ZibitPref.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("editMode", editMode);
		outState.putBoolean("finishWhenNoPhotoDelivered",
				finishWhenNoPhotoDelivered);
		outState.putString("itemName", nameplateEditText.getText().toString());
		outState.putInt("selectedItemStatusType", selectedItemStatusType);
		outState.putInt("selectedCategoryId", selectedCategoryId);
		outState.putInt("selectedNameplateId", selectedNameplateId);
		outState.putParcelable("selectedNameplate", selectedNameplate);
		outState.putInt("selectedLikeImageId", selectedLikeImageId);
		outState.putString("itemDescription", itemDescription);
		outState.putString("purchaseDate", purchaseDate);
		outState.putString("purchaseLocation", purchaseLocation);
		outState.putString("purchasePrice", purchasePrice);
		outState.putParcelable("selectedSellerProduct", selectedSellerProduct);
		outState.putParcelable("selectedSeller", selectedSeller);
		outState.putParcelableArrayList("tagNodes", tagNodes);
		outState.putInt("userScore", userScore);
		outState.putString("selectedLikeImageName", selectedLikeImageName);
		outState.putParcelableArrayList("photoInfoArray", photoInfoArray);
		outState.putInt("mainPhotoIndex", mainPhotoIndex);
		super.onSaveInstanceState(outState);

	}

	// builds the photo views from photoInfoArray
	public void makePhotoLayoutFromPhotoInfoArray() {
		// Adds one tile per entry in list order without removing existing tiles, so callers that
		// rebuild have to empty item_add_layout first.
		for (ItemPostPhotoInfo photoInfo : photoInfoArray) {
			setViewAndListener(photoInfo);
		}
	}
	
	/**
	 * Hides every photo's reorder overlay; the long-click handler calls this first so that at most
	 * one overlay is open.
	 */
	private void setDefaultPhotoInfoArrayLayout() {
		for (ItemPostPhotoInfo itemPostPhotoInfo : photoInfoArray) {
			itemPostPhotoInfo.itemImageScrollWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hint flags for the first and second photo tiles, set by tutorialRead when the user taps or
	 * long-presses a photo; once both are true, tutorialUpdate hides the hints.
	 */
	private boolean selectedDescription1, selectedDescription2;
	
	/**
	 * Shows a hint on the tile at index 0 or 1 with different texts. For example, the first photo
	 * added before any tap gets POST_DESCRIPTION1. When both flags are set, it hides the hints on
	 * the first two entries whichever photo was passed in; any other case hides the passed photo's
	 * hint.
	 */
	private void tutorialUpdate(ItemPostPhotoInfo photoInfo) {
		int index = photoInfo.index;
		if(selectedDescription1 && selectedDescription2) {
			photoInfoArray.get(0).itemImageAddDescriptionWrapper.setVisibility(View.GONE);
			if(photoInfoArray.size() > 1) {
				photoInfoArray.get(1).itemImageAddDescriptionWrapper.setVisibility(View.GONE);				
			}
		} else if(index == 0 && !selectedDescription1) {
			photoInfo.itemImageAddDescriptionWrapper.setVisibility(View.VISIBLE);
			photoInfo.itemImageDescription.setText(getString(R.string.POST_DESCRIPTION1));
		} else if(index == 1 && !selectedDescription2) {
			photoInfo.itemImageAddDescriptionWrapper.setVisibility(View.VISIBLE);			
			photoInfo.itemImageDescription.setText(getString(R.string.POST_DESCRIPTION2));
		} else {
			photoInfo.itemImageAddDescriptionWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With two or more photos, touching any of them marks both hints as read; with one photo, only
	 * the touched index is marked.
	 */
	private void tutorialRead(int index) {
		if(photoInfoArray.size() >= 2) {
			selectedDescription1 = true;
			selectedDescription2 = true;
		} else {
			if(index == 0) {
				selectedDescription1 = true;
			} else if(index == 1) {
				selectedDescription2 = true;
			}			
		}
	}

	/**
	 * Inflates one strip tile, stores its sub-views on the photo entry so other methods can toggle
	 * borders, hints and overlays, appends it to the strip and starts the image load. The entry is
	 * stored as the view tag, so the handlers read its current index rather than a captured one.
	 */
	private void setViewAndListener(final ItemPostPhotoInfo photoInfo) {

		LinearLayout layout = (LinearLayout) in.inflate(R.layout.item_add_photo,null);
		final ImageView imageView = (ImageView) layout.findViewById(R.id.item_image);
		FrameLayout itemImageWrapper = (FrameLayout) layout.findViewById(R.id.itemImageWrapper);
		TextView itemImageDescription = (TextView) layout.findViewById(R.id.itemImageDescription);
		LinearLayout itemImageAddDescriptionWrapper = (LinearLayout) layout.findViewById(R.id.itemImageAddDescriptionWrapper);
		final RelativeLayout itemImageScrollWrapper = (RelativeLayout) layout.findViewById(R.id.itemImageScrollWrapper);
		RelativeLayout itemImageLeftScrollWrapper = (RelativeLayout) layout.findViewById(R.id.itemImageLeftScrollWrapper);
		RelativeLayout itemImageRightScrollWrapper = (RelativeLayout) layout.findViewById(R.id.itemImageRightScrollWrapper);
		Button itemImageConfirm = (Button) layout.findViewById(R.id.itemImageConfirm);

		photoInfo.layout = layout;
		photoInfo.itemImageWrapper = itemImageWrapper;
		photoInfo.itemImageAddDescriptionWrapper = itemImageAddDescriptionWrapper;
		photoInfo.itemImageDescription = itemImageDescription;
		photoInfo.itemImageScrollWrapper = itemImageScrollWrapper;
		
		item_add_layout.addView(layout);
		imageLoader.displayImage(photoInfo.url, imageView, displayImageOption);
		imageView.setTag(photoInfo);

		// A tap opens the photo detail screen only while this tile's reorder overlay is hidden;
		// the screen's answer comes back under PHOTO_DETAIL_REQUEST_CODE with the same index.
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(itemImageScrollWrapper.getVisibility() == View.GONE) {
					Intent intent = new Intent(getApplicationContext(), ItemPostPhotoDetailActivity.class);
					
					ItemPostPhotoInfo photoInfo = (ItemPostPhotoInfo)v.getTag();
					tutorialRead(photoInfo.index);
					tutorialUpdate(photoInfo);
					
					intent.setData(photoInfo.uri);
					intent.putExtra("index", photoInfo.index);
					intent.putExtra("isMainPhoto", photoInfo.isMainPhoto);
					intent.putExtra("caption", photoInfo.caption);
					intent.putExtra("url", photoInfo.url);
					
					startActivityForResult(intent, PHOTO_DETAIL_REQUEST_CODE);
				}
			}
		});
		
		itemImageConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				itemImageScrollWrapper.setVisibility(View.GONE);
			}
		});
		
		// Returning true consumes the long press so the tap handler does not also run; the overlay
		// is shown for the entry whose index matches the pressed one.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				setDefaultPhotoInfoArrayLayout();
				
				ItemPostPhotoInfo photoInfo = (ItemPostPhotoInfo) v.getTag();
				
				//튜토리얼
				tutorialRead(photoInfo.index);
				tutorialUpdate(photoInfo);
				
				for (ItemPostPhotoInfo itemPostPhotoInfo : photoInfoArray) {
					if(photoInfo.index == itemPostPhotoInfo.index) {
						itemPostPhotoInfo.itemImageScrollWrapper.setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		});
		

		// Moves the photo one place left. Example: the entry at index 2 is removed and reinserted
		// at 1, then the loop renumbers all entries 0..n-1, follows the main photo to its new
		// position and re-adds the existing tile views in the new order without re-inflating.
		// Nothing happens for the first photo.
		itemImageLeftScrollWrapper.setTag(photoInfo);
		itemImageLeftScrollWrapper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemPostPhotoInfo itemPostPhotoInfo = (ItemPostPhotoInfo) v.getTag();
				int photoPosition = itemPostPhotoInfo.index;
				
				if(photoPosition != 0) {
					photoInfoArray.remove(photoPosition);
					photoPosition--;
					photoInfoArray.add(photoPosition, itemPostPhotoInfo);
					
					// Scrolls the strip left by one tile width so the moved tile stays in view.
					int scrollByX = itemPostPhotoInfo.layout.getWidth();
					itemPostPhotoScrollView.smoothScrollBy(-scrollByX, itemPostPhotoScrollView.getScrollY());
					
					item_add_layout.removeAllViews();
					for (int i = 0; i < photoInfoArray.size(); i++) {
						ItemPostPhotoInfo photoInfo = photoInfoArray.get(i);
						photoInfo.index = i;
						if (photoInfo.isMainPhoto) {
							mainPhotoIndex = photoInfo.index;
						}
						
						item_add_layout.addView(photoInfo.layout);
					}
					
				}
			}
		});
		
		// Mirror of the left arrow: swaps the photo with the next one, and does nothing for the
		// last photo.
		itemImageRightScrollWrapper.setTag(photoInfo);
		itemImageRightScrollWrapper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemPostPhotoInfo itemPostPhotoInfo = (ItemPostPhotoInfo) v.getTag();
				int photoPosition = itemPostPhotoInfo.index;
				
				if(photoPosition != photoInfoArray.size()-1) {
					photoInfoArray.remove(photoPosition);
					photoPosition++;
					photoInfoArray.add(photoPosition, itemPostPhotoInfo);
					
					int scrollByX = itemPostPhotoInfo.layout.getWidth();
					itemPostPhotoScrollView.smoothScrollBy(scrollByX, itemPostPhotoScrollView.getScrollY());
					
					item_add_layout.removeAllViews();
					for (int i = 0; i < photoInfoArray.size(); i++) {
						ItemPostPhotoInfo photoInfo = photoInfoArray.get(i);
						photoInfo.index = i;
						if (photoInfo.isMainPhoto) {
							mainPhotoIndex = photoInfo.index;
						}
						
						item_add_layout.addView(photoInfo.layout);
					}
				}
			}
		});
	}

	/**
	 * Fills the form from itemToEdit. The main photo is always placed first at index 0, followed
	 * by the item's other photos. Each entry keeps its server photoId, so uploadPhotos skips it,
	 * and captionUpdated starts false, so its caption is not re-sent unless something sets that
	 * flag.
	 */
	public void setupWithItem() {
		ZibitItem item = this.itemToEdit;

		int photoCount = 0;
		{
			// add main photo
			ItemPostPhotoInfo photoInfo = new ItemPostPhotoInfo();
			photoInfo.index = photoCount;
			photoInfo.url = item.mainPhoto
					.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN);
			photoInfo.uri = Uri.parse(photoInfo.url);
			photoInfo.caption = item.mainPhoto.caption;
			photoInfo.photoId = item.mainPhoto.id;
			photoInfo.captionUpdated = false;
			photoInfoArray.add(photoInfo);
			photoCount++;
		}

		{
			List<ZibitPhoto> photos = item.photos;

			// remove main photo from photos
			if (photos != null) {
				int removeIndex = -1;
				// The whole list is scanned and the last photo whose id equals the main photo's id
				// is removed, so the main photo is not listed twice. The removal is made on
				// item.photos itself.
				for (int i = 0; i < photos.size(); i++) {
					final ZibitPhoto photo = photos.get(i);
					if (photo.id == item.mainPhoto.id) {
						removeIndex = i;
					}
				}

				if (removeIndex != -1) {
					photos.remove(removeIndex);
				}
			}

			if (photos != null) {
				for (int i = 0; i < photos.size(); i++) {
					final ZibitPhoto photo = photos.get(i);

					ItemPostPhotoInfo photoInfo = new ItemPostPhotoInfo();
					photoInfo.index = photoCount;
					photoInfo.url = photo
							.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN);
					photoInfo.uri = Uri.parse(photoInfo.url);
					photoInfo.caption = photo.caption;
					photoInfo.photoId = photo.id;
					photoInfo.captionUpdated = false;
					photoInfoArray.add(photoInfo);
					photoCount++;
				}
			}
		}

		makePhotoLayoutFromPhotoInfoArray();
		setMainPhoto(0);

		selectedNameplate = item.namePlateInfo;
		selectedLikeImageName = item.likeImageInfo.name;

		nameplateEditText.setText(item.name);
		selectedNameplateId = item.namePlateInfo.id;
		selectedItemStatusType = item.status;
		selectedCategoryId = item.categoryId;
		selectedSellerProduct = item.product;
		selectedSeller = item.seller;
		selectedLikeImageId = item.likeImageInfo.id;
		itemDescription = item.desc;
		purchaseDate = item.purchaseDate;
		purchaseLocation = item.location;
		purchasePrice = item.price;
		// Tags are copied into a new list, so later tag edits replace this list rather than
		// item.tagNodes; a null or empty list leaves tagNodes unchanged.
		if (item.tagNodes != null && item.tagNodes.size() > 0) {
			tagNodes = new ArrayList<ZibitNode>();
			for (int i = 0; i < item.tagNodes.size(); i++) {
				ZibitNode node = item.tagNodes.get(i);
				tagNodes.add(node);
			}
		}
		userScore = item.userScore;

		updateValues();
	}

	/**
	 * Redraws every summary view from the fields. It runs after each change returned by a
	 * sub-screen, so a new field only needs to be set and then shown here.
	 */
	public void updateValues() {
		updateRestPhotoCount();
		if (selectedNameplate == null) {
			ZibitNameplateInfo def = ZibitNameplateInfo.getDefault();

			nameplateEditText.setTextColor(def.getTextColor());
			nameplateEditText.setShadowLayer(1, 1, 1, def.getShadowColor());

			storeLoader.displayBackground(getApplicationContext(),
					def.resource, nameplateImageView);
		} else {
			nameplateEditText.setTextColor(selectedNameplate.getTextColor());
			nameplateEditText.setShadowLayer(1, 1, 1,
					selectedNameplate.getShadowColor());

			storeLoader.displayBackground(getApplicationContext(),
					selectedNameplate.resource, nameplateImageView);
		}

		// The nameplate is sized from the device width minus two px_14 margins, and its height is
		// 19% of that width. For example, on a 1080-pixel screen with a 28-pixel margin, the width
		// is 1024 and the height is (int) 194.56 = 194.
		ZibitPref pref = ZibitPref.getInstance();
		nameplateImageView.getLayoutParams().width = pref.getDeviceWidth()
				- getResources().getDimensionPixelSize(R.dimen.px_14) * 2;
		nameplateImageView.getLayoutParams().height = (int) (nameplateImageView
				.getLayoutParams().width * 0.19);

		// 가진물건 안가진물건 구분
		if (selectedItemStatusType == 1) {
			item_have_btn.setTextColor(Color.parseColor("#ffffff"));
			item_have_btn.setBackgroundResource(R.drawable.tab_sel);
			item_donthave_btn.setTextColor(Color.parseColor("#b4b4b4"));
			item_donthave_btn.setBackgroundResource(R.drawable.tab_nor);
		} else if (selectedItemStatusType == 2) {
			item_donthave_btn.setTextColor(Color.parseColor("#ffffff"));
			item_donthave_btn.setBackgroundResource(R.drawable.tab_sel);
			item_have_btn.setTextColor(Color.parseColor("#b4b4b4"));
			item_have_btn.setBackgroundResource(R.drawable.tab_nor);
		}

		// 카테고리명 넣기
		if (selectedCategoryId != 0) {
			item_result_category_name.setText(pref.categoryInfoMap
					.get(selectedCategoryId).name);
		} else {
			item_result_category_name.setText(null);
		}

		// Detail input updates
		if ((selectedSellerProduct == null)
				&& (selectedSeller == null)
				&& ((purchaseDate == null) || "".equals(purchaseDate))
				&& ((purchaseLocation == null) || ("".equals(purchaseLocation)))
				&& ((purchasePrice == null) || "".equals(purchasePrice))) {
			postItemDetailInfoTextView
					.setText(getString(R.string.POST_ITEM_INFO_FIELD_PLACEHOLDER));
			postItemDetailInfoTextView.setTextColor(Color.parseColor("#8c8c8c"));
		} else {
			// Joins the set parts with " · " in this order: brand, model, then seller name or,
			// when there is no seller name, location, then date, then price. For example, brand
			// "A", location "shop" and price "1000" give "A · shop · 1000".
			String tmpStr = "";
			if (selectedSellerProduct != null) {
				if (selectedSellerProduct.brandName != null) {
					if (!tmpStr.equals(""))
						tmpStr += " · ";
					tmpStr += selectedSellerProduct.brandName;
				}
				if (selectedSellerProduct.modelName != null) {
					if (!tmpStr.equals(""))
						tmpStr += " · ";
					tmpStr += selectedSellerProduct.modelName;
				}
			}
			if ((selectedSeller != null) && !"".equals(selectedSeller.name)) {
				if (!tmpStr.equals(""))
					tmpStr += " · ";
				tmpStr += selectedSeller.name;
			} else if ((purchaseLocation != null)
					&& !"".equals(purchaseLocation)) {
				if (!tmpStr.equals(""))
					tmpStr += " · ";
				tmpStr += purchaseLocation;
			}
			if ((purchaseDate != null) && !"".equals(purchaseDate)) {
				if (!tmpStr.equals(""))
					tmpStr += " · ";
				tmpStr += purchaseDate;
			}
			if ((purchasePrice != null) && !"".equals(purchasePrice)) {
				if (!tmpStr.equals(""))
					tmpStr += " · ";
				tmpStr += purchasePrice;
			}

			postItemDetailInfoTextView.setText(tmpStr);
			postItemDetailInfoTextView.setTextColor(Color.parseColor("#000000"));
		}

		// Description input updates
		if ((itemDescription != null) && !"".equals(itemDescription)) {
			postItemDescTextView.setText(itemDescription);
			postItemDescTextView.setTextColor(Color.parseColor("#000000"));
			postItemDescTextView.setTypeface(null,  Typeface.NORMAL);
		} else {
			postItemDescTextView
					.setText(getString(R.string.POST_DESCRIPTION_FIELD_PLACEHOLDER));
			postItemDescTextView.setTextColor(Color.parseColor("#8c8c8c"));
			postItemDescTextView.setTypeface(null,  Typeface.BOLD);
		}

		// Rating update
		if (userScore == -1) {
			postItemRatingScore
					.setText(getString(R.string.POST_RATING_VIEW_NO_RATING_VALUE));
		} else {
			postItemRatingSeekBar.setProgress(userScore);
			postItemRatingScore.setText(String.valueOf((userScore / 10.0)));
		}

		// Tag string process & update
		if (tagNodes != null && tagNodes.size() > 0) {
			ZibitNode tmpNode;
			String tmpString = "";
			for (int i = 0; i < tagNodes.size(); i++) {
				tmpNode = tagNodes.get(i);
				tmpString += tmpNode.name;

				if (i < tagNodes.size() - 1) {
					tmpString += ", ";
				}
			}
			postItemTagTextView.setText(tmpString);
			postItemTagTextView.setTextColor(Color.parseColor("#000000"));
		} else {
			postItemTagTextView
					.setText(getString(R.string.POST_TAG_FIELD_PLACEHOLDER));
			postItemTagTextView.setTextColor(Color.parseColor("#8c8c8c"));
		}

		// Like image update
		if ((selectedLikeImageName != null)
				&& !"".equals(selectedLikeImageName)) {
			postItemLikeImageTextView.setText(selectedLikeImageName);
			postItemLikeImageTextView.setTextColor(Color.parseColor("#000000"));
		} else {
			postItemLikeImageTextView
					.setText(getString(R.string.POST_LIKE_IMAGE_FIELD_PLACEHOLDER));
			postItemLikeImageTextView.setTextColor(Color.parseColor("#8c8c8c"));
		}

	}

	/**
	 * Every case acts only on RESULT_OK; a cancelled sub-screen leaves the previous values and
	 * views untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		ZibitUtil.hideKeyboard(this);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CATEGORY_SELECT_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				int retCategoryID = data.getIntExtra("categoryId", 0);
				selectedCategoryId = retCategoryID;
				updateValues();
			}
		}
			break;
		case NAMEPLATE_SELECT_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				ZibitNameplateInfo retNameplate = data
						.getParcelableExtra("nameplate");
				int retNameplateId = data.getIntExtra("nameplateId", 0);
				// A negative nameplate id is clamped to 0, the same value used when nothing is
				// chosen.
				if (retNameplateId < 0) {
					retNameplateId = 0;
				}
				selectedNameplate = retNameplate;
				selectedNameplateId = retNameplateId;
				updateValues();
			}
		}
			break;
		case DETAIL_INFO_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				selectedSellerProduct = data
						.getParcelableExtra("sellerProduct");
				selectedSeller = data.getParcelableExtra("seller");
				purchaseDate = data.getStringExtra("purchaseDate");
				purchaseLocation = data.getStringExtra("purchaseLocation");
				purchasePrice = data.getStringExtra("purchasePrice");
				updateValues();
			}
		}
			break;
		case WRITE_DESC_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				itemDescription = data.getStringExtra("content");
				updateValues();
			}
		}
			break;
		case TAG_SELECT_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				tagNodes = data.getParcelableArrayListExtra("nodes");
				updateValues();
			}
		}
			break;
		case LIKE_IMAGE_SELECT_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				selectedLikeImageName = data.getStringExtra("likeImageName");
				selectedLikeImageId = data.getIntExtra("likeImageId", 0);
				updateValues();
			}
		}
			break;
		// Popup choice 1 opens the camera picker and 2 opens the in-app album, limited to the
		// remaining slots (17 photos present gives a "photoCount" of 3); both start without a
		// result request, so nothing returns through this method for them. Choice 3 opens the
		// system picker for any image type.
		case ADD_PHOTO_POPUP_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				int result = data.getIntExtra("result", 0);
				finishWhenNoPhotoDelivered = false;
				if (result == 1) {
					Intent intent = new Intent(getApplicationContext(),
							CameraPickerActivity.class);
					intent.putExtra("itemPost", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else if (result == 2) {
					Intent intent = new Intent(getApplicationContext(),
							GridAlbumActivity.class);
					intent.putExtra("photoCount", ADD_PHOTO_TOTAL_COUNT
							- photoInfoArray.size());
					startActivity(intent);
				} else if (result == 3) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, EXTERNAL_GALLERY_REQUEST_CODE);
				}
			}
		}
			break;
		// The picked content URI is turned into a file path and sent back to this activity with
		// REORDER_TO_FRONT, so onNewIntent and processImage add it like photos from any other
		// source. Any failure along the way shows the cannot-load toast.
		case EXTERNAL_GALLERY_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				GZLog.d(data.toString());
				try {
					
					String filePath = ZibitUtil.getUriToFilePath(data.getData(), getContentResolver());
					
					ArrayList<String> tmpPaths = new ArrayList<String>();
					tmpPaths.add(filePath);
					
					Intent intent = new Intent(getApplicationContext(), ItemPostActivity.class);
					intent.putStringArrayListExtra("selectedThumbnailImagePaths", tmpPaths);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.CANNOT_LOAD_IMAGE, Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		// The detail screen either deletes the photo at the returned index or updates its main
		// flag and caption. When the photo is not made main, setMainPhoto(mainPhotoIndex)
		// re-applies the current main photo's border.
		case PHOTO_DETAIL_REQUEST_CODE: {
			if(resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", 0);
				boolean isMainPhoto = data.getBooleanExtra("isMainPhoto", false);
				boolean isDeleted = data.getBooleanExtra("isDeleted", false);
				String caption = data.getStringExtra("caption");
				
				if(isDeleted) {
					deletePhoto(index);
				} else {
					if(isMainPhoto) {
						setMainPhoto(index);
					} else {
						setMainPhoto(mainPhotoIndex);
					}
					
					ItemPostPhotoInfo photoInfo = photoInfoArray.get(index);
					photoInfo.setCaption(caption);					
				}
			}
		}
		break;
		default: {

		}
			break;
		}
	}

	/**
	 * Removes the entry and its tile, renumbers the remaining entries and tracks where the main
	 * photo moved. If the deleted photo was the main one, the first remaining photo becomes main.
	 * For example, deleting the main photo at index 1 of 4 leaves three entries numbered 0 to 2,
	 * with the one at 0 as main.
	 */
	void deletePhoto(final int photoIndex) {
		final ItemPostPhotoInfo photoInfo = photoInfoArray.remove(photoIndex);
		item_add_layout.removeView(photoInfo.layout);

		for (int i = 0; i < photoInfoArray.size(); i++) {
			ItemPostPhotoInfo itemPostPhotoInfo = photoInfoArray.get(i);
			itemPostPhotoInfo.index = i;
			if (itemPostPhotoInfo.isMainPhoto) {
				mainPhotoIndex = i;
			}
		}
		// When the list is now empty, setMainPhoto(0) does nothing, because 0 is not less than a
		// size of 0.
		if (photoInfo.isMainPhoto) {
			mainPhotoIndex = 0;
			setMainPhoto(0);
		}

		updateRestPhotoCount();
	}

	/**
	 * The remaining-slot label shows 20 minus the current photo count, so 3 photos show 17.
	 */
	private void updateRestPhotoCount() {
		restPhotoCount.setText(getString(
				R.string.POST_ADD_PHOTO_BUTTON_PHOTO_COUNT,
				(ADD_PHOTO_TOTAL_COUNT - photoInfoArray.size())));
	}

	/**
	 * Clears every entry's main flag and restores the plain border; setMainPhoto calls this before
	 * marking the new main photo.
	 */
	private void setDefaultPhoto() {
		for (ItemPostPhotoInfo photoInfo : photoInfoArray) {
			photoInfo.isMainPhoto = false;
			photoInfo.itemImageWrapper
					.setBackgroundResource(R.drawable.item_post_imageborder);
		}
	}

	/**
	 * An index at or beyond the list size is ignored. Otherwise exactly one entry is flagged main
	 * and given the main border, and mainPhotoIndex is taken from that entry's index field.
	 */
	private void setMainPhoto(final int photoIndex) {

		// photoIndex must refer to an existing photo
		int photoCount = photoInfoArray.size();
		if (photoCount > photoIndex) {
			setDefaultPhoto();
			photoInfoArray.get(photoIndex).isMainPhoto = true;

			for (ItemPostPhotoInfo photoInfo : photoInfoArray) {
				if (photoInfo.isMainPhoto == true) {
					photoInfo.itemImageWrapper
							.setBackgroundResource(R.drawable.item_post_imageborder_main);
					mainPhotoIndex = photoInfo.index;
				}
			}
		}
	}

	/**
	 * Returns null when the folder does not exist and cannot be created.
	 */
	private String getPhotoSaveDirectory() {
		File f = new File(SAVE_DIRECTORY);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				return null;
			}
		}

		return SAVE_DIRECTORY;
	}

	private void clearStackAndStartRootThenItemActivity(final int itemId) {
		ZibitUtil.dispatchMain(this, itemId);
	}

	/**
	 * Asks for confirmation before leaving, using the edit texts in edit mode. Confirming clears
	 * the "__photo_" storage keys, then returns to the item's screen in edit mode or to the main
	 * screen otherwise.
	 */
	private void exit() {
		int titleResourceId = R.string.POST_ALERT_VIEW_EXIT_TITLE;
		int messageResourceId = R.string.POST_ALERT_VIEW_EXIT_MESSAGE;
		if (editMode) {
			titleResourceId = R.string.POST_EDIT_ALERT_VIEW_EXIT_TITLE;
			messageResourceId = R.string.POST_EDIT_ALERT_VIEW_EXIT_MESSAGE;
		}

		AlertDialog.Builder reportConfirmBuilder = new AlertDialog.Builder(this);

		reportConfirmBuilder
				.setTitle(titleResourceId)
				.setMessage(messageResourceId)
				.setPositiveButton(R.string.POST_WARNING_YES,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deletePhotoFiles();
								if (editMode) {
									clearStackAndStartRootThenItemActivity(itemToEdit.id);
								} else {
									ZibitUtil.dispatchMain(ItemPostActivity.this);
								}
							}
						})
				.setNegativeButton(R.string.POST_WARNING_NO,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Back goes through the same confirmation dialog instead of closing at once.
	 */
	public void onBackPressed() {
		exit();
	}

	public void onClick(View v) {
		if (v == buttonPostCancel) {
			exit();
		} else if (v == buttonPostDone) {
			requestUpload();
		} else if (v == postItemRatingResetBtn) {
			// The order matters here: setProgress(0) fires the seek bar listener, which sets
			// userScore to 0 and shows the reset button, so the next lines must run afterwards to
			// restore -1 and hide the button.
			postItemRatingSeekBar.setProgress(0);
			userScore = -1;
			postItemRatingScore
					.setText(getString(R.string.POST_RATING_VIEW_NO_RATING_VALUE));
			postItemRatingResetBtn.setVisibility(View.GONE);
		} else if (v == nameBoardChange_btn) {
			Intent intent = new Intent(getApplicationContext(),
					ItemPostNameplateActivity.class);
			startActivityForResult(intent, NAMEPLATE_SELECT_REQUEST_CODE);
		} else if (v == postItemDetailInfoLayout) {
			Intent intent = new Intent(getApplicationContext(),
					ItemPostDetailInfoActivity.class);
			// Passes the current details so the detail screen can prefill them; its answer
			// replaces all five values in onActivityResult.
			intent.putExtra("categoryId", selectedCategoryId);
			intent.putExtra("sellerProduct", selectedSellerProduct);
			intent.putExtra("seller", selectedSeller);
			intent.putExtra("purchaseDate", purchaseDate);
			intent.putExtra("purchaseLocation", purchaseLocation);
			intent.putExtra("purchasePrice", purchasePrice);
			startActivityForResult(intent, DETAIL_INFO_REQUEST_CODE);
		} else if (v == postItemDescLayout) {
			Intent intent = new Intent(getApplicationContext(),
					WriteActivity.class);
			intent.putExtra("mode", "textOnly");
			// The description editor receives a 1000-character limit along with the current text.
			intent.putExtra("maxLength", 1000);
			intent.putExtra("content", itemDescription);
			intent.putExtra("title",
					getString(R.string.POST_DESC_INPUT_VIEW_TITLE));
			startActivityForResult(intent, WRITE_DESC_REQUEST_CODE);
		} else if (v == postItemTagLayout) {
			Intent intent = new Intent(getApplicationContext(),
					ItemPostNodeSelectActivity.class);
			intent.putExtra("type", "tag");
			intent.putExtra("categoryId", selectedCategoryId);
			// The current tags are passed only when some exist.
			if (tagNodes != null) {
				intent.putExtra("nodes", tagNodes);
			}
			startActivityForResult(intent, TAG_SELECT_REQUEST_CODE);
		} else if (v == postItemLikeImageLayout) {
			Intent intent = new Intent(getApplicationContext(),
					ItemPostLikeActivity.class);
			startActivityForResult(intent, LIKE_IMAGE_SELECT_REQUEST_CODE);
		} else if (v == addPhotoKind_btn) {
			// At 20 photos, a warning dialog is shown instead of the add-photo popup.
			if (ADD_PHOTO_TOTAL_COUNT <= photoInfoArray.size()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.POST_PHOTO_FULL_WARNING_TITLE)
						.setMessage(
								getString(
										R.string.POST_PHOTO_FULL_WARNING_MESSAGE,
										ADD_PHOTO_TOTAL_COUNT))
						.setNeutralButton(
								R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
			} else {
				Intent intent = new Intent(getApplicationContext(),
						AddPhotoSelectPopupActivity.class);
				startActivityForResult(intent, ADD_PHOTO_POPUP_REQUEST_CODE);
			}
		} else if (v == item_have_btn) {
			item_have_btn.setTextColor(Color.parseColor("#ffffff"));
			item_have_btn.setBackgroundResource(R.drawable.tab_sel);

			item_donthave_btn.setTextColor(Color.parseColor("#b4b4b4"));
			item_donthave_btn.setBackgroundResource(R.drawable.tab_nor);

			selectedItemStatusType = 1;
		} else if (v == item_donthave_btn) {
			item_donthave_btn.setTextColor(Color.parseColor("#ffffff"));
			item_donthave_btn.setBackgroundResource(R.drawable.tab_sel);

			item_have_btn.setTextColor(Color.parseColor("#b4b4b4"));
			item_have_btn.setBackgroundResource(R.drawable.tab_nor);

			selectedItemStatusType = 2;
		} else if (v == categorySelected) {
			Intent intent = new Intent(getApplicationContext(),
					CategoryChoiceActivity.class);
			startActivityForResult(intent, CATEGORY_SELECT_REQUEST_CODE);
		} else if (v == buttonPostDelete && editMode) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.POST_EDIT_DELETE_WARNING_TITLE)
					.setPositiveButton(R.string.POST_WARNING_YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									showLoadingDialog(getString(R.string.POST_WAITING_DELETE_ITEM_MESSAGE));
									int itemId = itemToEdit.id;
									ZibitAPI api = new ZibitAPI();
									api.item_item_delete(itemId, new ZibitAPI.ZibitAPIListener() {
														@Override
														public void onError(
																int reuqestTag,
																String errorMessage,
																int errorCode,
																Exception error) {
															hideLoadingDialog();
														}

														@Override
														public void onComplete(
																ZibitResultSet result,
																int resultCode) {
															Intent intent = new Intent();
															intent.putExtra(
																	"deleted",
																	true);
															hideLoadingDialog();
															setResult(RESULT_OK,
																	intent);
															finish();
														}
													});
								}
							})
					.setNegativeButton(R.string.POST_WARNING_NO,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}

	}

	/**
	 * Checks the required fields in the order photo, name, status, category, and reports only the
	 * first one missing. For example, with photos present and the name empty, the name message is
	 * shown even if the category is also unset.
	 */
	public void requestUpload() {
		String errorMessage = null;

		String name = nameplateEditText.getText().toString();
		if (photoInfoArray.size() <= 0) {
			errorMessage = getString(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_PHOTO);
		} else if (name == null || name.equals("")) {
			errorMessage = getString(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_NAME);
		} else if (selectedItemStatusType == 0) {
			errorMessage = getString(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_STATUS);
		} else if (selectedCategoryId == 0) {
			errorMessage = getString(R.string.POST_ERROR_MESSAGE_MISSING_REQUIRED_INFO_CATEGORY);
		}

		if (errorMessage != null) {
			showErrorMessage(
					getString(R.string.POST_ERROR_MISSING_REQUIRED_INFO_TITLE),
					errorMessage);
		} else {
			showLoadingDialog(getString(R.string.POST_UPLOADING_MESSAGE));
			uploadPhotos();
		}
	}

	private void showErrorMessage(final String title, final String errorMessage) {
		AlertDialog.Builder reportConfirmBuilder = new AlertDialog.Builder(this);

		reportConfirmBuilder
				.setTitle(title)
				.setMessage(errorMessage)
				.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * A photoId of 0 marks a photo not yet on the server. Edited items' existing photos and photos
	 * uploaded by an earlier failed attempt are skipped, so a retry does not resend them.
	 */
	private void uploadPhotos() {
		int photoCount = photoInfoArray.size();

		ArrayList<ItemPostPhotoInfo> uploadList = new ArrayList<ItemPostPhotoInfo>();

		for (int i = 0; i < photoCount; i++) {
			ItemPostPhotoInfo photoInfo = photoInfoArray.get(i);
			if (photoInfo.photoId == 0) {
				uploadList.add(photoInfo);
			}
		}

		if (uploadList.size() > 0) { // must upload photos
			uploadPhoto(uploadList, 0);
		} else {
			uploadCaptions();
		}
	}

	/**
	 * Uploads one photo, and its success callback starts the next one, so photos are sent strictly
	 * one at a time. The progress message receives the zero-based index and the total, so the
	 * first of 3 is formatted with 0 and 3.
	 */
	private void uploadPhoto(final ArrayList<ItemPostPhotoInfo> photoInfoList,
			final int index) {

		final int totalPhotoCount = photoInfoList.size();
		final int nextIndex = index + 1;

		String progressString = getString(
				R.string.POST_PHOTO_UPLOADING_PROGRESS_MESSAGE, index,
				totalPhotoCount);

		showLoadingDialog(progressString);

		final ItemPostPhotoInfo photoInfo = photoInfoList.get(index);

		Bitmap bitmap = BitmapUtil.uriToBitmap(getApplicationContext(),
				photoInfo.uri);
		final byte[] photoData = BitmapUtil.bitmapToByteArray(bitmap);

		// A null byte array is reported as a memory failure and stops the chain before any network
		// call.
		if (photoData == null) {
			hideLoadingDialog();
			showErrorMessage(
					getString(R.string.POST_UPLOADING_FAILURE_TITLE),
					getString(R.string.POST_PHOTO_UPLOADING_FAILURE_MEMORY_MESSAGE));
		} else {
			bitmap.recycle();
			bitmap = null;

			// A copy is written under the save directory with a millisecond timestamp name; a
			// write failure is only printed, and the upload still proceeds.
			String filename = String.valueOf(
					System.currentTimeMillis()).trim()
					+ ".jpg";

			File file = new File(getPhotoSaveDirectory(), filename);

			try {
				FileUtils.writeByteArrayToFile(file, photoData);
			} catch (IOException e) {
				e.printStackTrace();
			}

			ZibitAPI api = new ZibitAPI();
			api.photo(photoData, photoInfo.caption, new ZibitAPI.ZibitAPIListener() {

				@Override
				public void onError(int reuqestTag, String errorMessage,
						int errorCode, Exception ex) {
					hideLoadingDialog();
					showErrorMessage(
							getString(R.string.POST_UPLOADING_FAILURE_TITLE),
							getString(R.string.POST_PHOTO_UPLOADING_FAILUER_NETWORK_MESSAGE));
				}

				@Override
				public void onComplete(ZibitResultSet result, int resultCode) {
					// Storing the server id here is what lets uploadItem list this photo and lets
					// a later retry skip it.
					photoInfo.photoId = result.info.photo.id;
					photoInfo.captionUpdated = false;

					if (totalPhotoCount > nextIndex) {
						uploadPhoto(photoInfoList, nextIndex);
					} else {
						uploadCaptions();
					}
				}

			});
		}
	}

	/**
	 * Collects only the photos whose captionUpdated flag is set; when none are flagged, the chain
	 * moves straight to uploadItem.
	 */
	private void uploadCaptions() {
		int photoCount = photoInfoArray.size();
		ArrayList<ItemPostPhotoInfo> uploadList = new ArrayList<ItemPostPhotoInfo>();

		for (int i = 0; i < photoCount; i++) {
			ItemPostPhotoInfo photoInfo = photoInfoArray.get(i);
			if (photoInfo.captionUpdated) {
				uploadList.add(photoInfo);
			}
		}

		if (uploadList.size() > 0) {
			uploadCaption(uploadList, 0);
		} else {
			uploadItem();
		}
	}

	/**
	 * Same one-at-a-time chaining as uploadPhoto, using the caption endpoint with each photo's
	 * server id. A failure stops the chain with a network error dialog.
	 */
	private void uploadCaption(final ArrayList<ItemPostPhotoInfo> photoInfoList,
			final int index) {
		final int totalPhotoCount = photoInfoList.size();
		final int nextIndex = index + 1;

		String progressString = getString(
				R.string.POST_CAPTION_UPLOADING_PROGRESS_MESSAGE, index,
				totalPhotoCount);
		showLoadingDialog(progressString);

		final ItemPostPhotoInfo photoInfo = photoInfoList.get(index);

		ZibitAPI api = new ZibitAPI();
		api.photo_photo_caption_set(photoInfo.photoId, photoInfo.caption,new ZibitAPI.ZibitAPIListener() {

			@Override
			public void onError(int reuqestTag, String errorMessage,
					int errorCode, Exception ex) {
				hideLoadingDialog();
				showErrorMessage(
						getString(R.string.POST_UPLOADING_FAILURE_TITLE),
						getString(R.string.POST_ITEM_UPLOADING_FAILURE_NETWORK_MESSAGE));
			}

			@Override
			public void onComplete(ZibitResultSet result, int resultCode) {
				photoInfo.photoId = result.info.photo.id;
				photoInfo.captionUpdated = false;

				if (totalPhotoCount > nextIndex) {
					uploadCaption(photoInfoList, nextIndex);
				} else {
					uploadItem();
				}
			}

		});
	}

	/**
	 * Sends the item with the main photo's id and all photo ids joined by commas in display order,
	 * for example "11,12,15". itemId stays 0 for a new post. On success, it clears the "__photo_"
	 * storage keys and opens the posted item.
	 */
	private void uploadItem() {
		String progressString = getString(R.string.POST_UPLOADING_MESSAGE);
		showLoadingDialog(progressString);

		String itemName = nameplateEditText.getText().toString();
		int namePlateId = selectedNameplateId;
		int likeImageId = this.selectedLikeImageId;
		ZibitSellerProduct sellerProduct = this.selectedSellerProduct;
		int cateogryId = this.selectedCategoryId;
		int statusType = this.selectedItemStatusType;
		ZibitSeller seller = this.selectedSeller;
		String purchaseDate = this.purchaseDate;
		String purchaseLocation = this.purchaseLocation;
		String purchasePrice = this.purchasePrice;
		String desc = itemDescription;

		ItemPostPhotoInfo mainPhotoInfo = photoInfoArray.get(mainPhotoIndex);
		int mainPhotoId = mainPhotoInfo.photoId;

		String photosStr = "";
		for (int i = 0; i < photoInfoArray.size(); i++) {
			ItemPostPhotoInfo photoInfo = photoInfoArray.get(i);
			photosStr += String.format("%d", photoInfo.photoId);
			if (i != photoInfoArray.size() - 1) {
				photosStr += ",";
			}
		}

		ZibitAPI api = new ZibitAPI();
		int itemId = 0;
		if (editMode) {
			itemId = this.itemToEdit.id;
		}

		api.item_post(editMode, itemId, itemName, namePlateId, cateogryId,
				statusType, seller, purchaseDate, purchaseLocation,
				purchasePrice, desc, likeImageId, userScore, tagNodes,
				mainPhotoId, photosStr, sellerProduct, new ZibitAPI.ZibitAPIListener() {

					@Override
					public void onError(int reuqestTag, String errorMessage,
							int errorCode, Exception ex) {
						hideLoadingDialog();
						showErrorMessage(
								getString(R.string.POST_UPLOADING_FAILURE_TITLE),
								getString(R.string.POST_ITEM_UPLOADING_FAILURE_NETWORK_MESSAGE));
					}

					@Override
					public void onComplete(ZibitResultSet result, int resultCode) {
						hideLoadingDialog();
						deletePhotoFiles();

						ZibitItem item = result.info.item;
						clearStackAndStartRootThenItemActivity(item.id);
					}

				});
	}

	/**
	 * Runs on the UI thread because the upload steps call it from API callbacks. The first call
	 * creates and shows a non-cancelable dialog, and later calls only change its text.
	 */
	private void showLoadingDialog(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(ItemPostActivity.this);
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
				}

				loadingDialog.setMessage(message);
			}

		});

	}

	/**
	 * Runs on the UI thread and nulls the field after dismissing, so the next showLoadingDialog
	 * creates a fresh dialog.
	 */
	private void hideLoadingDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}

		});
	}

	/**
	 * Removes every entry in the app's internal key storage whose key starts with "__photo_"; both
	 * exit and a successful upload call this.
	 */
	private void deletePhotoFiles() {
		SimpleInternalStorage storage = SimpleInternalStorage.getInstance();
		storage.deleteKeysWithPrefix("__photo_");
	}
}
