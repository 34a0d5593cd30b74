package com.honeywell.swiftdecoderwedge.utils.setup;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Puts a setup step's icon beside the text of its button.
 */
public final class StepIconHelper {

    private StepIconHelper() {
    }

    /**
     * The icon is drawn at its intrinsic size left of the text.
     */
    public static void setStepIcon(TextView textView, Drawable icon) {
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
