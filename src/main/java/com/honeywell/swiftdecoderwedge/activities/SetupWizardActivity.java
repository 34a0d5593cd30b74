/*
 * Runs a step-by-step setup wizard with a welcome panel (step 0), choosing and saving a scanner
 * configuration (1), enabling and selecting the input method (2 and 3), granting overlay and
 * accessibility access (4), granting camera permission (5), and a final panel (6).
 * determineSetupStep reads shared preferences, input-method state, system settings and
 * permissions, and returns the first requirement not yet met. The click, focus, restart and resume
 * callbacks store that number in the step field, and updateStepView turns it into exactly one
 * visible panel. On creation a whoami request is sent, and onResponse uses its reply to fill the
 * configuration list; the abort button sends a logout request, whose reply clears the stored token
 * and returns to login. Step values 7 and 8 are not panels: onResume uses 7 to open the settings
 * screen and 8 to finish after that screen returns, while ImeCheckHandler polls every 200 ms after
 * the keyboard settings open.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.services.FloatingWidgetService;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;
import com.honeywell.swiftdecoderwedge.utils.setup.ImeUtils;
import com.honeywell.swiftdecoderwedge.utils.setup.StepIconHelper;
import com.honeywell.swiftdecoderwedge.utils.setup.WeakHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetupWizardActivity extends Activity implements View.OnClickListener, RequestCallback {
    /**
     * Tag used only by the accessibility-service check below.
     */
    private static String logTag = "CheckUtil";
    private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
    private View abortConfigButton;
    private View appSettingsButton;
    /**
     * Set before handing control to system keyboard settings or the input-method picker, and by
     * ImeCheckHandler; onWindowFocusChanged consumes it once, when focus comes back, to recompute
     * and redraw the step.
     */
    boolean awaitingSystemSettings;
    private TextView activeKeyboardButton;
    private TextView additionalLanguagesButton;
    /**
     * Configuration array taken from the whoami reply. It stays null until that reply is parsed,
     * and is set back to null if parsing fails; while it is null, the save button does nothing.
     */
    JSONArray configurations;
    private TextView finishButton;
    private ImeCheckHandler imeHandler;
    private InputMethodManager inputMethodManager;
    private Uri welcomeVideoUri;
    private ImageView welcomeImage;
    private VideoView welcomeVideo;
    private View next0Button;
    View next1Button;
    private View next2Button;
    private View next3Button;
    private View next4Button;
    private View next5Button;
    private View requestAccessibilityButton;
    private View requestCameraButton;
    private View requestOverlayButton;
    private View rootView;
    /**
     * Id of the configuration chosen in the list. It is reset to 0 when a reply arrives, set to
     * the first entry, and then changed by item clicks; the save button looks the configuration up
     * by this id.
     */
    int selectedConfigId;
    TextView noConfigText;
    private View step1View;
    private View step2View;
    private View step3View;
    private View step4View;
    private View step5View;
    private View step6View;
    /**
     * Values 0 to 6 select a panel, 7 makes the next onResume open the settings screen, and 8
     * makes the following onResume finish. The value is kept across recreation through the saved
     * instance state.
     */
    private int step;
    private TextView switchInputMethodsButton;
    private View welcomeScreen;

    /**
     * Removes the stored user token and lets ScannerConfig clear its own preferences. It then
     * opens the login screen and finishes this activity, so the wizard is not left on the back
     * stack.
     */
    private void logout() {
        SharedPreferences settings = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("Swift_Decoder_Wedge_User_Token");
        editor.apply();

        ScannerConfig.clearPreferences(this);

        // go back to Login Activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Checks the global accessibility switch first. If the switch is on, it walks the
     * colon-separated list of enabled services and compares each entry with this package's service
     * component name, ignoring case. For example, the value
     * "x/y:<package>/...MyAccessibilityService" splits into two entries, and the second one
     * matches, so the result is true.
     */
    private static boolean isAccessibilityServiceEnabled(final Context context) {

        final String service = context.getPackageName() + "/com.honeywell.swiftdecoderwedge.services.MyAccessibilityService";
        // Starting at 0 means that a missing setting counts as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(logTag, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(logTag, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        final TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // When the switch is off, the list of enabled services is never read and the result is
        // false.
        if (accessibilityEnabled == 1) {

            final String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    final String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Update the view for a new step.
     */
    private void updateStepView() {
        // Step 0 is the welcome panel and steps 1 to 6 map to theirs; any other value falls through
        // to step 1's panel.
        Log.i("Tutorial", "----- Update view : " + step + " -----");

        // show the wizard content
        rootView.setVisibility(View.VISIBLE);

        // update current step overlay

        switch (step) {
            case 0:
                showStep0();
                break;
            case 1:
                showStep1();
                break;
            case 2:
                showStep2();
                break;
            case 3:
                showStep3();
                break;
            case 4:
                showStep4();
                break;
            case 5:
                showStep5();
                break;
            case 6:
                showStep6();
                break;
            default:
                showStep1();
                break;
        }
    }

    /**
     * Each showStepN method sets every panel explicitly, so only one panel is visible after any
     * call, whatever was shown before.
     */
    private void showStep0() {
        welcomeScreen.setVisibility(View.VISIBLE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.GONE);

        // onPause hides the video; it plays again, looping once prepared, whenever the panel shows.
        welcomeVideo.setVisibility(View.VISIBLE);
        // The URI is set again on every show, because onPause calls stopPlayback and start needs a
        // freshly opened player.
        welcomeVideo.setVideoURI(welcomeVideoUri);
        welcomeVideo.start();
    }

    private void showStep1() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.VISIBLE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.GONE);
    }

    private void showStep2() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.VISIBLE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.GONE);

        // This panel never shows its Next button. The user leaves through the keyboard settings,
        // and on return the focus callback or the IME poll recomputes the step.
        next2Button.setVisibility(View.GONE);
    }

    private void showStep3() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.VISIBLE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.GONE);

        // Next appears only when a later requirement is the first unmet one. For example, on step
        // 3 with only the camera permission missing, determineSetupStep returns 5, and 3 < 5 shows
        // Next; if it returns 3, Next stays hidden.
        boolean showNextButton = step < determineSetupStep();
        next3Button.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
    }

    private void showStep4() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.VISIBLE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.GONE);

        View introText4 = findViewById(R.id.setup_request_manager_overlay_instruction);
        View image4 = findViewById(R.id.setup_drawOverApps_image);
        View successLabel4 = findViewById(R.id.setup_manager_overlay_success_label);
        View accessibilityServiceTitle = findViewById(R.id.setup_accessibility_request_title);
        View accessibilityServiceText = findViewById(R.id.setup_accessibility_request_instruction);

        // This one panel has two phases. Until overlay drawing is allowed, only the overlay
        // request is shown; once it is allowed, the overlay instructions give way to a success
        // label and the accessibility request.
        if (!canDrawOverlays()) {
            accessibilityServiceTitle.setVisibility(View.GONE);
            accessibilityServiceText.setVisibility(View.GONE);
            requestAccessibilityButton.setVisibility(View.GONE);
        } else {
            requestOverlayButton.setVisibility(View.GONE);
            introText4.setVisibility(View.GONE);
            image4.setVisibility(View.GONE);
            successLabel4.setVisibility(View.VISIBLE);
            accessibilityServiceTitle.setVisibility(View.VISIBLE);
            accessibilityServiceText.setVisibility(View.VISIBLE);
            requestAccessibilityButton.setVisibility(View.VISIBLE);
        }

        // Same rule as step 3: Next shows only when the overlay and accessibility checks pass, so
        // that determineSetupStep returns 5 or 6.
        boolean showNextButton = step < determineSetupStep();
        next4Button.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
    }

    private void showStep5() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.VISIBLE);
        step6View.setVisibility(View.GONE);

        boolean showNextButton = step < determineSetupStep();
        next5Button.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
    }

    private void showStep6() {
        welcomeScreen.setVisibility(View.GONE);
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);
        step5View.setVisibility(View.GONE);
        step6View.setVisibility(View.VISIBLE);
    }

    /**
     * @return the number of the next step to run based on the current configuration
     */
    private int determineSetupStep() {
        // Checks run in wizard order and the first failure decides the result, so an earlier unmet
        // requirement always hides the later ones.
        Log.i("Tutorial", "Determine Setup Step Number");

        // Cancels any pending IME poll (message 0). Every call cancels it, including the calls
        // made from showStep3, showStep4, showStep5 and the Next clicks.
        imeHandler.removeMessages(0);

        // - Step 1 is needed while the scan preferences were not saved;
        //   once they are, the other conditions must be checked
        // - Step 6 has all the previous conditions checked

        // Check if scan mode preferences were saved
        if (!isScanModeSaved()) {
            Log.i("Tutorial", "Scan Preferences Not Saved");
            return 1;
        }

        // Check Virtual Keyboard configuration
        if (hasVirtualKeyboardInput()) {
            // Check if the Scan Decoder Wedge Virtual Keyboard is enabled
            if (!ImeUtils.isImeEnabled(this, inputMethodManager)) {
                Log.i("Tutorial", "Ime Not Enabled");
                return 2;
            }
            // Check if the Scan Decoder Wedge Virtual Keyboard is current,
            // if not, check that the scan button is available
            if (!ImeUtils.isImeCurrent(this, inputMethodManager) && !hasScanButtonInput()) {
                Log.i("Tutorial", "Ime Not Current and Scan Button is unavailable");
                return 3;
            }
        }

        // Check Scan Button Configuration
        if (hasScanButtonInput()) {
            // check scan button permissions
            if (!canDrawOverlays() || !isAccessibilityServiceEnabled(this)) {
                Log.i("Tutorial", "Overlay or Accessibility Settings not enabled");
                return 4;
            }
        }

        // The camera permission is checked whatever input methods are saved.
        if (isCameraPermissionMissing()) {
            Log.i("Tutorial", "Camera permission not enabled");
            return 5;
        }

        // no step missing!
        return 6;
    }

    private boolean hasScanButtonInput() {
        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // The input-method preference is a semicolon-separated list, so
        // "SCAN_BUTTON;VIRTUAL_KEYBOARD" splits into two entries. A missing preference gives
        // false.
        String savedInputMethods = preferences.getString("Swift_Decoder_Wedge_Input_Method", null);
        if (savedInputMethods != null) {
            String[] inputMethods = savedInputMethods.split(";");
            return ScannerConfig.containsString(inputMethods, "SCAN_BUTTON");
        }
        return false;
    }

    private boolean hasVirtualKeyboardInput() {
        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // Reads the same list as hasScanButtonInput; a missing preference means no virtual
        // keyboard input.
        String savedInputMethods = preferences.getString("Swift_Decoder_Wedge_Input_Method", null);
        if (savedInputMethods != null) {
            String[] inputMethods = savedInputMethods.split(";");
            return ScannerConfig.containsString(inputMethods, "VIRTUAL_KEYBOARD");
        }
        return false;
    }

    private boolean isCameraPermissionMissing() {
        Log.i("Tutorial", "----- Check Permission -----");
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean isScanModeSaved() {
        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // Only the presence of the key counts, not its value.
        return preferences.contains("Swift_Decoder_Wedge_Scan_Mode");
    }

    /**
     * @return true if and only if the Draw Over Other Apps setting is enabled
     */
    private boolean canDrawOverlays() {
        Log.i("Tutorial", "----- Check Manage Overlay Settings -----");

        // Before API 23 the overlay permission is granted at install time, so no runtime check is
        // possible or needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(this);
        }
    }

    @Override
    public final void onBackPressed() {
        Log.i("Tutorial", "------- Back Pressed ------");
        // Back does nothing on step 1, and steps 2 to 5 return to the configuration step. Any
        // other step, the welcome and final panels included, falls to the default handling, which
        // closes the activity.
        switch (step) {
            case 1:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                step = 1;
                updateStepView();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks are told apart by comparing the view with each stored button reference.
        if (v == finishButton) {
            Log.i("Tutorial", "Click -> Finish");
            // The floating widget service is started only when the scan button input method was
            // chosen.
            if (hasScanButtonInput()) {
                startService(new Intent(this, FloatingWidgetService.class));
            }

            finish();
        } else if (v == activeKeyboardButton) {
            Log.i("Tutorial", "Click -> Active Keyboard");

            // configure scan decoder wedge virtual keyboard
            Intent intent = new Intent();
            intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);

            // Setting the flag means the return of focus recomputes the step. The poll also brings
            // the wizard back to the front as soon as the keyboard is enabled in settings.
            awaitingSystemSettings = true;
            imeHandler.scheduleImeCheck();
        } else if (v == requestOverlayButton) {
            Log.i("Tutorial", "Click -> Request Manager Overlay Permission");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent requestOverlaySettings = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // The result is not handled by request code. When the user comes back,
                    // onRestart recomputes the step and onResume redraws it, which is how step 4
                    // moves to its accessibility phase.
                    startActivityForResult(requestOverlaySettings, 13);
                }
            }
        } else if (v == requestAccessibilityButton) {
            Log.i("Tutorial", "Click -> Request Accessibility Service Permission");

            if (!isAccessibilityServiceEnabled(this)) {
                // go to system settings to allow your accessibility service
                Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // As with the overlay request, the onRestart and onResume path picks up the new
                // accessibility state when the user comes back.
                startActivityForResult(accessibilitySettingsIntent, 14);
            }
        } else if (v == requestCameraButton) {
            Log.i("Tutorial", "Click -> Request Camera Permission");

            if (isCameraPermissionMissing()) {
                // Request code 12 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12);
            }
        } else if (v == appSettingsButton) {
            Log.i("Tutorial", "Click -> Go in App Settings");

            // go to App Settings Page to allow camera permission
            Intent intent = new Intent();
            // Opens this app's details page, where the camera permission can be granted by hand
            // once the system no longer shows the request dialog.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (v == switchInputMethodsButton) {
            Log.i("Tutorial", "Click -> Switch Input Methods");
            // The picker is a dialog over this activity, so the activity is not stopped and
            // onRestart does not run. The focus flag is what notices the choice.
            inputMethodManager.showInputMethodPicker();
            awaitingSystemSettings = true;
        } else if (v == abortConfigButton) {
            Log.i("Tutorial", "Click -> Abort Config");

            Log.i("Request", "Send Logout HTTP Request!!");

            SharedPreferences mPrefs = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

            String userToken = mPrefs.getString("Swift_Decoder_Wedge_User_Token", null);
            String decryptedToken;
            try {
                // If the stored token cannot be decrypted, the user is logged out locally at once
                // and no logout request is sent.
                decryptedToken = Encrypter.decrypt(userToken, this);
            } catch (Exception e) {
                logout();
                decryptedToken = null;
            }

            String sessionCookie = mPrefs.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
            String xsrfToken = mPrefs.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);

            List<String> cookieList = null;
            // Cookies are sent only when both values are stored, always in the order session
            // cookie, then XSRF token.
            if (sessionCookie != null && xsrfToken != null) {
                cookieList = new ArrayList<>();
                cookieList.add(sessionCookie);
                cookieList.add(xsrfToken);
            }

            if (decryptedToken != null) {
                try {
                    URL logoutUrl = new URL("https://api.wedge-service.example/api/v1/server/logout");
                    HttpRequestTask httpRequestTask = new HttpRequestTask(decryptedToken, null,
                            HttpMethod.GET, this, cookieList, "logout");
                    httpRequestTask.execute(logoutUrl);
                } catch (MalformedURLException e) {
                    Log.e("Tutorial", "MalformedURLException");
                }
            }

        } else if (v == next1Button) {
            Log.i("Tutorial", "Click -> Save Config");

            // Clicks are ignored until the configuration list has been loaded and parsed.
            if (configurations != null) {
                try {
                    int pos;
                    // The selected configuration is looked up by its id, not by a list position.
                    pos = ScannerConfig.indexOfId(configurations, "" + selectedConfigId);
                    JSONObject config = configurations.getJSONObject(pos);

                    Log.i("Tutorial", "Save config " + selectedConfigId + ".");

                    // show error if save failed
                    if (!ScannerConfig.saveConfig(this, config)) {
                        new ToastHelper(this).show(getResources().getString(R.string.error_backup_failed), Toast.LENGTH_LONG, MessageType.ERROR);
                    }

                    // update step number
                    step = determineSetupStep();
                    updateStepView();
                } catch (JSONException e) {
                    logger.log(Level.WARNING, "onClick", e);
                }
            }
        } else if (v == additionalLanguagesButton) {
            Log.i("Tutorial", "Click -> Configure Additional Languages");

            // The subtype settings open only if this package's input method is found among the
            // installed ones.
            InputMethodInfo imeInfo = ImeUtils.findImeInfo(getPackageName(), inputMethodManager);
            if (imeInfo != null) {
                Intent intent = new Intent();
                intent.setAction("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("input_method_id", imeInfo.getId());
                startActivity(intent);
            }
        } else {
            // This branch serves every other clicked view. Computing the next step here also
            // cancels any pending IME poll.
            int nextStep = determineSetupStep();
            Log.i("Tutorial", "Click -> Next Step " + nextStep);

            // update step number if needed for next buttons
            boolean updateNeeded = v == next0Button
                    | v == next2Button
                    | v == next3Button
                    | v == next4Button
                    | v == next5Button;

            if (updateNeeded) {
                step = nextStep;
            }
            updateStepView();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        // On a grant, the step 5 instructions and request button give way to the success label and
        // the Next button.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                View introText5 = findViewById(R.id.setup_step_instruction);
                View success5 = findViewById(R.id.setup_camera_allowed_success_label);
                success5.setVisibility(View.VISIBLE);
                next5Button.setVisibility(View.VISIBLE);
                introText5.setVisibility(View.GONE);
                requestCameraButton.setVisibility(View.GONE);
            } else {
                // A true rationale means the user denied but can still be asked again, so a
                // warning toast is shown. A false value after a denial means the dialog will not
                // appear again, so the request button is swapped for the app-settings button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new ToastHelper(this).show(
                            getResources().getString(R.string.camera_permission_label), Toast.LENGTH_LONG,
                            MessageType.WARNING
                    );
                } else {
                    appSettingsButton.setVisibility(View.VISIBLE);
                    requestCameraButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public final void onResponse(HttpMethod httpMethod, Boolean success, Object data, List<String> cookies, String action) {
        // For logout the action tag decides; for the whoami request (null action) only a
        // successful reply carries a config list.
        if (success) {
            // A successful logout reply returns immediately; any other successful reply is parsed
            // as a configuration list.
            if (action != null && action.equals("logout")) {
                logout();
                return;
            }
            String response = (String) data;
            Log.i("Tutorial", "Refresh Config List");
            // expecting new configurations
            selectedConfigId = 0;
            try {
                // The field is assigned here, and the UI runnable reads it later on the UI thread.
                // View work goes through runOnUiThread whichever thread delivers the reply.
                configurations = new JSONObject(response).getJSONArray("configurations");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<ScannerConfig> list = ScannerConfig.parseList(configurations);
                        // An empty list shows the no-configuration text and hides the save button,
                        // so nothing can be saved.
                        if (list.size() != 0) {
                            ListView listView = (ListView) findViewById(R.id.user_configs_setup_wizard);
                            listView.setAdapter(new ArrayAdapter<ScannerConfig>(
                                    SetupWizardActivity.this,
                                    android.R.layout.simple_list_item_single_choice,
                                    list) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                    // The typeface is loaded from assets again on every getView
                                    // call, for each row that is drawn.
                                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/honeywell_sanstt_medium.ttf");
                                    textView.setTypeface(typeface);
                                    textView.setTextColor(getResources().getColor(R.color.setup_text_dark));
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.setup_list_view_text_size));
                                    return view;
                                }
                            });
                            // The first row is preselected and its id stored, so Next saves the
                            // first configuration without a tap.
                            listView.setItemChecked(0, true);
                            selectedConfigId = list.get(0).configId;
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The position indexes the same list that backs the adapter,
                                    // so it maps straight to the row's configuration.
                                    ScannerConfig config = list.get(position);
                                    selectedConfigId = config.configId;
                                }
                            });
                        } else {
                            Log.i("Tutorial", "No configurations!");
                            noConfigText = (TextView) findViewById(R.id.setup_no_config_instruction);
                            noConfigText.setVisibility(View.VISIBLE);
                            next1Button.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (JSONException e) {
                logger.log(Level.WARNING, "loadConfigurationsListView", e);
                // After a parse failure, configurations is null and the save button ignores
                // clicks.
                configurations = null;
            }
        } else if (action != null && action.equals("logout")) {
            // A failed logout request still logs the user out locally.
            logout();
        }

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent startingIntent = getIntent();
        // Only an ACTION_MAIN launch builds the wizard. Any other launch logs out and leaves no
        // layout set.
        if (startingIntent.getAction() == null ||
                !startingIntent.getAction().equals(Intent.ACTION_MAIN)) {
            Log.e("DecodeComponent", "err2!");
            logout();
        } else {
            setContentView(R.layout.setup_wizard);

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // determineSetupStep cancels the polls scheduled from the keyboard button on this
            // handler.
            imeHandler = new ImeCheckHandler(this, inputMethodManager);

            rootView = findViewById(R.id.setup_wizard);

            welcomeScreen = findViewById(R.id.setup_welcome_screen);
            step1View = findViewById(R.id.setup_step_1);
            step2View = findViewById(R.id.setup_step_2);
            step3View = findViewById(R.id.setup_step_3);
            step4View = findViewById(R.id.setup_step_4);
            step5View = findViewById(R.id.setup_step_5);
            step6View = findViewById(R.id.setup_step_6);

            next0Button = findViewById(R.id.setup_next_0);
            next0Button.setOnClickListener(this);

            next1Button = findViewById(R.id.setup_next_1);
            next1Button.setOnClickListener(this);

            abortConfigButton = findViewById(R.id.abort_config);
            abortConfigButton.setOnClickListener(this);

            activeKeyboardButton = (TextView) findViewById(R.id.setup_active_keyboard_button);
            activeKeyboardButton.setOnClickListener(this);

            next2Button = findViewById(R.id.setup_next_2);
            next2Button.setOnClickListener(this);

            switchInputMethodsButton = (TextView) findViewById(R.id.setup_switch_input_methods_button);
            switchInputMethodsButton.setOnClickListener(this);

            next3Button = findViewById(R.id.setup_next_3);
            next3Button.setOnClickListener(this);

            requestOverlayButton = findViewById(R.id.setup_request_manager_overlay_button);
            requestOverlayButton.setOnClickListener(this);

            requestAccessibilityButton = findViewById(R.id.setup_request_accessibility_service_button);
            requestAccessibilityButton.setOnClickListener(this);

            next4Button = findViewById(R.id.setup_next_4);
            next4Button.setOnClickListener(this);

            requestCameraButton = findViewById(R.id.setup_request_camera_permission_button);
            requestCameraButton.setOnClickListener(this);

            appSettingsButton = findViewById(R.id.setup_app_settings_button);
            appSettingsButton.setOnClickListener(this);

            next5Button = findViewById(R.id.setup_next_5);
            next5Button.setOnClickListener(this);

            additionalLanguagesButton = (TextView) findViewById(R.id.setup_configure_additional_languages);
            additionalLanguagesButton.setOnClickListener(this);

            finishButton = (TextView) findViewById(R.id.setup_finish);
            finishButton.setOnClickListener(this);

            // Builds a resource URI made of the android.resource scheme, this package as
            // authority, and the raw video's resource id as path.
            welcomeVideoUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(getPackageName())
                    .path(Integer.toString(R.raw.setup_welcome_video))
                    .build();

            welcomeImage = (ImageView) findViewById(R.id.setup_welcome_image);

            final VideoView view = (VideoView) findViewById(R.id.setup_welcome_video);
            view.setMediaController(new MediaController(this));
            view.setOnPreparedListener(
                    new android.media.MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Once prepared, the background is cleared so the video shows, and
                            // looping keeps it playing until onPause stops it.
                            view.setBackgroundResource(0);
                            mediaPlayer.setLooping(true);
                        }
                    });
            view.setOnErrorListener(
                    new android.media.MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog and the welcome panel stays usable without video.
                            return true;
                        }
                    });
            welcomeVideo = view;

            // Gives each step button its numbered or finish icon.
            StepIconHelper.setStepIcon(activeKeyboardButton, getResources().getDrawable(R.drawable.ic_setup_step1));
            StepIconHelper.setStepIcon(switchInputMethodsButton, getResources().getDrawable(R.drawable.ic_setup_step2));
            StepIconHelper.setStepIcon(additionalLanguagesButton, getResources().getDrawable(R.drawable.ic_setup_step3));
            StepIconHelper.setStepIcon(finishButton, getResources().getDrawable(R.drawable.ic_setup_finish));

            Log.i("Request", "Setup - Whoami HTTP Request.");

            SharedPreferences mPrefs = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

            String userToken = mPrefs.getString("Swift_Decoder_Wedge_User_Token", null);
            String decryptedToken;
            try {
                decryptedToken = Encrypter.decrypt(userToken, this);
            } catch (Exception e) {
                logout();
                decryptedToken = null;
            }

            String sessionCookie = mPrefs.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
            String xsrfToken = mPrefs.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);

            List<String> cookieList = null;
            if (sessionCookie != null && xsrfToken != null) {
                cookieList = new ArrayList<>();
                cookieList.add(sessionCookie);
                cookieList.add(xsrfToken);
            }

            // The whoami request is sent only with a decrypted token. Its null action tag sends
            // the reply to the configuration-list branch of onResponse.
            if (decryptedToken != null) {
                Log.i("Request", "Setup - Send Request.");
                try {
                    URL whoamiUrl = new URL("https://api.wedge-service.example/api/v1/server/whoami");
                    HttpRequestTask httpRequestTask = new HttpRequestTask(decryptedToken, null,
                            HttpMethod.GET, this, cookieList, null);
                    httpRequestTask.execute(whoamiUrl);
                } catch (MalformedURLException e) {
                    Log.e("Tutorial", "MalformedURLException");
                    logger.log(Level.WARNING, "sendForgotPasswordHTTPRequest", e);
                }
            }

            // On a fresh launch, a need of 1 shows the welcome panel first. A need of 6 becomes 7,
            // so onResume opens settings directly. Any other value jumps straight to the first
            // unmet step; for example, missing overlay access starts at 4.
            if (savedInstanceState == null) {
                Log.i("Tutorial", "Determine Setup Step Number from launcher");
                int needStep = determineSetupStep();
                switch (needStep) {
                    case 1:
                        step = 0;
                        break;
                    case 6:
                        step = 7;
                        break;
                    default:
                        step = needStep;
                        break;
                }
            } else {
                // On recreation the saved step is used as-is, without recomputing it.
                step = savedInstanceState.getInt("step");
            }
        }
    }

    @Override
    protected final void onPause() {
        Log.i("Tutorial", "Pause");
        Log.i("Tutorial", "Hide welcome video");
        // The video is stopped and hidden on every pause; showStep0 makes it visible and starts it
        // again.
        welcomeVideo.stopPlayback();
        welcomeVideo.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        // Only panel steps 1 to 6 are recomputed, so the welcome panel and the values 7 and 8
        // survive a restart. For example, coming back from overlay settings with access granted
        // and the camera missing moves 4 to 5.
        if (step > 0 && step <= 6) {
            step = determineSetupStep();
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("Tutorial", "Restore instance");
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring here as well keeps the step from the bundle, since onRestoreInstanceState runs
        // after onCreate and before onResume.
        step = savedInstanceState.getInt("step");
    }

    @Override
    protected final void onResume() {
        Log.i("Tutorial", "Resume");
        super.onResume();
        // A value of 7 hides the wizard, opens the settings screen and advances to 8. When the
        // user comes back, the resume sees 8 and finishes. Every other value redraws the current
        // panel.
        switch (step) {
            case 7:
                // launch settings
                rootView.setVisibility(View.INVISIBLE);
                Intent startMain = new Intent(this, SettingsActivity.class);
                startMain.setAction(Intent.ACTION_MAIN);
                // CLEAR_TOP removes any activities above an existing settings instance in the task
                // instead of stacking another copy.
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(startMain);

                step = 8;
                break;
            case 8:
                // settings closed, finish here
                finish();
                break;
            default:
                updateStepView();
                break;
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        Log.i("Tutorial", "Save instance");
        super.onSaveInstanceState(outState);
        // Saves the step so that onCreate and onRestoreInstanceState can restore it.
        outState.putInt("step", step);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("Tutorial", "Need to adjust system state : " + awaitingSystemSettings);
        // The flag is cleared first, so one trip to system settings causes exactly one recompute
        // and redraw.
        if (hasFocus && awaitingSystemSettings) {
            awaitingSystemSettings = false;

            step = determineSetupStep();
            updateStepView();
        }
    }

    /**
     * An {@link WeakHandler} subclass for checking whether the IME is enabled.
     */
    static final class ImeCheckHandler extends WeakHandler<SetupWizardActivity> {

        private final InputMethodManager imeManager;

        /**
         * Keeps its own InputMethodManager reference, so the poll only needs the activity to start
         * intents and pass as a context.
         */
        public ImeCheckHandler(final SetupWizardActivity ref, final InputMethodManager imeManager) {
            super(ref);
            this.imeManager = imeManager;
        }

        /**
         * Schedules an IME check in 200 ms.
         */
        public final void scheduleImeCheck() {
            // Message 0 is the same code that determineSetupStep removes, so any recompute stops
            // the polling.
            sendMessageDelayed(obtainMessage(0), 200L);
        }

        @Override
        public final void handleMessage(final Message msg) {

            // abort if activity is dead
            final SetupWizardActivity ref = activityRef.get();
            if (ref == null) {
                return;
            }

            final int message = msg.what;
            // When the keyboard is enabled, the poll brings the existing wizard to the front with
            // SINGLE_TOP and CLEAR_TOP, sets the flag so the coming focus change recomputes the
            // step, and stops. Otherwise it reschedules itself, so polling repeats every 200 ms
            // until the keyboard is enabled, the activity is gone, or a recompute removes the
            // message.
            if (message == 0) {
                if (ImeUtils.isImeEnabled(ref, this.imeManager)) {
                    // virtual keyboard enabled, launch setup again
                    Intent intent = new Intent();
                    intent.setClass(ref, SetupWizardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ref.startActivity(intent);
                    ref.awaitingSystemSettings = true;
                    return;
                }
                scheduleImeCheck();
            }
        }
    }
}
