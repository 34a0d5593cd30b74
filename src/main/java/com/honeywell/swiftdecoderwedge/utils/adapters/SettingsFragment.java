/*
 * Shows the stored scanner settings as mostly disabled preference rows, lets the user switch the
 * active configuration, and handles the about, logout, refresh, change-password and
 * floating-widget rows. onCreate loads the XML screen, wires the click listeners, sends a
 * statistics POST when the stored token decrypts, and ends by calling updatePreferenceValues,
 * which rebuilds every row from the private preferences file. The refresh row sends a GET whose
 * reply comes back through onResponse, which stores the new scan data, saves the current
 * configuration again and redraws the rows. loadConfigurations sets currentScanId as a side
 * effect, and populateConfigList relies on that value to set currentConfigIndex.
 */
package com.honeywell.swiftdecoderwedge.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.settings.InputMethodFragment;
import com.honeywell.swiftdecoderwedge.activities.AboutActivity;
import com.honeywell.swiftdecoderwedge.activities.ChangePasswordActivity;
import com.honeywell.swiftdecoderwedge.activities.LoginActivity;
import com.honeywell.swiftdecoderwedge.activities.SetupWizardActivity;
import com.honeywell.swiftdecoderwedge.services.FloatingWidgetService;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own button rows and as the callback for the HTTP tasks it
 * starts, so replies to both the statistics POST and the refresh GET arrive in onResponse.
 */
public final class SettingsFragment extends InputMethodFragment implements Preference.OnPreferenceClickListener, RequestCallback {
    /**
     * Used only by the log calls in isAccessibilityServiceEnabled.
     */
    private static String TAG = "CheckUtil";
    /**
     * These rows are kept so onPreferenceClick can tell which one was tapped by comparing
     * references.
     */
    private Preference aboutPreference;
    private Preference logoutPreference;
    private Preference refreshPreference;
    private Preference changePasswordPreference;
    /**
     * Stays null until updatePreferenceValues finds scan button input; while it is null, no tapped
     * row can match it.
     */
    private Preference floatingWidgetPreference;
    /**
     * Position in the available-configs list of the entry whose id equals currentScanId; set by
     * populateConfigList and left at its previous value (0 at first) when no id matches.
     */
    private int currentConfigIndex;
    /**
     * Last id read by loadConfigurations from the scan data id key, defaulting to 0; it changes
     * only when a configurations array was found.
     */
    private int currentScanId;

