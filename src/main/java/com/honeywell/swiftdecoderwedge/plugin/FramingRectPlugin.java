/*
 * Shows a scan window over the camera view and hands decoded barcodes to its listeners once per
 * start. onStart reads the flash and beep modes from shared preferences, shows a toggle button for
 * each mode set to "USER", and applies the saved or fixed setting. onClick flips a toggle and, in
 * "USER" mode, saves the new state. The first onDraw builds the window from the bounds saved by
 * the last onStop, or else as a centred 160 by 160 square, and onStop writes those bounds back.
 * onDecode can filter results by a stored pattern before delivering them.
 */
package com.honeywell.swiftdecoderwedge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.WindowingPlugin;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.BarcodeResult;

public final class FramingRectPlugin extends WindowingPlugin implements View.OnClickListener {

    /**
     * The flash is switched through this decoder, and onStart reads the resulting state back from
     * it.
     */
    private final HSMDecoder decoder;
    private final Context context;

    private final SharedPreferences preferences;

    private View flashButton, beepButton;
    /**
     * These mirror the current flash and sound state: onStart seeds them, and each click flips one
     * before applying it.
     */
    private boolean flashOn, beepEnabled;
    /**
     * These hold the mode strings read in onStart; onClick checks them for "USER" to decide
     * whether a toggle is saved.
     */
    private String flashMode, beepMode;
    private Paint whitePaint;
    /**
     * This stays null until the first onDraw, so it marks whether the window has been set up yet,
     * and it supplies the bounds that onStop saves.
     */
    private Rect window;
    /**
     * This is cleared in onStart and set by the first accepted decode, so later onDecode calls in
     * the same start deliver nothing.
     */
    private boolean resultDelivered;

    public FramingRectPlugin(Context context) {

        super(context);

        this.context = context;

        // The flash and beep buttons looked up below come from this inflated layout.
        View child = inflate(context, R.layout.custom_plugin, this);

        decoder = HSMDecoder.getInstance(context);
        flashButton = (Button) child.findViewById(R.id.flashButton);
        beepButton = (Button) child.findViewById(R.id.beepButton);

        preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

        whitePaint = new Paint();
        whitePaint.setColor(Color.argb(255, 255, 255, 255));
        whitePaint.setTextSize(50);
    }

    @Override
    public final void onStart() {

        super.onStart();

        // Buttons stay hidden unless the mode is "USER"; a null mode skips the switch, so the
        // flash stays as the decoder already had it.
        int flashVisibility = View.GONE;
        flashMode = preferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);
        if (flashMode != null) {
            switch (flashMode) {
                case "USER":
                    flashButton.setOnClickListener(this);
                    flashVisibility = View.VISIBLE;
                    // The last saved user choice is used, and it defaults to on when nothing has
                    // been saved. It goes both to the plugin's enableFlash and to the decoder's
                    // toggleFlash.
                    enableFlash(preferences.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true));
                    decoder.toggleFlash(preferences.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true));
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
        // The real decoder state is read back, so the icon and flashOn stay correct even when the
        // mode is null.
        flashOn = decoder.isFlashToggled();
        if (flashOn) {
            flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
        } else {
            flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
        }
        flashButton.setVisibility(flashVisibility);

        int beepVisibility = View.GONE;
        beepMode = preferences.getString("Swift_Decoder_Wedge_Beep_On_Decode", null);
        if (beepMode != null) {
            switch (beepMode) {
                case "USER":
                    beepButton.setOnClickListener(this);
                    beepVisibility = View.VISIBLE;
                    enableSound(preferences.getBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", true));
                    break;
                case "ON":
                    enableSound(true);
                    break;
                default:
                    enableSound(false);
                    break;
            }
        }
        beepEnabled = isSoundEnabled();
        // Only the "on" icon is set here; when sound is off, the button keeps the background it
        // has from the layout.
        if (beepEnabled) {
            beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
        }
        beepButton.setVisibility(beepVisibility);

        // onDraw draws its own aimer at the window centre in place of this one.
        enableAimer(false);

        // We have to make sure to deliver only once.
        resultDelivered = false;
    }

