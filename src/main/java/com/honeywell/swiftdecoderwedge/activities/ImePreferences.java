/*
 * Shows a preference screen that opens SettingsFragment directly, with no header list. It does
 * this by overriding getIntent, which PreferenceActivity reads when it starts. isValidFragment
 * limits which fragments may load to names that ClassFilter accepts. When the screen is launched
 * with the main action, it also starts SettingsActivity.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.honeywell.swiftdecoderwedge.utils.adapters.ClassFilter;
import com.honeywell.swiftdecoderwedge.utils.adapters.SettingsFragment;

/**
 * This class will handle customized Ime preferences in a fragment.
 * */
public class ImePreferences extends PreferenceActivity {

    private static final String fragmentClassName = SettingsFragment.class.getName();

    @Override
    public Intent getIntent() {
        // Copies the launch intent and adds the extras to the copy, so every call returns an
        // intent that names the settings fragment and hides headers.
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, fragmentClassName);
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A fragment name that ClassFilter does not accept is refused by PreferenceActivity.
        return ClassFilter.isRegistered(fragmentName);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent mIntent = getIntent();
        final String action = mIntent.getAction();

        // getIntent returns the modified copy, and the copy keeps the original action.
        if (mIntent.getAction() != null && action.equals(Intent.ACTION_MAIN)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } else {
            Log.e("Settings", "err!");
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("Settings", "--------- Back ---------");
        super.onBackPressed();
    }
}
