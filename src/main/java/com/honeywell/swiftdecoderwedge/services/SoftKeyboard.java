package com.honeywell.swiftdecoderwedge.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.activities.DecodeComponentActivity;
import com.honeywell.swiftdecoderwedge.plugin.CustomDecodeResultListener;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's input method. It types letters into the focused field, and its scan key opens the
 * decode activity, whose results are committed into the field and listed in the candidate strip.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener, DecodeResultListener, CustomDecodeResultListener
{
    /**
     * Static handle for the decode activity. It is set as the last step of onCreate and cleared in
     * onDestroy, so it is null whenever the service is not running.
     */
    @SuppressLint("StaticFieldLeak")
    private static SoftKeyboard instance;

    KeyboardView inputView;

    CustomKeyboard keyboard;

    CandidateView candidateView;

    /**
     * Data of the last scan's results, in the order the decoder gave them.
     */
    List<String> candidates = new ArrayList<>();

    /**
     * Set to false when a decode activity is launched and to true once a result is committed.
     * Later callbacks in the same session still count the scan but commit nothing.
     */
    boolean resultHandled;

    final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published last, as FloatingWidgetService does.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the decode activity stops reaching this instance.
        instance = null;
        super.onDestroy();
    }

    /**
     * Called before the views are made and again after a configuration change, so the keyboard is
     * rebuilt for the new screen width.
     */
    @Override
    public void onInitializeInterface() {
        keyboard = new CustomKeyboard(this, R.xml.qwerty);
    }

    @Override
    public View onCreateInputView() {
        inputView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_view, null);
        inputView.setOnKeyboardActionListener(this);
        inputView.setKeyboard(keyboard);
        return inputView;
    }

    @Override
    public View onCreateCandidatesView() {
        candidateView = new CandidateView(this);
        candidateView.setService(this);
        return candidateView;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The keyboard may have been rebuilt since the view was made.
        inputView.setKeyboard(keyboard);
        inputView.closing();
        // The strip shows the last scan's results while there are any.
        setCandidatesViewShown(!candidates.isEmpty());
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        setCandidatesViewShown(false);
        if (inputView != null) {
            inputView.closing();
        }
    }

    /**
     * Key handler. The special keys are the ones CustomKeyboard names by their first code; every
     * other code is typed as a character, in capitals while shift is on.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == '\n') {
            // Performs the field's editor action when it has one, else sends an enter key.
            sendKeyChar('\n');
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleDelete();
        } else if (primaryCode == -101) {
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            openDecodeComponent();
        } else {
            handleCharacter(primaryCode);
        }
    }

    /**
     * A selection is deleted as a whole; otherwise the character before the cursor.
     */
    private void handleDelete() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (TextUtils.isEmpty(ic.getSelectedText(0))) {
            ic.deleteSurroundingText(1, 0);
        } else {
            ic.commitText("", 1);
        }
    }

    /**
     * Shift switches capitals on and off; the key view redraws the letter labels to match.
     */
    private void handleShift() {
        keyboard.setShifted(!keyboard.isShifted());
        if (inputView != null) {
            inputView.invalidateAllKeys();
        }
    }

    private void handleCharacter(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (keyboard.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        ic.commitText(String.valueOf((char) primaryCode), 1);
    }

    /**
     * Opens the decode activity with the stored license, as the floating button does. Without a
     * license the activation error toast is shown instead.
     */
    private void openDecodeComponent() {
        try
        {
            SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

            String license = null;
            String storedLicense = sharedPreferences.getString("Swift_Decoder_Wedge_Scan_License", null);

            // to get the original scan token
            try {
                // If decryption throws, the stored token key is removed, scanner preferences are
                // cleared and license stays null.
                license = Encrypter.decrypt(storedLicense, this);
            } catch (Exception e) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("Swift_Decoder_Wedge_User_Token");
                editor.apply();

                // clear preferences
                ScannerConfig.clearPreferences(this);
            }

            if (license != null)
            {
                Log.i("SoftKeyboard", "Decode Start");

                // Reset before launch, so the first result of this decode session is committed.
                resultHandled = false;

                // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. Any
                // serviceName other than "FloatingWidget" sends the results to this keyboard.
                Intent i = new Intent(this, DecodeComponentActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("serviceName", "SoftKeyboard");
                i.putExtra("license", license);
                startActivity(i);
            }
            else
            {
                // show the error toast message
                ToastHelper toastHelper = new ToastHelper(this);
                toastHelper.show(getResources().getString(R.string.error_scan_activation_label), Toast.LENGTH_SHORT, MessageType.INFO);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "onScanKey", ex);

            ToastHelper toastHelper = new ToastHelper(getBaseContext());
            toastHelper.show(getResources().getString(R.string.error_scan_opening), Toast.LENGTH_LONG, MessageType.ERROR);
        }
    }

    /**
     * Commits the data of the non-null results joined with ", ", for example "A" and "B" become
     * "A, B", lists each in the candidate strip and closes the decode activity. A null or empty
     * array commits nothing.
     */
    private void commitDecodeResult(HSMDecodeResult[] results)
    {
        // Set first, so even an empty result ends committing for this decode session.
        resultHandled = true;
        if (results != null && results.length > 0) {

            List<String> scanned = new ArrayList<>();
            for (HSMDecodeResult result : results) {
                if (result != null) {
                    scanned.add(result.getBarcodeData());
                }
            }

            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.commitText(TextUtils.join(", ", scanned), 1);
            }

            // The strip is shown again by onStartInputView once the field has focus back.
            candidates = scanned;
            if (candidateView != null) {
                candidateView.setCandidates(candidates, true);
            }

            // close decode activity once the result is received
            sendBroadcast(new Intent("close_decode_component"));
        }
    }

    /**
     * Every callback is counted in the scan statistics; only the first of a decode session is
     * committed.
     */
    private void receiveDecodeResult(HSMDecodeResult[] results)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

        ScannerConfig.incrementScanCount(sharedPreferences);

        ScannerConfig.recordScan(sharedPreferences);

        if (!resultHandled) {
            commitDecodeResult(results);
        }
    }

    @Override
    public void onHSMDecodeResult(HSMDecodeResult[] results)
    {
        Log.i("SoftKeyboard", "Keyboard Received Result");
        receiveDecodeResult(results);
    }

    @Override
    public void onResults(HSMDecodeResult[] results) {
        Log.i("SoftKeyboard", "Keyboard Received Custom Result");
        receiveDecodeResult(results);
    }

    /**
     * Called by the candidate strip with the index of the tapped entry; commits that entry.
     */
    public void pickCandidate(int index) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && index >= 0 && index < candidates.size()) {
            ic.commitText(candidates.get(index), 1);
        }
    }

    /**
     * Get Instance for decoding result
     */
    public static SoftKeyboard getInstance()
    {
        // Null while the service is not running.
        return instance;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
