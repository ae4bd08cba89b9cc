/*
 * Drives the legacy android.hardware.Camera API behind a SurfaceView. setPreview registers this
 * object as the holder's callback. surfaceCreated opens the current camera and attaches the
 * display, surfaceChanged records the surface size and configures sizes, focus mode and
 * orientation before starting the preview, and surfaceDestroyed releases the camera. Shared state
 * is the open camera, currentCameraId (advanced by rotateFacing), the flashMode string, the
 * focused flag set by tap-to-focus, and takePictureInProgress, which callers must reset
 * themselves. Version checks send calls to helpers that need API 9 or 14, and older versions fall
 * back to single-camera defaults.
 */
package kr.cysavik.toytaku.android.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.util.GZLog;

@SuppressWarnings("deprecation")
public class ZibitCamera implements SurfaceHolder.Callback {

	private ZibitCameraListener listener;
	
	/**
	 * A picture size must be strictly larger than these in both dimensions to win the first pass
	 * of getOptimalPictureSize.
	 */
	private final int MIN_WIDTH = 1024;
	private final int MIN_HEIGHT = 1024;
	/**
	 * 4:3 target for picture sizes. 1600x1200 (1.333) is within the 0.05 tolerance and 1920x1080
	 * (1.778) is not; the same tolerance applies when matching preview ratios.
	 */
	private final double ASPECT_RATIO = 1.33;
	private final double ASPECT_TOLERANCE = 0.05;
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Set only by surfaceChanged, after the first configuration attempt.
	 */
	private boolean init;
	/**
	 * Set by takePicture and cleared only through setTakePictureInProgress, so callers must reset
	 * it after their picture callback or later shots are ignored.
	 */
	private boolean takePictureInProgress;
	
	public Camera camera;
	/**
	 * Rotation passed to setDisplayOrientation, recomputed on every configureCamera.
	 */
	public int orientationDegree = 0;
	/**
	 * Index used for Camera.open and getCameraInfo; rotateFacing cycles it.
	 */
	private int currentCameraId = 0;
	/**
	 * True after a successful tap-to-focus, reset on each configureCamera; lets takePicture skip
	 * an extra focus pass.
	 */
	private boolean focused = false;
	/**
	 * Last applied flash mode, the starting point for toggleFlashMode.
	 */
	String flashMode = Camera.Parameters.FLASH_MODE_OFF;
		
	/**
	 * Called at the end of configureCamera, once the preview has started.
	 */
	interface ZibitCameraListener {
        void onCameraConfigured(final ZibitCamera zibitCamera);
    }

    public ZibitCamera() {
    }

    public void setListener(final ZibitCameraListener listener) {
        this.listener = listener;
    }

