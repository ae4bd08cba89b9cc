/*
 * Implements a photo editing screen that loads one image, lets the user restyle it with a GPU
 * filter chain, and hands the rendered result to the next screen. onCreate builds the filters and
 * the twelve preset buttons, and only then calls initWithIntent, because that method resets state
 * through those views and filters and then loads the image from the "filePath" extra. Every
 * control changes a filter parameter and then calls requestRender, which puts either the
 * pass-through filter or the composed selective-blur filter on the GPUImageView. The boolean flags
 * read from the intent decide the exit target and whether blur and vignette are offered. When the
 * user finishes, finishWithBitmap renders the filtered bitmap, saves it to internal storage and
 * passes its file URI on.
 */
package kr.cysavik.toytaku.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import kr.cysavik.toytaku.android.EmailJoinActivity;
import kr.cysavik.toytaku.android.ItemPostActivity;
import kr.cysavik.toytaku.android.LifeTalkPostActivity;
import kr.cysavik.toytaku.android.ProfileEditActivity;
import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.task.DownloadImageAsyncTask;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

/**
 * One activity serves as click, seek bar, picture-saved and blur-touch listener, so all editing
 * callbacks arrive here and share the filter fields below.
 */
public class CameraImageProcessActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GPUImage.OnPictureSavedListener, BlurTouchProcessView.BlurTouchProcessViewListener {
	/**
	 * The same blur size goes to both one-pass Gaussian filters, so the horizontal and vertical
	 * passes blur equally.
	 */
	private static final float BLUR_SIZE = 1.3f;
	/**
	 * Request codes for onActivityResult: an album pick is followed by a 1024x1024 crop, and the
	 * crop result loads the image.
	 */
	private static final int REQUEST_PICK_IMAGE_FROM_CAMERA = 1;
	private static final int REQUEST_PICK_IMAGE_FROM_ALBUM = 2;
	private static final int REQUEST_CROP = 3;
	/**
	 * Upper limit of the sharpen range; a full seek bar maps to 2.0, and setSharpness clamps to
	 * [0, 2.0].
	 */
	private static final float MAX_SHARPNESS = 2.0f;
	private Button retakeButton;
	private Button exitButton;
	
	/**
	 * True only while the compare button is held down, which makes requestRender use bypassFilter.
	 */
	private boolean showOriginal = false;
	private SeekBar mSharpenSeekBar;
	private Uri selectedImageUri;
	/**
	 * Whether the sharpen seek bar row is showing in place of the other tool buttons.
	 */
	private boolean showSharpenSeekBar;
	private HorizontalScrollView mFilterScrollView;
	/**
	 * Parameters of these filters are changed in place, and the same instances stay inside
	 * mSelectiveBlurFilter, so changes take effect at the next requestRender.
	 */
	private GPUImageZibitMainFilter mMainFilter;
	private GPUImageZibitOnePassGaussianBlurFilter mBlurHFilter;
	private GPUImageZibitOnePassGaussianBlurFilter mBlurVFilter;
	private GPUImageZibitSelectiveBlurFilter mSelectiveBlurFilter;
	/**
	 * Created lazily the first time a blur mode is turned on; stays null until then, so every use
	 * checks for null.
	 */
	private BlurTouchProcessView mBlurTouchProcessView;
	/**
	 * Plain GPUImageFilter shown while comparing with the original.
	 */
	private GPUImageFilter bypassFilter;
	/**
	 * Last value given to setSharpness, stored before clamping; setFilterId reads it to reapply
	 * sharpening after a preset.
	 */
	private float sharpness;
	private GPUImageView filteredImageView;
	/**
	 * Preset index 0 to 11; 0 is the identity tone curve. Choosing the same nonzero index again
	 * returns to 0.
	 */
	private int selectedFilterId;
	/**
	 * 0 no blur, 1 radial focus, 2 tilt shift; toggleBlurMode cycles through them.
	 */
	private int blurMode;
	/**
	 * 0 to 3, stepped by toggleVignetteMode; 0 leaves the image without a visible vignette.
	 */
	private int vignetteMode;
	private GPUImageToneCurveFilter mToneCurveFilter;
	private GPUImageVignetteFilter mVignetteFilter;
	private String startType;
	/**
	 * Only read when a pick or crop returns without a result, to decide between finishing and
	 * picking again.
	 */
	private boolean finishWhenNoPhotoDelivered = false;
	/**
	 * When set, blur and vignette are hidden and Done asks for confirmation first. The result then
	 * carries "removeIndex".
	 */
	private boolean itemPostPhotoDetail;
	private boolean itemPost;
	private boolean lifeTalkPost;
	private boolean emailJoin;
	private boolean profileEdit;
	/**
	 * Position passed in by the caller and returned as "removeIndex" when itemPostPhotoDetail is
	 * set.
	 */
	private int index;
	private String filePath;
	private boolean retakeFromCamera = false;
	/**
	 * Selection ring that is moved between preset frames; exactly one frame holds it after
	 * setFilterId.
	 */
	private View selectedFilterView;
	/**
	 * Frame of preset 0, where the ring returns when the selection falls back to the normal
	 * filter.
	 */
	private FrameLayout normalFilterFrameView;
	
