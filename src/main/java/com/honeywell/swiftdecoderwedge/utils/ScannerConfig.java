/*
 * Handles scanner configurations kept as JSON and the usage stats kept in shared preferences.
 * parseList and indexOfId build lenient ScannerConfig objects from a JSON array, keeping only name
 * and id in public fields, and parseList sorts them by name. saveConfig copies one chosen
 * configuration's values into preference keys. The record and increment methods stamp UTC times
 * and count scans. mergeWithStats adds those stats and account fields into a scan-data JSON
 * object, and clearPreferences removes all of these keys together with the Encrypter's salt and
 * IV.
 */
package com.honeywell.swiftdecoderwedge.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScannerConfig implements Comparable {

    public String configName;
    public int configId;
    private boolean appendMode;
    private int batchCount;
    private boolean batchSelection;
    private String beep;
    private String description;
    private String flashlight;
    private boolean frontFacing;
    private String inputMethods;
    private boolean intelligentScan;
    private String scanMode;

    /**
     * Reads each field on its own, so a missing or mistyped field is logged and left at its
     * default while the rest still load.
     */
    private ScannerConfig(JSONObject config) {
        try {
            appendMode = config.getBoolean("append");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            batchCount = config.getInt("batchCount");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            batchSelection = config.getBoolean("batchSelection");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            beep = config.getString("beep");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            description = config.getString("description");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            flashlight = config.getString("flashlight");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            frontFacing = config.getBoolean("front");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            inputMethods = config.getString("inputMethods");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            intelligentScan = config.getBoolean("intelligentScan");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            configName = config.getString("name");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
            // A missing name falls back to "Unknown"; a missing id, read afterwards, overwrites
            // the name with "Error" and leaves configId at 0.
            configName = "Unknown";
        }

        try {
            scanMode = config.getString("scanMode");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        try {
            configId = config.getInt("id");
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
            configName = "Error";
        }
    }

    /**
     * Returns the last index whose id matches, or 0 when nothing matches or the array is
     * malformed, so 0 also stands for not found; ids 5, 7, 5 searched for "5" give 2.
     */
    public static int indexOfId(JSONArray configsArray, String id) {
        int returnVal = 0;

        try {
            for (int i = 0; i < configsArray.length(); ++i) {
                JSONObject config = (JSONObject) configsArray.get(i);
                ScannerConfig configToDisplay = new ScannerConfig(config);
                // Compares decimal text, so "07" does not match id 7.
                if (id.equals("" + configToDisplay.configId)) {
                    returnVal = i;
                }
            }
        } catch (JSONException e) {
            Log.i("ScanConfiguration", "Error: " + e.getMessage());
        }

        return returnVal;
    }

    private static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The 'Z' marks UTC, so the time is written in UTC whatever the device's zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Entries that aren't JSON objects are skipped. Sorting uses String.compareTo, so it is
     * case-sensitive and "Zeta" comes before "alpha".
     */
    public static ArrayList<ScannerConfig> parseList(JSONArray configsArray) {
        ArrayList<ScannerConfig> scannerConfigs = new ArrayList<>();
        for (int i = 0; i < configsArray.length(); ++i) {
            try {
                JSONObject config = configsArray.getJSONObject(i);
                ScannerConfig scannerConfig = new ScannerConfig(config);
                scannerConfigs.add(scannerConfig);
            } catch (JSONException e) {
                Log.i("ScanConfiguration", "Error: " + e.getMessage());
            }
        }
        Collections.sort(scannerConfigs, new Comparator<ScannerConfig>() {
            public int compare(ScannerConfig left, ScannerConfig right) {
                return left.compareByName(right);
            }
        });
        return scannerConfigs;
    }

    /**
     * Returns null if either string isn't valid JSON or the config lacks email or organizationId.
     * Putting a null value removes the key in org.json, so stats never recorded are left out.
     */
    public static JSONObject mergeWithStats(String scanData, String configInfo, SharedPreferences sp) {
        try {
            JSONObject scanDataJSON = new JSONObject(scanData);
            JSONObject configInfoJSON = new JSONObject(configInfo);
            scanDataJSON.put("userName", configInfoJSON.getString("email"));
            scanDataJSON.put("organizationId", configInfoJSON.getString("organizationId"));
            scanDataJSON.put("activationDate", sp.getString("Swift_Decoder_Wedge_Last_Scan_Activation", null));
            scanDataJSON.put("lastScan", sp.getString("Swift_Decoder_Wedge_Last_Scan", null));
            scanDataJSON.put("lastConnection", sp.getString("Swift_Decoder_Wedge_Last_User_Connection", null));
            scanDataJSON.put("scanCount", sp.getInt("Swift_Decoder_Wedge_Last_Scan_Count", 0));
            return scanDataJSON;
        } catch (JSONException e) {
            Log.e("ScanConfiguration", "Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stages every removal in one editor and writes them with a single apply, so readers see
     * either all keys or none.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("Swift_Decoder_Wedge_User_ScanData");
        editor.remove("Swift_Decoder_Wedge_Scan_License");
        editor.remove("Swift_Decoder_Wedge_Fill_Mode_On_Decode");
        editor.remove("Swift_Decoder_Wedge_Batch_Count");
        editor.remove("Swift_Decoder_Wedge_Batch_Selection");
        editor.remove("Swift_Decoder_Wedge_Beep_On_Decode");
        editor.remove("Swift_Decoder_Wedge_Config_Description");
        editor.remove("Swift_Decoder_Wedge_Flash_Light_On_Decode");
        editor.remove("Swift_Decoder_Wedge_Input_Method");
        editor.remove("Swift_Decoder_Wedge_Intelligent_Scan_Decode");
        editor.remove("Swift_Decoder_Wedge_Current_Config_Name");
        editor.remove("Swift_Decoder_Wedge_Scan_Mode");
        editor.remove("Swift_Decoder_Wedge_Symbologies");
        editor.remove("Swift_Decoder_Wedge_User_ScanData_Id");
        editor.remove("Swift_Decoder_Wedge_Intelligent_Scan_Filter");
        editor.remove("Swift_Decoder_Wedge_Last_User_Connection");
        editor.remove("Swift_Decoder_Wedge_Last_User_Connection");
        editor.remove("Swift_Decoder_Wedge_Last_Scan_Activation");
        editor.remove("Swift_Decoder_Wedge_Last_Scan");
        editor.remove("Swift_Decoder_Wedge_Last_Scan_Count");
        editor.remove("Swift_Decoder_Wedge_Last_Flash_User_Config");
        editor.remove("Swift_Decoder_Wedge_Last_Beep_User_Config");
        editor.remove("Swift_Decoder_Wedge_Connected_Account");
        editor.remove("xDj2FTyL8");
        editor.remove("ht5lmz8jk");
        editor.apply();
    }

    public static void recordUserConnection(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Swift_Decoder_Wedge_Last_User_Connection", currentTimestamp());
        editor.commit();
    }

    /**
     * Values are only staged in the editor until commit, so any missing or mistyped field returns
     * false and writes nothing.
     */
    public static boolean saveConfig(Context context, JSONObject config) {
        SharedPreferences sp = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        try {
            editor.putBoolean("Swift_Decoder_Wedge_Fill_Mode_On_Decode", config.getBoolean("append"));
            editor.putInt("Swift_Decoder_Wedge_Batch_Count", config.getInt("batchCount"));
            editor.putBoolean("Swift_Decoder_Wedge_Batch_Selection", config.getBoolean("batchSelection"));
            editor.putString("Swift_Decoder_Wedge_Beep_On_Decode", config.getString("beep"));
            editor.putString("Swift_Decoder_Wedge_Config_Description", config.getString("description"));
            editor.putString("Swift_Decoder_Wedge_Flash_Light_On_Decode", config.getString("flashlight"));
            editor.putBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", config.getBoolean("intelligentScan"));
            editor.putString("Swift_Decoder_Wedge_Current_Config_Name", config.getString("name"));
            editor.putString("Swift_Decoder_Wedge_Scan_Mode", config.getString("scanMode"));
            editor.putString("Swift_Decoder_Wedge_Symbologies", joinWithSemicolons(config.getJSONArray("symbologies")));
            editor.putString("Swift_Decoder_Wedge_Input_Method", joinWithSemicolons(config.getJSONArray("inputMethods")));
            editor.putInt("Swift_Decoder_Wedge_User_ScanData_Id", config.getInt("id"));
            // The filter is written only for intelligent-scan configs that carry a regexp;
            // otherwise any earlier stored filter stays.
            if (config.getBoolean("intelligentScan") && config.has("regexp")) {
                editor.putString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", config.getString("regexp"));
            }

        } catch (JSONException e) {
            Log.i("Tutorial", "Error: " + e.getMessage());
            return false;
        }
        editor.commit();
        return true;
    }

    public static boolean containsString(String[] strings, String strToFind) {
        for (String str : strings) {
            if (str.equals(strToFind))
                return true;
        }
        return false;
    }

    /**
     * Appends a semicolon after every element, so ["QR", "EAN13"] becomes "QR;EAN13;" and an empty
     * array gives "".
     */
    private static String joinWithSemicolons(JSONArray values) throws JSONException {
        String result = "";


        for (int i = 0; i < values.length(); i++) {
            result += values.get(i);
            result += ";";
        }

        return result;
    }

    /**
     * Reads, adds one and commits synchronously; a missing count starts from 0, so the first call
     * stores 1.
     */
    public static void incrementScanCount(SharedPreferences sharedPreferences) {
        int newCount = sharedPreferences.getInt("Swift_Decoder_Wedge_Last_Scan_Count", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Swift_Decoder_Wedge_Last_Scan_Count", newCount);
        editor.commit();
    }

    public static void recordScan(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Swift_Decoder_Wedge_Last_Scan", currentTimestamp());
        editor.commit();
    }

    public static void recordActivation(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Swift_Decoder_Wedge_Last_Scan_Activation", currentTimestamp());
        editor.commit();
    }

    public int compareByName(ScannerConfig right) {
        return configName.compareTo(right.configName);
    }

    /**
     * Casts without checking, so comparing against anything other than a ScannerConfig throws
     * ClassCastException.
     */
    public int compareTo(Object obj) {
        ScannerConfig right = (ScannerConfig) obj;
        return this.compareByName(right);
    }

    public String toString() {
        return configName;
    }

}
