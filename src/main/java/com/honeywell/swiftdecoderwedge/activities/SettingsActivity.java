package com.honeywell.swiftdecoderwedge.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity allows user to view and modify the settings of the Android wedge.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, RequestCallback {

    /**  The TextView of user information. */
    private TextView connectedUserInfo;

    /**  The TextView of about information. */
    private TextView aboutInfo;

    /**  The Button to check configuration details. */
    private Button configDisplayButton;

    /**  The Button to active or change configurations. */
    private Button switchConfigButton;

    /**  The Button to setup input language. */
    private Button selectLanguageButton;

    /**  The Button to refresh configurations. */
    private Button refreshConfigButton;

    /**  The Button to active floating widget. */
    private Button activeFloatingButton;

    /**  The Button to change password. */
    private Button changePasswordButton;

    /**  The Button to logout. */
    private Button logoutButton;

    /**  The ImageView to open account operations. */
    private ImageView accountOperationView;

    /**  The id of the current scan data. */
    private int scanDataId;

    /** The input service used. */
    private InputMethodManager inputMethodManager;

    /**  Log Tag. */
    private static String logTag = "CheckUtil";

    /**
     * Init the views of the application, set the contents based on cloud configurations.
     * Should be called when user change cloud configurations
     */
    private void initViews() {

        //---------------- Connected User Information -------------------

        connectedUserInfo = (TextView) findViewById(R.id.connected_user_info);
        connectedUserInfo.setOnClickListener(this);

        //---------------- Config Display Button: Check Current Config ----------------------

        configDisplayButton = (Button) findViewById(R.id.action_page_display_config);
        configDisplayButton.setOnClickListener(this);

        //---------------- Config Switch Button: check all configurations -----------------------

        switchConfigButton = (Button) findViewById(R.id.action_page_switch_config);
        switchConfigButton.setOnClickListener(this);

        //-------------------- Select Language Button ---------------------------

        selectLanguageButton = (Button) findViewById(R.id.action_page_select_input_language);
        selectLanguageButton.setOnClickListener(this);

        //------------ Refresh Button: Refresh Current Configuration -------------------

        refreshConfigButton = (Button) findViewById(R.id.action_refresh_config);
        refreshConfigButton.setOnClickListener(this);

        //-------------------- Floating Button ---------------------------

        activeFloatingButton = (Button) findViewById(R.id.action_active_floating);
        activeFloatingButton.setOnClickListener(this);

        //-------------------- Change Password Button ---------------------------

        changePasswordButton = (Button) findViewById(R.id.action_page_change_password);
        changePasswordButton.setOnClickListener(this);

        //-------------------- Logout Button ---------------------------

        logoutButton = (Button) findViewById(R.id.action_page_logout);
        logoutButton.setOnClickListener(this);

        //------------------- Application Settings Text ----------------------

        aboutInfo = (TextView) findViewById(R.id.about_info);
        aboutInfo.setOnClickListener(this);

        //------------------- Application account operations ----------------------

        accountOperationView = (ImageView) findViewById(R.id.action_account_operation);
        accountOperationView.setOnClickListener(this);

        //-------------------------------------------------------------------

        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);

        // Display Connected Account
        showConnectedUser(preferences);

        // Set Current Config Name
        showCurrentConfigName(preferences);

        // Set Switch Config Name
        String switchConfig = getResources().getString(R.string.switch_config_title);
        switchConfigButton.setText(switchConfig);

        // Set Language Name
        String selectLanguage = getResources().getString(R.string.select_language);
        selectLanguageButton.setText(selectLanguage);

        // Set Refresh_config Name
        String refreshConfig = getResources().getString(R.string.refresh_config_title);
        refreshConfigButton.setText(refreshConfig);

        // Set Floating Widget Name
        String floatingWidgetName = getResources().getString(R.string.active_floating_widget_title);
        activeFloatingButton.setText(floatingWidgetName);

        // Set Change Password Name
        String changePassName = getResources().getString(R.string.change_pass_title);
        changePasswordButton.setText(changePassName);

        // Set Logout Name
        String logoutTitle = getResources().getString(R.string.logout_title);
        logoutButton.setText(logoutTitle);

        // Set Application Settings Text
        String aboutString = getResources().getString(R.string.about_label);
        aboutInfo.setText(aboutString);

        // Update the display of floating button
        updateFloatingButtonVisibility();
    }


    /**
     * Show current configuration name.
     *
     * @param preferences Shared preferences of the application
     */
    private void showCurrentConfigName(SharedPreferences preferences) {
        String currentConfig = preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null);
        configDisplayButton.setText(currentConfig);
    }

    /**
     * Return whether Accessibility Service is enable or not.
     *
     * @param context The context of the application
     * @return TRUE if Accessibility Service is enable
     */
    private static boolean isAccessibilityServiceEnabled(Context context) {
        // Create Serices Name of the application
        String packageName = context.getPackageName();
        // Entries in ENABLED_ACCESSIBILITY_SERVICES have the form "package/class", so the service
        // counts as enabled only if one entry equals this package name joined to the service class
        // name.
        String className = packageName + "/com.honeywell.swiftdecoderwedge.services.MyAccessibilityService";

        boolean enabled = false;
        int accessibilityEnabled = 0;

        // Try to check whether the Service is enable
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            // If ACCESSIBILITY_ENABLED is missing, the catch below leaves accessibilityEnabled at
            // 0, so the method returns false without reading the service list.
            accessibilityEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(logTag, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(logTag, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }

        // The setting holds a colon-separated list. For "a/b.X:pkg/c.Y", the entries "a/b.X" and
        // "pkg/c.Y" are checked in order, ignoring case.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // If Accessibility Service is enable
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            // Check the name of the service
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(className)) {
                        enabled = true;
                        break;
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * Return the device's UUID.
     *
     * @param context The context of the application
     * @return The device's UUID
     */
    private static String getDeviceUuid(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same ANDROID_ID always
            // gives the same string. A null ANDROID_ID throws here, and the catch then returns an
            // empty string.
            UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
            return uuid.toString();
        } catch (Exception er) {
            return "";
        }
    }

    /**
     * Control the display of the floating button based on current input method.
     */
    private void updateFloatingButtonVisibility() {
        // Show button only when Scan Button input is active
        if (!isScanButtonInput()) {
            activeFloatingButton.setVisibility(View.GONE);
        } else {
            activeFloatingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display the connected user account's username.
     *
     * @param preferences Shared preferences of the application
     */
    private void showConnectedUser(SharedPreferences preferences) {
        String userInfo = preferences.getString("Swift_Decoder_Wedge_Connected_Account", null);
        connectedUserInfo.setText(userInfo);
    }

    /**
     * Return whether "SCAN_BUTTON" is currently an active input method of the Android wedge or not.
     *
     * @return TRUE if user are using Scan Button input method
     */
    private boolean isScanButtonInput() {
        // Get the shared preferences of the application
        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);

        // Get current input methods
        String settingsValue = preferences.getString("Swift_Decoder_Wedge_Input_Method", null);

        if (settingsValue != null) {
            // The stored input methods are separated by semicolons. For example, "A;SCAN_BUTTON"
            // splits into ["A", "SCAN_BUTTON"], and that array is passed to
            // ScannerConfig.containsString.
            String[] settingsValues = settingsValue.split(";");
            return ScannerConfig.containsString(settingsValues, "SCAN_BUTTON");
        }

        // If no input method was ever stored, scan-button input is treated as inactive, and the
        // floating button stays hidden.
        return false;
    }

    /**
     * Logout the application and return to login page.
     */
    private void logout() {
        Log.i("Request", "Logout.");

        // Clear configurations and the cookies
        SharedPreferences.Editor editor = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE).edit();
        // The session cookies and the stored token are both dropped here. Once the token is gone,
        // SplashActivity sees no token and opens the login screen on the next launch.
        HttpRequestTask.clearCookies();
        editor.remove("Swift_Decoder_Wedge_User_Token");
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so the token is already gone when ScannerConfig.clearPreferences runs.
        editor.apply();
        ScannerConfig.clearPreferences(this);

        // Stop Floating Widget Service
        stopFloatingWidget();

        // Return to Login Page
        Intent intentLogOut = new Intent(this, LoginActivity.class);
        startActivity(intentLogOut);
        // finish() removes this screen, so Back from the login page cannot return to the settings
        // of a logged-out account.
        finish();
    }

    /**
     * Stop Floating Widget Service.
     */
    private void stopFloatingWidget() {
        try {
            // This stops the widget only through a receiver registered for the
            // "close_floating_widget" action. If no receiver is registered, the broadcast has no
            // effect.
            Intent serviceIntent = new Intent("close_floating_widget");
            sendBroadcast(serviceIntent);
        } catch (NullPointerException e) {
            Log.i("MySettings", "Error: No Floating service to stop.");
        }
    }


    /**
     * A logic of the click action. The action will be called when the button in the screen is clicked.
     *
     * @param view The view that is clicked
     */
    @Override
    public void onClick(View view) {

        // Click Connected User Info: no action
        if (view == connectedUserInfo) {
            return;
        }

        // Click Configuration Detail: Start a Activity to show the detail of current configuration
        if (view == configDisplayButton) {
            Log.i("MySettings", "--------- Configuration Details ---------");

            // Create Intent to start a Activity
            Intent intent = new Intent(this, ConfigurationDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            // Click Switch Configuration: Start a Activity to list all configurations
        } else if (view == this.switchConfigButton) {
            Log.i("MySettings", "--------- Configuration Details ---------");

            // Create Intent to start a Activity
            Intent intent = new Intent(this, SwitchConfigurationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            // Click Select Language: Start a Activity to active the input language
        } else if (view == selectLanguageButton) {
            // Get input service
            InputMethodInfo inputMethod = ImeUtils.findImeInfo(getPackageName(), inputMethodManager);

            // If input method is found, start activity to active the input language
            if (inputMethod != null) {
                Intent intent = new Intent();
                intent.setAction("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "input_method_id" extra tells the subtype settings screen which input
                // method's languages to list.
                intent.putExtra("input_method_id", inputMethod.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            // Click Refresh Configuration Button
        } else if (view == this.refreshConfigButton) {
            Log.i("Request", "Settings - Whoami HTTP Request.");

            // Get the stored encrypted token
            SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
            String token = preferences.getString("Swift_Decoder_Wedge_User_Token", null);
            String decryptedToken = null;

            // Decrypt the token by using encryption tool.
            try {
                // If decryption throws, logout() starts the login screen and decryptedToken stays
                // null. Execution then continues to the else branch below, which also shows the
                // refresh error toast.
                decryptedToken = Encrypter.decrypt(token, this);
            } catch (Exception e) {
                // If error occurs, logout should be called
                logout();
            }

            String sessionCookie = preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
            String xsrfToken = preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);

            List<String> cookies = null;

            // Check whether User Session Cookie and Xsrf-token exists or not. Prepare the string and send it to completion handler
            if ((sessionCookie != null) && (xsrfToken != null)) {
                cookies = new ArrayList<>();
                cookies.add(sessionCookie);
                cookies.add(xsrfToken);
            }

            // Start to check scan data. Set up HTTP Request Task, which will call onResponse when task is done.
            if (decryptedToken != null) {
                Log.i("Request", "Send Request.");
                URL whoamiUrl;
                try {
                    whoamiUrl = new URL("https://api.service.example/api/v1/server/whoami");

                    // HTTP Request Task
                    HttpRequestTask task = new HttpRequestTask(decryptedToken, null, HttpMethod.GET, this, cookies, null);
                    task.execute(whoamiUrl);
                } catch (MalformedURLException e) {
                    Log.e("MySettings", "MalformedURLException");
                }
            } else {
                // Request to Web Server Failed.
                new ToastHelper(this).show(getResources().getString(R.string.error_configuration_refreshed), Toast.LENGTH_LONG, MessageType.ERROR);
            }

            // Click Floating Button
        } else if (view == this.activeFloatingButton) {
            Log.i("MySettings", "click!!!");

            // Double check if Scan Button input is active
            if (isScanButtonInput()) {
                // Check if Android version and Manifest settings are valid
                Log.i("Tutorial", "----- Check Manage Overlay Settings -----");

                // Whether the overlay permission is granted
                boolean permissionOn = false;

                // Check 'Manage Overlay Setting' is on or not
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Settings.canDrawOverlays(this))) {
                    permissionOn = true;
                } else if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    permissionOn = true;
                }

                // Manage overlay off or accessibility service disabled, redirect to setup wizard
                if ((!permissionOn) || (!isAccessibilityServiceEnabled(this))) {

                    // Create Intent to active setup wizard
                    Intent intent = new Intent(this, SetupWizardActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                    finish();

                    // 'Manage Overlay Setting' is on, active Floating Button
                } else {
                    Log.i("MySettings", "--------- Active Floating Button ---------");

                    // Create Intent to active Floating Service
                    Intent intent = new Intent(this, FloatingWidgetService.class);
                    this.startService(intent);
                }
            } else {
                // Reached only if the input method changed after the last initViews, because the
                // button is hidden while scan-button input is inactive.
                new ToastHelper(this).show(getResources().getString(R.string.error_configuration_needed), Toast.LENGTH_LONG, MessageType.ERROR);
            }

            // Click Change Password Button
        } else if (view == this.changePasswordButton) {
            Log.i("MySettings", "--------- Change Password ---------");

            // Start Change Password Activity
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            // Click Logout Button
        } else if (view == logoutButton) {
            Log.i("Request", "Setting - Logout HTTP Request.");

            // Get the stored encrypted token
            SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
            String token = preferences.getString("Swift_Decoder_Wedge_User_Token", null);
            String decryptedToken = null;

            // Decrypt the token by using encryption tool.
            try {
                // If decryption throws, logout() runs at once, and no logout request is sent
                // because decryptedToken stays null.
                decryptedToken = Encrypter.decrypt(token, this);
            } catch (Exception e) {
                logout();
            }
            String sessionCookie = preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
            String xsrfToken = preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);
            List<String> cookies = null;

            // Check whether User Session Cookie and Xsrf-token exists or not. Prepare the string and send it to completion handler
            if ((sessionCookie != null) && (xsrfToken != null)) {
                cookies = new ArrayList<>();
                cookies.add(sessionCookie);
                cookies.add(xsrfToken);
            }

            // Send the logout request. Set up HTTP Request Task, which will call onResponse when task is done.
            if (decryptedToken != null) {
                Log.i("Request", "Setting - Send Request.");
                URL logoutUrl;
                try {
                    logoutUrl = new URL("https://api.service.example/api/v1/server/logout");
                    // HTTP Request Task
                    HttpRequestTask task = new HttpRequestTask(decryptedToken, null, HttpMethod.GET, this, cookies, "logout");
                    task.execute(logoutUrl);
                } catch (MalformedURLException e) {
                    Log.e("MySettings", "MalformedURLException");
                }
            }

            // Click Account Operation
        }else if(view == accountOperationView){
            Log.i("MySettings", "--------- Account operations Details ---------");

            // Start Account Operation Activity
            Intent intent = new Intent(this, AccountOperationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            // Click about
        } else if (view == aboutInfo) {
            Log.i("MySettings", "--------- About ---------");

            // Start About Activity
            Intent intent = new Intent(this, AboutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    /**
     * The method load all configurations from SharedPreferences.
     *
     * @return The JSON array contains all configurations
     */
    private JSONArray loadConfigurations() {

        // Read the scan data from the SharedPreferences
        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
        String userScanData = preferences.getString("Swift_Decoder_Wedge_User_ScanData", null);

        // JSON array to store all cloud configurations
        JSONArray configurationsArray;

        // Parse the scan data. Store its related infomation into JSON array
        try {
            // scanDataId is updated only when the stored scan data parses and contains a
            // "configurations" array. On a JSONException the method returns null, and scanDataId
            // keeps its previous value.
            JSONObject configurations = new JSONObject(userScanData);
            configurationsArray = configurations.getJSONArray("configurations");
            scanDataId = preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", 0);
        } catch (JSONException e) {
            configurationsArray = null;
            Log.e("MySettings", "No configurations.");
        }

        return configurationsArray;
    }

    /**
     * A logic of the HTTP request completion handler.
     *
     * @param method  The HTTP request method (GET or POST)
     * @param success TRUE if the HTTP request is processed successfully
     * @param data    The content of the response
     * @param cookies The cookies of the HTTP response
     * @param tag     The tag of the request
     */
    @Override
    public final void onResponse(HttpMethod method, Boolean success, Object data, List<String> cookies, String tag) {
        // GET
        if (method.equals(HttpMethod.GET)) {
            if (success) {
                // Whether the logout request succeeds or fails, the session is cleared locally and
                // the login screen opens.
                if (tag != null && tag.equals("logout")) {
                    logout();
                } else {
                    // Get the new cloud data
                    String scanData = (String) data;

                    // Store the new cloud data into the SharedPreferences
                    SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // apply() puts the new scan data into the in-memory preferences immediately,
                    // so loadConfigurations in the posted runnable reads the refreshed value.
                    editor.putString("Swift_Decoder_Wedge_User_ScanData", scanData);
                    editor.apply();

                    // Refresh the display
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ToastHelper(SettingsActivity.this).show(getResources().getString(R.string.success_configuration_refreshed), Toast.LENGTH_LONG, MessageType.SUCCESS);

                            Log.i("MySettings", "Reload Current Config");

                            // Reload All Configurations
                            JSONArray configurationsArray = loadConfigurations();

                            // All configurations loaded
                            if (configurationsArray != null) {
                                try {
                                    SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
                                    // The stored id is converted to a string before lookup. For
                                    // example, 42 becomes "42", and -1 is used when no id is
                                    // stored.
                                    int id = preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1);
                                    int index = ScannerConfig.indexOfId(configurationsArray, "" + id);

                                    // Store the current configuration into SharedPreferences
                                    boolean success = ScannerConfig.saveConfig(SettingsActivity.this, configurationsArray.getJSONObject(index));
                                    if (!success) {
                                        new ToastHelper(SettingsActivity.this).show(getResources().getString(R.string.error_backup_failed), Toast.LENGTH_LONG, MessageType.FAILURE);
                                    }

                                    Log.i("MySettings", "" + configurationsArray.getJSONObject(index));
                                } catch (JSONException e) {
                                    Log.e("MySettings", "Error: " + e.getMessage());
                                }
                            } else {
                                Log.e("MySettings", "Cannot refresh current configuration.");
                            }

                            // Init the views
                            initViews();
                        }
                    });
                    // Stop Floating Widget Service
                    stopFloatingWidget();
                }
            } else {
                if (tag != null && tag.equals("logout")) {
                    logout();
                } else {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ToastHelper(SettingsActivity.this).show(getResources().getString(R.string.error_configuration_refreshed), Toast.LENGTH_LONG, MessageType.ERROR);
                        }
                    });
                }
            }
        } else if (method.equals(HttpMethod.POST)) {
            // A POST response comes from the statistics upload in onStart, and its result is only
            // logged.
            if (success) {
                String successReturn = (String) data;
                Log.i("MySettings", "Post Success Return: " + successReturn);
            } else {
                String errorReturn = (String) data;
                Log.i("MySettings", "Post Error Return: " + errorReturn);
            }
        }
    }

    /**
     * A logic of the back btn click action. This event will be called when the back btn is clicked.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The method is called when the application is created.
     *
     * @param bundle The bundle object
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custom_settings_activity);

        setTitle("Settings");

        // onResume calls initViews again, so settings changed in other screens, such as the
        // current configuration, appear when the user returns.
        initViews();

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Init input service
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * The method is called when the application is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViews();
    }

    /**
     * The method is called when the application is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get shared preferences and token to check whether user is logged in
        SharedPreferences preferences = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
        String token = preferences.getString("Swift_Decoder_Wedge_User_Token", null);
        String decryptedToken = null;

        // Decrypt the token by using encryption tool.
        try {
            // If decryption throws, logout() leaves this screen, and no statistics are sent
            // because decryptedToken stays null.
            decryptedToken = Encrypter.decrypt(token, this);
        } catch (Exception e) {
            logout();
        }

        // The device model and OS release are joined with a space. For example, model "X1" on
        // release "10" gives "X1 10". If the device ID cannot be read, deviceUniqueId is empty.
        String deviceInfo = String.format("{\"deviceBrand\":\"%s\",\n\"deviceModel\":\"%s\",\n\"deviceUniqueId\":\"%s\"}", Build.MANUFACTURER, Build.MODEL + " " + Build.VERSION.RELEASE, getDeviceUuid(this));
        String scanData = preferences.getString("Swift_Decoder_Wedge_User_ScanData", null);
        String sessionCookie = preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
        String xsrfToken = preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);
        List<String> cookies = null;

        // Check whether User Session Cookie and Xsrf-token exists or not. Prepare the string and send it to completion handler
        if ((sessionCookie != null) && (xsrfToken != null)) {
            cookies = new ArrayList<>();
            cookies.add(sessionCookie);
            cookies.add(xsrfToken);
        }

        // Send the statistics. Set up HTTP Request Task, which will call onResponse when task is done.
        if (decryptedToken != null) {
            try {
                // Statistics are posted on every start of this screen while a token can be
                // decrypted. The response is only logged in onResponse.
                JSONObject postData = ScannerConfig.mergeWithStats(deviceInfo, scanData, preferences);
                URL statisticURL = new URL("https://api.service.example/api/v1/statistics");

                // HTTP Request Task
                HttpRequestTask task = new HttpRequestTask(decryptedToken, postData, HttpMethod.POST, this, cookies, null);
                task.execute(statisticURL);
            } catch (MalformedURLException e) {
                Log.e("MySettings", "Error: " + e.getMessage());
            }
        }
    }
}