	private ZibitPref pref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ZibitPref.getInstance();
		setContentView(R.layout.activity_camera_image_process);

		filteredImageView = (GPUImageView) findViewById(R.id.camera_image_process_filtered_image_view);

		mFilterScrollView = (HorizontalScrollView) findViewById(R.id.camera_image_process_filter_HorizontalScrollView);

		mSharpenSeekBar = (SeekBar) findViewById(R.id.camera_image_process_seekbar_sharpen);
		mSharpenSeekBar.setOnSeekBarChangeListener(this);
		
		retakeButton = (Button) findViewById(R.id.camera_image_process_button_retake);
		retakeButton.setOnClickListener(this);
		exitButton = (Button) findViewById(R.id.camera_image_process_button_exit);
		exitButton.setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_done).setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_sharpen).setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_blur).setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_vignette).setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_rotate).setOnClickListener(this);
		findViewById(R.id.camera_image_process_button_original).setOnClickListener(this);

		// Filters are created before the preset buttons and before initWithIntent, because reset()
		// and the click handlers all touch them.
		bypassFilter = new GPUImageFilter();
		mToneCurveFilter = new GPUImageToneCurveFilter();
		mMainFilter = new GPUImageZibitMainFilter();
		// Start and end both 1.0 match vignette mode 0, so a new image starts with no visible
		// vignette.
		mVignetteFilter = new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] { 0.0f, 0.0f, 0.0f }, 1.0f, 1.0f);

		
		// The main chain runs tone curve, then main filter, then vignette, in this list order.
		ArrayList<GPUImageFilter> mainFilterList = new ArrayList<GPUImageFilter>();
		mainFilterList.add(mToneCurveFilter);
		mainFilterList.add(mMainFilter);
		mainFilterList.add(mVignetteFilter);

		mBlurHFilter = new GPUImageZibitOnePassGaussianBlurFilter(BLUR_SIZE, false);
		mBlurVFilter = new GPUImageZibitOnePassGaussianBlurFilter(BLUR_SIZE, true);

		ArrayList<GPUImageFilter> blurFilterList = new ArrayList<GPUImageFilter>();
		blurFilterList.add(mBlurHFilter);
		blurFilterList.add(mBlurVFilter);

		// The filter that requestRender normally installs; it combines the main chain with the two
		// blur passes.
		mSelectiveBlurFilter = new GPUImageZibitSelectiveBlurFilter(mainFilterList, blurFilterList);

		LinearLayout filterLayout = (LinearLayout) findViewById(R.id.camera_image_process_filter_scrollview);
		// Each preset button's id is its index, so v.getId() gives the preset number directly to
		// setFilterId.
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int filterId = v.getId();
				setFilterId(filterId, v);
				requestRender(true);
			}
		};
		// Builds 12 preset buttons, one per case in setFilterId, each in its own frame inside the
		// scrolling row.
		for (int i = 0; i < 12; i++) {
			Button filterButton = new Button(this);
			// The small ids 0 to 11 set here are what filterClickListener reads back as the preset
			// index.
			filterButton.setId(i);
			switch (i) {
			case 0:
				filterButton.setBackgroundResource(R.drawable.filter000);
				break;
			case 1:
				filterButton.setBackgroundResource(R.drawable.filter001);
				break;
			case 2:
				filterButton.setBackgroundResource(R.drawable.filter002);
				break;
			case 3:
				filterButton.setBackgroundResource(R.drawable.filter003);
				break;
			case 4:
				filterButton.setBackgroundResource(R.drawable.filter004);
				break;
			case 5:
				filterButton.setBackgroundResource(R.drawable.filter005);
				break;
			case 6:
				filterButton.setBackgroundResource(R.drawable.filter006);
				break;
			case 7:
				filterButton.setBackgroundResource(R.drawable.filter007);
				break;
			case 8:
				filterButton.setBackgroundResource(R.drawable.filter008);
				break;
			case 9:
				filterButton.setBackgroundResource(R.drawable.filter009);
				break;
			case 10:
				filterButton.setBackgroundResource(R.drawable.filter010);
				break;
			case 11:
				filterButton.setBackgroundResource(R.drawable.filter011);
				break;
			default:
				filterButton.setBackgroundResource(R.drawable.filter_sample);
				break;
			}
			filterButton.setOnClickListener(filterClickListener);
			FrameLayout filterFrameLayout = new FrameLayout(this);
			// Each frame is px_150 wide; the button is px_120 square and centred. The px_126 ring
			// in the first frame is slightly larger, so it surrounds the button.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.px_150), LinearLayout.LayoutParams.MATCH_PARENT);
			filterLayout.addView(filterFrameLayout, param);
			FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.px_120), (int)getResources().getDimension(R.dimen.px_120));
			param2.gravity = Gravity.CENTER;
			filterButton.setLayoutParams(param2);
			filterFrameLayout.addView(filterButton);
			if(i==0){
				// selection marker starts on the first (normal) filter
				selectedFilterView = new View(this);
				selectedFilterView.setBackgroundResource(R.drawable.filter_sel);
				FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.px_126), (int)getResources().getDimension(R.dimen.px_126));
				param3.gravity = Gravity.CENTER;
				selectedFilterView.setLayoutParams(param3);
				filterFrameLayout.addView(selectedFilterView);
				normalFilterFrameView = filterFrameLayout;
			}
		}

		// Press shows the unfiltered image and the selected icon; release restores both. Returning
		// false leaves the event unconsumed, so the button keeps its normal press handling.
		findViewById(R.id.camera_image_process_button_original).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showOriginal = true;
					View view = findViewById(R.id.camera_image_process_button_original);
					if( view != null ){
						view.setBackgroundResource(R.drawable.zcam_icon_compair_sel);
					}
					requestRender(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					showOriginal = false;
					View view = findViewById(R.id.camera_image_process_button_original);
					if( view != null ){
						view.setBackgroundResource(R.drawable.zcam_icon_compair);
					}
					requestRender(true);
				}

				return false;
			}
		});
		
		// Runs last because reset() and image loading need the views, filters and preset frames
		// built above.
		initWithIntent(getIntent());

	}

	/**
	 * Reads the caller's flags and image path and loads the image; also used by onNewIntent, so
	 * one instance can take a new photo.
	 */
	private void initWithIntent(Intent intent) {
		// reset() first, so a reused activity starts each photo with no blur, no vignette, zero
		// sharpness and preset 0.
		reset();
		if (intent != null) {
			filePath = intent.getStringExtra("filePath");
			lifeTalkPost = intent.getBooleanExtra("lifeTalkPost", false);
			emailJoin = intent.getBooleanExtra("emailJoin", false);
			profileEdit = intent.getBooleanExtra("profileEdit", false);
			itemPostPhotoDetail = intent.getBooleanExtra("itemPostPhotoDetail", false);
			itemPost = intent.getBooleanExtra("itemPost", false);
			index = intent.getIntExtra("index", 0);
			// Photo-detail editing hides the blur and vignette frames with INVISIBLE, which keeps
			// their space in the layout; setShowSharpenSeekBar keeps this rule.
			if (itemPostPhotoDetail) {
				findViewById(R.id.camera_image_process_button_blur_frame).setVisibility(View.INVISIBLE);
				findViewById(R.id.camera_image_process_button_vignette_frame).setVisibility(View.INVISIBLE);
			}
			// Only the value "camera" shows the retake button; a missing or other value hides it
			// with GONE.
			String retakeType = intent.getStringExtra("retakeType");
			if(retakeType != null && retakeType.equals("camera")){
				this.retakeFromCamera = true;
				retakeButton.setText(getString(R.string.CAMERA_RETAKE_BUTTON_TITLE));
				retakeButton.setVisibility(View.VISIBLE);
			}else{
				this.retakeFromCamera = false;
				retakeButton.setVisibility(View.GONE);
			}
			// A null path loads nothing. A path starting with "http" is downloaded by the async
			// task into the view under a timestamped file name; any other path is decoded locally.
			if ( this.filePath != null ) {
				if( filePath.startsWith("http") ){
					String fileName = String.valueOf(System.currentTimeMillis())+ ".jpg";
					DownloadImageAsyncTask imageAsyncTask = new DownloadImageAsyncTask(this, filteredImageView, fileName);
					ZibitUtil.executeAsyncTask(imageAsyncTask, new String[] { filePath });
				}else{
					// Decoded through BitmapUtil with 1024 as its size argument and shown with
					// CENTER_INSIDE, so the whole image fits the view.
					Bitmap bitmap = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);
					filteredImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
					filteredImageView.setImage(bitmap);
					requestRender(true);
				}
			}
		}
	}

	/**
	 * A launch with FLAG_ACTIVITY_REORDER_TO_FRONT can reach an existing instance here, so it must
	 * be set up again for the new photo.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initWithIntent(intent);
	}

	/**
	 * Restores default edits. setFilterId(0, null) moves the ring back to the preset 0 frame
	 * because the selection is 0 and no button view is needed.
	 */
	private void reset() {
		setBlurMode(0);
		setVignetteMode(0);
		// If the bar was not at 0, setProgress fires onProgressChanged, which already applies zero
		// sharpness; the explicit call below also covers the case where the bar was already at 0.
		mSharpenSeekBar.setProgress(0);
		setSharpness(0f);
		setFilterId(0, null);
	}

	/**
	 * Opens any app that can supply an image; the result comes back as
	 * REQUEST_PICK_IMAGE_FROM_ALBUM.
	 */
	private void requestPickFromAlbum() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE_FROM_ALBUM);
	}

	/**
	 * Picking from the camera means going back to the previous screen; no camera intent is started
	 * here.
	 */
	private void requestPickFromCamera() {
		this.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album results go on to the cropper at 1024x1024, and only a successful crop loads the
		// image. A cancelled crop picks again according to startType when
		// finishWhenNoPhotoDelivered is set.
		switch (requestCode) {
		case REQUEST_PICK_IMAGE_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				String filePath = data.getStringExtra("filePath");
				if( filePath != null ){
					// Camera results are decoded through BitmapUtil from the returned file path; a
					// missing path leaves the current image unchanged.
					Bitmap bitmap = BitmapUtil.decodeBitmapFileWithoutOom(filePath);
					filteredImageView.setImage(bitmap);
				}
			} else {
				if (finishWhenNoPhotoDelivered) {
					finish();
				}
			}
			break;
		case REQUEST_PICK_IMAGE_FROM_ALBUM:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this.getApplicationContext(), ImageCropperActivity.class);
				intent.setData(data.getData());
				intent.putExtra("cropWidth", 1024);
				intent.putExtra("cropHeight", 1024);
				startActivityForResult(intent, REQUEST_CROP);
			} else {
				if (finishWhenNoPhotoDelivered) {
					finish();
				}
			}
			break;
		case REQUEST_CROP:
			if (resultCode == RESULT_OK) {
				this.handleImage(data.getData());
			} else {
				if (finishWhenNoPhotoDelivered) {
					if( startType != null){
						if( startType.equals("album") ){
							requestPickFromAlbum();
							finishWhenNoPhotoDelivered = true;
						}else{
							if( startType.equals("camera") ){
								requestPickFromCamera();
								finishWhenNoPhotoDelivered = true;
							}
						}
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.camera_image_process_button_exit:
			// Confirming exit goes to the post screen brought to front for item posting. It goes
			// back for life talk, email join and profile edit, and to the main screen otherwise.
			new AlertDialog.Builder(this).setMessage(R.string.END_PHOTO_EDITING_ALERT_VIEW_TITLE).setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if( itemPostPhotoDetail || itemPost){
						// 상품 포스팅 편집 화면에서는 다음 화면으로 진행
						Intent intent = getNextIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}else if( lifeTalkPost || emailJoin || profileEdit ){
						onBackPressed();
					}else{
						// 그 외의 경우 메인화면으로 진입
						ZibitUtil.dispatchMain(CameraImageProcessActivity.this);
					}
					
				}
			}).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		case R.id.camera_image_process_button_retake:
			// For the three flows that finish this screen, retake starts a new picker with the
			// same flags and finishes this one. Other flows simply go back.
			if ( lifeTalkPost || emailJoin || profileEdit ) {
				Intent intent = new Intent(this, CameraPickerActivity.class);
				intent.putExtra("lifeTalkPost", lifeTalkPost);
				intent.putExtra("emailJoin", emailJoin);
				intent.putExtra("profileEdit", profileEdit);
				startActivity(intent);
				finish();
			}else{
				this.onBackPressed();
			}
			break;
		case R.id.camera_image_process_button_done:
			// In photo-detail editing the save asks for confirmation, because the result replaces
			// the photo at the index given by the caller.
			if (itemPostPhotoDetail) {
				new AlertDialog.Builder(this).setTitle(R.string.POST_PHOTO_FILTER_OK_TITLE).setMessage(R.string.POST_PHOTO_FILTER_OK_MESSAGE).setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithBitmap();
					}
				}).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			} else {
				// 바로 다음 스텝으로 진행. 사진을 내부저장소에 저장하고, 다음 화면에 URI를 넘겨준다.
				finishWithBitmap();
			}
			break;
		case R.id.camera_image_process_button_sharpen:
			// Only toggles the seek bar row; the sharpness value stays as set.
			setShowSharpenSeekBar(showSharpenSeekBar ? false : true);
			break;
		case R.id.camera_image_process_button_blur:
			toggleBlurMode();
			break;
		case R.id.camera_image_process_button_vignette:
			toggleVignetteMode();
			break;
		case R.id.camera_image_process_button_rotate:
			// Rotates 90 degrees counter-clockwise about the centre; createBitmap enlarges to the
			// rotated bounds, so a 800x600 image becomes 600x800.
			Bitmap image = filteredImageView.getGPUImage().getImage();
			Matrix m = new Matrix();
			m.setRotate(-90, (float) image.getWidth() / 2, (float) image.getHeight() / 2);
			try {
				Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
				// The old image is released before the rotated one is set. If createBitmap throws
				// OutOfMemoryError this is skipped, and the old image stays shown.
				filteredImageView.getGPUImage().deleteImage();
				filteredImageView.setImage(rotatedImage);
				requestRender(true);
			} catch (OutOfMemoryError e) {
				// not enough memory: keep the image unrotated
			}
			break;
		}
	}

	/**
	 * Callback for GPUImage picture saving; it only shows the saved URI in a toast.
	 */
	@Override
	public void onPictureSaved(Uri uri) {
		Toast.makeText(this, "Saved: " + uri.toString(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * The result is rendered with whichever filter is currently installed on the view. It is saved
	 * as "__photo_<millis>.jpg" in internal storage and passed on both as the intent data and as
	 * the "filePath" extra.
	 */
	private void finishWithBitmap() {
		final String fileName = "__photo_" + String.valueOf(System.currentTimeMillis()).trim() + ".jpg";
		GPUImage gpuImage = filteredImageView.getGPUImage();
		Bitmap retBitmap = gpuImage.getBitmapWithFilterApplied();
		byte[] bytes = BitmapUtil.bitmapToByteArray(retBitmap);
		SimpleInternalStorage storage = SimpleInternalStorage.getInstance();
		storage.save(fileName, bytes);
		String filePath = storage.getPathWithFileProtocol(fileName);
		Uri imageUri = Uri.parse(filePath);
		Intent resultIntent = getNextIntent();
		resultIntent.setData(imageUri);
		resultIntent.putExtra("filePath", filePath);
		if (itemPostPhotoDetail) {
			resultIntent.putExtra("removeIndex", index);
		}
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The view's image is released before the next screen starts. This activity finishes only
		// for life talk, email join and profile edit, so it stays in the back stack for item
		// posting.
		filteredImageView.getGPUImage().deleteImage();
		startActivity(resultIntent);
		if( lifeTalkPost || emailJoin || profileEdit ){
			finish();
		}
	}

	/**
	 * The flags are checked in the order lifeTalkPost, emailJoin, profileEdit; when none is set
	 * the target is the item post screen.
	 */
	private Intent getNextIntent() {
		final Intent intent = lifeTalkPost ? new Intent(getApplicationContext(), LifeTalkPostActivity.class) : emailJoin ? new Intent(getApplicationContext(), EmailJoinActivity.class)
				: profileEdit ? new Intent(getApplicationContext(), ProfileEditActivity.class) : new Intent(getApplicationContext(), ItemPostActivity.class);
		return intent;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is scaled linearly to the sharpen range; with a bar maximum of 100, progress 50
		// gives 0.5 × 2.0 = 1.0.
		if (seekBar == mSharpenSeekBar) {
			GZLog.i(String.format("sharpen progress = %d",progress));
			float sharpness = ((float) progress / seekBar.getMax()) * MAX_SHARPNESS;
			setSharpness(sharpness);
			this.requestRender(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Blur is switched off while a finger is down so the sharp image is visible while adjusting,
	 * and the overlay is shown.
	 */
	@Override
	public void onBlurTouchBegin(BlurTouchProcessView view) {
		mSelectiveBlurFilter.enableBlur = false;
		this.requestRender(true);
		if (mBlurTouchProcessView != null) {
			mBlurTouchProcessView.setShow(true, false);
		}
	}

	@Override
	public void onBlurRequestToProcess(BlurTouchProcessView view, float x, float y, float focusAreaDistance, float nonFocusAreaDistance, float angle) {
		mSelectiveBlurFilter.enableBlur = true;
		PointF centerPoint = new PointF(x, y);
		mSelectiveBlurFilter.focusFilter.setCenterPoint(centerPoint);
		mSelectiveBlurFilter.focusFilter.setRotationAngle(angle);
		mSelectiveBlurFilter.focusFilter.setFocusAreaDistance(focusAreaDistance);
		mSelectiveBlurFilter.focusFilter.setNonFocusAreaDistance(nonFocusAreaDistance);
		this.requestRender(true);

	}

	/**
	 * Only hides the overlay; the last focus parameters and blur state stay as set by
	 * onBlurRequestToProcess.
	 */
	@Override
	public void onBlurTouchEnd(BlurTouchProcessView view) {
		if (mBlurTouchProcessView != null) {
			mBlurTouchProcessView.setShow(false, true);
		}
	}

	/**
	 * Loads the cropped image by URI and remembers the URI.
	 */
	private void handleImage(final Uri selectedImageUri) {
		this.selectedImageUri = selectedImageUri;
		filteredImageView.setImage(selectedImageUri);

	}

	/**
	 * For "content" URIs it reads the media store orientation column from the first row. For
	 * "file" URIs it reads EXIF orientation. Every other scheme, an empty cursor or an EXIF read
	 * error gives 0.
	 */
	public static float rotationForImage(Context context, Uri uri) {
		if (uri.getScheme().equals("content")) {
			String[] projection = { Images.ImageColumns.ORIENTATION };
			Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(0);
				}
			} finally {
				c.close();
			}
		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				int rotation = (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
				return rotation;
			} catch (IOException e) {
				GZLog.e("Error checking exif" + e.getMessage());
			}
		}
		return 0f;
	}

	/**
	 * Only the three pure rotation tags map to degrees; normal, flipped and transposed
	 * orientations all give 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Parameter changes made elsewhere reach the screen by reassigning the filter here, which
	 * redraws the view with the current settings.
	 */
	private void requestRender(boolean renderMainFilter) {
		GZLog.i("requestRender start");		
		if (showOriginal) {
			filteredImageView.setFilter(bypassFilter);
		} else {
			filteredImageView.setFilter(mSelectiveBlurFilter);
		}
		GZLog.i("requestRender end");
	}

	private void toggleBlurMode() {
		// Steps 0 → 1 → 2 → 0.
		int blurMode = (this.blurMode + 1) % 3;
		setBlurMode(blurMode);
		requestRender(true);
	}

	/**
	 * Each mode sets the blur switch, the focus type and the button icon together. The mask type
	 * is set after the overlay is shown because showBlurTouchProcessView creates the overlay on
	 * first use.
	 */
	private void setBlurMode(int blurMode) {
		Button blurButton = (Button) findViewById(R.id.camera_image_process_button_blur);
		this.blurMode = blurMode;
		switch (blurMode) {
		case 0:
			mSelectiveBlurFilter.enableBlur = false;
			mSelectiveBlurFilter.focusFilter.setFocusType(GPUImageZibitSelectiveFocusFilter.FOCUS_TYPE_NONE);
			if (blurButton != null) {
				blurButton.setBackgroundResource(R.drawable.zcam_icon_blur);
			}
			showBlurTouchProcessView(false);
			break;
		case 1:
			mSelectiveBlurFilter.enableBlur = true;
			mSelectiveBlurFilter.focusFilter.setFocusType(GPUImageZibitSelectiveFocusFilter.FOCUS_TYPE_RADIAL);
			if (blurButton != null) {
				blurButton.setBackgroundResource(R.drawable.zcam_icon_blur_r);
			}
			showBlurTouchProcessView(true);
			setBlurTouchProcessViewMaskType(BlurTouchProcessView.BlurMaskType.BlurMaskTypeRadial);
			break;
		case 2:
			mSelectiveBlurFilter.enableBlur = true;
			mSelectiveBlurFilter.focusFilter.setFocusType(GPUImageZibitSelectiveFocusFilter.FOCUS_TYPE_TILT_SHIFT);
			if (blurButton != null) {
				blurButton.setBackgroundResource(R.drawable.zcam_icon_blur_l);
			}
			showBlurTouchProcessView(true);
			setBlurTouchProcessViewMaskType(BlurTouchProcessView.BlurMaskType.BlurMaskTypeTiltShift);
			break;
		}
	}

	/**
	 * The overlay is created once, sized to the image view's width and height at that moment, and
	 * added over it. Later calls only change visibility and restart the flicker.
	 */
	private void showBlurTouchProcessView(boolean show) {
		if (show) {
			if (mBlurTouchProcessView == null) {
				mBlurTouchProcessView = new BlurTouchProcessView(this);
				mBlurTouchProcessView.setListener(this);
				FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_image_process_filtered_image_view_frame);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(this.filteredImageView.getWidth(), this.filteredImageView.getHeight());
				frameLayout.addView(mBlurTouchProcessView, param);
			}
			mBlurTouchProcessView.setVisibility(View.VISIBLE);
			mBlurTouchProcessView.flicker(true);
		} else {
			if (mBlurTouchProcessView != null) {
				mBlurTouchProcessView.setVisibility(View.GONE);
			}
		}
	}

	private void setBlurTouchProcessViewMaskType(BlurTouchProcessView.BlurMaskType type) {
		if (mBlurTouchProcessView != null) {
			mBlurTouchProcessView.setBlurMaskType(type);
		}
	}

	private void toggleVignetteMode() {
		// Steps 0 → 1 → 2 → 3 → 0.
		int vignetteMode = (this.vignetteMode + 1) % 4;
		setVignetteMode(vignetteMode);
		requestRender(true);
	}

	/**
	 * The centre stays at the middle, and higher modes pull start and end inward for a stronger
	 * darkening: 1/1, 0.47/1.1, 0.4/0.92, 0.35/0.74.
	 */
	private void setVignetteMode(int vignetteMode) {
		Button vignetteButton = (Button) findViewById(R.id.camera_image_process_button_vignette);
		this.vignetteMode = vignetteMode;
		switch (vignetteMode) {
		case 0:
			mVignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
			mVignetteFilter.setVignetteStart(1f);
			mVignetteFilter.setVignetteEnd(1f);
			if (vignetteButton != null) {
				vignetteButton.setBackgroundResource(R.drawable.zcam_icon_vgnt);
			}
			break;
		case 1:
			mVignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
			mVignetteFilter.setVignetteStart(0.47f);
			mVignetteFilter.setVignetteEnd(1.1f);
			if (vignetteButton != null) {
				vignetteButton.setBackgroundResource(R.drawable.zcam_icon_vgnt_1);
			}
			break;
		case 2:
			mVignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
			mVignetteFilter.setVignetteStart(0.4f);
			mVignetteFilter.setVignetteEnd(0.92f);
			if (vignetteButton != null) {
				vignetteButton.setBackgroundResource(R.drawable.zcam_icon_vgnt_2);
			}
			break;
		case 3:
			mVignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
			mVignetteFilter.setVignetteStart(0.35f);
			mVignetteFilter.setVignetteEnd(0.74f);
			if (vignetteButton != null) {
				vignetteButton.setBackgroundResource(R.drawable.zcam_icon_vgnt_3);
			}
			break;
		}
	}

	private void setSharpness(float sharpness) {
		final float prevSharpness = this.sharpness;
		// The field keeps the unclamped value, while the local copy is clamped to [0, 2.0] before
		// reaching the filter.
		this.sharpness = sharpness;
		if (sharpness < 0) {
			sharpness = 0;
		}
		if (sharpness > MAX_SHARPNESS) {
			sharpness = MAX_SHARPNESS;
		}
		mMainFilter.setSharpness(sharpness);

		// bit 8 of the main filter flag enables sharpening
		int filterFlag = mMainFilter.getFilterFlag();
		// Example: a flag of 4 with sharpness 1.0 becomes 12, and returning to 0 clears it back to
		// 4.
		if (sharpness == 0) {
			filterFlag &= ~8;
		} else {
			filterFlag |= 8;
		}
		mMainFilter.setFilterFlag(filterFlag);

		// The icon changes only when sharpness crosses zero, compared against the previous stored
		// value, so repeated nonzero values leave it alone.
		if (prevSharpness != 0 && sharpness == 0) {
			((Button) findViewById(R.id.camera_image_process_button_sharpen)).setBackgroundResource(R.drawable.zcam_icon_sharp);
		} else if (prevSharpness == 0 && sharpness != 0) {
			((Button) findViewById(R.id.camera_image_process_button_sharpen)).setBackgroundResource(R.drawable.zcam_icon_sharp_sel);
		}
	}

	/**
	 * Selecting a preset updates the selection ring, writes all four tone curves and may set
	 * main-filter values. It then reapplies sharpening, which preset 5 or 6 could have cleared.
	 */
	private void setFilterId(int filterId, View filterView) {
		GZLog.i(String.format("filter index %d",filterId));
		// selecting the current filter again falls back to the normal filter
		if(selectedFilterId != filterId){
			selectedFilterId = filterId;
		}else if( selectedFilterId == filterId && filterId != 0){
			selectedFilterId = 0;
		}
		if( selectedFilterView != null ){
			((FrameLayout)selectedFilterView.getParent()).removeView(selectedFilterView);
			if( this.selectedFilterId == 0 && this.normalFilterFrameView != null ){
				this.normalFilterFrameView.addView(selectedFilterView);
			}else{
				if( filterView != null ){
					((FrameLayout)filterView.getParent()).addView(selectedFilterView);
				}
			}
		}

		int index = this.selectedFilterId;

		// Identity curve shared by all four channels; a preset replaces only the channels it
		// changes.
		PointF[] controlPoints = new PointF[] { new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f) };
		PointF[] rgbCompositeControlPoints = controlPoints;
		PointF[] redControlPoints = controlPoints;
		PointF[] greenControlPoints = controlPoints;
		PointF[] blueControlPoints = controlPoints;

		mMainFilter.setParams(true);
		switch (index) {
		case 0:
			break;
		case 1:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.14901961f, 0.06666667f), new PointF(0.83137256f, 0.90588236f), new PointF(0.90588236f, 0.98039216f),
					new PointF(1.0f, 1.0f) };
			break;
		case 2:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.46666667f, 0.57254905f), new PointF(1.0f, 1.0f) };
			redControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.19215687f, 0.13333334f), new PointF(0.8352941f, 0.8745098f), new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.21176471f, 0.16078432f), new PointF(0.8f, 0.84313726f), new PointF(1.0f, 1.0f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.5254902f, 0.4627451f), new PointF(1.0f, 1.0f) };
			break;
		case 3:
			// Each channel in preset 3 is a straight line between two points; for example, red
			// maps 0 to about 0.067 and 1 to about 0.965, which lifts shadows and dims highlights.
			redControlPoints = new PointF[] { new PointF(0.0f, 0.06666667f), new PointF(1.0f, 0.9647059f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.07058824f), new PointF(1.0f, 0.8901961f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.14901961f), new PointF(1.0f, 0.80784315f) };
			break;
		case 4:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.19607843f, 0.17254902f), new PointF(0.5882353f, 0.62352943f), new PointF(1.0f, 1.0f) };
			redControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.19215687f, 0.11764706f), new PointF(0.5529412f, 0.5411765f), new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.1764706f, 0.13725491f), new PointF(0.44313726f, 0.4f), new PointF(1.0f, 1.0f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.12941177f, 0.15686275f), new PointF(0.67058825f, 0.63529414f), new PointF(1.0f, 1.0f) };
			break;

		// Presets 5 and 6 set the main filter's flag and values instead of curves, so their tone
		// curves remain identity.
		case 5:
			mMainFilter.setFilterFlag(4);
			mMainFilter.setSaturation(0f);
			mMainFilter.setGamma(1.28f);
			break;

		case 6:
			// setFilterFlag replaces the whole flag, so any sharpening bit set earlier is lost
			// here and restored at the end of this method.
			mMainFilter.setFilterFlag(262);
			mMainFilter.setSaturation(1.06f);
			mMainFilter.setIntensity(0.79f);
			mMainFilter.setDistance(-0.08f);
			break;
		case 7:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.09803922f, 0.20784314f), new PointF(0.3529412f, 0.5764706f), new PointF(0.7019608f, 0.8627451f), new PointF(1.0f, 1.0f) };
			break;
		case 8:
			redControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.09019608f, 0.043137256f), new PointF(0.5019608f, 0.5019608f), new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.5058824f, 0.4745098f), new PointF(1.0f, 1.0f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.23529412f), new PointF(0.7921569f, 0.7764706f), new PointF(0.90588236f, 1.0f), new PointF(1.0f, 1.0f) };
			break;
		case 9:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.16078432f, 0.14901961f), new PointF(0.4862745f, 0.4509804f), new PointF(0.8666667f, 0.85490197f),
					new PointF(1.0f, 1.0f) };
			redControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.078431375f, 0.0f), new PointF(0.23921569f, 0.2f), new PointF(0.5176471f, 0.52156866f),
					new PointF(0.84313726f, 0.8392157f), new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.07450981f, 0.0f), new PointF(0.35686275f, 0.3647059f), new PointF(0.69803923f, 0.7529412f),
					new PointF(0.93333334f, 0.9137255f), new PointF(1.0f, 0.972549f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.11372549f, 0.0f), new PointF(0.17254902f, 0.101960786f), new PointF(0.3529412f, 0.36862746f),
					new PointF(0.7058824f, 0.75686276f), new PointF(0.9098039f, 0.89411765f), new PointF(1.0f, 0.9607843f) };
			break;
		case 10:
			rgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.2627451f, 0.1882353f), new PointF(0.5019608f, 0.49411765f), new PointF(0.7490196f, 0.827451f),
					new PointF(1.0f, 1.0f) };
			redControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.24705882f, 0.28627452f), new PointF(0.52156866f, 0.49803922f), new PointF(0.79607844f, 0.7137255f),
					new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.29411766f, 0.22745098f), new PointF(0.5019608f, 0.50980395f), new PointF(0.7607843f, 0.7529412f),
					new PointF(1.0f, 1.0f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.05882353f), new PointF(0.25490198f, 0.27058825f), new PointF(0.52156866f, 0.45882353f), new PointF(0.7764706f, 0.7607843f),
					new PointF(1.0f, 0.93333334f) };
			break;
		case 11:
			redControlPoints = new PointF[] { new PointF(0.0f, 0.08627451f), new PointF(0.25882354f, 0.31764707f), new PointF(0.46666667f, 0.5411765f), new PointF(0.65882355f, 0.6627451f),
					new PointF(1.0f, 1.0f) };
			greenControlPoints = new PointF[] { new PointF(0.0f, 0.09019608f), new PointF(0.48235294f, 0.41960785f), new PointF(0.72156864f, 0.65882355f), new PointF(1.0f, 0.9098039f) };
			blueControlPoints = new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.7019608f, 0.4862745f), new PointF(1.0f, 1.0f) };
			break;
		}

		mToneCurveFilter.setRgbCompositeControlPoints(rgbCompositeControlPoints);
		mToneCurveFilter.setRedControlPoints(redControlPoints);
		mToneCurveFilter.setGreenControlPoints(greenControlPoints);
		mToneCurveFilter.setBlueControlPoints(blueControlPoints);
		// Reapplies sharpening after the preset. Example: sharpness 1.0 with preset 5 leaves flag
		// 4, and this step makes it 12.
		if( sharpness > 0 ){
			int filterFlag = mMainFilter.getFilterFlag();
			if (sharpness == 0) {
				filterFlag &= ~8;
			} else {
				filterFlag |= 8;
			}
			mMainFilter.setFilterFlag(filterFlag);
			mMainFilter.setSharpness(sharpness);
		}
	}

	/**
	 * Showing the seek bar hides blur, vignette, rotate and compare with GONE. Hiding it brings
	 * them back, but blur and vignette stay INVISIBLE in photo-detail mode, as initWithIntent set
	 * them.
	 */
	private void setShowSharpenSeekBar(boolean showSharpenSeekBar) {
		this.showSharpenSeekBar = showSharpenSeekBar;
		if (showSharpenSeekBar) {
			View view = findViewById(R.id.camera_image_process_button_blur_frame);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.camera_image_process_button_vignette_frame);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.camera_image_process_button_rotate_frame);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.camera_image_process_button_original_frame);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.camera_image_process_seekbar_sharpen_frame);
			view.setVisibility(View.VISIBLE);
		} else {
			View view = findViewById(R.id.camera_image_process_button_blur_frame);
			if (itemPostPhotoDetail) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
			view = findViewById(R.id.camera_image_process_button_vignette_frame);
			if (itemPostPhotoDetail) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
			view = findViewById(R.id.camera_image_process_button_rotate_frame);
			view.setVisibility(View.VISIBLE);
			view = findViewById(R.id.camera_image_process_button_original_frame);
			view.setVisibility(View.VISIBLE);
			view = findViewById(R.id.camera_image_process_seekbar_sharpen_frame);
			view.setVisibility(View.GONE);
		}
	}

}
