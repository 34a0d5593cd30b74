/*
 * Runs one camera scanning session for a calling service. onCreate reads serviceName and license
 * from the launch extras and activates the license if needed. It then configures the shared
 * decoder from stored preferences: it disables every Symbology constant found by reflection,
 * enables the stored names, and registers one plugin chosen by the stored scan mode. scanMode is
 * the shared state that the add, remove and dispose switches use to reach that plugin. onStart
 * registers a close broadcast receiver, attaches the caller's listener and hides the floating
 * widget. onStop unregisters the receiver and disposes the plugin, and onDestroy releases the
 * decoder, detaches the listener and shows the widget again.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.plugin.BatchDecodePlugin;
import com.honeywell.swiftdecoderwedge.plugin.DefaultDecodePlugin;
import com.honeywell.swiftdecoderwedge.plugin.FeedbackPlugin;
import com.honeywell.swiftdecoderwedge.plugin.FramingRectPlugin;
import com.honeywell.swiftdecoderwedge.plugin.IntelligentScanPlugin;
import com.honeywell.swiftdecoderwedge.services.FloatingWidgetService;
import com.honeywell.swiftdecoderwedge.services.SoftKeyboard;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;

import java.lang.reflect.Field;

public class DecodeComponentActivity extends Activity{

	/**
	 * Obtained from HSMDecoder.getInstance in onCreate and released through
	 * HSMDecoder.disposeInstance in onDestroy.
	 */
	private HSMDecoder decoder;
	/**
	 * Only the plugin field matching scanMode is assigned; the other four stay null.
	 */
	private DefaultDecodePlugin defaultPlugin;
	private BatchDecodePlugin batchPlugin;
	private FeedbackPlugin selectionPlugin;
	private FramingRectPlugin framingPlugin;
	private IntelligentScanPlugin targetingPlugin;
	/**
	 * Selects which plugin field the switches use; the empty string set after a failed setup
	 * matches no case.
	 */
	private String scanMode;
	/**
	 * "FloatingWidget" routes results to FloatingWidgetService; any other value, including null,
	 * routes them to SoftKeyboard.
	 */
	private String serviceName;
	private String license;
	/**
	 * Action of the broadcast that makes closeReceiver finish this activity.
	 */
	private final String closeAction = "close_decode_component";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("FloatingWidget", "Decode Create");
		// Keeps the display on while the camera scans.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.decode_activity);

		Bundle extras = getIntent().getExtras();
		// The extras are optional; an absent key leaves its field null.
		if (extras != null) {
			if (extras.getString("serviceName") != null) {
				this.serviceName = extras.getString("serviceName");
			}
			if (extras.getString("license") != null) {
				this.license = extras.getString("license");
			}
		}

		Log.i("DecodeComponent","Load Scanner");

		// Activation is tried only when not yet activated and a license was passed; without one an
		// error toast is shown, but decoder setup below still runs.
		if (ActivationManager.isActivated(this)){

			Log.i("DecodeComponent", "Already Activated");
		}else{
			if (this.license != null) {
				ActivationManager.activate(this,this.license);
				SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0);
				ScannerConfig.recordActivation(sharedPreferences);
				new ToastHelper(this);
			} else {
				Log.i("DecodeComponent", "No license available.");
				ToastHelper saveConfigToast = new ToastHelper(this);
				saveConfigToast.show(getResources().getString(R.string.error_nolicense_saved), Toast.LENGTH_SHORT, MessageType.ERROR);
			}
		}

		Log.i("DecodeComponent","prepare Decoder");
		try {
			decoder = HSMDecoder.getInstance(this);
			SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
			String symbologies = sharedPreferences.getString("Swift_Decoder_Wedge_Symbologies",null);
			// A missing symbology string makes split throw, and the outer catch then sets scanMode
			// to the empty string.
			String[] symbologiesSplit = symbologies.split(";");

			// Disable all for clean slate
			Class<?> clazz = Class.forName("com.honeywell.barcode.Symbology");
			Field[] fields = clazz.getFields();
			try{
				// Every public field is read as a static int. The whole loop sits in one try, so
				// the first field that fails ends the disabling pass.
				for(Field field : fields){
					if(null != field) {
						int key = field.getInt(null);
						decoder.disableSymbology(key);
					}
				}
			} catch (Exception e) {
				Log.e("DecodeComponent","ErrorDisable - " + e);
			}

			// Each name has its own try, so an unknown name is logged and skipped while the others
			// are still enabled; "CODE128;BAD;QR" enables two symbologies.
			for (int i = 0; i < symbologiesSplit.length; i++) {
				try{
					Class<?> aClass = Class.forName("com.honeywell.barcode.Symbology");
					int key = aClass.getField(symbologiesSplit[i]).getInt(null);
					decoder.enableSymbology(key);
				} catch (Exception e) {
					Log.e("DecodeComponent","ErrorEnable - " + e);
				}
			}
			// The aimer, camera and decoding are switched on before a plugin is chosen, whatever
			// the mode.
			decoder.enableAimer(true);
			decoder.setAimerColor(Color.RED);
			decoder.keepCameraInitialized(true);
			decoder.enableDecoding(true);

			scanMode = sharedPreferences.getString("Swift_Decoder_Wedge_Scan_Mode", null);
			// A missing mode goes to the catch rather than to DEFAULT, so no plugin is registered.
			if (scanMode == null)
				throw new Exception("Scan Type Not Referenced");

			// Each case creates its plugin with the application context, blanks its text and
			// registers it; matching on the mode string is exact.
			switch (scanMode){
				case "FRAMING":
					framingPlugin = new FramingRectPlugin(getApplicationContext());
					framingPlugin.setText(" ");
					decoder.registerPlugin(framingPlugin);
					break;
				case "TARGETING":
					targetingPlugin = new IntelligentScanPlugin(getApplicationContext());
					targetingPlugin.setText(" ");
					decoder.registerPlugin(targetingPlugin);
					break;
				case "BATCH":
					batchPlugin = new BatchDecodePlugin(getApplicationContext());
					batchPlugin.setText(" ");
					decoder.registerPlugin(batchPlugin);
					break;
				case "SELECTION":
					selectionPlugin = new FeedbackPlugin(getApplicationContext(), true);
					selectionPlugin.setText(" ");
					decoder.registerPlugin(selectionPlugin);
					break;
				case "DEFAULT":
				default:
					// Named as the mode it runs, so the listener and dispose calls reach it.
					scanMode = "DEFAULT";
					defaultPlugin = new DefaultDecodePlugin(getApplicationContext());
					defaultPlugin.setTextColor(Color.WHITE);
					defaultPlugin.setText(" ");
					decoder.registerPlugin(defaultPlugin);
					break;
			}
		}
		catch (Exception e) {
			Log.e("DecodeComponent","Unable to prepare HSM Decoder.");
			// No plugin is ready: the later calls take their default branch.
			scanMode = "";
			return;
		}
	}

	/**
	 * Attaches the listener to the plugin for scanMode; with no matching plugin it only logs.
	 */
	private void addPluginListener(PluginResultListener pluginResultListener){
		switch (scanMode){
			case "DEFAULT":
				defaultPlugin.addResultListener(pluginResultListener);
				break;
			case "BATCH":
				batchPlugin.addResultListener(pluginResultListener);
				break;
			case "SELECTION":
				selectionPlugin.addResultListener(pluginResultListener);
				break;
			case "FRAMING":
				framingPlugin.addResultListener(pluginResultListener);
				break;
			case "TARGETING":
				targetingPlugin.addResultListener(pluginResultListener);
				break;
			default:
				Log.e("DecodeComponent","Unable to prepare HSM Decoder.");
				return;
		}
	}

	/**
	 * Mirrors addPluginListener, so it detaches from the same plugin the listener was added to.
	 */
	private void removePluginListener(PluginResultListener pluginResultListener){
		switch (scanMode){
			case "DEFAULT":
				defaultPlugin.removeResultListener(pluginResultListener);
				break;
			case "BATCH":
				batchPlugin.removeResultListener(pluginResultListener);
				break;
			case "SELECTION":
				selectionPlugin.removeResultListener(pluginResultListener);
				break;
			case "FRAMING":
				framingPlugin.removeResultListener(pluginResultListener);
				break;
			case "TARGETING":
				targetingPlugin.removeResultListener(pluginResultListener);
				break;
			default:
				Log.e("DecodeComponent","Unable to prepare HSM Decoder.");
				return;
		}
	}

	public void onDestroy(){

		// The decoder is disposed first, then the listener is removed from the plugin and the
		// widget is shown again.
		HSMDecoder.disposeInstance();
		// Uses the same serviceName test as onStart, so the listener removed is the one that was
		// added.
		if ("FloatingWidget".equals(serviceName)) {
			removePluginListener(FloatingWidgetService.getInstance());
			FloatingWidgetService.showWidget();
		} else {
			removePluginListener(SoftKeyboard.getInstance());
		}

		super.onDestroy();
	}

	public void onStart(){
		super.onStart();

		IntentFilter filter = new IntentFilter(this.closeAction);
		// Registered here and unregistered in onStop, so a close broadcast finishes the activity
		// only while it is started.
		registerReceiver(this.closeReceiver,filter);
		if ("FloatingWidget".equals(this.serviceName)) {
			addPluginListener(FloatingWidgetService.getInstance());
		} else {
			addPluginListener(SoftKeyboard.getInstance());
		}

		try{
			// A NullPointerException from hideWidget is taken to mean there is no floating button,
			// and is only logged.
			FloatingWidgetService.hideWidget();
		}catch (NullPointerException e){
			Log.i("DecodeComponent","No activated floating button found");
		}
	}

	public void onStop() {

		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is logged instead of crashing the stop.
			unregisterReceiver(this.closeReceiver);
		}catch (IllegalArgumentException e) {
			Log.e("DecodeComponent", "Error: " + e.getMessage());
		}

		// The active plugin is disposed on every stop; the empty mode has no case, so a failed
		// setup disposes nothing.
		switch (scanMode){
			case "DEFAULT":
				defaultPlugin.dispose();
				break;
			case "SELECTION":
				selectionPlugin.dispose();
				break;
			case "FRAMING":
				framingPlugin.dispose();
				break;
			case "TARGETING":
				targetingPlugin.dispose();
				break;
			case "BATCH":
				batchPlugin.dispose();
				break;
		}

		super.onStop();
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is null-checked before equals, so a broadcast without an action is
			// ignored.
			if (intent.getAction() != null && intent.getAction().equals(closeAction)) {
				Log.i("Decode Component", "Receive finish message");
				DecodeComponentActivity.this.finish();
			}
		}
	};
}
