/*
 * Robolectric test that the camera preview screen hosts a plugin registered on the decoder inside
 * its decode component, and finishes on the first decoded frame.
 */
package com.honeywell.camera;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.TestFrames;
import com.honeywell.swiftdecoderwedge.plugin.DefaultDecodePlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HSMCameraPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in the test; tearDown drives it through pause, stop and destroy before resetting the
     * shared decoder state.
     */
    private ActivityController<HSMCameraPreview> screen;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        TestFrames.reset();
    }

    @Test
    public void showsRegisteredPluginAndClosesOnFirstResult() {
        TestFrames.prepare(context);
        DecodeManager.setActivatedForTesting(true);
        DefaultDecodePlugin plugin = new DefaultDecodePlugin(context);
        HSMDecoder.getInstance(context).registerPlugin(plugin);
        // The plugin is registered before setup, and setup places it under the screen's
        // HSMDecodeComponent.
        screen = Robolectric.buildActivity(HSMCameraPreview.class).setup();
        HSMCameraPreview preview = screen.get();
        assertTrue(plugin.getParent() instanceof HSMDecodeComponent);

        // An empty frame is a failed decode, which does not close the screen.
        TestFrames.feed(context);
        assertFalse(preview.isFinishing());

        TestFrames.feed(context, QR_CODE, "FIRST", 320, 240);
        // The first decoded frame both finishes the screen and stops the camera preview.
        assertTrue(preview.isFinishing());
        assertFalse(shadowOf(HSMDecoder.getInstance(context).getCamera()).isPreviewing());
    }
}
