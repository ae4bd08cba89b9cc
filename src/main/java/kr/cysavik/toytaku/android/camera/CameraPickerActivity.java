/*
 * Shows a camera screen: a square capture area between top and bottom bars, a 4:3 preview behind
 * it and a touch overlay for focusing. A picture comes either from the shutter or from the album.
 * The shutter path goes through jpegCallback, which saves, rotates, crops to a square and re-saves
 * the photo. The album path goes through ImageCropperActivity at 1024 square. Both end in
 * finishWithFile, which opens CameraImageProcessActivity with the path and the four flags read
 * from the launching intent. ZibitCamera owns the camera and calls back onCameraConfigured so the
 * buttons can match its abilities.
 */
package kr.cysavik.toytaku.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.util.GZLog;

public class CameraPickerActivity extends Activity 
								  implements View.OnClickListener, 
								  			 FocusTouchProcessView.FocusTouchProcessViewListener, 
								  			 ZibitCamera.ZibitCameraListener{

	public final static int REQUEST_PICK_IMAGE = 100001;
	private final static int REQUEST_CROP = 3;
	
	LinearLayout topbarLayout;
	LinearLayout bottombarLayout;
	Button exitButton;
	Button gridButton;
	Button flashButton;
	Button rotateFaceButton;
	Button shutterButton;
	private FrameLayout albumButton;
	SurfaceView cameraPreview;
	FocusTouchProcessView focusTouchProcessView;
	
	String flashMode = "off";
	boolean usingFrontCamera = false;
	boolean supportFocusing = false;
	
	ZibitCamera zibitCamera;
	
	/**
	 * Flags copied from the launching intent and forwarded unchanged to the next screen; they also
	 * decide whether this screen finishes.
	 */
	private boolean lifeTalkPost, itemPost, emailJoin, profileEdit;
	private final static int REQUEST_PICK_IMAGE_FROM_ALBUM = 2;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera_picker);
        
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int w = displayMetrics.widthPixels; 
        int h = displayMetrics.heightPixels; 
        
        this.initWithIntent(this.getIntent());
        Context ctx = this.getApplicationContext();
        
        int topBarH = ctx.getResources().getDimensionPixelSize(R.dimen.px_96); 
        int bottomBarH = ctx.getResources().getDimensionPixelSize(R.dimen.px_244);

        // Splits the height left over after a w-by-w square and both bars evenly above and below.
        // E.g. w 1080, h 1920, bars 100 and 250: (1920 - 1430)/2 = 245, so the top becomes 345 and
        // the bottom 495. Integer division drops an odd pixel.
        int guardBarH = (h - (w + topBarH + bottomBarH))/2;
        
        GZLog.i(String.format("activity w:%d, h:%d", w, h));
        GZLog.d("h:" + h + " w:"+ w + "topBarH:" + topBarH + "bottomBarH"+ bottomBarH + "guardBar" + guardBarH);
        
        topbarLayout = (LinearLayout)this.findViewById(R.id.camera_picker_topbar);
        LinearLayout.LayoutParams topbarLayoutParam = 
        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        									   topBarH + guardBarH);
        topbarLayoutParam.gravity = Gravity.TOP;
        topbarLayout.setLayoutParams(topbarLayoutParam);
        
        bottombarLayout = (LinearLayout)this.findViewById(R.id.camera_picker_bottombar);
        LinearLayout.LayoutParams bottombarLayoutParam = 
        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        									   bottomBarH + guardBarH);
        bottombarLayoutParam.gravity = Gravity.BOTTOM;
        bottombarLayout.setLayoutParams(bottombarLayoutParam);

        exitButton = (Button)this.findViewById(R.id.camera_picker_button_exit);
        exitButton.setOnClickListener(this);
        gridButton = (Button)this.findViewById(R.id.camera_picker_button_grid);
        gridButton.setOnClickListener(this);
        flashButton = (Button)this.findViewById(R.id.camera_picker_button_flash);
        flashButton.setOnClickListener(this);
        rotateFaceButton = (Button)this.findViewById(R.id.camera_picker_button_rotate_camera);
        rotateFaceButton.setOnClickListener(this);
        shutterButton = (Button)this.findViewById(R.id.camera_picker_button_shutter);
        shutterButton.setOnClickListener(this);   
        
        albumButton = (FrameLayout)this.findViewById(R.id.camera_picker_button_album);
        albumButton.setOnClickListener(this);
        
        cameraPreview = (SurfaceView) this.findViewById(R.id.camera_picker_preview);

        //4:3 ratio
        int pw = w;
        // Multiplying before dividing keeps the integer result exact for widths divisible by 3,
        // e.g. 1080 gives 1440. The preview runs past the square and under the bottom bar.
        int ph = w * 4/3;

        FrameLayout.LayoutParams cameraPreviewLayoutParam =  new FrameLayout.LayoutParams(pw, ph);
        // Same top offset as the focus overlay, so the top w rows of the preview line up with the
        // square capture area.
        cameraPreviewLayoutParam.topMargin = topBarH + guardBarH;
        cameraPreviewLayoutParam.leftMargin = 0; 
        cameraPreviewLayoutParam.gravity = Gravity.TOP|Gravity.LEFT;
        cameraPreview.setLayoutParams(cameraPreviewLayoutParam);
        
        this.zibitCamera = new ZibitCamera();
        zibitCamera.setPreview(this.cameraPreview);
        this.zibitCamera.setListener(this);

        this.focusTouchProcessView = new FocusTouchProcessView(this);
        focusTouchProcessView.setListener(this);
        FrameLayout overlay = (FrameLayout)this.findViewById(R.id.camera_picker_preview_frame);

        //1:1 ratio
        FrameLayout.LayoutParams focusTouchProcessViewLayoutParam = new FrameLayout.LayoutParams(pw, pw);

        focusTouchProcessViewLayoutParam.topMargin = topBarH + guardBarH;
        focusTouchProcessViewLayoutParam.leftMargin = 0; 
        focusTouchProcessViewLayoutParam.gravity = Gravity.TOP|Gravity.LEFT;
		overlay.addView(this.focusTouchProcessView, focusTouchProcessViewLayoutParam);

    }

	private void initWithIntent(Intent intent) {
		this.lifeTalkPost = intent.getBooleanExtra("lifeTalkPost", false);
		this.itemPost = intent.getBooleanExtra("itemPost", false);
		this.emailJoin = intent.getBooleanExtra("emailJoin", false);
		this.profileEdit = intent.getBooleanExtra("profileEdit", false);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
        // Restores the normal shutter image, which the shutter click swaps for its pressed image
        // before taking a picture.
        shutterButton.setBackgroundResource(R.drawable.camera_shutter);
		
	}
	
	@Override
	public void onClick(View v) {
        if (v == this.exitButton) {
        	// Asks before leaving; "yes" goes through onBackPressed so the normal back behaviour
        	// applies.
        	new AlertDialog.Builder(this).setMessage(R.string.END_PHOTO_TAKING_ALERT_VIEW_TITLE)
        			.setPositiveButton(R.string.ALERT_VIEW_YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
        			}).setNegativeButton(R.string.ALERT_VIEW_NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
        			}).create().show();
        } else if (v == this.gridButton) {

        } else if (v == this.flashButton) {
        	String mode = this.zibitCamera.toggleFlashMode();
			setFlashButtonIcon(mode);
        } else if (v == this.rotateFaceButton) {
        	this.zibitCamera.rotateFacing();
        	
        } else if (v == this.shutterButton) {
        	this.shutterButton.setBackgroundResource(R.drawable.camera_shutter_c);
        	// No raw callback is passed; the shutter callback gives the sound and the JPEG
        	// callback does the saving and cropping.
        	this.zibitCamera.takePicture(shutterCallback, null, jpegCallback);	
        } else if (v == this.albumButton) {
        	Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE_FROM_ALBUM);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_IMAGE_FROM_ALBUM:
				if (resultCode == Activity.RESULT_OK) {
					// Album picks are not used directly: they go through the cropper at 1024 by
					// 1024 first, and its result comes back as REQUEST_CROP.
					Intent intent = new Intent(this.getApplicationContext(), ImageCropperActivity.class);
					intent.setData(data.getData());
					intent.putExtra("cropWidth", 1024);
					intent.putExtra("cropHeight", 1024);
					this.startActivityForResult(intent, REQUEST_CROP);
				}
			break;
		case REQUEST_CROP:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				// Cropper results arrive as a uri and are turned into a file path before being
				// passed on; the false marks them as not from the camera.
				String filePath = this.getFilenameFromUri(selectedImageUri);
				this.finishWithFile(filePath, false);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
    /**
     * Resolves the file path behind a content or file uri
     */
    private String getFilenameFromUri(Uri selectedImageUri) {
        // Returned as is when the scheme is neither content nor file, or the content query finds
        // no row.
        String selectedImagePath = "unknown";
        
        if (selectedImageUri.getScheme().toString().compareTo("content")==0)
        {
              // For content uris the path is read from the MediaStore data column, and the cursor
              // is closed in finally even when the column lookup throws.
              Cursor cursor = getContentResolver().query(selectedImageUri, null, null, null, null);
              try {
              if (cursor.moveToFirst())
              {
                  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                  Uri filePathUri = Uri.parse(cursor.getString(column_index));
                  selectedImagePath = filePathUri.getPath();
              }
              } finally {
                  cursor.close();
              }
        }
        else if (selectedImageUri.getScheme().compareTo("file")==0)
        {
        	Uri filePathUri = selectedImageUri;
			selectedImagePath = filePathUri.getPath();
        }
              
        return selectedImagePath;
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Re-reads the four flags, so a relaunch of this activity with a new intent forwards the
    	// new values.
    	this.initWithIntent(intent);
    }
    
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		
		@Override
		public void onShutter() {
			AudioManager mAudioManager = (AudioManager)CameraPickerActivity.this.getSystemService(Context.AUDIO_SERVICE);
			// Plays the sound effect through AudioManager on the shutter event.
			mAudioManager.playSoundEffect(4);
		}
	};
    
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Stops the preview so the frame stays frozen while the file is written and the next
			// screen starts.
			camera.stopPreview();
			
			String filename = "__photo_camera_picker.jpg";
			SimpleInternalStorage internalStorage = SimpleInternalStorage.getInstance();			
			// One fixed file name is reused, so each capture overwrites the previous one.
			internalStorage.delete(filename);
			
			internalStorage.save(filename, data);
			String filePath = internalStorage.getPath(filename);
			
			int degree = CameraPickerActivity.this.zibitCamera.orientationDegree;
			if (CameraPickerActivity.this.zibitCamera.usingFrontCamera()) {
				// Front camera images are mirrored, so the rotation is reversed: 90 becomes 270,
				// 270 becomes 90, and the % 360 keeps 0 at 0 instead of 360.
				degree = (360 - degree) % 360;
			}
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(data , 0, data.length);
			
			bitmap = BitmapUtil.getRotatedBitmap(bitmap,  degree);
			
			int h = bitmap.getHeight();
			int w = bitmap.getWidth();
			
			// Keeps the top-left square of the shorter side, matching the capture area at the top
			// of the preview. E.g. 1440x1920 after rotation gives a 1440x1440 crop.
			int shortDimension = (h <= w) ? h : w;
			
	        Bitmap cropped = null;
			try {
				cropped = Bitmap.createBitmap(bitmap, 0, 0, shortDimension, shortDimension);
			} catch (OutOfMemoryError e) {
			}
			
			// createBitmap can return the same object when the square is the whole image, so the
			// source is recycled only when a new bitmap was made.
			if (cropped != null && cropped != bitmap) {
				bitmap.recycle();
				bitmap = cropped;
			}
			
			byte[] jpegData = BitmapUtil.bitmapToByteArray(bitmap);
			// Overwrites the raw JPEG saved above with the rotated and cropped version.
			internalStorage.save(filename, jpegData);
			filePath = internalStorage.getPath(filename);
			
			bitmap.recycle();
			
			CameraPickerActivity.this.finishWithFile(filePath, true);
			
		}
    	
    };
    
    private void finishWithFile(String filePath, boolean isCamera) {
    	Intent intent = new Intent(CameraPickerActivity.this, CameraImageProcessActivity.class);
		
		ArrayList<String> filePaths = new ArrayList<String>();
		filePaths.add("file://" + filePath);
		
		intent.putExtra("filePath", filePath);
		intent.putExtra("lifeTalkPost", this.lifeTalkPost);
		intent.putExtra("emailJoin", this.emailJoin);
		intent.putExtra("profileEdit", this.profileEdit);
		intent.putExtra("itemPost", this.itemPost);
        // Brings an existing CameraImageProcessActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        if(isCamera)
        	intent.putExtra("retakeType", "camera");
		
		// Clears the in-progress state so a new picture can be taken if the user comes back.
		this.zibitCamera.setTakePictureInProgress(false);
		startActivity(intent);
		
		// Only these three flows close this screen; for itemPost it stays in the stack to return
		// to.
		if(lifeTalkPost || emailJoin || profileEdit)
			this.finish();
    }

    @Override
	public void onFocusTouchRequestToProcess(FocusTouchProcessView view,
			float x, float y, float width, float height) {

    	GZLog.d(String.format("onFocusTouchRequestToProcess x:%f y:%f w:%f h:%f", x, y, width, height));
		
		// Passes the touch point truncated to whole pixels; width and height are only logged.
		zibitCamera.setFocus((int)x, (int)y);
	}
    
	@Override
	public void onCameraConfigured(ZibitCamera camera) {
		
		usingFrontCamera = zibitCamera.usingFrontCamera();
		supportFocusing = zibitCamera.supportFocusAreas();
		
		
		if (supportFocusing) {
			// Focus touches are enabled only when the configured camera supports focus areas.
			focusTouchProcessView.enabled = true;
		} else {
    		focusTouchProcessView.enabled = false;
		}
		
	    if (usingFrontCamera) {
	    	flashButton.setVisibility(View.INVISIBLE);
	    } else {
	    	flashButton.setVisibility(View.VISIBLE);
	    }
		
	    if (camera.getNumberOfCameras() > 1) {
	    	rotateFaceButton.setVisibility(View.VISIBLE);
	    } else {
	    	rotateFaceButton.setVisibility(View.INVISIBLE);
	    }
	    
		// Every configuration starts with flash off, and the icon follows the mode the camera
		// reports back.
		String flashMode = camera.setFlashMode("off");
		
		setFlashButtonIcon(flashMode);
	}
	
	private void setFlashButtonIcon(String flashMode) {
	    // Any mode string other than these three leaves the current icon.
	    if (flashMode == "off") {
	    	flashButton.setBackgroundResource(R.drawable.zcam_icon_flash_no);
	    } else if (flashMode == "on") {
	    	flashButton.setBackgroundResource(R.drawable.zcam_icon_flash);
	    } else if (flashMode == "auto") {
	    	flashButton.setBackgroundResource(R.drawable.zcam_icon_flash_a);
	    }
	}
	
	
}
