/*
 * Edits the user's profile: nickname, self-introduction, website and photo. onCreate fills the
 * fields from intent extras and limits the nickname to 14 characters, with a live counter. Tapping
 * the introduction opens WriteActivity to edit it. Tapping the photo offers album, camera or
 * delete. An album or camera image is sent to ImageCropperActivity at 640x640, and the cropped
 * file becomes the preview and the bytes in cropImgData. save sends only the changed text fields,
 * plus the new photo bytes or the delete flag. It returns the server's updated values to the
 * caller with RESULT_OK.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import kr.cysavik.toytaku.android.camera.ImageCropperActivity;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.StringUtil;

public class ProfileEditActivity extends Activity implements View.OnClickListener,TextWatcher{				//프로필 편집 화면
    /**
     * Request codes that tell the results apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 3;
    private static final int REQUEST_TAKE_PHOTO_FROM_ALBUM	= 2;

    /**
     * Indexes of the choices in the loadProfileImage dialog; they must match the order of its
     * items array, where index 2 is delete.
     */
    private static final int PICK_FROM_CAMERA 				= 1;	//카메라에서 이미지 가져오기
    private static final int PICK_FROM_ALBUM 				= 0;	//앨범에서 이미지 가져오기

    private static final int WRITE_REQUEST_CODE				= 11111;
    private static final int REQUEST_CROP 					= 4;

    private ScrollView profileWrapper;
    private ImageButton cancle;
    private EditText etNickname;
    private EditText etWebsite;
    private EditText etEmail;
    private TextView tvMessage;
    private TextView tvWordCount;
    private ImageView ivProfile;

    /**
     * File URI the camera writes to. It is saved in onSaveInstanceState and restored in onCreate,
     * because the activity may be recreated while the camera is in front, and the camera result
     * needs this URI.
     */
    private Uri takeImageUri;
    /**
     * Encoded bytes of the latest cropped image; null until an image is picked, and uploaded by
     * save only while bDelete is false.
     */
    private byte[] cropImgData;
    private int userId;
    /**
     * Set when the user chooses delete and cleared when a new image is handled; it decides which
     * acc_set call save makes.
     */
    private boolean bDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bDelete = false;
        if(savedInstanceState != null){
            takeImageUri = savedInstanceState.getParcelable("takeImageUri");
        }
        setContentView(R.layout.activity_profile_edit);

        profileWrapper = (ScrollView)findViewById(R.id.profileWrapper);

        cancle 		= (ImageButton)findViewById(R.id.profile_edit_cancle_imgbtn );
        etNickname 	= (EditText)findViewById(R.id.profile_edit_nickname_et );
        ivProfile	= (ImageView)findViewById(R.id.profile_edit_profileImage_imgview );

        etWebsite 	= (EditText)findViewById(R.id.profile_edit_input_website_et );
        etEmail		= (EditText)findViewById(R.id.profile_edit_email_et );

        tvMessage	= (TextView)findViewById(R.id.profile_edit_message_tv );
        tvWordCount	= (TextView)findViewById(R.id.profile_edit_nickname_wordcount_tv );

        cancle.setOnClickListener(this);

        tvMessage.setOnClickListener(this);

        ivProfile.setOnClickListener(this);

        Intent intent = getIntent();

        etNickname.setText( intent.getStringExtra("nickname") );
        tvMessage.setText(intent.getStringExtra("desc") );
        etWebsite.setText( intent.getStringExtra("website") );
        etEmail.setText( intent.getStringExtra("email") );
        // Defaults to 0 when the extra is missing; used here only to pick the default profile
        // image.
        userId = intent.getIntExtra("userId",0);
        String profileImgUrl = intent.getStringExtra("profileImgUrl");
        // A missing or empty URL falls back to the per-user default image.
        if(profileImgUrl != null && !profileImgUrl.equals("")){
            ImageLoader.getInstance().displayImage(profileImgUrl, ivProfile);
        } else {
            ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(userId));
        }

        // Caps the nickname at 14 characters; the counter uses the same 14, for example "5 / 14".
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(14);
        etNickname.setFilters(filters);
        tvWordCount.setText(etNickname.getText().length() + " / " + 14);
        etNickname.addTextChangedListener(this);
        profileWrapper.smoothScrollTo(0, 0);
    }

    public void save(View v){				//저장버튼
        // Requires a nickname of at least 2 characters, so "A" is rejected with the missing-name
        // toast.
        if( !StringUtil.isNull( etNickname.getText().toString() )
                && etNickname.getText().toString().length() > 1 ){
            ZibitAPI api = new ZibitAPI(this);
            // On success, the result intent carries the server's returned account values, not the
            // local field text; "profileImgurl" is an empty string when the account has no photo.
            ZibitAPI.ZibitAPIListener saveListener = new ZibitAPI.ZibitAPIListener() {

                @Override
                public void onError(int reuqestTag, String errorMessage,int errorCode, Exception ex) {
                    Toast.makeText(ProfileEditActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    Intent data = new Intent();
                    data.putExtra("nickname", resultSet.info.account.user.nickname);
                    data.putExtra("desc", resultSet.info.account.user.desc);
                    data.putExtra("website", resultSet.info.account.userDetail.website);
                    data.putExtra("userPhoto", resultSet.info.account.user.photo);
                    if(resultSet.info.account.user.photo == null){
                        data.putExtra("profileImgurl", "");
                    } else {
                        data.putExtra("profileImgurl", resultSet.info.account.user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL));
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            };

            String nickname = null;
            String message = null;
            String website = null;

            if(!StringUtil.isNull(etNickname.getText().toString())){
                nickname = etNickname.getText().toString();
            }

            // A cleared introduction or website becomes an empty string, not null, so it is still
            // sent as a change unless it equals the original extra.
            if(!StringUtil.isNull(tvMessage.getText().toString())){
                message = tvMessage.getText().toString();
            } else {
                message = "";
            }

            if(!StringUtil.isNull(etWebsite.getText().toString())){
                website = etWebsite.getText().toString();
            } else {
                website = "";
            }

            // Unchanged fields are sent as null
            Intent intent = getIntent();
            if(nickname != null && nickname.equals(intent.getStringExtra("nickname"))) {
                nickname = null;
            }
            // Example: the original "desc" extra is absent (null) and the field is empty, so
            // message is "" and "".equals(null) is false, and "" is sent.
            if(message != null && message.equals(intent.getStringExtra("desc"))) {
                message = null;
            }
            if(website != null && website.equals(intent.getStringExtra("website"))) {
                website = null;
            }

            // Delete sends no image bytes with the flag set; otherwise cropImgData is sent, and it
            // is null when no new image was picked.
            if(bDelete){
                api.acc_set(nickname, message, null, true, website, saveListener);
            } else {
                api.acc_set(nickname, message, cropImgData, false, website, saveListener);
            }
        } else {
            Toast.makeText(this, R.string.REGISTER_ERROR_NAME_MISSING, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.profile_edit_cancle_imgbtn:	//뒤로가기
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.profile_edit_message_tv:		//자기소개 입력
                // The introduction is edited in WriteActivity, capped at 200 characters, and comes
                // back under WRITE_REQUEST_CODE to replace tvMessage.
                Intent intent = new Intent(ProfileEditActivity.this, WriteActivity.class);
                intent.putExtra("mode", "textOnly");
                intent.putExtra("maxLength", 200);
                intent.putExtra("content", tvMessage.getText().toString());
                intent.putExtra("title", getString(R.string.PROFILE_EDIT_DESC_FIELD_TITLE));
                startActivityForResult(intent, WRITE_REQUEST_CODE);
                return;
            case R.id.profile_edit_profileImage_imgview:
                //새로운 프로필 이미지 입력받기 
                loadProfileImage();
            default :
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        tvWordCount.setText(s.length() + " / " + 14);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/*////////////////////////////////////////////////////////////////
	 * 	새로운 프로필 이미지 불러오기
	 *  갤러리 or 카메라
	 */////////////////////////////////////////////////////////////////

    public void loadProfileImage(){
        // The order here fixes the dialog indexes: 0 is album, 1 is camera, 2 is delete.
        String[] items = {getString(R.string.PHOTO_REGISTER_ACTION_SHEET_LIBRARY_BUTTON_TITLE),
                getString(R.string.PHOTO_REGITSER_ACTION_SHEET_CAMERA_BUTTON_TITLE),
                getString(R.string.PHOTO_REGISTER_ACTION_SHEET_DELETE_BUTTON_TITLE)
        };
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setTitle(R.string.PHOTO_REGISTER_ACTION_SHEET_TITLE);

        ab.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case PICK_FROM_ALBUM:
                        doTakePhotoFromAlbum();
                        break;
                    case PICK_FROM_CAMERA:
                        doTakePhotoFromCamera();
                        break;
                    case 2:
                        // Delete only resets the preview to the default image and sets the flag;
                        // cropImgData is kept but not sent while the flag is set.
                        ivProfile.setImageResource(ZibitUtil.getColorfulProfileDefaultImage(userId));
                        bDelete = true;
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    private void doTakePhotoFromAlbum(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_ALBUM);
    }

    private void doTakePhotoFromCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A timestamped file in the external storage root; because EXTRA_OUTPUT is set, the camera
        // writes the image there, and the result is read from takeImageUri, not from the returned
        // data.
        String url = "tmp_" + System.currentTimeMillis() + ".jpg";
        takeImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takeImageUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
    }

    /*////////////////////////////////////////////////////////////////
     * 	ActivityForResult 받아서 처리하는 부분
     *
     *///////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results other than RESULT_OK are ignored, and super.onActivityResult is then not called
        // either.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case WRITE_REQUEST_CODE:
                    tvMessage.setText(data.getStringExtra("content"));
                    break;

                case REQUEST_TAKE_PHOTO_FROM_ALBUM:
                    if(data != null){
                        Uri imgUri = data.getData();
                        if(imgUri != null ){
                            Intent intent = new Intent(getApplicationContext(), ImageCropperActivity.class);
                            intent.setData(data.getData());
                            // Album and camera images are both cropped to 640x640, and the result
                            // returns under REQUEST_CROP.
                            intent.putExtra("cropWidth", 640);
                            intent.putExtra("cropHeight", 640);
                            startActivityForResult(intent, REQUEST_CROP);
                        }
                    }
                    break;
                case REQUEST_TAKE_PHOTO_FROM_CAMERA:
                    // Relies on takeImageUri, which may have been restored from saved state if the
                    // activity was recreated.
                    if (resultCode == RESULT_OK && takeImageUri != null) {
                        Intent intent = new Intent(getApplicationContext(), ImageCropperActivity.class);
                        intent.setData(takeImageUri);
                        intent.putExtra("cropWidth", 640);
                        intent.putExtra("cropHeight", 640);
                        startActivityForResult(intent, REQUEST_CROP);
                    }
                    break;
                case REQUEST_CROP:
                    if(data != null){
                        // The cropper returns a name relative to the cache directory; for example,
                        // "crop.jpg" becomes the cache path plus "/crop.jpg".
                        String prefixFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/";
                        String filePath = data.getStringExtra("filePath");
                        if(filePath != null) {
                            handleImageFilePath(prefixFilePath + filePath);
                        }
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("takeImageUri", takeImageUri);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A path arriving through a new intent is used as given, without the cache-directory
        // prefix used for crop results.
        String filePath = intent.getStringExtra("filePath");
        if(filePath != null){
            handleImageFilePath(filePath);
        }
    }

    /**
     * Decodes the file with a size argument of 1024, shows the bitmap as the preview and stores
     * its bytes for upload; it clears bDelete so save uploads this picture instead of deleting.
     */
    private void handleImageFilePath(String filePath){
        Bitmap bitmap = BitmapUtil.findSamepleSizeAndDecodeBitmap(filePath, 1024);
        ivProfile.setImageBitmap(bitmap);
        cropImgData = BitmapUtil.bitmapToByteArray(bitmap);
        bDelete = false;
    }
}
