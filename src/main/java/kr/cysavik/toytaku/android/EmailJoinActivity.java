/*
 * Lets a new user register an account with a nickname, email, optional password and profile photo,
 * for plain email sign-up or after a Facebook or Twitter login. onCreate wires the views and, when
 * the launching Intent flags an SNS login, prefills the nickname, email and photo and hides the
 * password row. join validates the fields and sends one of three create calls through ZibitAPI,
 * and onComplete passes the result to ZibitUtil.login. The photo flows from the album or camera
 * picker through ImageCropperActivity into handleImageFilePath, which fills orgImgData, the byte
 * array every create call uploads.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitSnsUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.StringUtil;

public class EmailJoinActivity extends Activity implements ZibitAPI.ZibitAPIListener, TextWatcher{
	/**
	 * These two values equal the item positions in the dialog built by loadProfileImage, so the
	 * dialog's which index can be switched on directly.
	 */
	private final static int PICK_FROM_ALBUM = 0;			
	private final static int PICK_FROM_CAMERA = 1;			
	private final static int REQUEST_TAKE_PHOTO_FROM_ALBUM = 2;
	private final static int REQUEST_TAKE_PHOTO_FROM_CAMERA = 3;
	private final static int REQUEST_CROP = 4;
	
	private ImageButton backButton;
	private TextView gnbTitle;
	private LinearLayout emailJoinRoot;
	private EditText etNickName, etEmail, etPw;
	private LinearLayout llPw;
	private ImageView imgProfile;
	private TextView tvWordCount;
	private RelativeLayout termsWrapper;
	private CheckBox checkBox;
	
	private Intent rIntent;
	/**
	 * File URI the camera writes into; it is kept in the saved state because the camera result may
	 * reach a recreated instance.
	 */
	private Uri mCurrentImageUri;
	/**
	 * Encoded profile image sent with the create call; it stays null until an SNS image loads or a
	 * picked photo is handled.
	 */
	private byte[] orgImgData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_join);
		// Restores the pending camera target so a camera result after recreation still finds its
		// file.
		if (savedInstanceState != null) {
			mCurrentImageUri = savedInstanceState.getParcelable("mCurrentImageUri");
		}
		
		emailJoinRoot = (LinearLayout)findViewById(R.id.emailJoinRoot);
		backButton = (ImageButton)findViewById(R.id.backButton);
		gnbTitle = (TextView)findViewById(R.id.gnbTitle);
		etNickName = (EditText)findViewById(R.id.email_join_nickname_et);
		etEmail = (EditText)findViewById(R.id.email_join_email_et);
		llPw = (LinearLayout)findViewById(R.id.email_join_pw_ll);
		etPw = (EditText)findViewById(R.id.email_join_pw_et);
		imgProfile = (ImageView)findViewById(R.id.email_join_profileImage_imgview);
		tvWordCount = (TextView)findViewById(R.id.email_join_nickname_wordcount_tv);
		termsWrapper = (RelativeLayout)findViewById(R.id.termsWrapper);
		checkBox = (CheckBox)findViewById(R.id.checkBox);
		
		// API level 16 and below get the wider px_80 left padding; newer levels get px_32.
		if (Build.VERSION.SDK_INT <= 16) {
			checkBox.setPadding(getResources().getDimensionPixelSize(R.dimen.px_80), 0, 0, 0);
		} else {
			checkBox.setPadding(getResources().getDimensionPixelSize(R.dimen.px_32), 0, 0, 0);
		}
		gnbTitle.setText(getString(R.string.REGISTER_VIEW_TITLE));
		
		InputFilter[] fArray = new InputFilter[1];
		// The 16 here must match the 16 shown in the word-count label, both here and in
		// afterTextChanged.
		fArray[0] = new InputFilter.LengthFilter(16);
		etNickName.setFilters(fArray);
		
		tvWordCount.setText(etNickName.getText().length() + " / " + 16);
		etNickName.addTextChangedListener(this);
		
		rIntent = getIntent();
		// A facebook or twitter extra means an SNS login; hiding the password row also makes join
		// skip its password checks.
		if (rIntent != null && (rIntent.getBooleanExtra("facebook", false) || rIntent.getBooleanExtra("twitter", false))) {
			llPw.setVisibility(View.GONE);
			etNickName.setText(rIntent.getStringExtra("nickname"));
			etEmail.setText(rIntent.getStringExtra("email"));
			
			// Only an empty imgurl string skips the load; the loaded bitmap becomes the upload
			// data as soon as it arrives.
			if (!"".equals(rIntent.getStringExtra("imgurl"))) {
				ImageLoader.getInstance().displayImage(rIntent.getStringExtra("imgurl"), imgProfile, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						orgImgData = BitmapUtil.bitmapToByteArray(loadedImage);
					}
				});
			}
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Runs after the back button is wired and before termsWrapper gets its listener, so the
		// terms listener replaces the hide-keyboard one that the walk puts on that layout.
		addHideKeyboardListener(emailJoinRoot);
		
		termsWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goShowTerms(v);
			}
		});
	}
	
	public void goShowTerms(View v) {
		Intent intent = new Intent(this, TermsActivity.class);
		startActivity(intent);
	}
	
	// 이메일 기반 회원가입 시작
	@Override
	public void onError(int reuqestTag, String errorMessage, int errorcode, Exception ex) {
		ZibitUtil.showErrorPopup(errorMessage, this);
	}

	@Override
	public void onComplete(ZibitResultSet resultSet, final int requestTag) {
		ZibitUtil.login(this, resultSet);
	}
	
	public void join(View v) {
		// Checks run in order (terms, nickname, email, then password only while its row is
		// visible), and the first failure shows a popup and stops.
		if (!checkBox.isChecked()) {
			ZibitUtil.showErrorPopup(R.string.ACCOUNT_NEED_TO_AGREE_TERMS_TITLE, this);
			return;
		}
		
		if (StringUtil.isNull(etNickName.getText().toString()) || etNickName.getText().toString().length() <= 0) {
			ZibitUtil.showErrorPopup(getString(R.string.REGISTER_FIELD_NAME_PLACEHOLDER), this);
			return;
		}
		
		if (StringUtil.isNull(etEmail.getText().toString())) {
			ZibitUtil.showErrorPopup(getString(R.string.REGISTER_FIELD_EMAIL_PLACEHOLDER), this);
			return;
		}

		if (llPw.getVisibility() == View.VISIBLE) {
			if (StringUtil.isNull(etPw.getText().toString())) {
				ZibitUtil.showErrorPopup(getString(R.string.ERROR_PASSWORD_IS_MISSING), this);
				return;
			}
			// Passwords must be at least 6 characters: "abcde" is rejected, "abcdef" passes.
			if (etPw.getText().toString().length() < 6) {
				ZibitUtil.showErrorPopup(getString(R.string.REGISTER_ERROR_SHORT_PASSWORD), this);
				return;
			}
		}
		
		ZibitAPI api = new ZibitAPI(this);
		// If both SNS flags are set, facebook wins; Twitter tokens come from ZibitSnsUtil rather
		// than the Intent, and only the email path sends a password.
		if (rIntent != null && rIntent.getBooleanExtra("facebook", false)) {
			api.acc_createfacebook(rIntent.getStringExtra("access_token"), etEmail.getText().toString(), etNickName.getText().toString(), orgImgData, this);
		} else if (rIntent != null && rIntent.getBooleanExtra("twitter", false)) {
			api.acc_createtwitter(ZibitSnsUtil.getTwitter(this).getAccessToken(), ZibitSnsUtil.getTwitter(this).getAccessTokenSecret(), etEmail.getText().toString(), etNickName.getText().toString(), orgImgData, this);
		} else{
			api.acc_create(etNickName.getText().toString(), etEmail.getText().toString(), etPw.getText().toString(), orgImgData, this);	
		}
	}
	// 이메일 기반 회원가입 끝
	
	// 닉네임 워드카운트 시작
	@Override
	public void afterTextChanged(Editable s) {
		// Shows the current length against the cap, e.g. "5 / 16" after typing five characters.
		tvWordCount.setText(s.length() + " / " + 16);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	// 닉네임 워드카운트 끝

	// 이미지 선택 시작
	public void loadProfileImage(View v) {
		String[] items = { getString(R.string.PHOTO_REGISTER_ACTION_SHEET_LIBRARY_BUTTON_TITLE), getString(R.string.PHOTO_REGITSER_ACTION_SHEET_CAMERA_BUTTON_TITLE) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.PHOTO_REGISTER_ACTION_SHEET_TITLE).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case PICK_FROM_ALBUM:
					doTakePhotoFromAlbum();
					break;
				case PICK_FROM_CAMERA:
					doTakePhotoFromCamera();
					break;
				}
			}
		}).show();		
	}
	
	private void doTakePhotoFromAlbum() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_ALBUM);
	}
	
	private void doTakePhotoFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final String tmpFile = "tmp_" + System.currentTimeMillis() + ".jpg";
		// A timestamped name gives each capture its own file in external storage, and the URI is
		// kept so onActivityResult can hand that file to the cropper.
		mCurrentImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tmpFile));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentImageUri);
		intent.putExtra("android.intent.extra.videoQuality", 1);
		
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mCurrentImageUri", mCurrentImageUri);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A filePath extra delivered here is used as given, with no cache-directory prefix.
		String filePath = intent.getStringExtra("filePath");
		if (filePath != null) {
			handleImageFilePath(filePath);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return before the switch and before super is called.
		if (resultCode != RESULT_OK) return;
		
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO_FROM_ALBUM:
			if (data != null) {
				Uri imgUri = data.getData();
				if (imgUri != null) {
					// Album and camera results both go through the cropper with a 640 by 640 crop,
					// and its reply comes back as REQUEST_CROP.
					Intent intent = new Intent(getApplicationContext(), ImageCropperActivity.class);
					intent.setData(data.getData());
					intent.putExtra("cropWidth", 640);
					intent.putExtra("cropHeight", 640);
					startActivityForResult(intent, REQUEST_CROP);
				}
			}
			break;
		case REQUEST_TAKE_PHOTO_FROM_CAMERA:
			if (resultCode == RESULT_OK && mCurrentImageUri != null) {
				Intent intent = new Intent(getApplicationContext(), ImageCropperActivity.class);
				intent.setData(mCurrentImageUri);
				intent.putExtra("cropWidth", 640);
				intent.putExtra("cropHeight", 640);
				startActivityForResult(intent, REQUEST_CROP);
			}
			break;
		case REQUEST_CROP:
			if (data != null) {
				// The cropper's filePath extra is treated as a name under this app's cache
				// directory, so for "crop.jpg" the full path is the cache path plus "/crop.jpg".
				String prefixFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/";
				String filePath = data.getStringExtra("filePath");
				handleImageFilePath(prefixFilePath + filePath);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void handleImageFilePath(String filePath) {
		// Passes 1024 as the size bound when decoding, then shows the bitmap and stores its bytes
		// as the upload data, replacing any earlier image.
		Bitmap bitmap = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);
		imgProfile.setImageBitmap(bitmap);
		
		orgImgData = BitmapUtil.bitmapToByteArray(bitmap);
	}
	// 이미지 선택 끝
	
	// Hides the keyboard when tapping any non-input view in the tree
	private void addHideKeyboardListener(View view) {
		// ImageButton and CheckBox are subclasses of ImageView and Button, so the back button and
		// terms checkbox keep their own click listeners.
		if ((view instanceof EditText) == false && (view instanceof ImageView) == false && (view instanceof Button) == false) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZibitUtil.hideKeyboard(EmailJoinActivity.this);
				}
			});
		}
		
		// Recurses through every child so all non-excluded views in the tree get the listener.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View innerView = ((ViewGroup)view).getChildAt(i);
				addHideKeyboardListener(innerView);
			}
		}
	}
}
