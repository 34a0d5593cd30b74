/*
 * Starts FloatingWidgetService once the device finishes booting, but only when the saved input
 * method setting includes SCAN_BUTTON.
 */
package com.honeywell.swiftdecoderwedge.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

public class MyBootBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context!=null && intent!=null)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences",Context.MODE_PRIVATE);

            String inputMethod = sharedPreferences.getString("Swift_Decoder_Wedge_Input_Method",null);

            boolean hasInputMethod = false;

            // The setting is split on semicolons and the parts are searched for SCAN_BUTTON. A
            // missing setting leaves hasInputMethod false, so nothing starts.
            if (inputMethod != null)
                hasInputMethod = ScannerConfig.containsString(inputMethod.split(";"),"SCAN_BUTTON");

            if (hasInputMethod) {
                if (intent.getAction()!=null)
                {
                    // Any other action reaching this receiver is ignored.
                    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                        Intent i = new Intent(context,FloatingWidgetService.class);

                        context.startService(i);


                    }
                }
            }
        }
    }
}
