/*
 * Takes a full-resolution still picture with the shared camera and decodes barcodes from it,
 * rather than from preview frames. scanBarcode stores the context, caps the zoom and calls
 * takePicture with only the JPEG callback. That callback turns the JPEG into one luminance byte
 * per pixel, decodes it through DecodeManager, reports the outcome to PluginManager and restarts
 * the preview. The state lives in static fields, so scanBarcode must set the context before the
 * callback runs.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageUtils;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class FullResolutionDecode {
    /**
     * Shared by the static callbacks, which run later on the camera's schedule; scanBarcode sets
     * it before each picture.
     */
    static Context context = null;
    static byte callbackBuffer[] = new byte[5038848];
    static Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Toast.makeText(FullResolutionDecode.context, "On RAW length = " + (data == null? "null" : data.length), Toast.LENGTH_SHORT).show();
            HSMDecodeResult[] result = DecodeManager.getInstance(context).decode(callbackBuffer, 2528, 1856);
            if (result.length > 0)
                PluginManager.onDecode(result);
            else
                PluginManager.onDecodeFailed();

            CameraManager.getInstance(context).startPreview();
        }
    };

    static Camera.PictureCallback myPictureCallback_JPG  = new Camera.PictureCallback() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onPictureTaken(byte[] data, Camera camera) {

            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Toast.makeText(context, "On BMP length = " + (bitmap.getByteCount() + " " + bitmap.getWidth() + "," + bitmap.getHeight()), Toast.LENGTH_LONG).show();
            // Sized to the bitmap's byte count, so the heap buffer's backing array, returned by
            // array(), holds every pixel exactly once.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(byteBuffer);
            byte[] rgb = byteBuffer.array();
            // One byte per pixel, e.g. 2000 by 1500 pixels gives 3,000,000 bytes.
            byte[] y = new byte[bitmap.getWidth() * bitmap.getHeight()];
            // Convert the 4-byte pixels, laid out R, G, B, A, to one weighted luminance byte each
            for(int i=0, j=0; i < y.length; i++,j+=4){
                // The & 0xff reads each signed byte as 0 to 255, so a channel byte of -1 counts as
                // 255. Pure red (255, 0, 0) gives 0.2126 × 255 ≈ 54.2, which truncates to 54.
                y[i] = (byte)(0.2126 * (rgb[j] & 0xff) + 0.7152 * (rgb[j+1] & 0xff) + 0.0722 * (rgb[j+2] & 0xff));
            }

            ImageUtils.SaveRawImage("rawBMP.bmp", y);

            // The bitmap's own width and height are passed, since the luminance array has no
            // stride or padding.
            HSMDecodeResult[] result = DecodeManager.getInstance(context).decode(y, bitmap.getWidth(), bitmap.getHeight());
            // An empty result array counts as a failed decode.
            if (result.length > 0)
                PluginManager.onDecode(result);
            else
                PluginManager.onDecodeFailed();

            // takePicture stopped the preview while the manager still counts it as running, so the
            // manager stops it too before starting it again.
            CameraManager.getInstance(context).stopPreview();
            CameraManager.getInstance(context).startPreview();
        }
    };

    /**
     * Works on the camera held by CameraManager, which must already be open.
     */
    public static void scanBarcode(Context context){
        FullResolutionDecode.context = context;
        // getParameters hands back a copy, so the zoom only takes effect when setParameters
        // applies it.
        Camera.Parameters para = CameraManager.getInstance(context).getCamera().getParameters();
        // setParameters rejects a zoom index outside 0 to the camera's maximum zoom, so the zoom
        // is capped there, and left alone on a camera without zoom.
        if (para.isZoomSupported())
            para.setZoom(Math.min(15, para.getMaxZoom()));
        CameraManager.getInstance(context).getCamera().setParameters(para);
        CameraManager.getInstance(context).getCamera().addCallbackBuffer(callbackBuffer);
        // Shutter and raw callbacks are null, so the JPEG callback is the only one that runs.
        CameraManager.getInstance(context).getCamera().takePicture(null, null, myPictureCallback_JPG);
    };
}
