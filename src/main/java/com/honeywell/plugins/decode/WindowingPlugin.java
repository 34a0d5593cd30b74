/*
 * Draws an adjustable decode window over the camera view and keeps the decoder's scan region in
 * step with it. The window is a screen-space Rect that is created on the first draw or supplied by
 * setWindow, and it is reshaped by one- or two-finger touches. After every change, SetDecodeWindow
 * maps its corners into camera-preview pixels and passes the result to the decoder as whole
 * percentages. In WINDOWING mode, decoded barcode bounds arrive relative to that window, so
 * onDecode shifts them back into full-image coordinates before listeners receive them. onStart
 * applies the stored window mode and onStop turns windowing off.
 */
package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;

public class WindowingPlugin extends DecodeBasePlugin {

    /**
     * Aimer size in pixels, recomputed from the view size on each draw and size change.
     */
    private int aimerSize;
    private Paint paintBlack;
    private Paint paintRed,paintFrame ;
    private Paint paintAlpha;
    /**
     * rect is the decode window in view coordinates and stays null until the first draw or a
     * setWindow call. top, left, right and bottom are reused each draw for the four shaded bands
     * around it.
     */
    private Rect rect, top, left, right, bottom;
    /**
     * Last known view size, used for screen-to-image conversion and for clamping window moves.
     */
    private int viewWidth = 0, viewHeight = 0;
    private HSMDecoder decoder;
    /**
     * Only pushed to the decoder in onStart, so changing it through setWindowMode has no effect
     * until the next start.
     */
    private WindowMode mode = WindowMode.CENTERING;
    private Boolean touchResizingEnabled = true;
    private Context appContext;

    public WindowingPlugin(Context context) {
        super(context);

        appContext = context;

        paintBlack = new Paint();
        paintBlack.setStyle(Paint.Style.STROKE);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStrokeWidth(5f);
        // A SOLID blur keeps the stroke opaque and adds a soft halo outside it, so the frame
        // outline stands out on any background.
        BlurMaskFilter bmf = new BlurMaskFilter(7f, BlurMaskFilter.Blur.SOLID);
        paintBlack.setMaskFilter(bmf);
        Typeface sans = Typeface.create("Arial", Typeface.NORMAL);
        paintRed = new Paint();
        paintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRed.setColor(Color.argb(255, 238, 49, 36));
        paintRed.setStrokeWidth(3f);
        paintRed.setTextSize(30f);
        paintRed.setTypeface(sans);

        paintFrame = new Paint();
        paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFrame.setColor(Color.argb(255, 238, 49, 36));
        paintFrame.setStrokeWidth(3f);
        paintFrame.setTextSize(30f);
        paintFrame.setTypeface(sans);

        // Paint starts black, so alpha 100 gives the translucent dark shade drawn outside the
        // window.
        paintAlpha = new Paint();
        paintAlpha.setAlpha(100);

        top = new Rect();
        bottom = new Rect();
        left = new Rect();
        right = new Rect();

        // do not show the center aimer by default for windowing.
        hideAimer = true;

        // set a unique default overlay text
        setText("Place barcode at least partially within box");

        decoder = HSMDecoder.getInstance(appContext);
    }

    private void NotifyListeners(final HSMDecodeResult[] results) {

        // finish() runs before any listener is called. Each listener is cast to
        // DecodeResultListener, so a listener of another type throws, and onDecode's catch logs
        // it.
        finish();

        for (PluginResultListener resultListener : getResultListeners()) {
            final DecodeResultListener listener = (DecodeResultListener) resultListener;
            listener.onHSMDecodeResult(results);
        }
    }

