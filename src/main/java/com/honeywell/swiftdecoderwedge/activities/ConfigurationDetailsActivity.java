/*
 * Shows a read-only summary of the stored scanner configuration. onCreate reads every value from
 * one preferences file and fills three text views: name, description and scan mode. When a
 * symbology list is stored, it also builds an expandable list with two groups. toDisplayNames
 * turns the semicolon-separated symbology names into readable labels for one group. The other
 * group holds general decode settings, each row encoded as a title and a value joined by a
 * semicolon. Group titles are sorted before they and the group map go to the adapter, and both up
 * navigation and back simply finish the activity.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.adapters.SettingsExpandableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConfigurationDetailsActivity extends Activity implements View.OnClickListener {

    /**
     * Found and given an adapter only when a symbology string is stored; otherwise it stays null.
     */
    private ExpandableListView listView;
    private SettingsExpandableAdapter adapter;
    /**
     * Group titles in the sorted order handed to the adapter; each one is a key of groups.
     */
    private ArrayList<String> groupNames;
    /**
     * Maps each group title to its child rows; after onCreate it holds the symbology group and the
     * general-settings group.
     */
    private HashMap<String,List<String>> groups;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_configuration_details_activity);
        setTitle("Settings");
        // Every value is read from this preferences file in private mode; a missing string
        // comes back as null.
        SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);

        // A missing name comes back as null, and setText treats null as empty text, so the title
        // view is blank.
        String configurationName = sharedPreferences.getString("Swift_Decoder_Wedge_Current_Config_Name",null);
        TextView  configurationNameView = findViewById(R.id.configuration_title);
        configurationNameView.setText(configurationName);

        String configurationDescription = sharedPreferences.getString("Swift_Decoder_Wedge_Config_Description",null);
        TextView  configurationDescriptionView = findViewById(R.id.configuration_desc);
        configurationDescriptionView.setText(configurationDescription);

        TextView  configurationScanModeView = findViewById(R.id.scan_mode_config_title);
        String scanmode = sharedPreferences.getString("Swift_Decoder_Wedge_Scan_Mode",null);
        // String concatenation turns a missing mode into the word null after the label, so the
        // view shows the label, a colon and null.
        configurationScanModeView.setText(getString(R.string.preferences_SCAN_MODE_title) + ": " + scanmode);

        String symbologies = sharedPreferences.getString("Swift_Decoder_Wedge_Symbologies",null);

        // Without a stored symbology list, no adapter or listeners are set up; the three text
        // views and the action bar are still configured.
        if(symbologies != null) {
            // Names are stored separated by semicolons, so "CODE128;QR" gives two entries in
            // stored order.
            String[] symbologiesSplit = symbologies.split(";");

            listView = findViewById(R.id.syms_config_list2);

            groups = new HashMap<>();
            // Each row is the setting title, a semicolon, then its value; a missing string
            // preference concatenates as the text null.
            List<String> generalSettings = new ArrayList<>();

            String flashOnDecode = sharedPreferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode",null);
            generalSettings.add(getResources().getString(R.string.preference_FLASH_LIGHT_ON_DECODE_title)+";"+flashOnDecode);

            String beepOnDecode = sharedPreferences.getString("Swift_Decoder_Wedge_Beep_On_Decode",null);
            generalSettings.add(getResources().getString(R.string.preferences_BEEP_ON_DECODE_title)+";"+beepOnDecode);

            // The boolean picks the label: true shows the append text, and false or a missing key
            // shows the replace text.
            boolean fillMode = sharedPreferences.getBoolean("Swift_Decoder_Wedge_Fill_Mode_On_Decode", false);
            String fillModeValue =  fillMode ? getResources().getString(R.string.preferences_FILL_MODE_append):getResources().getString(R.string.preferences_FILL_MODE_replace);
            generalSettings.add(getResources().getString(R.string.preferences_FILL_MODE_ON_DECODE_title)+";"+fillModeValue);

            // A missing count is shown as 0.
            int batchCount = sharedPreferences.getInt("Swift_Decoder_Wedge_Batch_Count",0);
            generalSettings.add(getResources().getString(R.string.preferences_BATCH_COUNT_title)+";"+batchCount);

            boolean batchEnabled = sharedPreferences.getBoolean("Swift_Decoder_Wedge_Batch_Selection", false);
            // Shown raw as true or false.
            generalSettings.add(getResources().getString(R.string.preferences_BATCH_SELECTION_title)+";"+batchEnabled);

            String intelligentScanFilter = sharedPreferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter",null);
            generalSettings.add(getResources().getString(R.string.preferences_INTELLIGENT_SCAN_DECODE_title)+";"+intelligentScanFilter);

            // Names with no display label are dropped, so this group can be shorter than the
            // stored list.
            List<String> symbologiesNames = toDisplayNames(Arrays.asList(symbologiesSplit));

            // The localized group titles are the map keys; if both titles resolved to the same
            // text, this put would be replaced by the next one.
            groups.put(getResources().getString(R.string.symbologies),symbologiesNames);
            groups.put(getResources().getString(R.string.general_category_title),generalSettings);

            // A TreeMap orders keys by natural String order, so group order follows the localized
            // titles rather than insertion order. Only the key order is taken from it; the adapter
            // receives groups itself.
            Map<String, List<String>> sortedMap = new TreeMap<>(groups);
            groupNames = new ArrayList<>(sortedMap.keySet());
            adapter = new SettingsExpandableAdapter(this, groupNames, groups);
            listView.setAdapter(adapter);
            // The expand and collapse listeners only log; they change no state.
            listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    Log.i("ConfigurationDetails", "List Expanded.");
                }
            });

            listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                public void onGroupCollapse(int groupPosition) {
                    Log.i("ConfigurationDetails", "List Collapsed.");

                }
            });

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Log.i("ConfigurationDetails", "Click.");
                    // Returning false leaves the click unconsumed, so the list's own child-click
                    // handling still runs.
                    return false;
                }
            });
        }

        // getActionBar returns null when the window has no action bar, hence the check; the up
        // arrow it enables is handled by onNavigateUp.
        ActionBar actionBar = getActionBar();
        if( actionBar != null)
           actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Maps symbology constant names to display names; unknown names are skipped.
    private static List<String> toDisplayNames(List<String> symbologies)
    {
        // Output keeps input order and duplicates: "QR;CODE128;QR" gives "QR Code", "Code 128",
        // "QR Code".
        List<String> symbologiesNames = new ArrayList<>();

        for(String symbologiesName :symbologies)
        {
            String displayName = null;
            // A String switch compares with equals, so only exact, case-sensitive constant names
            // match; "qr" or a name with spaces falls to default.
            switch(symbologiesName) {
                case "CODABAR":
                    displayName = "Codabar";
                    break;
                case "CODE11":
                    displayName = "Code 11";
                    break;
                case "CODE39":
                    displayName = "Code 39";
                    break;
                case "CODE93":
                    displayName = "Code 93";
                    break;
                case "CODE128":
                    displayName = "Code 128";
                    break;
                case "C128_ISBT":
                    displayName = "Code 128 ISBT";
                    break;
                case "COUPON_CODE":
                    displayName = "Coupon Code";
                    break;
                case "EAN8":
                    displayName = "EAN - 8";
                    break;
                case "EAN8_2CHAR_ADDENDA":
                    displayName = "EAN - 8 2 Char Addenda";
                    break;
                case "EAN8_5CHAR_ADDENDA":
                    displayName = " EAN - 8 5 Char Addenda";
                    break;
                case "EAN13":
                    displayName = "EAN - 13";
                    break;
                case "EAN13_2CHAR_ADDENDA":
                    displayName = "EAN - 13 2 Char Addenda";
                    break;
                case "EAN13_5CHAR_ADDENDA":
                    displayName = "EAN - 13 5 Char";
                    break;
                case "EAN13_ISBN":
                    displayName = "EAN - 13 ISBN";
                    break;
                case "GS1_128":
                    displayName = "GS1 - 128";
                    break;
                case "HK25":
                    displayName = "Hong Kong 2 of 5";
                    break;
                case "IATA25":
                    displayName = "IATA 2 of 5 (2 bar)";
                    break;
                case "I25":
                    displayName = "Interleaved 2 of 5";
                    break;
                case "KOREA_POST":
                    displayName = "Korean Post";
                    break;
                case "M25":
                    displayName = "Matrix 2 of 5";
                    break;
                case "MSI":
                    displayName = "MSI";
                    break;
                case "RSS_14":
                    displayName = "GS1 Databar";
                    break;
                case "RSS_EXPANDED":
                    displayName = "GS1 Databar Expanded";
                    break;
                case "RSS_LIMITED":
                    displayName = "GS1 Databar Limited";
                    break;
                case "S25":
                    displayName = "Standard 2 of 5";
                    break;
                case "TELEPEN":
                    displayName = "Telephen";
                    break;
                case "TRIOPTIC":
                    displayName = "Trioptic";
                    break;
                case "UPCA":
                    displayName = "UPC - A";
                    break;
                case "UPCA_2CHAR_ADDENDA":
                    displayName = "UPC - A 2 Char Addenda";
                    break;
                case "UPCA_5CHAR_ADDENDA":
                    displayName = "UPC - A 5 Char Addenda";
                    break;
                case "UPCE0":
                    displayName = "UPC - E0";
                    break;
                case "UPCE1":
                    displayName = "UPC - E1";
                    break;
                case "UPCE_2CHAR_ADDENDA":
                    displayName = "UPC - E 2 Char Addenda";
                    break;
                case "UPCE_5CHAR_ADDENDA":
                    displayName = "UPC - E 5 Char Addenda";
                    break;
                case "UPCE_EXPAND":
                    displayName = "UPC - E Expanded";
                    break;
                case "CODABLOCK_F":
                    displayName = "Codablock";
                    break;
                case "COMPOSITE":
                    displayName = "GS1 Composite";
                    break;
                case "COMPOSITE_WITH_UPC":
                    displayName = "GS1 Composite with UPC";
                    break;
                case "MICROPDF":
                    displayName = "MicroPDF417";
                    break;
                case "PDF417":
                    displayName = "PDF417";
                    break;
                case "AZTEC":
                    displayName = "Aztec Code";
                    break;
                case "DATAMATRIX":
                    displayName = "Data Matrix";
                    break;
                case "DATAMATRIX_RECTANGLE":
                    displayName = "Data Matrix Rectangle";
                    break;
                case "DOT":
                    displayName = "DotCode";
                    break;
                case "HANXIN":
                    displayName = "Han Xin";
                    break;
                case "MAXICODE":
                    displayName = "Maxicode";
                    break;
                case "QR":
                    displayName = "QR Code";
                    break;
                case "GRIDMATRIX":
                    displayName = "Grid Matrix";
                    break;
                default:
                    break;
            }
            // This null check is what drops names that reached default, since displayName is set
            // only in a matching case.
            if(displayName != null) {
                symbologiesNames.add(displayName);
            }
        }

        return symbologiesNames;
    }

    @Override
    public boolean onNavigateUp() {
        // Returning true reports the up action as handled once the activity is finishing.
        finish();
        return true;
    }

    public void onStart() {
        super.onStart();
    }

    public void onBackPressed() {
        // Back closes the screen the same way up navigation does.
        finish();
    }

    @Override
    public void onClick(View v) {

    }
}