    public void setPreview(final SurfaceView preview) {
        if (preview == null) {
            this.surfaceView = null;
            this.surfaceHolder = null;
        } else {
            this.surfaceView = preview;
            this.surfaceHolder = surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
            // PUSH_BUFFERS is the surface type camera previews need on early Android versions.
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public boolean isInit() {
        return init;
    }

    public boolean isTakePictureInProgress() {
        return takePictureInProgress;
    }

    public void setTakePictureInProgress(boolean takePictureInProgress) {
        this.takePictureInProgress = takePictureInProgress;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        GZLog.i("ZibitCamera surfaceCreated");
        initCamera(currentCameraId);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        GZLog.i(String.format("ZibitCamera surfaceChanged format:%d, w:%d, h:%d", format, width, height));
        surfaceWidth = width;
        surfaceHeight = height;
        // If opening failed, camera is null and configureCamera does nothing, yet init still
        // becomes true.
        configureCamera();
        init = true;
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        GZLog.i("CameraPreview surfaceDestroyed");
        releaseCamera();
    }

    @SuppressLint("DefaultLocale")
	private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes, final int width, final int height) {
        final double targetRatio = (double)width / height;
        int targetHeight = height;

        if (sizes != null) {
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                final double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                	
                	if(optimalSize == null || (optimalSize.width+optimalSize.height) < (size.width+size.height)) {
	                    optimalSize = size;
	                    minDiff = Math.abs(size.height - targetHeight);
	                    GZLog.i(String.format("CameraPreviewSize choosed %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
                	}
                }
                GZLog.i(String.format("CameraPreviewSize %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
            }

            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }
        return null;
    }

    /**
     * Three passes. First, the smallest 4:3 size above 1024x1024. Failing that, the largest 4:3
     * size. Failing that, the largest size of any ratio. From 2048x1536, 1600x1200 and 1280x960
     * the first pass picks 1600x1200; 1280x960 fails because 960 is not above 1024.
     */
    private Camera.Size getOptimalPictureSize(final List<Camera.Size> sizes) {
        if (sizes != null) {
            Camera.Size optimalSize = null;

            for (Camera.Size size : sizes) {
                final double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - ASPECT_RATIO) > ASPECT_TOLERANCE) continue;

                if (size.height > MIN_HEIGHT && size.width > MIN_WIDTH) {
                    if(optimalSize == null || (optimalSize.width+optimalSize.height) > (size.width+size.height)) {
                    	optimalSize = size;
                    	GZLog.i(String.format("CameraPictureSize 1st choosed - %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
                	}
                	
                	GZLog.i(String.format("CameraPictureSize %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
                }
            }
            
            if (optimalSize == null) {
            	for (Camera.Size size : sizes) {                 
                    final double ratio = (double) size.width / size.height;
                    if (Math.abs(ratio - ASPECT_RATIO) > ASPECT_TOLERANCE) continue;

                    if (optimalSize == null || (optimalSize.width+optimalSize.height) < (size.width+size.height)) {
                        optimalSize = size;
                        GZLog.i(String.format("CameraPictureSize 2nd choosed - %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
                    }
            	}
            }
            
            if (optimalSize == null) {
            	for (Camera.Size size : sizes) {                 
                    if (optimalSize == null || (optimalSize.width+optimalSize.height) < (size.width+size.height)) {
                        optimalSize = size;
                        GZLog.i(String.format("CameraPictureSize 3th choosed - %d x %d, ratio %f", size.width, size.height, (float)size.width/size.height));
                    }
            	}
            }
            
            
            return optimalSize;
        }
        return null;
    }

    /**
     * Does nothing with one camera. Otherwise the current camera is released before the next is
     * opened, and ids wrap: with two cameras, id 1 goes back to 0. Opening reattaches the surface
     * and configuring restarts the preview.
     */
    public void rotateFacing() {
    	if( getNumberOfCameras() > 1 ) {
    		releaseCamera();
            currentCameraId = (currentCameraId + 1) % getNumberOfCameras();
            initCamera(currentCameraId);
            configureCamera();
    	}
    }
    
    /**
     * Opens and configures directly, without waiting for surface callbacks.
     */
    public void startCamera() {
        initCamera(currentCameraId);
        configureCamera();
    }
    
    /**
     * Multi-camera enumeration exists from API 9; older versions are treated as having one camera.
     */
    public int getNumberOfCameras() {
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 9 )
    		return getNumberOfCamerasNewApi();
    	return 1;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getNumberOfCamerasNewApi() {
    	return Camera.getNumberOfCameras();
    }

    /**
     * Returns the mode now in effect: the requested one if the camera lists it, otherwise the
     * camera's current mode, left unchanged. Needs an open camera.
     */
    public String setFlashMode(String flashMode) {
    	Camera.Parameters parameters = camera.getParameters();
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		
		String ret = parameters.getFlashMode();
		if( supportedFlashModes != null && supportedFlashModes.contains(flashMode) ) {
			parameters.setFlashMode(flashMode);
			camera.setParameters(parameters);
			this.flashMode = flashMode;
			ret = flashMode;
		}
		
		return ret;
    }
       
	/**
	 * With no camera, returns "off" and touches nothing. Otherwise cycles off to on (or auto if on
	 * is unsupported), on to auto (or off), and auto to off.
	 */
	public String toggleFlashMode() {
		String ret = "off";
		if( camera == null )
			ret = "off";
		else {
			Camera.Parameters parameters = camera.getParameters();
			List<String> supportedFlashModes = parameters.getSupportedFlashModes();
			ret = flashMode;
			if( supportedFlashModes != null ) {
				// cycle off -> on -> auto -> off, skipping unsupported modes
				if( flashMode == Camera.Parameters.FLASH_MODE_OFF ) {
					if( supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) ) {
						ret = Camera.Parameters.FLASH_MODE_ON;
					}
					else if( supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) ) {
						ret = Camera.Parameters.FLASH_MODE_AUTO;
					}
				}
				else if( flashMode == Camera.Parameters.FLASH_MODE_ON ) {
					if( supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) ) {
						ret = Camera.Parameters.FLASH_MODE_AUTO;
					}
					else {
						ret = Camera.Parameters.FLASH_MODE_OFF;
					}
				}
				else if( flashMode == Camera.Parameters.FLASH_MODE_AUTO  ) {
					ret = Camera.Parameters.FLASH_MODE_OFF;
				}
			}
			else
				ret = "off";
			// The result is stored and applied on every call, even when it did not change.
			flashMode = ret;
			parameters.setFlashMode(ret);
			camera.setParameters(parameters);
		}
		
		
		return ret;
	}

    
    /**
     * If opening throws, camera stays null. If attaching the display fails, the camera is released
     * and nulled. Without a surface holder, the camera stays open with no display.
     */
    public void initCamera(final int cameraIndex) {
        try {
            camera = openCamera(cameraIndex);
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            return;
        }

        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Exception e) {
                camera.release();
                camera = null;
            }
        }
    }
    
    private Camera openCamera(int cameraIndex) {
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 9 )
    		return openCameraWithId(cameraIndex);
        // Before API 9 there is no index, so cameraIndex is ignored and the first back-facing
        // camera opens.
        return Camera.open();
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openCameraWithId(int cameraIndex) {
        return Camera.open(cameraIndex);
    }
    
    /**
     * Picture size is chosen first so the preview can be matched to its shape. All parameters go
     * in with one setParameters call before orientation is set and the preview starts. focused is
     * cleared because the new focus mode discards any earlier tap-to-focus.
     */
    private void configureCamera() {
        if (camera != null) {
        	focused = false;
        	
            final Camera.Parameters parameters = camera.getParameters();
            
            List<Camera.Size> picturesSizes = parameters.getSupportedPictureSizes();
            Camera.Size optimalPictureSize = getOptimalPictureSize(picturesSizes);
            
            parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // The picture size is the target, so a 1600x1200 picture asks for a preview near ratio
            // 1.333 and height 1200.
            Camera.Size optimalSize = getOptimalPreviewSize(sizes, optimalPictureSize.width, optimalPictureSize.height);
            
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            setFocusModeToDefault(parameters);

            camera.setParameters(parameters);
            orientationDegree = getDisplayOrientation();
            camera.setDisplayOrientation(orientationDegree);
            camera.startPreview();

            if (listener != null) {
                listener.onCameraConfigured(this);
            }
        }
    }
    
    private int getDisplayOrientation() {
    	int result;
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 9 )
    		result = getDisplayOrientationNewApi();
    	else {
	        // without camera info, assume a sensor mounted at 90 degrees
		    int degrees = getDegress();
		    // With display rotation 90, this gives (90 - 90 + 360) % 360 = 0.
		    int rotation = 90;
		    
		    result = (rotation - degrees + 360) % 360;
    	}
	    
	    return result;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getDisplayOrientationNewApi() {
    	int degrees = getDegress();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);

        int result;
        
        // The front camera's image is mirrored, so its result is negated. Sensor 270 at rotation 0
        // gives 270, then (360 - 270) % 360 = 90. A back sensor at 90 gives 90 at rotation 0 and 0
        // at rotation 90.
        if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else {
            result = (info.orientation - degrees + 360) % 360;
        }
        GZLog.d(String.format("getDisplayOrientationNewApi cameraInfo.orientation %d, degress %d, result %d", info.orientation, degrees, result));
        return result;
    }
    
    /**
     * Converts the activity's display rotation constant to degrees; the surface view's context is
     * cast to Activity. Returns 0 when no preview is set.
     */
    private int getDegress() {
    	int rotation = 0;
    	if( surfaceView != null )
            rotation = ((Activity)surfaceView.getContext()).getWindowManager().getDefaultDisplay().getRotation();
		    int degrees = 0;
		    switch (rotation) {
		        case Surface.ROTATION_0: degrees = 0; break;
		        case Surface.ROTATION_90: degrees = 90; break;
		        case Surface.ROTATION_180: degrees = 180; break;
		        case Surface.ROTATION_270: degrees = 270; break;
		    }
	    return degrees;
    }

    public boolean usingFrontCamera() {
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 9 )
    		return usingFrontCameraNewApi();
    	return false;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean usingFrontCameraNewApi() {
	    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
	    Camera.getCameraInfo(currentCameraId, info);
	    if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	        return true;
	    }
	    return false;
    }
    
