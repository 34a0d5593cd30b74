package com.honeywell.plugins.decode;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.TestFrames;
import com.honeywell.barcode.WindowMode;
import com.honeywell.camera.CameraPreviewLayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view is 480x640, so the preview image (640x480, turned a quarter) maps onto it one to one:
 * image (x, y) shows at view (480 - y, x). The default window is view (120, 160)-(360, 480). */
@RunWith(RobolectricTestRunner.class)
public class WindowingPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> delivered = new ArrayList<>();
    private final List<BarcodeBounds> bounds = new ArrayList<>();
    private WindowingPlugin plugin;

    @Before
    public void setUp() {
        TestFrames.prepare(context);
        DecodeManager.setActivatedForTesting(true);
        plugin = new WindowingPlugin(context);
        plugin.addResultListener((DecodeResultListener) results -> {
            delivered.add(results[0].getBarcodeData());
            bounds.add(results[0].getBarcodeBounds());
        });
        HSMDecoder.getInstance(context).registerPlugin(plugin);
        plugin.layout(0, 0, 480, 640);
    }

    @After
    public void tearDown() {
        TestFrames.reset();
    }

    private void start() {
        new CameraPreviewLayer(context).startScanning();
        TestFrames.draw(plugin);
    }

    /** Barcodes at image (530, 240), right of the default window, and (100, 240), left of it. */
    private void feed() {
        TestFrames.feed(context, QR_CODE, "RIGHT", 530, 240, QR_CODE, "LEFT", 100, 240);
    }

    @Test
    public void touchNearCentreMovesWindowAndDecoderFollows() {
        start();
        feed();
        assertTrue(delivered.isEmpty());

        // 80 px down the view is 80 px right in the image: the window now takes in RIGHT.
        assertTrue(TestFrames.touch(plugin, 240, 400));
        assertEquals(new Rect(120, 240, 360, 560), plugin.getWindowRect());
        feed();
        assertEquals(List.of("RIGHT"), delivered);
    }

    @Test
    public void twoFingersResizeWindowAndWindowingGivesBoundsInWholeImage() {
        plugin.setWindowMode(WindowMode.WINDOWING);
        start();
        assertTrue(TestFrames.touch(plugin, 0, 0, 480, 200));
        assertEquals(new Rect(0, 0, 480, 200), plugin.getWindowRect());
        feed();
        assertEquals(List.of("LEFT"), delivered);
        Point topLeft = bounds.get(0).getTopLeft(), bottomRight = bounds.get(0).getBottomRight();
        assertEquals(100, (topLeft.x + bottomRight.x) / 2, 8);
        assertEquals(240, (topLeft.y + bottomRight.y) / 2, 8);
    }
}
