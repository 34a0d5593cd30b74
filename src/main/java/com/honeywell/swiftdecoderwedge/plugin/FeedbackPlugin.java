/*
 * Overlay plugin for the camera preview that applies the stored flash and beep modes to the
 * decoder and its sound each time it starts. In "USER" mode it also shows a toggle button whose
 * clicks flip the state and save it as the last user choice, which the next start restores.
 * onStart must run before any click, because it sets flashMode and beepMode, which onClick reads,
 * and it attaches the button listeners, only in "USER" mode. Decode results can be narrowed by a
 * stored pattern before the parent plugin receives them.
 */
package com.honeywell.swiftdecoderwedge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.ar.AugmentedRealityPlugin;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.BarcodeResult;

/**
 * This plugin visually outlines any decodes made, while providing flash and beep feedback controls.
 */
public final class FeedbackPlugin extends AugmentedRealityPlugin implements View.OnClickListener
{

    // Decoder helpers
    private final HSMDecoder decoder;

	// User preferences
	private final SharedPreferences preferences;

    // Flags and such
    private View flashButton, beepButton;
    /**
     * Mirror the button icons; each onStart seeds them from the decoder and sound state, then
     * every click flips one.
     */
    private boolean flashOn, beepOn;
	/**
	 * Hold the stored mode strings, "ON", "USER", "OFF" or null, read fresh on each onStart.
	 */
	private String flashMode, beepMode;


    public FeedbackPlugin(Context context, Boolean enabled)
    {
        super(context, enabled);

        inflate(context, R.layout.custom_plugin, this);

        decoder = HSMDecoder.getInstance(context);

	    // Initialize main buttons
        flashButton = (Button) findViewById(R.id.flashButton);
	    beepButton = (Button) findViewById(R.id.beepButton);

	    // Shared preferences
	    preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

	    decoder.enableAimer(false);

	    hideAimer = true;
    }


	// Event Listeners
	@Override
	public void onClick(View v)
	{
		if (v == beepButton)
		{
			// Flip first so the saved preference, the sound state and the icon all use the new
			// value.
			beepOn = !beepOn;

			// If has the user configuration then update.
			if (beepMode.equals("USER"))
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", beepOn);
				editor.apply();
			}

			enableSound(beepOn);

			if (beepOn)
			{
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
			}
			else
			{
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_off));
			}
		}
		else if (v == flashButton)
		{
			// Same order as the beep branch: flip, persist in USER mode, apply to the decoder,
			// then update the icon.
			flashOn = !flashOn;

			// If has the user configuration then update.
			if (flashMode.equals("USER"))
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", flashOn);
				editor.apply();
			}

			decoder.toggleFlash(flashOn);

			if (flashOn)
			{
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
			}
			else
			{
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
			}
		}
	}

	@Override
	public void onStart()
    {
		super.onStart();

		// Verify the current Flash Mode.
	    int visibility = View.GONE;

	    // Flash
	    flashMode = preferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);
	    // With no stored mode, the flash is left as the decoder already has it and the button
	    // stays hidden.
	    if ( flashMode != null )
	    {
		    switch ( flashMode )
		    {
			    case "ON":
				    enableFlash(true);
				    decoder.toggleFlash(true);
				    break;

			    case "USER":
				    flashButton.setOnClickListener(this);
				    visibility = View.VISIBLE;
				    // Defaults to true, so the first USER session with nothing saved starts with
				    // the flash lit.
				    boolean lastFlashMode = preferences.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true);
				    enableFlash(lastFlashMode);
				    decoder.toggleFlash(lastFlashMode);
				    break;

			    case "OFF":
			    // Any unrecognised mode string is treated like "OFF".
			    default:
				    enableFlash(false);
				    break;
		    }
	    }

	    // Takes the button state from the decoder rather than from the mode, so an unset mode
	    // shows whatever the decoder already has, lit or unlit.
	    flashOn = decoder.isFlashToggled();
	    if ( flashOn )
	    {
		    flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
	    }
	    else
	    {
		    flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
	    }
	    // Only the "USER" case sets visibility to VISIBLE; every other path leaves the button
	    // GONE.
	    flashButton.setVisibility(visibility);

	    // Beep
	    visibility = View.GONE;
	    beepMode = preferences.getString("Swift_Decoder_Wedge_Beep_On_Decode", null);
	    // Mirrors the flash handling; a null mode leaves the sound setting as it was and the
	    // button hidden.
	    if ( beepMode != null )
	    {
		    switch ( beepMode )
		    {
			    case "ON":
				    enableSound(true);
				    break;

			    case "USER":
				    beepButton.setOnClickListener(this);
				    visibility = View.VISIBLE;
				    // As with flash, a missing saved choice defaults to beep on.
				    enableSound(preferences.getBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", true));
				    break;

			    case "OFF":
			    default:
				    enableSound(false);
				    break;
		    }
	    }

	    // Check the last beep status.
	    beepOn = isSoundEnabled();
	    // Only the on icon is set here; when sound is off the button's background is left as it
	    // was.
	    if ( beepOn )
	    {
		    beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
	    }
	    beepButton.setVisibility(visibility);
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    public void onDecode(HSMDecodeResult[] decodeResults)
    {
	    // Filtering needs both the flag set and a stored pattern; for example, the flag on with no
	    // pattern passes every result through unchanged.
	    boolean filtering = preferences.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);
	    String pattern = preferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);

	    if ( filtering && pattern != null )
	    {
		    // The filtered array, not the original, is what the parent plugin receives.
		    HSMDecodeResult[] results = BarcodeResult.filterByPattern(pattern, decodeResults);
		    super.onDecode(results);
	    }
	    else
	    {
		    super.onDecode(decodeResults);
	    }
    }

    @Override
    public void onDecodeFailed()
    {
        super.onDecodeFailed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.i("Plugin", "Click on an outlined barcode");
        return super.onTouchEvent(event);
    }
}