    /**
     * Preview and callback are stopped before release, and camera is nulled so the null checks
     * elsewhere see it as closed. A second call does nothing.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Focus and metering areas exist from API 14; the helper reads parameters from the open
     * camera.
     */
    public boolean supportFocusAreas() {
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 14 )
    		return supportFocusAreasNewApi();
        return false;
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean supportFocusAreasNewApi() {    	
    	Camera.Parameters parameters = camera.getParameters();
    	int maxFocusAreas = parameters.getMaxNumFocusAreas();
    	
    	GZLog.d(String.format("ZibitCamera.supportFocusAreasNewApi - maxNumFocusAreas %d", maxFocusAreas));
    	
    	return maxFocusAreas > 0;
    }
    
    public boolean supportMeteringAreas() {
    	int version = Build.VERSION.SDK_INT;
    	if( version >= 14 )
    		return supportMeteringAreasNewApi();
    	return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean supportMeteringAreasNewApi() {
    	Camera.Parameters parameters = camera.getParameters();	
    	int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();
    	
    	GZLog.d(String.format("ZibitCamera.supportMeteringAreasNewApi - maxNumMeteringAreas %d", maxNumMeteringAreas));
    	
    	return maxNumMeteringAreas > 0;
    }
    
    /**
     * Prefers continuous-picture focus, then auto. If neither is listed, the existing mode is
     * kept.
     */
    private void setFocusModeToDefault(Camera.Parameters parameters) {
    	if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    	}
    	else if (parameters.getSupportedFocusModes().contains(
    			Camera.Parameters.FOCUS_MODE_AUTO)) {
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	}
    }
    
