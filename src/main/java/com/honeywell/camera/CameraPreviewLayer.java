package com.honeywell.camera;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

/** This class provides the ability to add a camera preview surface to your layout.
 */
public class CameraPreviewLayer extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Held from instantiateSurface on; if CameraManager.getInstance throws, it stays null and
	 * every later call here fails inside its own catch.
	 */
	private CameraManager 	cameraMgr 		= null;
	/**
	 * Set only by surfaceCreated; createSurface passes whatever was stored last to
	 * setPreviewDisplay.
	 */
	private SurfaceHolder	surfaceHolder 	= null;
	private Context			context			= null;

	/** Constructor
	 * @param context
	 */
	public CameraPreviewLayer(Context context) 
	{
		super(context);
		this.context = context;
		// The camera is opened here already, before any surface exists.
		instantiateSurface();
	}

	/** Creates surface and starts preview
	 */
	private void createSurface() 
	{
		HSMLog.trace();
		
		try 
		{
			// Plugins start only when the camera opened and the preview started; a failure is
			// logged, never thrown to the caller.
			if(initializeCamera(surfaceHolder))
			{
				PluginManager.startPlugins();
			}
		}  
		catch(Exception e){ HSMLog.e(e); }
	}

	/** Destroys surface
	 */
	private void destroySurface() 
	{
		HSMLog.trace();

		try
		{
			// Plugins are stopped first, whether or not the camera is open.
			PluginManager.stopPlugins();
			
			if(cameraMgr.isCameraOpen()) 
			{
				cameraMgr.killAutofocus(); 
				
				// The preview is not stopped on the C771 model
				if (!Build.MODEL.equals("C771")) 
				{
					cameraMgr.stopPreview();
				}
				
				// With keepCameraInitialized set, the camera stays open across stop and start;
				// only the preview and autofocus are stopped.
				if(!cameraMgr.keepCameraInitialized) 
				{
					cameraMgr.closeCamera();
				}
			}
		}
		catch(Exception e){ HSMLog.e(e); }
	}

	/** Attempts to open the camera to enable preview
	 * @param holder
	 * @return Boolean if camera was opened
	 */
	private Boolean initializeCamera(SurfaceHolder holder) 
	{
		HSMLog.trace();
		Boolean cameraOpened = false;

		try 
		{
			// Order matters: open, attach the display surface, then start the preview. Any
			// exception leaves cameraOpened false.
			cameraMgr.openCamera();
			cameraMgr.getCamera().setPreviewDisplay(holder);
			cameraMgr.startPreview();
			cameraOpened = true;		
		}
		catch(Exception e){ HSMLog.e(e);}

		return cameraOpened;
	}

	/** Gets an instance of the CameraManager and performs basic preview settings
	 */
	private void instantiateSurface()
	{ 
		HSMLog.trace();

		try 
		{
			// Create a reference to the CameraManager instance
			cameraMgr = CameraManager.getInstance(context);
			// openCamera runs again in initializeCamera, so one startScanning opens the camera
			// twice.
			cameraMgr.openCamera();
			
			// Install a surfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			SurfaceHolder holder = this.getHolder();
			holder.addCallback(this);			
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	// deprecated method but required as per documentation
		} 
		catch(Exception e){ HSMLog.e(e); }
	}

	/** Sets up the surface and starts the preview and plugins
	 */
	public void startScanning() 
	{
		// Re-registers the callback and reopens the camera, then starts with the holder stored by
		// the last surfaceCreated.
		instantiateSurface();
		createSurface();
	}

	/** Stops the plugins and the preview
	 */
	public void stopScanning() 
	{
		destroySurface();
	}

	/**
	 * Adjusts the camera display orientation to the current display rotation
	 * @param surfaceHolder
	 */
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		HSMLog.trace();
		
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = manager.getDefaultDisplay().getRotation();
		// The display rotation is passed on so the preview stays upright after the device turns.
		cameraMgr.adjustCameraDisplayOrientation(rotation);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// Stored before createSurface, which reads this field rather than a parameter.
		this.surfaceHolder = holder;
		createSurface();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		destroySurface();
	}
}
