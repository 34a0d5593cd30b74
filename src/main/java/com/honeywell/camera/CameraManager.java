/*
 * Runs the Android camera as one shared instance that opens a front or rear camera, applies
 * preview settings for barcode scanning, and passes the luminance bytes of preview frames to the
 * decode manager. getInstance builds the object and opens the camera. startPreview queues a single
 * reusable buffer, and the preview callback copies width*height bytes, decodes them, notifies
 * plugins and queues the buffer again. Failed decodes are counted so that autofocus starts after a
 * run of misses. An error callback reopens or closes the camera, and closeCamera clears the open
 * and previewing flags so that openCamera and startPreview can run again.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.Image;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraManager { 
	
	/**
	 * The single shared object, created lazily by getInstance and dropped by destroyInstance.
	 */
	private static CameraManager instance = null;
	/**
	 * Number of decode attempts focusIfRequired counts before it starts autofocus. It is static,
	 * so a value set through setDecoderAttemptsPerAFCycle outlives destroyInstance.
	 */
	private static int DECODES_PER_AF = 8;
	
	private DecodeManager decodeMgr = null;
	private Boolean useFrontFacingCamera = false;
	private Camera camera;
	private Boolean isCameraOpen = false;
	private Boolean isFlashEnabled = false;
	private Context appContext;
	private byte[] baLastImage = null;
	/**
	 * -1 means no index is known. adjustCameraDisplayOrientation passes this to
	 * getDisplayOrientation.
	 */
	private int openCameraIndex = -1;
	private int rearFacingCameraIndex = -1;
	private int frontFacingCameraIndex = -1;
	/**
	 * Decode attempts since the last success or autofocus, kept by focusIfRequired.
	 */
	private int iDecAttempt = 1;
	public boolean keepCameraInitialized = true;
	public boolean isAutoFocusSupported = false;
	/**
	 * Set after the first successful open, so a camera opened later by reopenCamera or a side
	 * switch does not get setDefaultSettings applied again.
	 */
	private boolean isCameraDefaulted = false;
	private boolean isPreviewing = false;
	/**
	 * 3110400 equals 1920*1080*3/2, the NV21 frame size at the largest pixel count
	 * getOptimalPreviewSize allows.
	 */
	public byte[] previewBuffer = new byte[3110400];
	private Image lastDecodedImage;
	private Image lastImage;
	private int lastImageHeight;
	private int lastImageWidth;
	
	/**
	 * Opens the camera at once, so getInstance returns with a camera already open when one could
	 * be opened.
	 */
	private CameraManager(Context context) {
		HSMLog.trace();
		appContext = context;
		decodeMgr = DecodeManager.getInstance(context);
		openCamera();
	} 
	
	/**
	 * Records the frame as the last image before decoding, so getLastImage shows it even when
	 * decoding fails. A success also stores the last decoded image and resets the autofocus count,
	 * and a failure adds to it. Exceptions are logged and swallowed.
	 */
	private synchronized void decode(byte[] buffer, int width, int height) {
		try {
			
			setLastImage(buffer, width, height);
			
			HSMDecodeResult[] result = decodeMgr.decode(buffer, width, height);
			
			if (result.length > 0) {
				setLastDecodedImage(buffer, width, height);
				PluginManager.onDecode(result);
				focusIfRequired(true);
			} else {
				PluginManager.onDecodeFailed();
				focusIfRequired(false);
			}
			
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Releases the camera before dropping the reference, so the next getInstance builds and opens
	 * a new one.
	 */
	public static void destroyInstance() {
		HSMLog.trace();
		if (instance != null) {
			instance.closeCamera();
			instance = null;
		}
	}
	
	/**
	 * Keeps the last front and last back index found. They are never reset to -1 here, so values
	 * from earlier calls remain. Below Gingerbread both stay as they were.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void exploreCameraOptions() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return;
			
			int numberOfCameras = Camera.getNumberOfCameras();
			
			for (int i = 0; i < numberOfCameras; i++) {
			    
			     CameraInfo info = new CameraInfo();
			     
			     Camera.getCameraInfo(i, info);
			     
			     if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			    	 frontFacingCameraIndex = i;
			     else if (info.facing == CameraInfo.CAMERA_FACING_BACK)
			    	 rearFacingCameraIndex = i;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * A success, or decoding being disabled, sets the count to 0, and the increment then makes it
	 * 1. With the default of 8, seven failures after a success reach 8 and start autofocus with no
	 * callback. After an autofocus the count is 0, so eight failures are needed. A limit of 0
	 * starts autofocus on every failure.
	 */
	private void focusIfRequired(boolean success) {		
		try {
			if (!this.isCameraOpen ||
					(isAutoFocusSupported == false))
				return;
	
			if ((!decodeMgr.isDecodingEnabled()) || (success == true)) {
				iDecAttempt = 0;
			}
	
			iDecAttempt++;
			
			if (iDecAttempt >= getDecoderAttemptsPerAFCycle() && success == false) {
				iDecAttempt = 0;
				camera.autoFocus(null);
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Front example: sensor 270, display 90 gives (270+90)%360=0, mirrored to (360-0)%360=0. Back
	 * example: sensor 90, display 0 gives (360+90-0)%360=90. It returns -1 below Gingerbread or on
	 * an exception.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getDisplayOrientation(int degrees, int cameraId) {		 
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return -1;
			
			int result;
			 
			CameraInfo info = 
			new android.hardware.Camera.CameraInfo();

			Camera.getCameraInfo(cameraId, info);

		     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			     result = (info.orientation + degrees) % 360;
			     result = (360 - result) % 360; // compensate the mirror
			 } else {
				 result = ((360 + info.orientation) - degrees) % 360;
			}

			return result;
			
		} catch (Exception e) {
			HSMLog.e(e);
			return -1;
		}
	}
	
	/**
	 * The context from the first call is kept, and later contexts are ignored while the instance
	 * exists.
	 */
	public static CameraManager getInstance(Context context) {
		if (instance == null) {
			instance = new CameraManager(context);
		}
		
		return instance;
	} 
	
	/**
	 * Opens the first front-facing camera found and records its index. It returns false when there
	 * is none, or when opening throws, which is logged.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Boolean openFrontFacingCameraIfAvailable() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return false;
			
			int numberOfCameras = Camera.getNumberOfCameras();
			
			for (int i = 0; i < numberOfCameras; i++) {
			    
			     CameraInfo info = new CameraInfo();
			     
			     Camera.getCameraInfo(i, info);
			     
			     if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			    	camera = Camera.open(i); 
			    	openCameraIndex = i;
			    	return true;			    	 
			     }
			}
			
			return false;
		} catch (Exception e) {
			HSMLog.e(e);
			return false;
		}
	}
	
	/**
	 * Every change goes into one Parameters object applied by a single setParameters. If that call
	 * throws, the exception is logged and none of these settings take effect. Setting
	 * isAutoFocusSupported here is what lets focusIfRequired trigger autofocus.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setDefaultSettings() {
		HSMLog.trace();
		try {
			Camera.Parameters parameters = camera.getParameters();
			
			if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass")) {
				HSMLog.d("Google Glass Detected!");
				List<Size> availableSizes = parameters.getSupportedPreviewSizes();
				Size size = availableSizes.get(0);
				parameters.setPreviewSize(size.width, size.height);
				// Frame rates are given in thousandths of a frame per second, so 30000 means a
				// fixed 30 fps.
				parameters.setPreviewFpsRange(30000, 30000);
			} else {			
				Size pSize = getOptimalPreviewSize();
				parameters.setPreviewSize(pSize.width, pSize.height);
				
				setHighestFrameRate(parameters);
				
				// The value is read as a comma-separated list. "ISO800" is matched in any case,
				// and the first match is applied.
				String szIso = parameters.get("iso-values");
				
				if (szIso != null) {
					String[] isoValues = szIso.split(",");
					
					if (isoValues != null) {
						if (isoValues.length > 0) {
							for (String isoVal : isoValues) {
								if (isoVal.equals("800") || isoVal.toUpperCase().equals("ISO800")) {
									parameters.set("iso", isoVal);
									break; // No need to continue
								}
							}
						}
					}
				}
			}
			
			setFocusArea(parameters);
			
			List<String> focusModes = parameters.getSupportedFocusModes();
			
			if (focusModes != null) {
				// Macro is tried before plain auto, and either one turns on autofocus cycling.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					isAutoFocusSupported = true;
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					isAutoFocusSupported = true;
				}
			}
			
			List<Integer> formats = parameters.getSupportedPreviewFormats();
			
			if (formats != null) {
				if (formats.contains(ImageFormat.NV21)) { // Prefer NV21 if available
					parameters.setPreviewFormat(ImageFormat.NV21);
				}
			}
			
			if (parameters.isZoomSupported()) {
				// We definitely don't want zoom
				parameters.setZoom(0);
			}
			
			// use the first supported picture size
			List<Size> psize = parameters.getSupportedPictureSizes();
			if (psize != null && psize.size()>0)
			{
				   Size size = parameters.getSupportedPictureSizes().get(0);
				   parameters.setPictureSize(size.width, size.height);
			}
			
			// set image quality to highest
			parameters.setJpegQuality(100);			
			
			camera.setParameters(parameters);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Focus area coordinates run from -1000 to 1000 across the field of view, so -333..333 covers
	 * about the middle third on each axis. 1000 is the largest weight.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFocusArea(Parameters parameters) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return;
			
			if (parameters.getMaxNumFocusAreas() > 0) {
			    List<Camera.Area> mylist = new ArrayList<Camera.Area>();
			    Rect areaRect1 = new Rect(-333, -333, 333, 333);    // specify an area in center of image
			    mylist.add(new Camera.Area(areaRect1, 1000)); // set weight to 100%
			    parameters.setFocusAreas(mylist);	
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * The supported ranges are listed from small to large, so the last entry holds the highest
	 * rates. An empty list throws inside the try, and the exception is logged.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setHighestFrameRate(Parameters parameters) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				return;
			
			List<int[]> fps = parameters.getSupportedPreviewFpsRange();
			
			if (fps == null) {				
				return;
			}
			
			// Assume that the highest frame rate is most appropriate
			int[] fpsRange = fps.get(fps.size() - 1); 						
			parameters.setPreviewFpsRange(fpsRange[0],fpsRange[1]);
 
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Keeps a reference to the buffer rather than a copy. The preview callback passes a new array
	 * for each frame, so it is not overwritten later.
	 */
	private void setLastDecodedImage(byte[] buffer, int width, int height) {
		lastDecodedImage = new Image();
		lastDecodedImage.buffer = buffer;
		lastDecodedImage.width = width;
		lastDecodedImage.height = height;
	}
	
	/**
	 * Unknown rotation values stay at 0 degrees. The pre-Gingerbread formula assumes a 90-degree
	 * sensor: display 90 gives (90-90+360)%360=0.
	 */
	public void adjustCameraDisplayOrientation(int orientation) {
		HSMLog.trace();
		int degrees = 0;
		
		switch (orientation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;		
		}
		
		try{			
			int newOrientation;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {			
				newOrientation = (90 - degrees + 360) % 360;
			} else {
				newOrientation = getDisplayOrientation(degrees, openCameraIndex);
			}
			
			camera.setDisplayOrientation(newOrientation);	
			
		} catch (Exception e) {
			HSMLog.e(e);
		}

	}
	
	/**
	 * Does nothing when the camera is already null, so repeated calls do no harm.
	 */
	public void closeCamera() {
		HSMLog.trace();
		try {
			if (camera != null) {
				camera.release();
				isCameraOpen = false;
				// A released camera previews no more, so the next startPreview starts it again.
				isPreviewing = false;
				camera = null;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Torch is preferred over on. If neither is supported, the flag becomes false and the
	 * parameters are applied unchanged. If the list of flash modes is null, the flag keeps its old
	 * value.
	 */
	public void enableFlash(boolean newState) {
        HSMLog.trace();
		try {
			Camera.Parameters parameters;
			parameters = camera.getParameters();
			
			List<String> flashModes;
			
			if (newState) {					
						flashModes = parameters.getSupportedFlashModes();
						
						if (flashModes != null) {											
							if (flashModes.contains( Parameters.FLASH_MODE_TORCH )) {
				                parameters.setFlashMode( Parameters.FLASH_MODE_TORCH );
				                isFlashEnabled = true;
				            }
				            else if (flashModes.contains( Parameters.FLASH_MODE_ON )) {
				                parameters.setFlashMode( Parameters.FLASH_MODE_ON );
				                isFlashEnabled = true;
				            }
				            else {
				            	isFlashEnabled = false;
				            }
						}
			} else {
	            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
	            isFlashEnabled = false;
			}
			
		
			camera.setParameters(parameters);
			
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public int getDecoderAttemptsPerAFCycle() {
		return DECODES_PER_AF;
	}
	public Image getLastDecodedImage() {
		return lastDecodedImage;
	}
	public Image getLastImage() {
		return lastImage;
	}
	public int getLastImageHeight() {
		return lastImageHeight;
	}
	public int getLastImageWidth() {
		return lastImageWidth;
	}
	public int getOpenCameraIndex() {
		return openCameraIndex;
	}
	/**
	 * Example for a 1920x1080 screen, aspect 1.78. 1024x768 (1.33) is off by 0.44 and skipped.
	 * 1920x1080 is over one million pixels, so its negative difference fails the 280*280 test.
	 * 1280x720 differs by 1000000-921600=78400, exactly 280*280, so it is kept, and it beats
	 * 720x480 (difference 654400). Kept sizes are never above 921600 pixels, so the smallest
	 * difference means the largest kept area. If nothing passes, the first listed size is
	 * returned.
	 */
	public Camera.Size getOptimalPreviewSize() {
		HSMLog.trace();
		Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> listSizes = parameters.getSupportedPreviewSizes();
		
		float PREVIEW_ASPECT_TOLERANCE =0.4f;
		float MAX_PIXEL_COUNT = 2073600f;
		float MIN_PREVIEW_PIXEL_COUNT = 640 * 480;
		
		Point CANDIDATE_FOR_1M_PIXEL = new Point(1000, 1000);
		
		Size optimalSize = listSizes.get(0); // if we don't find a match
												// still get a default
		
		Size previewSize;
		try {
			Display display = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point screenResolution = new Point(display.getWidth(), display.getHeight());

			// Taking the longer side over the shorter makes the target aspect the same in portrait
			// and landscape.
			int nScreenWidth = Math.max(screenResolution.x, screenResolution.y); // aspect ratio of devices
			int nScreenheight = Math.min(screenResolution.x, screenResolution.y);
			float fDesiredAspect = (float) nScreenWidth / nScreenheight;
			int nDiffPixels = Integer.MAX_VALUE;

			for (int i = 0; i < listSizes.size(); i++) {
				previewSize = listSizes.get(i);
				
				float fActualAspect = (float) previewSize.width / previewSize.height;
				int iPixelCountDiff = CANDIDATE_FOR_1M_PIXEL.x
						* CANDIDATE_FOR_1M_PIXEL.y
						- (previewSize.width * previewSize.height);
		
				if (Math.abs(fDesiredAspect - fActualAspect) > PREVIEW_ASPECT_TOLERANCE) {
					continue; // we are not interested if the aspect ratio is
								// way off from the screen
				}
				
				if (iPixelCountDiff < 280*280) { // stay at least 280*280 pixels below 1M pixels
					continue;
				}
		
				if ((previewSize.width * previewSize.height) > MAX_PIXEL_COUNT) {
					continue; // we are not interested in more than 1920x1080
				}
				
				if ((previewSize.width * previewSize.height) < MIN_PREVIEW_PIXEL_COUNT) {
					continue; // less than 640*480 is just not nice
				}
	
				int iPixelDiff = Math.abs(iPixelCountDiff);
	
				if (iPixelDiff < nDiffPixels) {
					nDiffPixels = iPixelDiff;
					optimalSize = previewSize;
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
		return optimalSize;
	}
    public Boolean isCameraOpen() {
    	return isCameraOpen;
    }
	public boolean isFlashEnabled() {
		HSMLog.trace();
		return isFlashEnabled;
	}
    /**
     * Cancels any focus in progress and briefly applies a non-autofocus mode. A second
     * setParameters then restores the original mode. If none of the three modes is supported, the
     * first apply changes nothing.
     */
    public void killAutofocus() {
    	try {
	    	camera.cancelAutoFocus();
	    	
	    	Parameters params = camera.getParameters(); 
	    	String oldMode = params.getFocusMode();
	    	List<?> stringList = params.getSupportedFocusModes();
	    	
	    	if (stringList.contains(Parameters.FOCUS_MODE_INFINITY)) {
	    		params.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
	    	} else if (stringList.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	    		params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	    	} else if (stringList.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	    		params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    	}
	    	
	    	camera.setParameters(params);
	    	params.setFocusMode(oldMode); // Reset old mode
	    	camera.setParameters(params);
    	} catch (Exception e) {
    		HSMLog.e(e);
    	}
    }
	/**
	 * Runs only while closed. With one side only, that side is forced. With none it returns early.
	 * With both, the current preference stands. Camera.open() is tried up to ten times.
	 * setDefaultSettings runs once per instance.
	 */
	public void openCamera() {
		HSMLog.trace();
		
		try {
			if (isCameraOpen == false) {
				exploreCameraOptions();
				
				if (frontFacingCameraIndex >= 0 && rearFacingCameraIndex == -1) {
					useFrontFacingCamera = true;
				} else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex >= 0) {
					useFrontFacingCamera = false;
				} else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex == -1) {
					return;
				}
				
				Boolean frontCameraIsOpen = false;
				
				if (useFrontFacingCamera)
					frontCameraIsOpen = openFrontFacingCameraIfAvailable();
				
				if (frontCameraIsOpen == false) {
					int i = 0;
					
					// retry opening the camera up to 10 times
					while (i++ < 10) {
						try {							
							camera = Camera.open();
							break;
						} catch (Exception e) {
							HSMLog.d("HSMLog","Camera Open Fails = " + i);
							// The one-second sleep follows every failure, including the tenth, so
							// ten failed attempts block the calling thread for about ten seconds.
							Thread.sleep(1000);
							continue;
						}
					}
					
					// Camera.open() opens a back-facing camera.
					openCameraIndex = rearFacingCameraIndex;
				}
				
				// Nothing opened (every attempt failed): the flag stays false so the next call
				// tries again.
				if (camera == null)
					return;
				
				isCameraOpen = true;		
				camera.setErrorCallback(errorCallback);	
				
				if (isCameraDefaulted == false) {
					setDefaultSettings();
					isCameraDefaulted = true;
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
		
	}
	
	/**
	 * When the media server dies, the camera is closed and opened again. When it is evicted, it is
	 * only closed and stays closed until openCamera is called.
	 */
	Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
	    public void onError(int error, Camera camera) {
	    	HSMLog.e("ERROR: " + String.valueOf(error));

	        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
	        	reopenCamera();
	        } else if (error == Camera.CAMERA_ERROR_EVICTED) {
	        	closeCamera();
	        }
	    }
	};
	
	/**
	 * Preview is not restarted here. closeCamera clears isPreviewing, so startPreview must be
	 * called again to queue the buffer on the new camera.
	 */
	public void reopenCamera() {
		HSMLog.trace();
		closeCamera();
		openCamera();
	}
	
	/**
	 * The mode is passed through unchecked. An unsupported mode makes setParameters throw, and the
	 * stack trace is printed. isAutoFocusSupported is left as it was.
	 */
	public void setAutofocus(String mode) {
		try { 
		Camera.Parameters params = camera.getParameters(); 
		params.setFocusMode(mode);
		camera.setParameters(params);
		} catch( Exception e) { 
			 e.printStackTrace(); 
			 }
	}
	
	/**
	 * Negative values are ignored. 0 is accepted and makes every failed decode start autofocus.
	 */
	public void setDecoderAttemptsPerAFCycle(int iDecodeAttempts) {
		if (iDecodeAttempts >= 0)
			DECODES_PER_AF = iDecodeAttempts;
	} 
	
	/**
	 * Stores a reference, not a copy, of the given buffer.
	 */
	public void setLastImage(byte[] buffer, int width, int height) {
		lastImage = new Image();
		lastImage.buffer = buffer;
		lastImage.width = width;
		lastImage.height = height;
	} 
	
    /**
     * The flag guard stops repeated calls from queuing extra buffers or restarting the preview.
     * Only one buffer is queued, and the callback requeues it after each frame, so one frame is
     * handled at a time. It needs an open camera, and nothing here catches the failure.
     */
    public void startPreview() {    
    	if (isPreviewing == false) {
	    	camera.addCallbackBuffer(previewBuffer);    	
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.startPreview();
			isPreviewing = true;
    	}
	}

    /**
     * The flag is cleared before stopping, so a later startPreview registers the buffer again even
     * if stopPreview throws.
     */
    public void stopPreview() {
    	isPreviewing = false;
		camera.stopPreview();
	}
    
    /**
     * Reopens only when the preference changes. openCamera may override it: asking for front on a
     * device with only a rear camera sets it back to false.
     */
    public void switchToFrontFacingCamera(Boolean front) {
    	HSMLog.trace();
    	if (front && useFrontFacingCamera == false) {
    		useFrontFacingCamera = true;
    		reopenCamera();
    	} else if (front == false && useFrontFacingCamera) {
    		useFrontFacingCamera = false;
    		reopenCamera();
    	}
    }
    
	public Boolean usingFrontCamera() {
		return useFrontFacingCamera;
	}

	/**
	 * The buffer must be longer than width*height. For 1280x720 that is 921600 bytes of luminance
	 * in a 1382400-byte NV21 frame. On a short buffer it shows a toast and returns before
	 * requeueing, so with the single buffer no further frames arrive. Decoding runs on the
	 * callback thread with a new copy of the luminance, and plugins get the full original buffer,
	 * which is then queued again.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
	
		@Override
		public void onPreviewFrame(byte[] imgData, Camera cam) {
			try {
				if (isCameraOpen && imgData != null) {
					
					Size previewSize = cam.getParameters().getPreviewSize();
					
					int imgWidth = previewSize.width;
					int imgHeight = previewSize.height;
				    
					int len = imgWidth * imgHeight;
				    byte[] imageCopy;
				    
				    int bufSize = imgData.length;
				    
				    if (bufSize <= len) {
				    	String msg = "Preview Size Is Not Valid!\r\nThe set preview size is " + imgWidth + "x" + imgHeight + "\r\n"
				    			+ "The image returned is " + bufSize + "bytes but should be at least " + len;
				    	Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
				    	
				    	return;
				    }
				    
				    // decode only the luminance plane
				    imageCopy = new byte[len];
				    System.arraycopy(imgData, 0, imageCopy, 0, len);
				    
					decode(imageCopy, imgWidth, imgHeight);
					
					PluginManager.onImage(imgData, imgWidth, imgHeight);
				}
				
				if (isCameraOpen)
					cam.addCallbackBuffer(previewBuffer); // Queue the next frame.
		    } catch (Exception e) {
		    	HSMLog.e(e);
		    }
		}
	};
}
