// Stand-in for the decoder SDK's com.honeywell.barcode.HSMDecoder (the SDK can't be had): the app's
// entry to the decoder. The camera work is the carried CameraManager's, the decoding the
// DecodeManager's.
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;

import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;

public class HSMDecoder
{
	private static HSMDecoder instance = null;

	private final Context context;
	private final DecodeManager decodeMgr;

	private HSMDecoder(Context context)
	{
		HSMLog.trace();
		this.context = context;
		decodeMgr = DecodeManager.getInstance(context);
	}

	public static synchronized HSMDecoder getInstance(Context context)
	{
		if (instance == null)
			instance = new HSMDecoder(context);

		return instance;
	}

	/** Releases the decoder: the registered plugins are removed and the camera is closed.
	 */
	public static synchronized void disposeInstance()
	{
		HSMLog.trace();
		PluginManager.removeAllPlugins();
		CameraManager.destroyInstance();
		instance = null;
	}

	public static String getAPIVersion()
	{
		return "1.0";
	}

	private CameraManager getCameraManager()
	{
		return CameraManager.getInstance(context);
	}

	public void enableSymbology(int symbology)
	{
		decodeMgr.enableSymbology(symbology);
	}

	public void disableSymbology(int symbology)
	{
		decodeMgr.disableSymbology(symbology);
	}

	public void enableDecoding(boolean enable)
	{
		decodeMgr.enableDecoding(enable);
	}

	/** Whether the plugins draw the aimer. */
	public void enableAimer(boolean enable)
	{
		SwiftPluginHelper.enableAimer(enable);
	}

	public void setAimerColor(int color)
	{
		SwiftPluginHelper.setAimerColor(color);
	}

	/** Whether the camera stays open while the preview is stopped. */
	public void keepCameraInitialized(boolean keep)
	{
		getCameraManager().keepCameraInitialized = keep;
	}

	public void registerPlugin(SwiftPlugin plugin)
	{
		PluginManager.registerPlugin(plugin);
	}

	public void toggleFlash(boolean on)
	{
		getCameraManager().enableFlash(on);
	}

	public boolean isFlashToggled()
	{
		return getCameraManager().isFlashEnabled();
	}

	public Camera getCamera()
	{
		return getCameraManager().getCamera();
	}

	/** Sets the decode window in percent of the image. */
	public void setWindow(int left, int right, int top, int bottom)
	{
		decodeMgr.setWindow(left, right, top, bottom);
	}

	public void setWindowMode(WindowMode mode)
	{
		decodeMgr.setWindowMode(mode);
	}

	/** @return the last preview image as a grey bitmap, or null before the first one
	 */
	public Bitmap getLastImage()
	{
		Image image = getCameraManager().getLastImage();
		return (image == null) ? null : ImageUtils.toBitmap(image, 0, 0, image.width, image.height);
	}

	/** @return the part of the last decoded image inside the bounds, or null when there is none
	 */
	public Bitmap getLastBarcodeImage(BarcodeBounds bounds)
	{
		Image image = getCameraManager().getLastDecodedImage();

		if (image == null || bounds == null)
			return null;

		int left = image.width, top = image.height, right = 0, bottom = 0;

		for (Point corner : new Point[] { bounds.getTopLeft(), bounds.getTopRight(), bounds.getBottomRight(), bounds.getBottomLeft() })
		{
			left = Math.max(0, Math.min(left, corner.x));
			top = Math.max(0, Math.min(top, corner.y));
			right = Math.min(image.width, Math.max(right, corner.x));
			bottom = Math.min(image.height, Math.max(bottom, corner.y));
		}

		return ImageUtils.toBitmap(image, left, top, right - left, bottom - top);
	}
}
