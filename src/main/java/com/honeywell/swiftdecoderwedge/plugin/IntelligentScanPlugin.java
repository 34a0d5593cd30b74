/*
 * Shows a fixed 20 by 20 scan window centred in the camera view and hands decoded barcodes to its
 * listeners once per start. onStart sets up the flash and beep toggles from shared preferences
 * just as the framing plugin does, and it turns off touch resizing and the built-in aimer. onDraw
 * builds the window on its first call and draws a small aimer at the window centre on every call.
 * Nothing is saved when the plugin stops. onDecode can filter results by a stored pattern, then
 * delivers them once, finishes, and passes them to every listener.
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

public final class IntelligentScanPlugin extends WindowingPlugin implements View.OnClickListener{
    private final HSMDecoder decoder;
    private View flashButton, beepButton;
    private boolean flashOn, beepEnabled;
    /**
     * These hold the mode strings read in onStart; onClick checks them for "USER" to decide
     * whether a toggle is saved.
     */
    private String flashMode, beepMode;

    /**
     * This is the same preferences file the framing plugin uses, so both plugins share their
     * flash, beep and filter settings.
     */
    private final SharedPreferences preferences;
    private Paint redPaint, whitePaint;
    private Rect window;
    /**
     * This is cleared in onStart and set by the first accepted decode, so later onDecode calls in
     * the same start deliver nothing.
     */
    private boolean resultDelivered;
    private final Context context;

    public IntelligentScanPlugin(Context context) {

        super(context);

        this.context = context;

        View child = inflate(context, R.layout.custom_plugin,this);
        flashButton = (Button)child.findViewById(R.id.flashButton);
        beepButton = (Button)child.findViewById(R.id.beepButton);

        decoder = HSMDecoder.getInstance(context);

        // Blank out the default overlay text.
        setText(" ");
        hideOverlayText = true;

        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setColor(Color.argb(255, 238, 49, 36));
        redPaint.setStrokeWidth(1.0f);
        redPaint.setTextSize(30);

        whitePaint = new Paint();
        whitePaint.setColor(Color.argb(255, 255, 255, 255));
        whitePaint.setTextSize(50);

        preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public final void onStart() {

        super.onStart();

        Log.i("Plugin","Target Plugin Start!");

        // Buttons stay hidden unless the mode is "USER"; a null mode skips the switch and leaves
        // the flash as it was.
        int flashVisibility = View.GONE;
        flashMode = preferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);
        if (flashMode != null) {
            switch (flashMode) {
                case "USER":
                    flashButton.setOnClickListener(this);
                    flashVisibility = View.VISIBLE;
                    // The last saved user choice is used, and it defaults to on when nothing has
                    // been saved.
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
        // The real decoder state is read back, so the icon and flashOn stay correct for every
        // mode.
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
        if (beepEnabled) {
            beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
        }
        beepButton.setVisibility(beepVisibility);

        // With resizing off, the window keeps the size computed in onDraw.
        enableTouchResizing(false);
        enableAimer(false);

        // We have to make sure to deliver only once.
        resultDelivered = false;
    }

    @Override
    public final void onStop() {
        // Nothing is saved here; the window field keeps its rect, so a restart of the same
        // instance reuses it and is not re-centred.
        super.onStop();
    }

    @Override
    public final void onDecode(HSMDecodeResult[] results) {

        // The filter applies only when both the switch is on and a pattern is stored.
        boolean filtering = preferences.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);
        String pattern = preferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);

        if (filtering && null != pattern) {
            results = BarcodeResult.filterByPattern(pattern, results);
        }

        // A null array, from the decoder or from the filter, is ignored until a later decode.
        if (results != null && !resultDelivered) {
            resultDelivered = true;
            super.onDecode(results);
            // The plugin finishes before its listeners receive the results.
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
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onImage(byte[] data, int width, int height) {
        super.onImage(data, width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        // On a 720 by 1280 view, centerX = 360 - 10 = 350 and centerY = 640 - 10 = 630, so the
        // window runs from (350, 630) to (370, 650).
        if (window == null) {
            int width = 20;
            int height = 20;
            int centerX = (getWidth() / 2) - (width / 2);
            int centerY = (getHeight() / 2) - (height / 2);

            window = new Rect();
            window.left = centerX;
            window.right = centerX + width;
            window.top = centerY;
            window.bottom = centerY + height;
            setWindow(window);
        }

        // This uses integer halving, so for the window above midX = 10 + 350 = 360.
        final float midX = (getWindowRect().width()/2 + getWindowRect().left);
        final float midY = (getWindowRect().height()/2 + getWindowRect().top);
        Log.i("window width", String.valueOf(getWidth()));
        Log.i("window height", String.valueOf(getHeight()));
        // The aimer is drawn at a radius of 10, half the framing plugin's 20, to match the smaller
        // window.
        SwiftPluginHelper.drawAimer(canvas, (int)midX, (int)midY, 10);
        super.onDraw(canvas);
    }

    @Override
    public final void onClick(View v){
        // onStart registers this listener only in "USER" mode, so flashMode is non-null whenever a
        // click arrives here.
        if (v == flashButton){
            Log.i("Plugin","flashButton");
            flashOn = !flashOn;
            if (flashMode.equals("USER")) {
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", flashOn);
                mEditor.apply();
            }
            decoder.toggleFlash(flashOn);
            if (!flashOn) {
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
            } else {
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
            }
        }else if(v == beepButton){
            Log.i("Plugin", "beepButton");
            beepEnabled = !beepEnabled;
            // The beep toggle is saved only in "USER" mode, using an apply that writes in the
            // background.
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
