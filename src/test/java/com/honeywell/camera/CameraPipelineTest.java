/*
 * Robolectric tests of the camera and decode path. Each test starts from a freshly prepared
 * decoder with the licence check bypassed and one plugin that logs every callback into seen. Tests
 * feed drawn preview frames, or a taken picture, and check what was logged and what the shadow
 * camera reports. The two nested shadows act only in tests that name them in @Config, and tearDown
 * resets the shared decoder, camera info and licence flag.
 */
package com.honeywell.camera;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.TestFrames;
import com.honeywell.plugins.SwiftPlugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraPipelineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Plugin callbacks in arrival order: the first result's data, "failed" for a frame without a
     * code, or "WIDTHxHEIGHT" for each image handed over.
     */
    private final List<String> seen = new ArrayList<>();
    private HSMDecoder decoder;
    private CameraPreviewLayer layer;

    /** Takes the JPEG the test made (ShadowCamera hands an empty one) and, as a camera does, stops
     * the preview and refuses a zoom past its maximum. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static so the test can set the bytes before takePicture hands them out, since the base
         * shadow's picture is empty.
         */
        static byte[] jpeg;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Checked before super is called, so a rejected zoom is never stored.
            if (parameters.getZoom() > parameters.getMaxZoom())
                throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Stops the preview as a real capture does, so the test can check that it is running
            // again afterwards.
            stopPreview();
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** A device with a front camera only, which another app holds while busy is set: Camera.open()
     * finds no back camera. */
    @Implements(Camera.class)
    public static class FrontOnlyCamera extends ShadowCamera {
        static boolean busy;

        @Implementation
        protected static Camera open() {
            return null;
        }

        @Implementation
        protected static Camera open(int id) {
            // Throws only while busy; otherwise opens the given id as the base shadow does.
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }
    }

    @Before
    public void setUp() {
        TestFrames.prepare(context);
        DecodeManager.setActivatedForTesting(true);
        decoder = HSMDecoder.getInstance(context);
        // The anonymous plugin turns each callback into one string, so a test can compare whole
        // sequences.
        decoder.registerPlugin(new SwiftPlugin(context) {
            @Override
            public void onDecode(HSMDecodeResult[] results) {
                seen.add(results[0].getBarcodeData());
            }

            @Override
            public void onDecodeFailed() {
                seen.add("failed");
            }

            @Override
            public void onImage(byte[] image, int width, int height) {
                seen.add(width + "x" + height);
            }
        });
        layer = new CameraPreviewLayer(context);
        layer.startScanning();
    }

    @After
    public void tearDown() {
        TestFrames.reset();
    }

    @Test
    public void previewFramesAreDecodedAndHandedToStartedPlugins() {
        TestFrames.feed(context, QR_CODE, "PREVIEW", 320, 240);
        TestFrames.feed(context);
        // A decoded frame gives its data and then its image; an empty frame gives "failed" and
        // then its image, both at 640x480.
        assertEquals(List.of("PREVIEW", "640x480", "failed", "640x480"), seen);
        assertEquals(640, decoder.getLastImage().getWidth());

        // A frame smaller than the preview size is refused with a toast, not decoded.
        shadowOf(decoder.getCamera()).invokePreviewCallback(new byte[100]);
        // A 640x480 NV21 frame needs 640*480*3/2 = 460800 bytes, so 100 bytes are refused and seen
        // keeps its four entries.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Preview Size Is Not Valid"));
        assertEquals(4, seen.size());

        // Stopped plugins get nothing.
        layer.stopScanning();
        TestFrames.feed(context, QR_CODE, "PREVIEW", 320, 240);
        assertEquals(4, seen.size());
    }

    /**
     * Native graphics mode makes Robolectric decode the JPEG's real pixels; PictureCamera supplies
     * that JPEG.
     */
    @Test
    @Config(shadows = PictureCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullResolutionDecodeDecodesTakenPicture() throws Exception {
        BufferedImage picture = new BufferedImage(TestFrames.W, TestFrames.H, BufferedImage.TYPE_INT_RGB);
        byte[] frame = TestFrames.frame(QR_CODE, "PICTURE", 320, 240);
        // Index i of the frame's luma plane maps to column i % 640 and row i / 640.
        for (int i = 0; i < TestFrames.W * TestFrames.H; i++)
            // A magenta code on green, red equal to blue whatever the byte order: darker only by
            // the weighted red, green and blue.
            picture.setRGB(i % TestFrames.W, i / TestFrames.W, frame[i] == 0 ? 0xff00ff : 0x00ff00);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        PictureCamera.jpeg = jpeg.toByteArray();

        FullResolutionDecode.scanBarcode(context);
        // The picture path gives only the decoded data, with no image-size or failure entry.
        assertEquals(List.of("PICTURE"), seen);
        assertTrue(shadowOf(decoder.getCamera()).isPreviewing());
    }

    @Test
    public void flashUsesOnWithoutTorchAndStaysOffWithoutFlash() {
        Camera.Parameters parameters = decoder.getCamera().getParameters();
        // Modes without torch, so turning the flash on falls back to "on".
        shadowOf(parameters).setSupportedFlashModes("on", "off");
        decoder.toggleFlash(true);
        assertTrue(decoder.isFlashToggled());
        assertEquals("on", parameters.getFlashMode());
        decoder.toggleFlash(false);
        assertFalse(decoder.isFlashToggled());
        assertEquals("off", parameters.getFlashMode());

        // With no flash modes, turning the flash on is ignored and the flag stays false.
        shadowOf(parameters).setSupportedFlashModes();
        decoder.toggleFlash(true);
        assertFalse(decoder.isFlashToggled());
    }

    @Test
    public void failedFramesRequestAutofocusEachCycle() {
        CameraManager manager = CameraManager.getInstance(context);
        manager.isAutoFocusSupported = true;
        // Three failed frames per cycle: the first and third feeds are failures 1 and 2, and the
        // found frame between them neither counts nor resets. The fourth feed is failure 3, which
        // requests autofocus.
        manager.setDecoderAttemptsPerAFCycle(3);
        try {
            TestFrames.feed(context);
            TestFrames.feed(context, QR_CODE, "FOUND", 320, 240);
            TestFrames.feed(context);
            assertFalse(shadowOf(decoder.getCamera()).hasRequestedAutoFocus());
            TestFrames.feed(context);
            assertTrue(shadowOf(decoder.getCamera()).hasRequestedAutoFocus());
        } finally {
            // Restored in finally so the changed count ends with this test even when an assertion
            // fails.
            manager.setDecoderAttemptsPerAFCycle(8);
        }
    }

    @Test
    public void switchesToTheFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        CameraManager manager = CameraManager.getInstance(context);
        // The first switch is made while stopped, and startScanning then opens id 1.
        layer.stopScanning();
        manager.switchToFrontFacingCamera(true);
        layer.startScanning();
        assertTrue(manager.usingFrontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        TestFrames.feed(context, QR_CODE, "FRONT", 320, 240);
        assertEquals("FRONT", seen.get(0));

        // Switched back while the preview runs: the reopened camera previews too.
        manager.switchToFrontFacingCamera(false);
        manager.startPreview();
        TestFrames.feed(context, QR_CODE, "REAR", 320, 240);
        // Uses contains because the front frame's entries are still in seen.
        assertTrue(seen.contains("REAR"));
    }

    @Test
    @Config(shadows = FrontOnlyCamera.class)
    public void busyCameraIsOpenedOnceFree() {
        // Drops the camera that setUp opened and leaves only a front camera at id 0, so the next
        // getInstance opens it afresh.
        layer.stopScanning();
        HSMDecoder.disposeInstance();
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        FrontOnlyCamera.busy = true;
        // Created while the camera is busy, so the open fails and the manager is left without a
        // camera instead of throwing.
        CameraManager manager = CameraManager.getInstance(context);
        assertFalse(manager.isCameraOpen());
        FrontOnlyCamera.busy = false;
        manager.openCamera();
        assertTrue(manager.isCameraOpen());
        assertTrue(manager.getCamera() != null);
    }
}
