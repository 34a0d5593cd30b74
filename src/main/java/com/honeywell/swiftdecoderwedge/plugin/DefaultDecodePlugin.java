/*
 * Reads the flash and beep modes from shared preferences when the plugin starts, showing a toggle
 * button only for the "USER" mode and saving each toggle so the next start restores it. Each
 * decode batch is optionally filtered by a stored pattern, and then the first non-null batch is
 * delivered once to every attached listener after finish(). The resultDelivered flag blocks later
 * batches and is cleared in onStart, so each start delivers at most one batch.
 */
package com.honeywell.swiftdecoderwedge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.BarcodeResult;

/**
 * Decode plugin that delivers a single result, with optional flash and beep buttons.
 */
public final class DefaultDecodePlugin extends DecodeBasePlugin implements View.OnClickListener {

	private final HSMDecoder decoder;
	private final SharedPreferences preferences;
	private final Context context;

	// Trace the different buttons created by the plugin
	private View flashButton;
	private View beepButton;

	// Flash and Beep configurations
	private boolean flashOn;
	private boolean beepEnabled;
	private String flashMode;
	private String beepMode;

	// Avoids sending multiple results when a single one is expected
	private boolean resultDelivered;


	public DefaultDecodePlugin(final Context context) {
		super(context);
		inflate(context, R.layout.custom_plugin, this);

		// Both buttons come from the shared custom_plugin layout; their click listeners are
		// attached in onStart, and only when the matching mode is "USER".
		flashButton = (Button) findViewById(R.id.flashButton);
		beepButton = (Button) findViewById(R.id.beepButton);

		decoder = HSMDecoder.getInstance(context);
		preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
		this.context = context;
	}


	@Override
	public void onClick(final View v) {
		// A button gets this listener only when its mode is "USER", so beepMode or flashMode
		// already holds "USER" when its branch runs.
		if (v == beepButton) {
			Log.i("Plugin", "beepButton");
			// The new value goes to the base class through enableSound and, in USER mode, to the
			// preference that onStart reads as its default next time.
			beepEnabled = !beepEnabled;

			// Persist the user's choice
			if (beepMode.equals("USER")) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", beepEnabled);
				editor.apply();
			}

			enableSound(beepEnabled);
			if (beepEnabled) {
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
			} else {
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_off));
			}
		} else if (v == flashButton) {
			Log.i("Plugin", "flashButton");
			flashOn = !flashOn;
			if (flashMode.equals("USER")) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", flashOn);
				editor.apply();
			}

			// The click drives the decoder's torch directly, while onStart also calls enableFlash.
			decoder.toggleFlash(flashOn);
			if (flashOn) {
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
			} else {
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
			}
		}
	}

	@Override
	public void onDecode(final HSMDecodeResult[] results) {
		boolean performFilter;
		HSMDecodeResult[] filteredResults;

		// Apply Intelligent Scan on Decode
		performFilter = preferences.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);

		// Apply the intelligent scan filter, if configured
		final String filter = preferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);
		// The filter runs only when the switch is on and a pattern is stored; a null result from
		// filterByPattern ends the call at the check below.
		if (performFilter && filter != null) {
			filteredResults = BarcodeResult.filterByPattern(filter, results);
		} else {
			filteredResults = results;
		}

		// Nothing to process
		if (filteredResults == null) return;

		// The first non-null batch sets the flag, so later decode callbacks in the same session
		// are ignored until onStart clears it.
		if (!resultDelivered) {
			resultDelivered = true;

			// Beep for the result
			beepIfSoundEnabled();

			super.onDecode(filteredResults);

			// Every attached listener must implement CustomDecodeResultListener, or the cast below
			// throws ClassCastException.
			finish();

			// Deliver the result to attached listeners
			for (final PluginResultListener l: getResultListeners()) {
				((CustomDecodeResultListener)l).onResults(filteredResults);
			}
		}
	}

	@Override
	public void onDecodeFailed() {
		super.onDecodeFailed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onImage(final byte[] image, final int width, final int height) {
		super.onImage(image, width, height);
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.i("Plugin", "Default Plugin Start!");

		// Visibility of the flash button
		int visible = View.GONE;

		// "USER" shows the button and restores the saved choice, defaulting to true; "ON" forces
		// the flash on; any other string disables it; null leaves the base class setting
		// unchanged.
		flashMode = preferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);
		if (flashMode != null) {
			switch (flashMode) {
				case "USER":
					visible = View.VISIBLE;
					flashButton.setOnClickListener(this);
					final boolean lastUserConfig = preferences.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true);
					enableFlash(lastUserConfig);
					decoder.toggleFlash(lastUserConfig);
					break;
				case "ON":
					enableFlash(true);
					decoder.toggleFlash(true);
					break;
				default:
					enableFlash(false);
					break;
			}
		}
		// The icon is set from the state read back from the decoder, not from the mode chosen
		// above.
		flashOn = decoder.isFlashToggled();
		if (flashOn) {
			flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
		} else {
			flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
		}
		flashButton.setVisibility(visible);

		// Configure the decode sound and the visibility of the beep button
		visible = View.GONE;

		beepMode = preferences.getString("Swift_Decoder_Wedge_Beep_On_Decode", null);
		if (beepMode != null) {
			switch (beepMode) {
				case "USER":
					visible = View.VISIBLE;
					beepButton.setOnClickListener(this);
					final boolean lastUserConfig = preferences.getBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", true);
					enableSound(lastUserConfig);
					break;
				case "ON":
					enableSound(true);
					break;
				default:
					enableSound(false);
					break;
			}
		}
		// Only the "on" icon is set here; when sound is off, the button keeps the background it
		// already had.
		beepEnabled = isSoundEnabled();
		if (beepEnabled) {
			beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
		}
		beepButton.setVisibility(visible);
		// Clearing the flag lets this session deliver one new batch.
		resultDelivered = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