    @Override
    public final void onImage(byte[] data, int width, int height) {
        super.onImage(data, width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (window == null) {
            int width = 160;
            int height = 160;
            // On a 1080 by 1920 view, centerX = 540 - 80 = 460 and centerY = 960 - 80 = 880, so
            // the default rect runs from (460, 880) to (620, 1040).
            int centerX = (getWidth() / 2) - (width / 2);
            int centerY = (getHeight() / 2) - (height / 2);

            window = new Rect();

            /**
             * Restore the framing rect stored on the last stop.
             *
             * If framing rect is not set, use default dimensions.
             */

            window.left = preferences.getInt("Swift_Decoder_Wedge_Last_Framing_Rect_Left", centerX);
            window.right = preferences.getInt("Swift_Decoder_Wedge_Last_Framing_Rect_Right", centerX + width);
            window.top = preferences.getInt("Swift_Decoder_Wedge_Last_Framing_Rect_Top", centerY);
            window.bottom = preferences.getInt("Swift_Decoder_Wedge_Last_Framing_Rect_Bottom", centerY + height);

            // setWindow is called only on this first draw; after that, onDraw reads the rect
            // through getWindowRect.
            setWindow(window);
        }

        // The halving is integer division done before the float conversion, so a window 161 pixels
        // wide puts midX at left + 80.
        final float midX = (getWindowRect().width()/2 + getWindowRect().left);
        final float midY = (getWindowRect().height()/2 + getWindowRect().top);
        SwiftPluginHelper.drawAimer(canvas, (int)midX, (int)midY, 20);
        // Calling super last means the base class draws over the aimer.
        super.onDraw(canvas);
    }

    @Override
    public final void onDecode(HSMDecodeResult[] results) {

        // The filter applies only when the intelligent-scan switch is on and a pattern is stored;
        // otherwise the results pass through unchanged.
        boolean filtering = preferences.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);
        String pattern = preferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);

        if (filtering && null != pattern) {
            results = BarcodeResult.filterByPattern(pattern, results);
        }

        // A null array, whether it comes from the decoder or from the filter, is ignored, so the
        // plugin keeps waiting for a later decode.
        if (results != null && !resultDelivered) {
            resultDelivered = true;
            super.onDecode(results);
            // The plugin finishes before its listeners are called, and they receive the same
            // array, filtered or not, that was passed to super.onDecode.
            this.finish();
            // Every registered listener must be a CustomDecodeResultListener, or this cast throws.
            for(PluginResultListener listener : this.getResultListeners()) {
                ((CustomDecodeResultListener)listener).onResults(results);
            }
        }
    }

    @Override
    public final void onDecodeFailed() {

        super.onDecodeFailed();

    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {

    	super.onSizeChanged(w, h, oldw, oldh);

    	Log.i("Plugin", "width: " + String.valueOf(w));
    	Log.i("Plugin", "height: " + String.valueOf(h));
    	Log.i("Plugin", "o_width: " + String.valueOf(oldw));
    	Log.i("Plugin", "o_height: " + String.valueOf(oldh));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onStop() {

        // The base stop runs first, then the bounds are saved.
        super.onStop();

        // A plugin stopped before its first draw has no window yet, and the bounds stored last
        // stay.
        if (window == null)
            return;

        // commit writes the bounds synchronously, so they are stored before the plugin goes away;
        // the next first onDraw starts from them.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Swift_Decoder_Wedge_Last_Framing_Rect_Left", window.left);
        editor.putInt("Swift_Decoder_Wedge_Last_Framing_Rect_Right", window.right);
        editor.putInt("Swift_Decoder_Wedge_Last_Framing_Rect_Top", window.top);
        editor.putInt("Swift_Decoder_Wedge_Last_Framing_Rect_Bottom", window.bottom);
        editor.commit();
    }

    @Override
    public final void onClick(View v) {
        // onStart registers this listener only in "USER" mode, so flashMode is non-null whenever a
        // click arrives here.
        if (v == flashButton){
            Log.i("Plugin","flashButton");
            flashOn = !flashOn;
            if (flashMode.equals("USER")) {
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", flashOn);
                // apply writes in the background, unlike the commit in onStop.
                mEditor.apply();
            }
            decoder.toggleFlash(flashOn);
            if (!flashOn) {
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
            } else {
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
            }
        }else if(v == beepButton){
            Log.i("Plugin","beepButton");
            beepEnabled = !beepEnabled;
            // The beep toggle follows the same flip, save and apply steps as the flash toggle
            // above.
            if (beepMode.equals("USER")) {
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", beepEnabled);
                mEditor.apply();
            }
            enableSound(beepEnabled);
            if (beepEnabled) {
                beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
            } else {
                beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_off));
            }
        }
    }

}
