/*
 * Opens the decode screen with the soft-keyboard service created and feeds it camera frames drawn
 * by TestFrames. Whether a barcode got through is judged by the stored scan count, the last scan
 * time and the screen finishing. setUp stores a DEFAULT configuration before each test, and
 * tearDown takes the screen and service down and resets the frames. Every test must call open,
 * since tearDown uses the controller it sets.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static android.os.Looper.getMainLooper;
import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.TestFrames;
import com.honeywell.license.ActivationManager;
import com.honeywell.plugins.PluginManager;
import com.honeywell.swiftdecoderwedge.plugin.DefaultDecodePlugin;
import com.honeywell.swiftdecoderwedge.services.SoftKeyboard;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DecodeComponentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<DecodeComponentActivity> screen;
    private ServiceController<SoftKeyboard> keyboard;

    @Before
    public void setUp() throws Exception {
        TestFrames.prepare(context);
        ScannerConfig.saveConfig(context, TestFrames.config("DEFAULT"));
        keyboard = Robolectric.buildService(SoftKeyboard.class).create();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        keyboard.destroy();
        TestFrames.reset();
    }

    private DecodeComponentActivity open() {
        Intent intent = new Intent(context, DecodeComponentActivity.class)
                .putExtra("serviceName", "SoftKeyboard").putExtra("license", "KEY");
        screen = Robolectric.buildActivity(DecodeComponentActivity.class, intent).setup();
        return screen.get();
    }

    private void feed(Object... codes) {
        TestFrames.feed(context, codes);
        // Idling the main looper runs whatever the decoder posted, so the count and finishing
        // checks that follow see the frame's effect.
        shadowOf(getMainLooper()).idle();
    }

    private int scanCount() {
        // 0 means no scan has been recorded, being the default for a missing key.
        return context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0).getInt("Swift_Decoder_Wedge_Last_Scan_Count", 0);
    }

    @Test
    public void configuredBarcodeReachesKeyboardWhoseBroadcastClosesScreen() {
        DecodeManager.setActivatedForTesting(true);
        DecodeComponentActivity activity = open();
        assertTrue(PluginManager.getPlugins().get(0) instanceof DefaultDecodePlugin);

        feed(CODE_128, "NOT-CONFIGURED", 320, 240);
        assertEquals(0, scanCount());
        assertFalse(activity.isFinishing());

        // The scan time is stored in UTC, as its 'Z' says, whatever the device's zone.
        TimeZone zone = TimeZone.getDefault();
        // At GMT+05:00, a local time mislabelled with 'Z' would be five hours off and fail the
        // two-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            feed(QR_CODE, "QR-1", 320, 240);
        } finally {
            // The default zone is restored in finally so that a failing feed cannot leak it into
            // other tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(1, scanCount());
        assertTrue(activity.isFinishing());
        Instant scanned = Instant.parse(context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0)
                .getString("Swift_Decoder_Wedge_Last_Scan", null));
        // The parsed time must lie within two minutes of now, either side, to allow for the test's
        // own run time.
        assertTrue(Math.abs(Duration.between(scanned, Instant.now()).toMinutes()) < 2);
    }

    @Test
    public void unknownScanModeScansAsDefault() throws Exception {
        DecodeManager.setActivatedForTesting(true);
        // Overwrites setUp's DEFAULT configuration with a scan mode the app does not know; the QR
        // frame is still counted and the screen closes.
        ScannerConfig.saveConfig(context, TestFrames.config("PANORAMA"));
        DecodeComponentActivity activity = open();
        feed(QR_CODE, "QR-1", 320, 240);
        assertEquals(1, scanCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenWithoutStoredConfigurationOpensAndCloses() {
        // With the preferences empty there is no stored configuration; the screen must still open
        // without finishing.
        context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0).edit().clear().commit();
        assertFalse(open().isFinishing());
    }

    @Test
    public void notActivatedRefusesLicenceAndDecodesNothing() {
        // setActivatedForTesting is not called here, so activation with the licence string fails
        // and leaves an error text.
        DecodeComponentActivity activity = open();
        assertFalse(ActivationManager.isActivated(activity));
        assertFalse(ActivationManager.getLastErrorString(activity).isEmpty());

        feed(QR_CODE, "QR-1", 320, 240);
        assertEquals(0, scanCount());
        assertFalse(activity.isFinishing());
    }
}