    /**
     * Tap-to-focus prefers macro, then auto, for close subjects.
     */
    private void setFocusModeToAuto(Camera.Parameters parameters) {
    	if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_MACRO)) {
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
    	}
    	else if (parameters.getSupportedFocusModes().contains(
    			Camera.Parameters.FOCUS_MODE_AUTO)) {
    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	}
    }
    
    /**
     * Needs surfaceChanged to have stored a nonzero surface size, since both are divisors. The
     * touch maps into -1000..1000 camera coordinates with swapped axes: y gives the area's x, and
     * x inverted gives its y. On a 1080x1920 surface, (540, 960) maps to (0, 0) and (0, 0) maps to
     * (-1000, 1000).
     */
    public void setFocus(int x, int y) {
    	boolean supportFocusNewApi = supportFocusAreas();
    	boolean supportMeteringNewApi = supportMeteringAreas();

    	if( supportFocusNewApi || supportMeteringNewApi ) {
    		Camera.Parameters parameters = camera.getParameters();	
		    
        	// map the touch point to the camera's -1000..1000 area coordinates
        	int focusX = y * 2000 / surfaceHeight - 1000;
        	int focusY = 1000 - x * 2000 / surfaceWidth ;
        	
        	// Builds a 400x300 box around the point. Edges are clamped into range, so at (-1000,
        	// 1000) it becomes left -1000, right -800, top 850, bottom 1000.
        	int left = focusX - 200;
        	int right = focusX + 200;
        	int top = focusY - 150;
        	int bottom = focusY + 150;
        			        	
        	if( left < -1000 )
        		left = -1000;
        	if( right > 1000 )
        		right = 1000;       	
        	if( top < -1000 )
        		top = -1000;
        	if( bottom > 1000 )
        		bottom = 1000;
        	
        	Rect focusRect = new Rect(left, top, right, bottom);
		    // A single area at the maximum weight of 1000 is used for both focus and metering,
		    // whichever is supported.
		    Camera.Area focusArea = new Camera.Area(focusRect, 1000);
		    List<Camera.Area> list = new ArrayList<Camera.Area>();
		    list.add(focusArea);
		    if( supportFocusNewApi )
		        parameters.setFocusAreas(list);
		    if( supportMeteringNewApi )
		        parameters.setMeteringAreas(list);
		    
		    setFocusModeToAuto(parameters);
		    
		    camera.setParameters(parameters);
		    
		    // After the focus attempt, areas are cleared so later automatic focus and metering use
		    // the whole frame. The macro or auto focus mode stays until the next configureCamera.
		    camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
		    		if( success )
		    			focused = true;
		    		
		    		GZLog.d(String.format("ZibitCamera.onAutoFocus success : %b", success));
		    		Camera.Parameters params = camera.getParameters();
	                params.setFocusAreas(null);
	                params.setMeteringAreas(null);
	                camera.setParameters( params );
				}
			});
	    	
    	}
    }
    
    /**
     * Ignored with no camera or while a shot is pending. It shoots at once if already focused or
     * if continuous-picture focus is listed. Otherwise it autofocuses first and shoots whether or
     * not focus succeeded.
     */
    public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
    	if( camera != null && !this.takePictureInProgress ) {
    		takePictureInProgress = true;
    		Camera.Parameters parameters = camera.getParameters();
    		if( focused || parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) )
    			camera.takePicture(shutter, raw, jpeg);
    		else {
    			camera.autoFocus(new Camera.AutoFocusCallback() {
    				public void onAutoFocus(boolean success, Camera camera) {
    		    		camera.takePicture(shutter, raw, jpeg);
    				}
    			});
    		}
    	}
    }
}
