/*
 * Lets the user pan and pinch-zoom a picture behind a fixed, centered crop frame, then returns the
 * framed part as a PNG scaled to the requested crop size. Startup runs in a fixed order: the
 * screen size in onCreate, then the source path and crop size from the intent, then the views,
 * then decoding, rotating and fitting the image, because each step reads fields the step before it
 * sets. Every touch rebuilds the shared display matrix and passes it through matrixTurning, which
 * keeps the frame covered by the image. The Done button runs saveImage on a background task; that
 * method inverts the matrix to cut the bitmap, writes the file to the cache dir and records its
 * name, and goImageViewer then registers the file with MediaStore and finishes with the result.
 */
package kr.cysavik.toytaku.android.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.util.GZLog;

import org.apache.commons.io.IOUtils;

public class ImageCropperActivity extends Activity implements View.OnTouchListener {

	private int mTotalHeight, mHeight, mWidth, mTopBarHeight;
	private ImageCropperHighlightView highlightView;
	private Button buttonBack, buttonDone;
	private ImageView imageView;
	private ProgressDialog dialog = null;
	private String mFilename;
	private Bitmap mGetImage;
	private Uri mUri;
	private float mX, mY, mGetImageWidth, mGetImageHeight, mGetImageWidthRatio, mGetImageHeightRatio;
	private float mScaleWidth, mScaleHeight,maxScaleWidth,maxScaleHeight;
	/**
	 * cropOriginal* is the output size asked for in the intent. crop* is the same aspect ratio
	 * fitted into the mWidth x mHeight area, which gives the size of the on-screen frame.
	 */
	private int cropOriginalWidth, cropOriginalHeight, cropWidth, cropHeight;
	private boolean needToRotate = false;
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;

