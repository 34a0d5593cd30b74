package com.honeywell.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.swiftdecoderwedge.plugin.CustomDecodeResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowCamera;

/** Test-only helpers of the decoder tests: camera, frames drawn by ZXing's writer, touches, results. */
public final class TestFrames {
    public static final int W = 640, H = 480;

    /** Adds the back camera and puts back what other tests may have changed: a new camera manager,
     * decoding on, QR enabled, no window. Call before the decoder or a screen is made. */
    public static void prepare(Context context) {
        HSMDecoder.disposeInstance();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        DecodeManager decoder = DecodeManager.getInstance(context);
        decoder.enableDecoding(true);
        decoder.enableSymbology(Symbology.QR);
        decoder.setWindowMode(WindowMode.OFF);
    }

    /** For @After: the licence check back in force, the decoder and its camera gone. */
    public static void reset() {
        DecodeManager.setActivatedForTesting(false);
        HSMDecoder.disposeInstance();
        ShadowCamera.clearCameraInfo();
    }

    /** A white 640x480 NV21 frame with a barcode per (format, text, centre x, centre y) given in turn. */
    public static byte[] frame(Object... codes) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        try {
            for (int i = 0; i < codes.length; i += 4) {
                boolean qr = codes[i] == BarcodeFormat.QR_CODE;
                BitMatrix m = new MultiFormatWriter().encode((String) codes[i + 1], (BarcodeFormat) codes[i], qr ? 90 : 240, qr ? 90 : 80);
                int x0 = (Integer) codes[i + 2] - m.getWidth() / 2, y0 = (Integer) codes[i + 3] - m.getHeight() / 2;
                for (int y = 0; y < m.getHeight(); y++)
                    for (int x = 0; x < m.getWidth(); x++)
                        if (m.get(x, y)) nv21[(y0 + y) * W + x0 + x] = 0;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return nv21;
    }

    /** Hands the decoder's camera a preview frame holding these barcodes (see frame). */
    public static void feed(Context context, Object... codes) {
        shadowOf(HSMDecoder.getInstance(context).getCamera()).invokePreviewCallback(frame(codes));
    }

    /** A configuration as ScannerConfig.saveConfig reads it: QR only, flash and beep off, no filter. */
    public static JSONObject config(String scanMode) throws JSONException {
        return new JSONObject().put("append", false).put("batchCount", 1).put("batchSelection", false)
                .put("beep", "OFF").put("description", "").put("flashlight", "OFF").put("intelligentScan", false)
                .put("name", "Test").put("scanMode", scanMode).put("symbologies", new JSONArray().put("QR"))
                .put("inputMethods", new JSONArray()).put("id", 1);
    }

    /** Draws the view once: the windowing plugins make their window then. */
    public static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch-down with a finger at each (x, y) given in turn. */
    public static boolean touch(View view, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Records the data of each delivery, through either listener interface. */
    public static class Results implements DecodeResultListener, CustomDecodeResultListener {
        public final List<List<String>> deliveries = new ArrayList<>();

        @Override
        public void onHSMDecodeResult(HSMDecodeResult[] results) {
            onResults(results);
        }

        @Override
        public void onResults(HSMDecodeResult[] results) {
            List<String> data = new ArrayList<>();
            for (HSMDecodeResult r : results) data.add(r.getBarcodeData());
            deliveries.add(data);
        }
    }
}
