/*
 * Base preference screen that adds an entry opening the system subtype settings for this app's
 * input method, but only when that method has more than one subtype. onCreate builds an empty
 * preference screen and finds the first installed input method whose package matches this app. It
 * stores the context, manager and method info in the shared PreferenceState. The state's title
 * fields set both the entry's title and the title passed to the settings screen; updatePreference
 * refreshes the title, summary and icon on creation and on each onResume.
 */
package com.honeywell.swiftdecoderwedge.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public abstract class InputMethodFragment extends PreferenceFragment {

    /**
     * Subclasses reach the state through this field and can set its title before the entry is
     * drawn.
     */
    protected final PreferenceState state = new PreferenceState();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context activity = getActivity();
        // Replaces any screen with a new empty one, so the subtype entry is the only preference
        // this class adds.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(activity));
        final PreferenceScreen preferences = getPreferenceScreen();

        state.context = activity;
        state.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // This lists all installed input methods; the loop keeps the first one from this package.
        final List<InputMethodInfo> inputMethods = state.inputMethodManager.getInputMethodList();
        InputMethodInfo inputMethodInfo = null;
        for (int i = 0; i < inputMethods.size(); i++) {
            if (inputMethods.get(i).getPackageName().equals(activity.getPackageName())) {
                inputMethodInfo = inputMethods.get(i);
                break;
            }
        }
        state.inputMethodInfo = inputMethodInfo;

        // With no matching method or a single subtype, no entry is made; state.preference stays
        // null and updatePreference does nothing.
        if (state.inputMethodInfo != null
                && state.inputMethodInfo.getSubtypeCount() > 1) {

            state.preference = new Preference(activity);
            state.preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    CharSequence title;
                    // The title is chosen at click time, so the resource id, when nonzero, wins
                    // over titleText even if either is set after onCreate.
                    if (state.titleResId != 0) {
                        title = activity.getString(state.titleResId);
                    } else {
                        title = state.titleText;
                    }

                    final Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_INPUT_METHOD_ID, state.inputMethodInfo.getId());
                    // The title extra is left out when the title is null or empty.
                    if (!TextUtils.isEmpty(title)) {
                        intent.putExtra(Intent.EXTRA_TITLE, title);
                    }
                    // Starts the settings screen in a new task, resetting that task if needed and
                    // clearing activities above it instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);

                    return true;
                }
            });
            preferences.addPreference(state.preference);
            state.updatePreference();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summary on return, since subtypes may have been enabled or disabled in
        // system settings meanwhile.
        state.updatePreference();
    }
}
