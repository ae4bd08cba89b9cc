package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Asks where a new photo comes from. On a choice it finishes with RESULT_OK and the int extra
 * "result": RESULT_CAMERA (1) camera, RESULT_ALBUM (2) in-app album, RESULT_GALLERY (3) another
 * gallery app. Cancel, back or a tap outside finish with RESULT_CANCELED. The caller opens the
 * source.
 */
public class AddPhotoSelectPopupActivity extends Activity implements View.OnClickListener {
	private static final int RESULT_CAMERA = 1;
	private static final int RESULT_ALBUM = 2;
	private static final int RESULT_GALLERY = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_photo_select_popup);

		FrameLayout addPhotoSelectPopupRoot = (FrameLayout) findViewById(R.id.addPhotoSelectPopupRoot);
		LinearLayout addPhotoSelectPopupWrapper = (LinearLayout) findViewById(R.id.addPhotoSelectPopupWrapper);
		Button cameraButton = (Button) findViewById(R.id.addPhotoCamera);
		Button albumButton = (Button) findViewById(R.id.addPhotoAlbum);
		Button galleryButton = (Button) findViewById(R.id.addPhotoGallery);
		Button cancelButton = (Button) findViewById(R.id.addPhotoCancel);

		cameraButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Taps inside the dialog are ignored; taps outside it close the popup.
		addPhotoSelectPopupRoot.setOnClickListener(this);
		addPhotoSelectPopupWrapper.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addPhotoCamera:
				finishWithResult(RESULT_CAMERA);
				break;
			case R.id.addPhotoAlbum:
				finishWithResult(RESULT_ALBUM);
				break;
			case R.id.addPhotoGallery:
				finishWithResult(RESULT_GALLERY);
				break;
			case R.id.addPhotoSelectPopupWrapper: // a tap inside the dialog
				break;
			default:
				finish();
		}
	}

	private void finishWithResult(int result) {
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}
}
