/*
 * Shows a full-screen activity whose preview layout is looked up by name through GlobalState, and
 * closes it once a plugin reports a result. It listens to PluginManager only between onStart and
 * onStop, so a result that arrives while the activity is stopped does not close it.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.honeywell.barcode.GlobalState;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * This demonstration class displays a live preview of the decode plug-in
 * 
 */
public class HSMCameraPreview extends Activity implements PluginMonitorEventListener
{
	private void InitializeUI() 
	{
		HSMLog.trace();
		try
		{
			// With no title and expanded full screen
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature must come before setContentView, or Android throws when the
			// feature is requested.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Set the content layout view
			this.setContentView(GlobalState.getResId(getApplication(), "layout", "hsm_preview"));
		}
		catch (Exception e) {  HSMLog.e(e); }
	}

	@Override
    public void onBackPressed() 
    { 
		HSMLog.trace();
		try { this.finish(); } 
		catch (Exception e) {  HSMLog.e(e); }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		HSMLog.trace();
		try
		{
			super.onCreate(savedInstanceState);
			InitializeUI();
		}
		catch(Exception e) { HSMLog.e(e); }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with the removal in onStop, so the listener is never registered twice.
		PluginManager.addPluginMonitorEventListener(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		PluginManager.removePluginMonitorEventListener(this);
	}

	@Override
	public void onPluginAdded(SwiftPlugin plugin) {}

	@Override
	public void onPluginRemoved(SwiftPlugin plugin) {}

	@Override
	public void onPluginResultFound()
	{
		// Preview and plugins are stopped before finishing, so scanning does not go on behind a
		// closed screen.
		CameraManager.getInstance(HSMCameraPreview.this).stopPreview();
		PluginManager.stopPlugins();
		finish();
	}
}