	// ///////////////////// 이미지 확대 축소 이동 /////////////////////////

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	/**
	 * matrix maps mRotateImage pixels to the screen and is what the ImageView shows. savedMatrix
	 * holds the matrix as it was when a gesture began. savedMatrix2 holds the last matrix that
	 * matrixTurning accepted, and it is restored when a zoom passes the maximum scale.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	// ////////////////////////////////////////////////////////////////
	private Bitmap mRotateImage;
	/**
	 * Name of the written PNG inside the cache dir. While it is empty, goImageViewer reports
	 * RESULT_CANCELED.
	 */
	private String mSaveImageFilename = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_cropper);

		/** get resolution to display */
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mTotalHeight = dm.heightPixels;
		// The top bar is taken as 7.5% of the screen height. For example, 1920 px gives 144 px,
		// which leaves an mHeight of 1776 for the image and the crop frame.
		mTopBarHeight = (int) (mTotalHeight * 0.075f);
		mHeight = mTotalHeight - mTopBarHeight;

		dialog = new ProgressDialog(this);

		GZLog.i("cropper display w:" + mWidth + " h:" + mHeight + " th:" + mTotalHeight + " toph:" + mTopBarHeight);

		init();
	}

	/**
	 * The order matters: initImage needs imageView and highlightView from initUI, and
	 * getImageCompressSize needs the crop size from initGetIntent.
	 */
	private void init() {
		initGetIntent();
		initUI();
		initImage();
	}

	private void initGetIntent() {
		Intent requestIntent = getIntent();
		mUri = requestIntent.getData();

		// A data URI takes precedence over the "filename" extra.
		if (mUri != null) {
			mFilename = BitmapUtil.getFilePathFromUri(getApplicationContext(), mUri);
		} else {
			mFilename = requestIntent.getStringExtra("filename");
		}

		GZLog.d("filename = " + mFilename);

		cropOriginalWidth = requestIntent.getIntExtra("cropWidth", 200);
		cropOriginalHeight = requestIntent.getIntExtra("cropHeight", 200);

		// Example on a 1080x1776 area: a 200x200 request has ratio 1.0, which is above 0.608, so
		// the frame spans the full width at 1080x1080. A 100x400 request (ratio 0.25) fills the
		// height instead, at 444x1776.
		if ((float) cropOriginalWidth / cropOriginalHeight > (float) mWidth / mHeight) {
			cropWidth = mWidth;
			cropHeight = (int) ((float) cropOriginalHeight * mWidth / cropOriginalWidth);
		} else {
			cropWidth = (int) ((float) cropOriginalWidth * mHeight / cropOriginalHeight);
			cropHeight = mHeight;
		}

		// When set, initImage turns the image by a fixed 90 degrees instead of reading the file's
		// orientation.
		needToRotate = requestIntent.getBooleanExtra("needToRotate", false);

		GZLog.i(String.format("cropper crop area ow:%d oh:%d, w:%d h:%d", cropOriginalWidth, cropOriginalHeight,
				cropWidth, cropHeight));
	}

	/**
	 * Returns the rotation in degrees of the image at the given uri.
	 */
	public static float rotationForImage(Context context, Uri uri) {
		// Content URIs read the MediaStore orientation column and file URIs read the EXIF tag. Any
		// other scheme, an empty cursor or an EXIF read error returns 0.
		if (uri.getScheme().equals("content")) { // gallery
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(0);
				}
			} finally {
				c.close();
			}
		} else if (uri.getScheme().equals("file")) { // camera하고
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				int rotation = (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
				return rotation;
			} catch (IOException e) {
				GZLog.e("Error checking exif" + e.getMessage());
			}
		}
		return 0f;
	}

	/**
	 * Only the three plain rotation tags map to degrees. Normal, flipped and transposed
	 * orientations all return 0.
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
	 * Writes into the app cache dir. A null bitmap writes nothing, and a failed write clears
	 * mSaveImageFilename. PNG is lossless, so the 100 quality has no effect.
	 */
	private void saveImageFile(Bitmap bm, String filename) {
		// Files go into the root of the cache dir, and goImageViewer builds the same prefix to
		// register them.
		String appname = getApplicationContext().getCacheDir().getAbsolutePath() + "/";

		if (bm != null) {
			OutputStream out = null;

			try {
				File file = new File(appname + filename);
				out = new FileOutputStream(file);
				if (!bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					mSaveImageFilename = "";
				}
				out.flush();

			} catch (Exception e) {
				e.printStackTrace();
				mSaveImageFilename = "";
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}

	private void initImage() {
		int sampleSize = getImageCompressSize(mFilename);
		if (sampleSize != -1) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = sampleSize;

			GZLog.i("cropper sample size:" + sampleSize);

			mGetImage = BitmapUtil.decodeBitmapFilePathWithoutOom(mFilename, sampleSize);

			// A failed decode gets the same error toast and finish as an unreadable size.
			if (mGetImage == null) {
				Toast.makeText(this, R.string.CANNOT_LOAD_IMAGE, Toast.LENGTH_LONG).show();
				finish();
			} else {
				GZLog.i(String.format("cropper before rotation w:%d, h:%d", mGetImage.getWidth(), mGetImage.getHeight()));

				if (needToRotate) {
					// 회전
					mGetImage = BitmapUtil.getRotatedBitmap(mGetImage, 90);

					GZLog.i(String.format("cropper needToRotate after rotation w:%d, h:%d", mGetImage.getWidth(),
							mGetImage.getHeight()));
				} else {
					int degree = BitmapUtil.getDegree(mFilename);
					mGetImage = BitmapUtil.getRotatedBitmap(mGetImage, degree);

					GZLog.i(String.format("cropper after rotation w:%d, h:%d", mGetImage.getWidth(), mGetImage.getHeight()));
				}

				// All later layout and crop math uses this bitmap's size, so saveImage can cut
				// mRotateImage directly with the matrix values.
				mRotateImage = BitmapUtil.resizeToMaxOfShortEdgeSize(mGetImage, 1024);

				GZLog.i(String.format("cropper after resize w:%d, h:%d", mRotateImage.getWidth(), mRotateImage.getHeight()));

				/** fit to screen with set image */
				imageView.setImageBitmap(mRotateImage);
				mGetImageWidth = mRotateImage.getWidth();
				mGetImageHeight = mRotateImage.getHeight();
				setImageFit();
			}
		} else {
			Toast.makeText(this, R.string.CANNOT_LOAD_IMAGE, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Returns the largest sample size whose decoded size is still at least the crop size, without
	 * being over 2048 per side. For example, 4000x3000 with a 200x200 crop stops at 16 (3000/16 <
	 * 200) and returns 15. Returns -1 when the size can't be read. In that case initImage shows
	 * an error and finishes.
	 */
	private int getImageCompressSize(String filename) {

		int maxSize = 2048;
		int width = BitmapUtil.getBitmapOfWidth(filename);
		int height = BitmapUtil.getBitmapOfHeight(filename);

		if (width != 0 && height != 0) {
			int sampleSize = 1;

			// maxSize wins over the crop size. For 9000x9000 with a 2000x2000 crop, step 5 gives
			// 1800 < 2000 but 9000/4 = 2250 > 2048, so the loop goes on. At 6, 9000/5 = 1800 fits,
			// so it returns 5, and the decoded side ends up smaller than the crop.
			while (true) {
				sampleSize++;

				// stop at the largest sample size that still covers the crop size and fits in maxSize
				if (((width / sampleSize) < cropOriginalWidth || (height / sampleSize) < cropOriginalHeight)
						&& ((width / (sampleSize - 1)) <= maxSize && (height / (sampleSize - 1)) <= maxSize)) {
					sampleSize--;
					break;
				}
			}

			return sampleSize;
		}

		return -1;
	}

	private void initUI() {

		imageView = (ImageView) findViewById(R.id.camera_image_cropper_imageView);
		imageView.setOnTouchListener(this);
		// imageView cropper 초기화
		highlightView = (ImageCropperHighlightView) findViewById(R.id.camera_image_cropper_highlightView);
		buttonBack = (Button) findViewById(R.id.camera_image_cropper_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		buttonDone = (Button) findViewById(R.id.camera_image_cropper_done);
		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When external storage is not mounted, the tap does nothing.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					float[] value = new float[9];
					matrix.getValues(value);
					Math.min(mScaleWidth, mScaleHeight);

					// The save runs off the UI thread, and ProgressWork.onPostExecute finishes the
					// activity afterwards.
					new ProgressWork().execute("saveImage");

				}
			}
		});
	}

	private void saveImage() {

		float[] value = new float[9];
		matrix.getValues(value);

		float transX = value[Matrix.MTRANS_X];
		float transY = value[Matrix.MTRANS_Y];
		float scaleX = value[Matrix.MSCALE_X];
		float scaleY = value[Matrix.MSCALE_Y];

		int cropStartX = (mWidth - cropWidth) / 2;
		int cropStartY = (mHeight - cropHeight) / 2;

		// The matrix holds only scale and translation, so a screen point maps back as (screen -
		// trans) / scale. For example, with a 1080x1080 frame starting at (0,348), scale 1.25 and
		// trans (-100,100), sx = 80, sy = 198.4, which truncates to 198, and an 864x864 block is
		// cut.
		float cropAreaPxWidth = cropWidth / scaleX;
		float cropAreaPxHeight = cropHeight / scaleY;

		float sx = (cropStartX - transX) / scaleX;
		float sy = (cropStartY - transY) / scaleY;

		Bitmap cropBitmap;

		try {
			// If the rectangle runs past the bitmap's edge, createBitmap throws. Returning here
			// leaves mSaveImageFilename unchanged, which is empty on a first save, so the result
			// is RESULT_CANCELED.
			cropBitmap = Bitmap.createBitmap(mRotateImage, (int) sx, (int) sy, (int) cropAreaPxWidth, (int) cropAreaPxHeight);
		} catch (IllegalArgumentException ex) {
			GZLog.e("cropper : failed to crop ex:" + ex.toString());
			return;
		}

		Bitmap scaledBitmap;

		try {
			// The crop is scaled to exactly the size the intent asked for. If that runs out of
			// memory, the unscaled crop is saved instead.
			scaledBitmap = Bitmap.createScaledBitmap(cropBitmap, cropOriginalWidth, cropOriginalHeight, true);

			// createScaledBitmap may hand back the same bitmap when no scaling is needed
			if (cropBitmap != null && cropBitmap != scaledBitmap) {
				cropBitmap.recycle();
			}

		} catch (OutOfMemoryError error) {
			scaledBitmap = cropBitmap;
			GZLog.i("scaledBitmap out of memory" + mSaveImageFilename);
		}

		long time = System.currentTimeMillis();
		// The name is the current time in milliseconds, so each save gets a new file.
		mSaveImageFilename = time + ".png";

		saveImageFile(scaledBitmap, mSaveImageFilename);

		GZLog.i("mSaveImageFilename =====================>> " + mSaveImageFilename);

		if (scaledBitmap != null) {
			scaledBitmap.recycle();
		}

		try {

			// This runs on the background thread, so onPostExecute and the result arrive at least
			// a second after the file is written.
			System.gc();
			Thread.sleep(1000);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both working bitmaps are recycled when the activity goes away.
		if (mGetImage != null) {
			mGetImage.recycle();
			mGetImage = null;
		}

		if (mRotateImage != null) {
			mRotateImage.recycle();
			mRotateImage = null;
		}
	}

	private void goImageViewer() {

		if (mSaveImageFilename.length() == 0) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		Intent intent = new Intent();
		String appname = getApplicationContext().getCacheDir().getAbsolutePath() + "/";
		Uri uri = getLocalImageUri(appname, mSaveImageFilename);

		// The "filePath" extra carries only the file name, without the cache dir. The data URI is
		// the new MediaStore row for the full path.
		intent.putExtra("filePath", mSaveImageFilename);
		intent.setData(uri);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void setImageFit() {

		float[] value = new float[9];
		matrix.getValues(value);

		int dispWidth = mWidth;
		int dispHeight = mHeight;
		// The frame is centered in the display area. saveImage and matrixTurning use the same
		// (size - crop) / 2 start, so all three must stay in agreement.
		int rectX = (dispWidth - cropWidth) / 2;
		int rectY = (dispHeight - cropHeight) / 2;

		highlightView.setFullViewSize(dispWidth, dispHeight);
		highlightView.setViewSize(rectX, rectY, rectX + cropWidth, rectY + cropHeight);

		int imgWidth = (int) mGetImageWidth;
		int imgHeight = (int) mGetImageHeight;

		int curWidth = (int) (imgWidth * value[Matrix.MSCALE_X]);
		int curHeight = (int) (imgHeight * value[Matrix.MSCALE_Y]);

		value[Matrix.MTRANS_X] = 0;
		value[Matrix.MTRANS_Y] = 0;

		// Only an image larger than the display is refitted; a smaller one keeps the matrix's
		// current scale, which is 1 on the first call, and matrixTurning then enlarges it to cover
		// the frame.
		if (imgWidth > dispWidth || imgHeight > dispHeight) {
			int fitIn = 0;
			// lowerBound is the width the image would have at the frame's height. Example: a
			// 1024x1536 image with a 1080x1080 frame gives 720 < 1080, so the image is fit to the
			// display width at about 1.055, shown at 1080x1620 and centered with transY (1776 -
			// 1620) / 2 = 78.
			int lowerBound = cropHeight * imgWidth / imgHeight;
			if (lowerBound < cropWidth) {
				// 세로가 긴 사진
				fitIn = 0;
			} else {
				// 가로가 긴 사진
				fitIn = 1;
			}
			if (fitIn == WIDTH) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) dispWidth / imgWidth;
			}
			if (fitIn == HEIGHT) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) dispHeight / imgHeight;
			}
		}

		curWidth = (int) (imgWidth * value[Matrix.MSCALE_X]);
		curHeight = (int) (imgHeight * value[Matrix.MSCALE_Y]);

		if (curWidth < dispWidth) {
			value[Matrix.MTRANS_X] = (float) dispWidth / 2 - (float) curWidth / 2; // Center
		}
		if (curHeight < dispHeight) {
			value[Matrix.MTRANS_Y] = (float) dispHeight / 2 - (float) curHeight / 2; // Center
		}

		mScaleWidth = curWidth;
		mScaleHeight = curHeight;
		float minCoverScale = Math.max((float) cropWidth / imgWidth, (float) cropHeight / imgHeight);
		// The maximum zoom is at least 3x, and never below the fit scale or the scale needed to
		// cover the frame, so the starting layout never exceeds it.
		maxScaleWidth = Math.max(Math.max(value[Matrix.MSCALE_X], minCoverScale), 3);
		maxScaleHeight= Math.max(Math.max(value[Matrix.MSCALE_Y], minCoverScale), 3);
		
		matrix.setValues(value);

		// matrixTurning overwrites mScaleWidth and mScaleHeight with the size after clamping.
		matrixTurning(matrix, imageView);
		imageView.setImageMatrix(matrix);

		mGetImageWidthRatio = mGetImageWidth / mScaleWidth;
		mGetImageHeightRatio = mGetImageHeight / mScaleHeight;

		if (mGetImageWidthRatio == 0) {
			mGetImageWidthRatio = 1;
		}
		if (mGetImageHeightRatio == 0) {
			mGetImageHeightRatio = 1;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent rawEvent) {

		// MOVE rebuilds from savedMatrix, so each step applies the total offset or scale since the
		// gesture began instead of adding up per-event deltas.
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event); // spacing(event)는 현재 이벤트의 두 터치 사이의 거리를 구한다
			// Fingers closer than 10 px don't start a zoom, which keeps oldDist away from the tiny
			// divisor in newDist / oldDist.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the gesture, so the remaining finger does not drag until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				mX = event.getX() - start.x;
				mY = event.getY() - start.y;
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		// Every event is clamped, including DOWN and UP, so the image can never rest in a position
		// that leaves the frame partly empty.
		matrixTurning(matrix, imageView);
		imageView.setImageMatrix(matrix);

		return true;
	}

	private float spacing(WrapMotionEvent event) {
		// Straight-line distance between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Corrects the matrix in place so that the image, at uniform scale, always covers the whole
	 * crop frame and never exceeds the maximum zoom.
	 */
	private void matrixTurning(Matrix matrix, ImageView view) {

		float[] values = new float[9];
		matrix.getValues(values);

		float[] savedValues = new float[9];
		savedMatrix2.getValues(savedValues);

		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];

		int width = mWidth;
		int height = mHeight;
		int imgWidth = (int) mGetImageWidth;
		int imgHeight = (int) mGetImageHeight;

		float cropRectHeightRatio = (float) cropHeight / (float) cropWidth;
		float imageRectHeightRatio = (float) imgHeight / (float) imgWidth;

		// Image and frame aspects (height / width) are compared; the side that is proportionally
		// tighter sets the minimum scale. For a 1024x1536 image and a 1080x1080 frame, 1.0 < 1.5,
		// so width binds, and zooming out to 0.8 (819 px) snaps back to 1080 / 1024, about 1.055.
		if (cropRectHeightRatio < imageRectHeightRatio) {
			// 가로가 긴 사진
			if ((float) imgWidth * scaleX < cropWidth) {
				scaleX = (float) cropWidth / (float) imgWidth;
				scaleY = (float) cropWidth / (float) imgWidth;
			}
		} else {
			// 세로가 긴 사진
			if ((float) imgHeight * scaleY < cropHeight) {
				scaleY = (float) cropHeight / (float) imgHeight;
				scaleX = (float) cropHeight / (float) imgHeight;
			}
		}

		int scaleWidth = (int) (imgWidth * scaleX);
		int scaleHeight = (int) (imgHeight * scaleY);

		int cropStartWidth = (width - cropWidth) / 2;
		int cropEndWidth = (width + cropWidth) / 2;
		int cropStartHeight = (height - cropHeight) / 2;
		int cropEndHeight = (height + cropHeight) / 2;

		// Translation is clamped so that no image edge moves inside the frame. For an image 1620
		// px high and a frame from 348 to 1428, transY stays between 1428 - 1620 = -192 and 348.
		if (transX > cropStartWidth) {
			transX = cropStartWidth;
		}
		if (transY > cropStartHeight) {
			transY = cropStartHeight;
		}

		if (transX < (cropEndWidth - scaleWidth)) {
			transX = cropEndWidth - scaleWidth;
		}
		if (transY < (cropEndHeight - scaleHeight)) {
			transY = cropEndHeight - scaleHeight;
		}

		values[Matrix.MSCALE_X] = scaleX;
		values[Matrix.MSCALE_Y] = scaleY;
		values[Matrix.MTRANS_X] = transX;
		values[Matrix.MTRANS_Y] = transY;

		// 최대 배율을 넘으면 이전 값으로 되돌림
		if(values[Matrix.MSCALE_X] > maxScaleWidth|| values[Matrix.MSCALE_Y] > maxScaleHeight){
			values[Matrix.MSCALE_X] = savedValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = savedValues[Matrix.MSCALE_Y];
			values[Matrix.MTRANS_X] = savedValues[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = savedValues[Matrix.MTRANS_Y];
		}
		
		
		matrix.setValues(values);

		// The accepted matrix becomes the fallback for the next over-zoom.
		savedMatrix2.set(matrix);

		// These come from the scale before any revert above.
		mScaleWidth = scaleWidth;
		mScaleHeight = scaleHeight;
		mGetImageWidthRatio = mGetImageWidth / mScaleWidth;
		mGetImageHeightRatio = mGetImageHeight / mScaleHeight;
	}

	/**
	 * 이미지 파일을 MediaStore에 등록하고 그 Uri를 돌려준다.
	 */
	public Uri getLocalImageUri(String filePath, String filename) {

		// The bucket id is the hash of the lowercased directory string, and the bucket name is its
		// last segment, for example "cache" for the cache-dir path, because File drops the
		// trailing separator. _data joins filePath and filename directly, so filePath must end
		// with "/", as goImageViewer's does.
		File imgFile = new File(filePath);
		File mImageFile = new File(imgFile.getPath());
		String dir = mImageFile.toString();
		dir = dir.toLowerCase();
		String bucketName = mImageFile.getName();
		bucketName = bucketName.toLowerCase();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, dir.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DESCRIPTION, "capture imagefile");
		values.put("_data", filePath + filename);

		Uri url = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return url;
	}

	/**
	 * 이미지 파일을 MediaStore에 등록하고 그 Uri를 돌려준다.
	 * 
	 * @param filename
	 */
	public Uri getLocalImageUri(String filename) {

		// Unlike the two-argument form, the bucket id and name come from the file's own path and
		// name, not from its directory.
		File imgFile = new File(filename);
		File mImageFile = new File(imgFile.getPath());
		String dir = mImageFile.toString();
		dir = dir.toLowerCase();
		String bucketName = mImageFile.getName();
		bucketName = bucketName.toLowerCase();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, dir.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DESCRIPTION, "capture imagefile");

		values.put("_data", filename);

		return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 주어진 Uri의 항목을 삭제 한다.
	 * 
	 * @param currentUri
	 */
	public void deleteLocalImageUri(Uri currentUri) throws NullPointerException {
		this.getContentResolver().delete(currentUri, null, null);
	}

	/**
	 * The dialog is not cancelable, so the crop can't change while saving. onPostExecute returns
	 * RESULT_OK with the file only when saveImage wrote one; otherwise RESULT_CANCELED.
	 */
	private class ProgressWork extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(getString(R.string.PROCESSING));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			goImageViewer();
		}

		@Override
		protected Void doInBackground(String... sendData) {
			// Only the "saveImage" command does any work. Any other command goes straight to
			// onPostExecute, which finds no saved name and cancels.
			if (sendData[0].equals("saveImage")) {
				saveImage();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
		}
	}
}
