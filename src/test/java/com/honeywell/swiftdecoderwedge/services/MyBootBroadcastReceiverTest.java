/*
 * A broadcast receiver is checked to start the floating button service after boot only when the
 * stored input methods include the scan button. Each call to the helper stores a value, sends
 * BOOT_COMPLETED to this package, idles the looper, and takes the next started service, or null if
 * there is none.
 */
package com.honeywell.swiftdecoderwedge.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBootBroadcastReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Intent boot(String inputMethods) {
        context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0).edit()
                .putString("Swift_Decoder_Wedge_Input_Method", inputMethods).apply();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(getMainLooper()).idle();
        // Taking the started service removes it from the queue, so each boot in one test is
        // checked on its own.
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void bootStartsFloatingButtonOnlyWhenScanButtonConfigured() {
        assertNull(boot(null));
        assertNull(boot("KEYBOARD"));
        // The stored value lists several methods separated by semicolons. The service starts only
        // when SCAN_BUTTON is among them.
        Intent started = boot("KEYBOARD;SCAN_BUTTON");
        assertEquals(FloatingWidgetService.class.getName(), started.getComponent().getClassName());
    }
}