    /**
     * Hashes ANDROID_ID into a name-based UUID, so one device gives the same string on every call;
     * any exception inside the try, such as a null id from getString, makes it return an empty
     * string.
     */
    private static String getDeviceId(Context context) {
        String android_id = "";
        UUID deviceId = null;
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = UUID.nameUUIDFromBytes(android_id.getBytes());

            return  deviceId.toString();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Copies every displayed value from the private preferences file into its row and disables the
     * rows that only display. It runs from onCreate, after a configuration switch and after a
     * refresh, so it must be safe to repeat: symbology rows are cleared before they are re-added,
     * and the floating widget row is only added when it is absent.
     */
    private void updatePreferenceValues() {
        Log.i("MySettings", "checkPreferencesValues");
        SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

        Preference currentConfig = findPreference("Swift_Decoder_Wedge_Current_Config");
        ListPreference availableConfigsList = (ListPreference) findPreference("Swift_Decoder_Wedge_Availables_Configs");

        Preference fillModeOnDecode = findPreference("Swift_Decoder_Wedge_Fill_Mode_On_Decode");
        Preference batchCount = findPreference("Swift_Decoder_Wedge_Batch_Count");
        CheckBoxPreference batchSelection = (CheckBoxPreference) findPreference("Swift_Decoder_Wedge_Batch_Selection");
        Preference beepOnDecode = findPreference("Swift_Decoder_Wedge_Beep_On_Decode");
        Preference flashLightOnDecode = findPreference("Swift_Decoder_Wedge_Flash_Light_On_Decode");

        Preference inputMethod = findPreference("Swift_Decoder_Wedge_Input_Method");
        CheckBoxPreference intelligentScanDecode = (CheckBoxPreference) findPreference("Swift_Decoder_Wedge_Intelligent_Scan_Decode");
        Preference scanMode = findPreference("Swift_Decoder_Wedge_Scan_Mode");
        Preference configDescription = findPreference("Swift_Decoder_Wedge_Config_Description");
        Preference connectedAccount = findPreference("Swift_Decoder_Wedge_Connected_Account");

        // A missing key reads as false, 0 or null.
        boolean fillModeOnDecodeValue = prefs.getBoolean("Swift_Decoder_Wedge_Fill_Mode_On_Decode", false);
        int batchCountValue = prefs.getInt("Swift_Decoder_Wedge_Batch_Count", 0);
        boolean batchSelectionValue = prefs.getBoolean("Swift_Decoder_Wedge_Batch_Selection", false);
        String beepOnDecodeValue = prefs.getString("Swift_Decoder_Wedge_Beep_On_Decode", null);
        String currentConfigNameValue = prefs.getString("Swift_Decoder_Wedge_Current_Config_Name", null);
        String configDescriptionValue = prefs.getString("Swift_Decoder_Wedge_Config_Description", null);
        String flashLightOnDecodeValue = prefs.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);

        boolean intelligentScanDecodeValue = prefs.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);
        String scanModeValue = prefs.getString("Swift_Decoder_Wedge_Scan_Mode", null);
        String symbologiesValue = prefs.getString("Swift_Decoder_Wedge_Symbologies", null);
        String inputMethodValue = prefs.getString("Swift_Decoder_Wedge_Input_Method", null);
        String intelligentScanFilterValue = prefs.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);
        String connectedAccountValue = prefs.getString("Swift_Decoder_Wedge_Connected_Account", null);

        // The configuration description is shown here as the summary and again on the
        // configDescription row below.
        currentConfig.setTitle(currentConfigNameValue);
        currentConfig.setSummary(configDescriptionValue);


        fillModeOnDecode.setEnabled(false);
        String fillModeOnDecodeMessage;
        if (fillModeOnDecodeValue) {
            fillModeOnDecodeMessage = getResources().getString(R.string.preferences_append_title);
        } else {
            fillModeOnDecodeMessage = getResources().getString(R.string.preferences_replace_title);

        }
        fillModeOnDecode.setTitle(getResources().getString(R.string.preferences_FILL_MODE_ON_DECODE_title) + ": " + fillModeOnDecodeMessage);

        configDescription.setEnabled(false);
        configDescription.setSummary(configDescriptionValue);

        scanMode.setEnabled(false);
        // The stored scan mode string is appended unchanged after the localized label.
        scanMode.setTitle(getResources().getString(R.string.preferences_SCAN_MODE_title) + ": " + scanModeValue);


        batchCount.setEnabled(false);
        // The count is shown as decimal text, so a missing key shows 0.
        batchCount.setSummary(String.valueOf(batchCountValue));
        batchSelection.setEnabled(false);
        batchSelection.setChecked(batchSelectionValue);

        intelligentScanDecode.setEnabled(false);
        intelligentScanDecode.setChecked(intelligentScanDecodeValue);
        // The filter text is set as the summary shown only while the box is checked.
        if (intelligentScanDecodeValue) {
            intelligentScanDecode.setSummaryOn(intelligentScanFilterValue);
        }

        beepOnDecode.setEnabled(false);
        beepOnDecode.setSummary(beepOnDecodeValue);

        flashLightOnDecode.setEnabled(false);
        flashLightOnDecode.setSummary(flashLightOnDecodeValue);


        // For example, "A;B" leaves two rows in the "Symbologies" category, whatever it showed
        // before; no stored symbologies leave it empty.
        String[] symbologies = symbologiesValue == null ? new String[0] : symbologiesValue.split(";");
        // The root screen is used only as the context for the new symbology rows.
        PreferenceScreen root = getPreferenceScreen();
        ((PreferenceCategory) findPreference("Symbologies")).removeAll();
        for (String symbology : symbologies) {
            PreferenceCategory category = (PreferenceCategory) findPreference("Symbologies");
            // Each symbology row is a plain Preference with no key and no listener, so tapping it
            // is handled by nothing in onPreferenceClick.
            Preference symbologyPreference = new Preference(root.getContext());
            symbologyPreference.setTitle(symbology);
            category.addPreference(symbologyPreference);
        }


        inputMethod.setEnabled(false);
        inputMethod.setSummary(inputMethodValue);

        // The connected account is shown as the row title, not the summary.
        connectedAccount.setTitle(connectedAccountValue);




        // Must run before setValueIndex: it reloads the configurations, which refreshes
        // currentScanId, and then recomputes currentConfigIndex from it.
        populateConfigList(availableConfigsList);
        // newValue is the picked entry value, which populateConfigList fills with configuration
        // ids as strings.
        availableConfigsList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String id = (String) newValue;

                Log.i("MySettings", "Update current Config");
                // Configurations are read again from preferences instead of from the list, so the
                // saved object is the full JSON entry for the picked id.
                JSONArray array = loadConfigurations();

                if (array != null) {
                    Log.i("MySettings","Switch Config to " + id);

                    try {
                        // Backup new current config
                        backupConfiguration(array.getJSONObject(ScannerConfig.indexOfId(array, id)));


                        // A broadcast tells any running floating widget to close after the switch.
                        broadcastCloseFloatingWidget();
                        // Reload preferences values
                        updatePreferenceValues();

                    } catch (JSONException e) {
                        Log.e("MySettings", "Error: " + e.getMessage());
                    }


                } else {
                    Log.e("MySettings", "Cannot update configurations.");
                }

                // Returning true lets the list keep the new value even when the JSON lookup
                // failed.
                return true;
            }
        });
        availableConfigsList.setValueIndex(currentConfigIndex);



        // The floating widget row exists only when the stored input methods include SCAN_BUTTON;
        // it is added at runtime to the end of the screen and removed otherwise.
        if (hasScanButtonInput()) {

            Preference floatingWidgetPref = this.getPreferenceManager().findPreference("ACTIVE_FLOATING_WIDGET");
            if (floatingWidgetPref == null) {
                Log.i("MySettings", "--------- Floating ---------");
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                floatingWidgetPref = new Preference(preferenceScreen.getContext());
                floatingWidgetPref.setTitle(getResources().getString(R.string.active_floating_widget_title));
                floatingWidgetPref.setKey("ACTIVE_FLOATING_WIDGET");
                preferenceScreen.addPreference(floatingWidgetPref);
            }

            // The field is updated on every pass so that click comparison matches the row now on
            // screen.
            floatingWidgetPreference = floatingWidgetPref;
            floatingWidgetPreference.setOnPreferenceClickListener(this);


        } else {
            Preference floatingWidgetPref = this.getPreferenceManager().findPreference("ACTIVE_FLOATING_WIDGET");
            if (floatingWidgetPref != null) {
                Log.i("MySettings", "--------- No Floating ---------");
                getPreferenceScreen().removePreference(floatingWidgetPref);
            }
        }



    }

    /**
     * Removes the stored token, clears the configuration preferences through ScannerConfig, closes
     * any floating widget, then opens the login screen and finishes the host activity. apply
     * writes to memory at once and to disk later. onCreate and the refresh row also call this when
     * the token fails to decrypt.
     */
    private void logout(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("Swift_Decoder_Wedge_User_Token");
        editor.apply();

        ScannerConfig.clearPreferences(getActivity());
        broadcastCloseFloatingWidget();

        Intent myIntent = new Intent(getActivity(), LoginActivity.class);
        startActivity(myIntent);
        getActivity().finish();
    }

    /**
     * Builds two parallel arrays: values hold configuration ids as strings and entries hold the
     * names. For example, configurations with id 7 named Dock and id 9 named Shelf, with
     * currentScanId 9, give values {"7","9"}, entries {"Dock","Shelf"} and currentConfigIndex 1.
     */
    private void populateConfigList(ListPreference list) {
        JSONArray array = loadConfigurations();
        // With no stored configurations the list keeps no entries.
        if (array == null) {
            return;
        }

        ArrayList<ScannerConfig> configArrayList = ScannerConfig.parseList(array);
        String[] entries = new String[configArrayList.size()];
        String[] values = new String[configArrayList.size()];
        for (int i = 0; i < entries.length; i++) {

            values[i] = "" + configArrayList.get(i).configId;
            // The id is compared as a string because the values array holds strings.
            if (values[i].equals("" + currentScanId)) {
                currentConfigIndex = i;
            }
            entries[i] = configArrayList.get(i).configName;
        }

        list.setEntryValues(values);
        list.setEntries(entries);

    }

    /**
     * Hands the chosen configuration to ScannerConfig.saveConfig; a false result only shows a
     * warning toast, with no retry.
     */
    private void backupConfiguration(JSONObject config) {

        boolean isSuccess = ScannerConfig.saveConfig(getActivity(), config);
        if (!isSuccess) {
            ToastHelper toastHelper = new ToastHelper(getActivity());
            toastHelper.show(getResources().getString(R.string.error_backup_failed), Toast.LENGTH_LONG, MessageType.WARNING);
        }

    }


    /**
     * The stored input methods are a semicolon-separated list; for example, "KEYBOARD;SCAN_BUTTON"
     * returns true, and a missing key returns false.
     */
    private boolean hasScanButtonInput() {
        SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        String inputMethodString = prefs.getString("Swift_Decoder_Wedge_Input_Method", null);
        if (inputMethodString != null)  {
            String[] inputMethodSplitter = inputMethodString.split(";");

            return ScannerConfig.containsString(inputMethodSplitter, "SCAN_BUTTON");

        }

        return false;
    }

    /**
     * Check if the SDW Accessibility Service is enabled.
     *
     * @param context The actual context of the application
     * @return True if the SDW Accessibility Service is enabled, false otherwise.
     */
    private static boolean isAccessibilityServiceEnabled(Context context) {

        // Build the full SDW Accessibility Service name
        String service = context.getPackageName() + "/" + "com.honeywell.swiftdecoderwedge.services.MyAccessibilityService";

        // If the setting is missing, this stays 0 and the method returns false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        // The enabled services setting is a colon-separated list of package/class names. For
        // example, "other/x.Y:<this
        // package>/com.honeywell.swiftdecoderwedge.services.MyAccessibilityService" matches on its
        // second token, compared without regard to case.
        TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                stringColonSplitter.setString(settingValue);
                while (stringColonSplitter.hasNext()) {
                    String accessibilityService = stringColonSplitter.next();

                    // Compare
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends a broadcast with the close_floating_widget action to any receiver registered for it.
     * When the fragment has no activity, the NullPointerException is caught and only logged.
     */
    private void broadcastCloseFloatingWidget() {
        try {
            Intent closeIntent = new Intent("close_floating_widget");
            getActivity().sendBroadcast(closeIntent);
        } catch (NullPointerException exception) {
            Log.i("MySettings", "Error: No Floating service to stop.");
        }
    }

    /**
     * Parses the stored scan data JSON and returns its configurations array, or null when the text
     * is not valid JSON or has no such array. For example, the "{}" default makes getJSONArray
     * throw, so null is returned and currentScanId keeps its old value.
     */
    private JSONArray loadConfigurations() {
        JSONArray configsArray = null;

        SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // No stored scan data reads as an object without configurations.
        String scanDataString = prefs.getString("Swift_Decoder_Wedge_User_ScanData", "{}");

        try {
            JSONObject scanData = new JSONObject(scanDataString);
            configsArray = scanData.getJSONArray("configurations");
            currentScanId = prefs.getInt("Swift_Decoder_Wedge_User_ScanData_Id", 0);
            Log.i("MySettings", "currentScanId: "+currentScanId);
        } catch (JSONException e) {
            Log.e("MySettings", "No configurations.");

        }
        return configsArray;
    }


    /**
     * UI work is posted with runOnUiThread because this callback can arrive off the main thread.
     * The shared preference write runs directly. A reply that arrives once the screen is gone is
     * dropped.
     */
    @Override
    public final void onResponse(HttpMethod method, Boolean success, Object response, List cookies, String tag) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.i("MySettings", "Reply after the settings screen closed.");
            return;
        }
        // GET replies come from the refresh row's request; POST replies come from the statistics
        // request sent in onCreate.
        if (method.equals(HttpMethod.GET)) {
            if (success) {
                // Save user last config into shared preferences
                final String scanData = (String) response;
                // apply updates the in-memory preferences right away, so loadConfigurations inside
                // the posted task already reads the new scan data.
                SharedPreferences.Editor editor = activity.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE).edit();
                editor.putString("Swift_Decoder_Wedge_User_ScanData", scanData);
                editor.apply();

                // Show toast message
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The screen may have closed since the reply was posted.
                        if (getActivity() == null) {
                            return;
                        }
                        ToastHelper toastHelper = new ToastHelper(getActivity());
                        toastHelper.show(getResources().getString(R.string.success_configuration_refreshed), Toast.LENGTH_LONG, MessageType.SUCCESS);

                        // Reload current config into shared preferences (auto-backup)
                        Log.i("MySettings", "Reload Current Config");
                        // This call also sets the fragment's currentScanId field; the local
                        // variable below reads the id again with a default of -1 instead of 0.
                        JSONArray array = loadConfigurations();

                        if (array != null) {
                            try {
                                SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
                                int currentScanId = prefs.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1);
                                final String id = "" + currentScanId;
                                // The configuration whose id matches the stored id is saved again,
                                // so the saved current configuration follows the refreshed server
                                // data.
                                int index = ScannerConfig.indexOfId(array, id);
                                backupConfiguration(array.getJSONObject(index));

                                Log.i("MySettings", ""+array.getJSONObject(index));
                            } catch (JSONException e) {
                                Log.e("MySettings", "Error: " + e.getMessage());
                            }
                        } else {
                            Log.e("MySettings", "Cannot refresh current configuration.");
                        }

                        // Reload preferences values
                        updatePreferenceValues();
                    }
                });

                // This broadcast runs on the callback thread and can therefore run before the
                // posted UI task.
                broadcastCloseFloatingWidget();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        ToastHelper toastHelper = new ToastHelper(getActivity());
                        toastHelper.show(getResources().getString(R.string.error_configuration_refreshed), Toast.LENGTH_LONG, MessageType.ERROR);


                    }
                });

            }

        } else if (method.equals(HttpMethod.POST)) {
            // Replies to the statistics POST are only logged; nothing is stored or shown.
            if (success) {
                Log.i("MySettings", "Post Success Return: " + response);
            } else {
                Log.i("MySettings", "Post Error Return: " + response);
            }
        }


    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Sets the summary and then the title resource ids on the inherited state, calling
        // updatePreference after each.
        state.summaryResId = R.string.language_selection_title;
        state.updatePreference();
        state.titleResId = R.string.select_language;
        state.updatePreference();

        // The XML must define the ABOUT_BUTTON, LOGOUT_BUTTON, REFRESH_CONFIG and
        // CHANGE_PASS_BUTTON keys, because each lookup result below is used without a null check.
        addPreferencesFromResource(R.xml.ime_preferences);

        // Set About Button Click Event
        aboutPreference = findPreference("ABOUT_BUTTON");
        aboutPreference.setOnPreferenceClickListener(this);

        // Set Lagout Button Click Event
        logoutPreference = findPreference("LOGOUT_BUTTON");
        logoutPreference.setOnPreferenceClickListener(this);

        // Set Refresh All Config Button Click Event
        refreshPreference = findPreference("REFRESH_CONFIG");
        refreshPreference.setOnPreferenceClickListener(this);

        SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        String token = prefs.getString("Swift_Decoder_Wedge_User_Token", null);
        String decryptedToken = null;
        try {
            // If decryption fails, logout is called. decryptedToken stays null, so no statistics
            // request is sent.
            decryptedToken = Encrypter.decrypt(token, getActivity());
        } catch (Exception e) {
            logout(prefs);
        }


        String deviceId = getDeviceId(getActivity());

        String deviceBrand = Build.MANUFACTURER;
        // The model text combines Build.MODEL and the OS release, separated by a space.
        String deviceModel = Build.MODEL + " " + Build.VERSION.RELEASE;

        // Device brand, model and hashed id are inserted into a JSON object literal with
        // String.format.
        String deviceInfo = String.format("{\"deviceBrand\":\"%s\",\n" +
                "\"deviceModel\":\"%s\",\n" +
                "\"deviceUniqueId\":\"%s\"}", deviceBrand, deviceModel, deviceId);
        String scanData = prefs.getString("Swift_Decoder_Wedge_User_ScanData", null);

        if (decryptedToken != null) {
            try {
                // Request body combining device info and usage statistics
                JSONObject jsonObject = ScannerConfig.mergeWithStats(deviceInfo, scanData, prefs);

                URL statisticsRest = new URL("https://api.example/api/v1/statistics");

                // The fragment is passed as the callback, so the reply reaches the POST branch of
                // onResponse.
                HttpRequestTask statisticsTask = new HttpRequestTask(decryptedToken, jsonObject, HttpMethod.POST, this, null, null);
                statisticsTask.execute(statisticsRest);
            } catch (MalformedURLException ex) {
                Log.e("MySettings", "Error: " + ex.getMessage());
            }
        }

        // Set Change Password Button Click Event
        changePasswordPreference = findPreference("CHANGE_PASS_BUTTON");
        changePasswordPreference.setOnPreferenceClickListener(this);

        // Runs last, after the XML is loaded and the listeners are set, so every row it looks up
        // exists.
        updatePreferenceValues();
    }

    /**
     * Matches the tapped row by reference against the stored fields and returns true when one
     * handled it; any other row, such as a symbology row, returns false.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // About button
        if (preference == aboutPreference) {
            Log.i("MySettings", "--------- About ---------");
            Intent myIntent = new Intent(getActivity(), AboutActivity.class);
            // NEW_TASK is added to each screen started from here.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            return true;


            // Logout Button
        } else if (preference == logoutPreference) {
            Log.i("MySettings", "--------- Logout ---------");
            SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
            logout(prefs);
            return true;


            // Refresh all configurations button
        } else if (preference == refreshPreference) {
            Log.i("MySettings", "--------- Refresh All Configs ---------");
            Log.i("Request", "SettingsFragment - Whoami HTTP Request.");
            SharedPreferences prefs = getActivity().getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
            String token = prefs.getString("Swift_Decoder_Wedge_User_Token", null);
            String decryptedToken = null;
            try {
                decryptedToken = Encrypter.decrypt(token, getActivity());
            } catch (Exception e) {
                // After a failed decrypt, logout runs and the token stays null, so the error toast
                // below is still shown.
                logout(prefs);
            }

            if (decryptedToken != null) {
                Log.i("Request", "Send Request.");
                try {
                    URL whoamiRest = new URL("https://api.example/api/v1/server/whoami");
                    // GET with no body; the reply is handled in onResponse, which stores the
                    // returned scan data.
                    HttpRequestTask whoamiTask = new HttpRequestTask(decryptedToken, null, HttpMethod.GET, this, null, null);
                    whoamiTask.execute(whoamiRest);
                } catch (MalformedURLException ex) {
                    Log.e("MySettings", "MalformedURLException");
                }
            } else {
                ToastHelper toastHelper = new ToastHelper(getActivity());
                toastHelper.show(getResources().getString(R.string.error_configuration_refreshed), Toast.LENGTH_LONG, MessageType.ERROR);
            }

            return true;


            // Floating button preference
        } else if (preference == floatingWidgetPreference) {
            if (hasScanButtonInput()) {
                // Check if this app can draw over other apps
                boolean drawOverlaysAllowed = false;

                Log.i("Tutorial", "----- Check Manage Overlay Settings -----");
                // Before API 23 the overlay permission is treated as granted, so only the
                // accessibility check can block.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getActivity())) {
                        drawOverlaysAllowed = true;
                    }
                } else {
                    drawOverlaysAllowed = true;
                }
                // If either the overlay permission or the accessibility service is missing, the
                // setup wizard opens with CLEAR_TOP and this activity finishes; the widget service
                // starts only when both are present.
                if (!drawOverlaysAllowed || !isAccessibilityServiceEnabled(getActivity())) {
                    // Redirect user to Setup Wizard for enabling
                    Intent intent = new Intent(getActivity(), SetupWizardActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();

                } else {
                    Log.i("MySettings", "--------- Active Floating Button ---------");
                    Context context = getActivity();
                    Intent serviceIntent = new Intent(context, FloatingWidgetService.class);
                    context.startService(serviceIntent);
                }
            } else {
                // This toast is shown when the tapped row is still the stored one but the input
                // methods no longer include SCAN_BUTTON.
                ToastHelper toastHelper = new ToastHelper(getActivity());
                toastHelper.show(getResources().getString(R.string.error_configuration_needed), Toast.LENGTH_LONG, MessageType.ERROR);
            }

            return true;

        } else if (preference == changePasswordPreference) {
            Log.i("MySettings", "--------- Change Password ---------");
            Intent myIntent = new Intent(getActivity(), ChangePasswordActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            return true;
        }
        return false;
    }
}
