/*
 * Holds what InputMethodFragment needs for its subtype entry and writes it into that preference.
 * The fragment fills the package-private fields. updatePreference sets the title from a resource
 * id or text, the summary as a comma-separated list of enabled subtype names, and the icon from a
 * resource id or drawable.
 */
package com.honeywell.swiftdecoderwedge.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

public final class PreferenceState {
    public int summaryResId;

    InputMethodManager inputMethodManager;

    public int titleResId;

    CharSequence titleText;

    private int iconResId;

    private Drawable icon;

    InputMethodInfo inputMethodInfo;

    Context context;

    Preference preference;

    private static String enabledSubtypeNames(final Context context, final InputMethodManager inputMethodManager,
                                              final InputMethodInfo inputMethodInfo) {
        // Any missing input gives null, which updatePreference treats as empty, leaving the
        // summary unchanged.
        if (context == null || inputMethodManager == null || inputMethodInfo == null) {
            return null;
        }

        // The true argument also includes subtypes that are enabled implicitly.
        final List<InputMethodSubtype> subtypes = inputMethodManager.getEnabledInputMethodSubtypeList(inputMethodInfo, true);
        final StringBuilder sb = new StringBuilder();
        for (int j = 0, N = subtypes.size(); j < N; j++) {
            final InputMethodSubtype subtype = subtypes.get(j);
            // A separator goes before every name but the first, giving for example "English,
            // French".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(subtype.getDisplayName(context, inputMethodInfo.getPackageName(),
                    inputMethodInfo.getServiceInfo().applicationInfo));
        }
        return sb.toString();
    }

    PreferenceState() {
    }

    public void updatePreference() {
        // No entry was created, so there is nothing to update.
        if (preference == null) {
            return;
        }
        // A nonzero resource id wins over titleText; when both are unset, the existing title is
        // kept, not cleared.
        if (titleResId != 0) {
            preference.setTitle(titleResId);
        } else if (!TextUtils.isEmpty(titleText)) {
            preference.setTitle(titleText);
        }
        final String summary = enabledSubtypeNames(context, inputMethodManager, inputMethodInfo);
        if (!TextUtils.isEmpty(summary)) {
            preference.setSummary(summary);
        }
        // A nonzero icon resource wins over the drawable; with neither set, the icon is left as it
        // is.
        if (iconResId != 0) {
            preference.setIcon(iconResId);
        } else if (icon != null) {
            preference.setIcon(icon);
        }
    }
}
