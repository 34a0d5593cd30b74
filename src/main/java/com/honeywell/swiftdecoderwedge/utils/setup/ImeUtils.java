package com.honeywell.swiftdecoderwedge.utils.setup;

import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Looks up this app's input method and its state in the system input method settings.
 */
public final class ImeUtils {

    private ImeUtils() {
    }

    /**
     * Returns the first installed input method of the given package, or null when it has none.
     */
    public static InputMethodInfo findImeInfo(String packageName, InputMethodManager inputMethodManager) {
        final List<InputMethodInfo> inputMethods = inputMethodManager.getInputMethodList();
        for (InputMethodInfo inputMethod : inputMethods) {
            if (inputMethod.getPackageName().equals(packageName)) {
                return inputMethod;
            }
        }
        return null;
    }

    /**
     * True when one of the enabled input methods belongs to this app.
     */
    public static boolean isImeEnabled(Context context, InputMethodManager inputMethodManager) {
        final String packageName = context.getPackageName();
        for (InputMethodInfo inputMethod : inputMethodManager.getEnabledInputMethodList()) {
            if (inputMethod.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the default input method is this app's input method.
     */
    public static boolean isImeCurrent(Context context, InputMethodManager inputMethodManager) {
        final InputMethodInfo imeInfo = findImeInfo(context.getPackageName(), inputMethodManager);
        if (imeInfo == null) {
            return false;
        }
        final String currentIme = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return imeInfo.getId().equals(currentIme);
    }
}
