// Stand-in for the decoder SDK's decode view (the SDK can't be had): the view the layouts
// decode_activity and hsm_preview hold. CameraPreviewLayer has no XML constructor, so this view
// creates it and shows the registered plugins over it.
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.camera.CameraPreviewLayer;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

/** The camera preview with the registered plugins over it. Scanning starts when the view is
 * attached to its window and stops when it is detached.
 */
public class HSMDecodeComponent extends FrameLayout implements PluginMonitorEventListener
{
	private final CameraPreviewLayer previewLayer;

	public HSMDecodeComponent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		HSMLog.trace();
		previewLayer = new CameraPreviewLayer(context);
		addView(previewLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		HSMLog.trace();
		PluginManager.addPluginMonitorEventListener(this);

		// Plugins registered before this view was shown.
		for (SwiftPlugin plugin : PluginManager.getPlugins())
			onPluginAdded(plugin);

		// The preview also starts when the surface is created; starting twice does no harm.
		previewLayer.startScanning();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		HSMLog.trace();
		previewLayer.stopScanning();
		PluginManager.removePluginMonitorEventListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onPluginAdded(SwiftPlugin plugin)
	{
		if (plugin.getParent() == this)
			return;

		// A plugin is a view: it can only be shown in one place.
		if (plugin.getParent() != null)
			((ViewGroup) plugin.getParent()).removeView(plugin);

		addView(plugin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onPluginRemoved(SwiftPlugin plugin)
	{
		if (plugin.getParent() == this)
			removeView(plugin);
	}

	@Override
	public void onPluginResultFound() {}
}
