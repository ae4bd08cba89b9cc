/*
 * Shows one photo of a post being composed in a square at full screen width, with an editable
 * caption, and returns the user's choices to the caller. The photo comes from the request intent's
 * data URI or, if that is absent, from its "url" extra. The index, caption and isMainPhoto values
 * also come from the request. The main-photo button sets isMainPhoto and the confirmed delete
 * dialog sets isDeleted. Delete, done and the back key all end through finishWithResult, which
 * sends RESULT_OK with the flags, index and caption. The filter button opens
 * CameraImageProcessActivity for the same file and index.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.cysavik.toytaku.android.camera.CameraImageProcessActivity;
import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.widget.SimpleTextWatcher;
import kr.cysavik.toytaku.util.GZLog;

public class ItemPostPhotoDetailActivity extends Activity implements View.OnClickListener {
	
	private ImageView photoImageView;
	private EditText photoCaptionEditText;
	private TextView wordCount;
	/**
	 * Position of this photo in the caller's list, taken from the request (default 0) and sent
	 * back unchanged so the caller knows which photo the result is about.
	 */
	int index = 0;
	/**
	 * Starts from the request's isMainPhoto extra and becomes true when the main-photo button is
	 * pressed; nothing here sets it back to false.
	 */
	boolean isMainPhoto = false;
	/**
	 * Set only after the delete dialog is confirmed, immediately before finishWithResult ends the
	 * screen.
	 */
	boolean isDeleted = false;
	
	/**
	 * The photo is cached in memory and on disk, follows its EXIF orientation, and uses RGB_565,
	 * which takes 2 bytes per pixel instead of ARGB_8888's 4. It is scaled exactly and drawn
	 * through PhotoviewBitmapDisplayer.
	 */
	private DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
	.showImageOnLoading(android.R.color.transparent)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.considerExifParams(true)
	.delayBeforeLoading(0)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.EXACTLY)
	.displayer(new PhotoviewBitmapDisplayer())
	.build();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_item_post_photo_detail);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
		
		photoImageView = (ImageView)findViewById(R.id.photoImageView);
		// Width and height are both the screen width, making a square photo area at the top; for
		// example, 1080 by 1080 px on a 1080 px wide screen. FIT_CENTER then fits the image inside
		// that square without cropping.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		params.gravity = Gravity.TOP;
		
		photoImageView.setLayoutParams(params);
		photoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		photoCaptionEditText = (EditText)findViewById(R.id.photoCaptionEditText);
		wordCount = (TextView) findViewById(R.id.wordCount);

		Button photoDetailMainPhotoButton = (Button)findViewById(R.id.photoDetailMainPhotoButton);
		photoDetailMainPhotoButton.setOnClickListener(this);
		ImageButton photoDetailFilterButton = (ImageButton)findViewById(R.id.photoDetailFilterButton);
		photoDetailFilterButton.setOnClickListener(this);
		ImageButton photoDetailDeleteButton = (ImageButton)findViewById(R.id.photoDetailDeleteButton);
		photoDetailDeleteButton.setOnClickListener(this);
		ImageButton photoDetailDoneButton = (ImageButton)findViewById(R.id.photoDetailDoneButton);
		photoDetailDoneButton.setOnClickListener(this);
		
		photoCaptionEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isDone = false;
				// Enter is consumed (the listener returns true) and hides the keyboard, so the
				// caption gets no line break. Other keys return false and reach the EditText as
				// usual.
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
					isDone = true;
					ZibitUtil.hideKeyboard(ItemPostPhotoDetailActivity.this);
				}
				return isDone;
			}
		});
		
		photoCaptionEditText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {				
				super.afterTextChanged(s);
				// Caption limit of 200 characters. Longer text, such as 205 characters after a
				// paste, is cut to its first 200 and the cursor is moved to the end.
				int limitCount = 200;
				String inputString = s.toString();
				if(s.length() > limitCount)
				{
					inputString = s.toString().substring(0, limitCount);
					// setText fires this watcher again with the 200-character text, and that
					// second pass takes the not-longer branch.
					photoCaptionEditText.setText(inputString);
					photoCaptionEditText.setSelection(inputString.length());
				}
				
				// Any length at or above the limit turns the counter red; for example, 199 stays
				// grey and 200 shows red.
				if(s.length() >= limitCount)
				{
					wordCount.setTextColor(Color.parseColor("#ff3d3d"));
				}
				else
				{
					wordCount.setTextColor(Color.parseColor("#C8C8C8"));
				}
				
				// The counter shows inputString's length, so after truncation it reads 200/200. An
				// empty caption hides the counter.
				if(s.length() > 0)
				{
					wordCount.setText(String.format("%d/%d", inputString.length(), limitCount));
					wordCount.setVisibility(View.VISIBLE);
				}
				else
				{
					wordCount.setVisibility(View.GONE);
				}
			}
		});
		
		Intent requestIntent = getIntent();
		if(requestIntent != null)
		{
			Uri photoUri = requestIntent.getData();
			if(photoUri != null)
			{
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(photoUri.toString(), photoImageView, displayImageOption);
			}
			else {
				// Without a data URI the photo is loaded from the "url" extra; if neither is
				// present, the image view stays empty.
				String url = requestIntent.getStringExtra("url");
				if(url != null)
				{
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(url, photoImageView, displayImageOption);
				}
			}
			
			index = requestIntent.getIntExtra("index", 0);
			String caption = requestIntent.getStringExtra("caption");
			// Setting the caption fires the text watcher, so the counter and its colour match the
			// incoming caption from the start.
			photoCaptionEditText.setText(caption);
			isMainPhoto = requestIntent.getBooleanExtra("isMainPhoto", false);
			// A photo that is already the main one has its main-photo button hidden, so it cannot
			// be set again.
			if(isMainPhoto == true)
			{
				Button photoDetailMainPhotoButton2 = (Button)findViewById(R.id.photoDetailMainPhotoButton);
				photoDetailMainPhotoButton2.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		 super.onConfigurationChanged(newConfig);
		 
		 // Called only for configuration changes the activity declares it handles. An exposed
		 // hardware keyboard hides the photo to leave room for the caption, and hiding the
		 // keyboard shows the photo again.
		 if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
		 {
			 GZLog.i("keyboard NO");
			 photoImageView.setVisibility(View.GONE);
		 }
		 else if(newConfig.hardKeyboardHidden ==  Configuration.HARDKEYBOARDHIDDEN_YES)
		 {
			 photoImageView.setVisibility(View.VISIBLE);
			 GZLog.i("keyboard YES");
		 }
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.photoDetailMainPhotoButton:
			// The choice is only recorded here; it reaches the caller through finishWithResult
			// when the screen ends.
			Toast.makeText(this, R.string.POST_PHOTO_SET_TO_MAIN_PHOTO_MESSAGE, Toast.LENGTH_LONG).show();
			Button photoDetailMainPhotoButton = (Button)findViewById(R.id.photoDetailMainPhotoButton);
			photoDetailMainPhotoButton.setVisibility(View.INVISIBLE);
			isMainPhoto = true;
			break;
		case R.id.photoDetailFilterButton:
			// Filtering needs a local file path, so it runs only for photos given as a data URI,
			// not for those given by the url extra.
			Intent requestIntent = getIntent();
			if(requestIntent != null)
			{
				Uri photoUri = requestIntent.getData();
				if(photoUri != null)
				{
					String filePath = getFilenameFromUri(photoUri);
					Intent intent = new Intent(this, CameraImageProcessActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("itemPostPhotoDetail", true);
					intent.putExtra("index", index);
					// Started with startActivity rather than for a result, so no filter result
					// comes back to this activity.
					startActivity(intent);
				}
			}
		break;
		case R.id.photoDetailDeleteButton:
			// Deletion needs confirmation. Only the yes button sets isDeleted and finishes; the no
			// button just closes the dialog.
			AlertDialog my = new AlertDialog.Builder(this)
			.setTitle(R.string.POST_DELETE_PHOTO_ALERT_TITLE)
			.setPositiveButton(R.string.POST_DELETE_PHOTO_ALERT_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isDeleted = true;
					finishWithResult();
				}
			})
			.setNegativeButton(R.string.POST_DELETE_PHOTO_ALERT_NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
			my.show();
			
			break;
		case R.id.photoDetailDoneButton:
			finishWithResult();
			break;
		}
		
	}

	/**
	 * Returns "unknown" when the scheme is not content, file, http or https, or when the content
	 * query finds no row or no DATA column. For http and https the whole URL is returned.
	 */
	private String getFilenameFromUri(Uri uri) {
		String fileName = "unknown";//default fileName
		Uri filePathUri = uri;
		// compareTo returning 0 means an exact, case-sensitive match of the scheme.
		if (uri.getScheme().toString().compareTo("content") == 0)
		{
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try
			{
				// All columns of the content URI are queried, and only the first row is read.
				if (cursor.moveToFirst()) 
				{
					// The default fileName is kept when the provider has no DATA column.
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index >= 0)
					{
						Uri fileUri = Uri.parse(cursor.getString(column_index));
						fileName = fileUri.getPath();
					}
				}
			}
			finally
			{
				// The cursor is closed in finally, so it is released even when reading the row
				// throws.
				cursor.close();
			}
		} 
		else if (uri.getScheme().compareTo("file") == 0) 
		{
			fileName = filePathUri.getPath();
		}
		else if (uri.getScheme().compareTo("http") == 0) 
		{
			fileName = filePathUri.toString();
		}
		else if (uri.getScheme().compareTo("https") == 0) 
		{
			fileName = filePathUri.toString();
		}
		
		return fileName;
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves through the same path as done, so pressing back still returns RESULT_OK with
		// the current caption and flags.
		finishWithResult();
	}
	
	/**
	 * Always returns RESULT_OK, and the caller tells deletion, main-photo choice and plain caption
	 * edits apart by the extras. The caption is read from the edit box at finish time, so it
	 * includes whatever has been typed so far.
	 */
	private void finishWithResult()
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra("isDeleted", isDeleted);
		resultIntent.putExtra("isMainPhoto", isMainPhoto);
		resultIntent.putExtra("index", index);
		resultIntent.putExtra("caption", photoCaptionEditText.getText().toString());
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