    /**
     * Returns early when there is no decoder or no window yet, which is why onDraw calls it again
     * once it has created the default rect.
     */
    private void SetDecodeWindow() {
        if (decoder == null || rect == null)
            return;

        // Calculate the decode window in percentages
        int orientation = SwiftPluginHelper.getScreenRotation(appContext);
        // The conversion target is the camera preview size, not the view size, because the decoder
        // works on preview frames.
        Camera.Size cameraSize = decoder.getCamera().getParameters().getPreviewSize();

        // translate draw points to image points, based off image size (vs screen size/zoom)
        Point topLeft = new Point(rect.left, rect.top);
        Point topRight = new Point(rect.right,rect.top);
        Point bottomRight = new Point(rect.right,rect.bottom);
        Point bottomLeft = new Point(rect.left,rect.bottom);
        // All four corners are converted because a rotated screen can swap axes. The min/max below
        // then rebuilds an axis-aligned box in image space, whatever the rotation.
        Point correctedTopLeft = SwiftPluginHelper.convertScreenToImage( topLeft, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
        Point correctedTopRight = SwiftPluginHelper.convertScreenToImage( topRight, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
        Point correctedBottomRight = SwiftPluginHelper.convertScreenToImage( bottomRight, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
        Point correctedBottomLeft = SwiftPluginHelper.convertScreenToImage( bottomLeft, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
        int left = Math.min(correctedTopLeft.x, Math.min(correctedTopRight.x, Math.min(correctedBottomRight.x, correctedBottomLeft.x)));
        int right = Math.max(correctedTopLeft.x, Math.max(correctedTopRight.x, Math.max(correctedBottomRight.x, correctedBottomLeft.x)));
        int top = Math.min(correctedTopLeft.y, Math.min(correctedTopRight.y, Math.min(correctedBottomRight.y, correctedBottomLeft.y)));
        int bottom = Math.max(correctedTopLeft.y, Math.max(correctedTopRight.y, Math.max(correctedBottomRight.y, correctedBottomLeft.y)));
        // The cast truncates toward zero. For example, on a 1280x720 preview, image x 320 gives
        // 320/1280*100 = 25, and image x 330 also gives 25.
        int windowLeft = (int) ((float) left / cameraSize.width * 100);
        int windowRight = (int) ((float) right / cameraSize.width * 100);
        int windowTop = (int) ((float) top / cameraSize.height * 100);
        int windowBottom = (int) ((float) bottom / cameraSize.height * 100);

        // Set the decode window in percentages
        if (windowRight > windowLeft && windowBottom > windowTop) {
            // A window that collapses to zero width or height after truncation is not sent, and
            // the decoder keeps whatever window it already had.
            decoder.setWindow(windowLeft, windowRight, windowTop, windowBottom);
        }
    }

    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // For example, a 1080x1920 view gives aimerSize 1080/11 = 98 and text size 1080/30 = 36.
        // The division is done in integers before the value becomes a float.
        aimerSize = Math.min(height, width) / 11;
        paintRed.setTextSize(Math.min(height, width) / 30);
    }

    private boolean isMin(double a, double b, double c, double d, double e) {
        // The test is exact equality with the minimum, so on a tie every tied value passes. The
        // if-chain in onTouchEvent then picks the first tied branch, so the centre is checked
        // before the corners.
        return a == Math.min(a, Math.min(b, Math.min(c, Math.min(d, e))));
    }

    public void enableTouchResizing(Boolean enable) {
        this.touchResizingEnabled = enable;
    }

    /**
     * Returns the live Rect, not a copy, so later touch edits are visible through it. It is null
     * before the first draw.
     */
    public Rect getWindowRect() {
        return rect;
    }

    public WindowMode getWindowMode() {
        return mode;
    }

    public Boolean isTouchResizingEnabled() {
        return this.touchResizingEnabled;
    }

    @Override
    public void onDecode(HSMDecodeResult[] results) {
        try {
            super.onDecode(results);

            // With no window yet, results are dropped: no beep, and listeners are not notified.
            if (rect != null) {
                beepIfSoundEnabled();
                if (mode == WindowMode.WINDOWING) {
                    // need to translate barcode bounds into the original image offset
                    int orientation = SwiftPluginHelper.getScreenRotation(appContext);
                    // Bounds are mapped into preview coordinates, matching SetDecodeWindow, while
                    // the rebuilt BarcodeBounds below is sized to the last image's dimensions.
                    Camera.Size cameraSize = decoder.getCamera().getParameters().getPreviewSize();
                    Bitmap img = decoder.getLastImage();
                    Log.d("WINDOWING","LastImage: " + img.getWidth() + "x"+img.getHeight());

                    for (HSMDecodeResult result : results) {
                        BarcodeBounds bounds = result.getBarcodeBounds();
                        Log.d("WINDOWING", "Orig Bounds: TL:" + bounds.getTopLeft().x + "x" + bounds.getTopLeft().y +
                                                                " TR:" + bounds.getTopRight().x + "x" + bounds.getTopRight().y +
                                                                " BR:" + bounds.getBottomRight().x + "x" + bounds.getBottomRight().y +
                                                                " BL:" + bounds.getBottomLeft().x + "x" + bounds.getBottomLeft().y );

                        // translate windowpoints to image points, based off image size (vs screen size/zoom)
                        Point topLeft = new Point(rect.left, rect.top);
                        Point topRight = new Point(rect.right,rect.top);
                        Point bottomRight = new Point(rect.right,rect.bottom);
                        Point bottomLeft = new Point(rect.left,rect.bottom);
                        Point correctedTopLeft = SwiftPluginHelper.convertScreenToImage( topLeft, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
                        Point correctedTopRight = SwiftPluginHelper.convertScreenToImage( topRight, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
                        Point correctedBottomRight = SwiftPluginHelper.convertScreenToImage( bottomRight, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
                        Point correctedBottomLeft = SwiftPluginHelper.convertScreenToImage( bottomLeft, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
                        // Only the window's top-left offset in image space is needed, so the right
                        // and bottom extents are not computed here.
                        int left = Math.min(correctedTopLeft.x, Math.min(correctedTopRight.x, Math.min(correctedBottomRight.x, correctedBottomLeft.x)));
                        int top = Math.min(correctedTopLeft.y, Math.min(correctedTopRight.y, Math.min(correctedBottomRight.y, correctedBottomLeft.y)));

                        // the BarcodeBounds is relative to the window, so offset the points by its top left
                        int tl[] = new int[2];
                        // For example, a window whose image-space top-left is (320,180) and a
                        // barcode corner at (10,5) within it gives a full-image corner of
                        // (330,185).
                        tl[0] = left + bounds.getTopLeft().x;
                        tl[1] = top + bounds.getTopLeft().y;

                        int tr[] = new int[2];
                        tr[0] = left + bounds.getTopRight().x;
                        tr[1] = top + bounds.getTopRight().y;

                        int br[] = new int[2];
                        br[0] = left + bounds.getBottomRight().x;
                        br[1] = top + bounds.getBottomRight().y;

                        int bl[] = new int[2];
                        bl[0] = left + bounds.getBottomLeft().x;
                        bl[1] = top + bounds.getBottomLeft().y;

                        // The array is filled in the order TL, TR, BR, BL as x,y pairs, which is
                        // the layout passed to the BarcodeBounds constructor.
                        int[] corners = new int[8];
                        corners[0] = tl[0];
                        corners[1] = tl[1];
                        corners[2] = tr[0];
                        corners[3] = tr[1];
                        corners[4] = br[0];
                        corners[5] = br[1];
                        corners[6] = bl[0];
                        corners[7] = bl[1];

                        bounds = new BarcodeBounds(corners,img.getWidth(),img.getHeight());
                        Log.d("WINDOWING", "Orig Bounds: TL:" + bounds.getTopLeft().x + "x" + bounds.getTopLeft().y +
                                " TR:" + bounds.getTopRight().x + "x" + bounds.getTopRight().y +
                                " BR:" + bounds.getBottomRight().x + "x" + bounds.getBottomRight().y +
                                " BL:" + bounds.getBottomLeft().x + "x" + bounds.getBottomLeft().y );
                        // Replaces the bounds on the result object itself, so every listener sees
                        // the full-image coordinates.
                        result.setBarcodeBounds(bounds);
                    }
                }

                NotifyListeners(results);
            }

        } catch (Exception e) {
            // Any exception in translating or notifying is only logged, so listeners may never be
            // called for that decode.
            HSMLog.e(e);
        }
    }

    @Override
    public void onDecodeFailed() {
        super.onDecodeFailed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Refreshes the size fields on every frame, so clamping and coordinate conversion use the
        // current view size even if onSizeChanged was not called.
        adjustGUIScalars(getWidth(), getHeight());

        // The default window is the central half of the view. For example, a 1080-wide view gives
        // left 270 and right 810.
        if (rect == null) {
            int x_margin = getWidth() / 4;
            int y_margin = getHeight() / 4;
            rect = new Rect();
            rect.left = x_margin;
            rect.right = getWidth() - rect.left;
            rect.top = y_margin;
            rect.bottom = getHeight() - rect.top;
            SetDecodeWindow();
        }

        // The four bands tile everything outside rect without overlap, so the shade has the same
        // darkness throughout.
        top.set(0, 0, getWidth(), rect.top);
        bottom.set(0, rect.bottom, getWidth(), getHeight());
        left.set(0, rect.top, rect.left, rect.bottom);
        right.set(rect.right, rect.top, getWidth(), rect.bottom);

        canvas.drawRect(top, paintAlpha);
        canvas.drawRect(bottom, paintAlpha);
        canvas.drawRect(left, paintAlpha);
        canvas.drawRect(right, paintAlpha);
        canvas.drawRect(rect, paintBlack);

        // Corner bracket length is 100 px, capped at the window's width and height so that
        // brackets on opposite corners do not cross.
        int hd = 100;
        hd = (hd > (rect.right - rect.left)) ? (rect.right - rect.left) : hd;
        hd = (hd > (rect.bottom - rect.top)) ? (rect.bottom - rect.top) : hd;
        
        canvas.drawLine(rect.left, rect.top, rect.left + hd, rect.top, paintFrame);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + hd, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right - hd, rect.top, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + hd, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left + hd, rect.bottom, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - hd, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right - hd, rect.bottom, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - hd, paintFrame);

        // rect.width()/2 is integer division, so the centre can be half a pixel left of or above
        // the true middle.
        float x = (rect.width() / 2) + rect.left;
        float y = (rect.height() / 2) + rect.top;

        if (enableAimer) {
            SwiftPluginHelper.drawAimer(canvas, (int) x, (int) y, aimerSize);
        }

        int textWidth = (int) paintRed.measureText(overlayText);
        // center the text, and move it below the bottom of the frame
        canvas.drawText(overlayText, x - (textWidth / 2), rect.bottom + paintRed.getTextSize() , paintRed);

        // Requesting another pass on every draw makes the overlay redraw continuously, not just
        // when the window changes.
        invalidate();
    }

    @Override
    public void onImage(byte[] image, int imageWidth, int imageHeight) {
        super.onImage(image, imageWidth, imageHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mode goes to the decoder first, then the current window is re-sent, so a window set
        // while stopped takes effect here.
        decoder.setWindowMode(mode);
        SetDecodeWindow();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the decoder's mode is reset, while the stored mode and rect stay for the next
        // onStart.
        decoder.setWindowMode(WindowMode.OFF);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // When resizing is disabled, returning false leaves the touch event unconsumed.
        if (!touchResizingEnabled) {
            return false;
        }

        if (event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);

            float x2 = event.getX(1);
            float y2 = event.getY(1);

            // With two fingers, the window becomes the box spanned by the two touch points,
            // whatever their order.
            rect.bottom = (int) Math.max(y1, y2);
            rect.top = (int) Math.min(y1, y2);
            rect.right = (int) Math.max(x1, x2);
            rect.left = (int) Math.min(x1, x2);

            // If the fingers line up horizontally or vertically, rect keeps the flat box,
            // SetDecodeWindow is skipped, and the decoder window is left unchanged.
            if (!(rect.bottom > rect.top && rect.right > rect.left)) {
                return true;
            }

        } else if (event.getPointerCount() == 1) {
            float x = event.getX(0);
            float y = event.getY(0);
            // Restored when a corner is dragged past the opposite edge.
            Rect previous = new Rect(rect);

            // move the whole window or drag the nearest corner
            double cda = Math.sqrt(Math.abs(rect.centerX() - x) + Math.abs(rect.centerY() - y));
            double lda = Math.sqrt(Math.abs(rect.left - x) + Math.abs(rect.top - y));
            double rda = Math.sqrt(Math.abs(rect.right - x) + Math.abs(rect.top - y));
            double rdda = Math.sqrt(Math.abs(rect.right - x) + Math.abs(rect.bottom - y));
            double ldda = Math.sqrt(Math.abs(rect.left - x) + Math.abs(rect.bottom - y));

            if (isMin(cda, lda, rda, rdda, ldda)) {
                // The move centres the window on the touch point.
                int dx = (int) (x - rect.centerX());
                int dy = (int) (y - rect.centerY());

                // Each edge is clamped to [0, viewWidth] on its own, so pushing against a border
                // shrinks the window. For example, in a 1000-wide view with left 600, right 900
                // and a touch at x 950, dx is 200, left becomes 800 and right is capped at 1000.
                rect.left = (rect.left + dx <= viewWidth) ? Math.max(0, rect.left + dx) : viewWidth;
                rect.right = (rect.right + dx <= viewWidth) ? Math.max(0, rect.right + dx) : viewWidth;
                rect.top = (rect.top + dy <= viewHeight) ? Math.max(0, rect.top + dy) : viewHeight;
                rect.bottom = (rect.bottom + dy <= viewHeight) ? Math.max(0, rect.bottom + dy) : viewHeight;
            } else if (isMin(lda, cda, rda, rdda, ldda)) {
                // Corner drags move only the two edges that meet at that corner, so the opposite
                // corner stays fixed.
                rect.top = (int) y;
                rect.left = (int) x;
            } else if (isMin(rda, cda, lda, rdda, ldda)) {
                rect.top = (int) y;
                rect.right = (int) x;
            } else if (isMin(rdda, cda, lda, rda, ldda)) {
                rect.bottom = (int) y;
                rect.right = (int) x;
            } else if (isMin(ldda, cda, lda, rda, rdda)) {
                rect.bottom = (int) y;
                rect.left = (int) x;
            }

            // A drag that crosses or meets the opposite edge is undone by restoring the saved
            // copy, so rect always keeps a positive width and height.
            if (!(rect.bottom > rect.top && rect.right > rect.left)) {
                rect.set(previous);
                return true;
            }
        }else{
            // Three or more pointers are consumed without changing the window.
            return true;
        }

        SetDecodeWindow();

        return true;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        // The accent colour applies only to the corner brackets, and the black outline keeps its
        // colour.
        paintFrame.setColor(color);
    }

    @Override
    public void setTextColor(int color)
    {
        super.setTextColor(color);
        // paintRed draws only the overlay text, so this changes the text colour.
        paintRed.setColor(color);
    }
    /**
     * Sets the windows region for decoding using touch screen coordinates
     * For example, rectangle(0,0,300,300) will set window from top-left of screen, at (0,0) to (300,300)
     *
     * @param rect rectangle that define the window
     */
    public void setWindow(Rect rect) {
        // The caller's Rect is stored by reference, and touch edits later change that same object.
        // If the decoder or rect is null, SetDecodeWindow does nothing.
        this.rect = rect;
        SetDecodeWindow();
    }

    /**
     * Sets the window mode, applied to the decoder when the plugin starts.
     *
     * @param mode the mode to set.
     */
    public void setWindowMode(WindowMode mode) {
        this.mode = mode;
    }

}
