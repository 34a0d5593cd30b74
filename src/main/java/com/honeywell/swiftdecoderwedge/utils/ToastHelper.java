/*
 * Shows a toast built from a custom layout, styled by message type. show inflates the layout and
 * lets applyToastStyle choose the background drawable and title string for the type. It then sets
 * the message text and places the toast full width at the bottom of the screen. The context given
 * to the constructor supplies resources, the inflater and the Toast.
 */
package com.honeywell.swiftdecoderwedge.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.R;

public final class ToastHelper {
    private final Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    /**
     * Compares messageType against the MessageType constants; the background goes on the layout's
     * custom_toast view and the title on its title view.
     */
    private void applyToastStyle(View layout, TextView textView, int messageType) {
        String title;
        if (messageType == MessageType.SUCCESS) {
            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_success_toast_background));
            title = context.getResources().getString(R.string.toast_success_title);
        } else if (messageType == MessageType.IMPORTANT) {
            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_important_toast_background));
            title = context.getResources().getString(R.string.toast_important_title);
        } else if (messageType == MessageType.CRITICAL) {
            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_critical_toast_background));
            title = context.getResources().getString(R.string.toast_critical_title);
        } else {
            // INFO and any other type use the info style
            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_info_toast_background));
            title = context.getResources().getString(R.string.toast_info_title);
        }

        textView.setText(title);
    }

    public void show(String message, int duration, int messageType) {
        // The duration goes straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast toast = new Toast(context);
        toast.setDuration(duration);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so any layout parameters on the root element are not applied.
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        applyToastStyle(layout.findViewById(R.id.custom_toast), (TextView) layout.findViewById(R.id.customToastTitle), messageType);

        TextView text = (TextView) layout.findViewById(R.id.customToastText);
        text.setText(message);

        toast.setView(layout);
        // FILL_HORIZONTAL stretches the toast across the screen width; the zero offsets keep it
        // against the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }
}
