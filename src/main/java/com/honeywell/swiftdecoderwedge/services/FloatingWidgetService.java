/*
 * Runs a draggable overlay button that starts a barcode scan and forwards the decoded text to the
 * accessibility service. onCreate adds three overlay views to the window manager, all hidden: a
 * restart prompt, the button itself, and a remove zone at the bottom. The accessibility service
 * then shows or hides the button through the static instance. A short tap decrypts the stored
 * license and launches DecodeComponentActivity, and results come back through onHSMDecodeResult or
 * onResults. The first result after each tap is joined and broadcast with the shared result token.
 * A long press dropped on the remove zone starts a countdown that stops the service unless the
 * prompt is touched.
 */
package com.honeywell.swiftdecoderwedge.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.activities.DecodeComponentActivity;
import com.honeywell.swiftdecoderwedge.plugin.CustomDecodeResultListener;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements both result listener interfaces. Both callbacks record scan statistics and share the
 * resultHandled gate, so they behave the same whichever one delivers a result.
 */
public class FloatingWidgetService extends Service implements DecodeResultListener, CustomDecodeResultListener
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance, hideWidget and
     * showWidget reach the running service only between those two calls.
     */
    @SuppressLint("StaticFieldLeak")
    private static FloatingWidgetService instance;

    WindowManager windowManager;

    /**
     * Display size in pixels, refreshed in onCreate and on each configuration change. Its y bounds
     * the vertical clamp and its x drives the edge slides.
     */
    Point screenSize = new Point();

    View floatingView;

    /**
     * Button position in window coordinates when the current touch began; each move adds the
     * finger's travel to it.
     */
    int widgetStartX;
    int widgetStartY;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, the base for both drag distance and tap
     * detection.
     */
    int touchStartX;
    int touchStartY;

    View removeZoneView;
    /**
     * Reset to false just before each decode launch and set to true by sendDecodeResult, so only
     * the first result after a tap is forwarded.
     */
    boolean resultHandled;

    View restartToastView;

    /**
     * Created only when the button is dropped on the remove zone. Touching the restart prompt
     * cancels it before it can stop the service.
     */
    CountDownTimer restartTimer;


    final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);

    /**
     * Set connection for services
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null because the service is only started, never bound.
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // window manager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // windowManager must be assigned first, because updateScreenSize reads it.
        updateScreenSize();
        // layout inflater
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Restart Toast Layout
        restartToastView = layoutInflater.inflate(R.layout.restart_toast_layout,null);
        // params
        WindowManager.LayoutParams restartToastViewParams;
        // API levels above 25 need TYPE_APPLICATION_OVERLAY for overlay windows, and older ones
        // use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input with the app underneath, so its
        // focused text field stays focused while the overlay is touched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            restartToastViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            restartToastViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        restartToastViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        // set initial state
        restartToastView.setVisibility(View.GONE);
        // add to window manager
        windowManager.addView(restartToastView,restartToastViewParams);
        // Floating Button Layout
        floatingView = layoutInflater.inflate(R.layout.floating_widget_layout,null);
        // Floating Button Params
        WindowManager.LayoutParams floatingViewParams;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            floatingViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else {
            floatingViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // math and clamps rely on. The button starts at the left edge, 100 px down.
        floatingViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatingViewParams.x = 0;
        floatingViewParams.y = 100;
        // set initial state
        floatingView.setVisibility(View.GONE);
        // add to window manager
        windowManager.addView(floatingView,floatingViewParams);
        //Remove Floating Button Layout
        removeZoneView = layoutInflater.inflate(R.layout.remove_floating_widget_layout,null);
        // Remove Floating Button params
        WindowManager.LayoutParams removeZoneParams;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            removeZoneParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            removeZoneParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        // Anchored to the bottom centre. The drop test in ACTION_MOVE uses the bottom 150 px of
        // the screen, not this view's own size.
        removeZoneParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // set initial state
        removeZoneView.setVisibility(View.GONE);
        removeZoneView.setBackgroundDrawable(getResources().getDrawable(R.drawable.remove_floating_view_background));
        // add to window manager
        windowManager.addView(removeZoneView,removeZoneParams);

        // restart toast layout on touch listener
        restartToastView.findViewById(R.id.toast_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The prompt only becomes visible after restartTimer is assigned. Touching it
                // cancels the pending stop and restores the button.
                restartTimer.cancel();
                floatingView.setVisibility(View.VISIBLE);
                restartToastView.setVisibility(View.GONE);
                return true;
            }
        });

        // Floating Button On Touch Listener
        floatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener()
        {
            // Per-gesture state is kept inside this listener: press and release times for tap
            // detection, and the long-press and remove-zone flags.
            private long lastDownTime = 0;
            private long lastUpTime = 0;
            private boolean inRemoveZone = false;
            boolean longPressActive = false;

            // Created while the service is created on the main thread, so longPressTask runs on
            // the thread that may change views.
            private Handler handler = new Handler();
            // Fires 600 ms after ACTION_DOWN unless ACTION_UP removes it first. Only after it
            // fires does dragging check for the remove zone.
            private Runnable longPressTask = new Runnable() {
                @Override
                public void run() {
                    longPressActive = true;
                    removeZoneView.setVisibility(View.VISIBLE);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // get the params of the floating button
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
                // Raw coordinates are screen-relative. View-local ones would shift as the window
                // moves under the finger.
                int altX = (int) event.getRawX(); // new X position to adjust
                int altY = (int) event.getRawY(); // new Y position to adjust
                switch (event.getAction())
                {
                    case (MotionEvent.ACTION_DOWN):
                    {
                        // record time of on action down for on click listener
                        lastDownTime = System.currentTimeMillis();

                        // long press support
                        handler.postDelayed(longPressTask,600);

                        // record the initial touch position
                        touchStartX = altX;
                        touchStartY = altY;

                        // record the initial position of the widget
                        widgetStartX = params.x;
                        widgetStartY = params.y;

                        // consume the event. this event can't send to on click listener.
                        return true;
                    }
                    case (MotionEvent.ACTION_UP):
                    {
                        // Release always ends the long press, hides the zone and drops a pending
                        // long-press task, including one that has not fired yet.
                        longPressActive = false;

                        removeZoneView.setVisibility(View.GONE);

                        handler.removeCallbacks(longPressTask);

                        // inRemoveZone is only set while a long press is active, so a plain drag
                        // to the bottom never removes the button.
                        if (inRemoveZone) {
                            inRemoveZone = false;
                            // hide the floating button
                            floatingView.setVisibility(View.INVISIBLE);
                            // make the restart toast visible
                            restartToastView.setVisibility(View.VISIBLE);

                            final TextView restartText = restartToastView.findViewById(R.id.restart_toast_text);

                            // count down timer to automatically restart the service
                            restartTimer = new CountDownTimer(3000,1000) {

                                // Tracks the displayed seconds on its own: each tick shows the
                                // current value starting from 3 and then decrements it. onFinish
                                // stops the service, and its onDestroy removes all three overlays.
                                private int remainingSeconds = 3;

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    restartText.setText("Restart? "+remainingSeconds+"secs.");
                                    remainingSeconds--;
                                }

                                @Override
                                public void onFinish() {
                                    stopSelf();
                                }
                            }.start();

                            // Skips the tap and clamp steps below. The button stays invisible
                            // until the prompt is touched or the service stops.
                            return false;
                        }

                        // distance difference to check whether if we need to check for onclick annd update position
                        int yDiff = altY - touchStartY;
                        int xDiff = altX - touchStartX;

                        // if difference under 5 px this is click
                        if (Math.abs(xDiff) < 5 && Math.abs(yDiff) < 5)
                        {
                            // on touch event still saved record up time
                            lastUpTime = System.currentTimeMillis();

                            // a press shorter than 300 ms counts as a click
                            if (lastUpTime - lastDownTime < 300) {

                                try
                                {
                                    // The license is stored encrypted. If decryption throws, the
                                    // user token entry is removed and
                                    // ScannerConfig.clearPreferences runs, leaving license null so
                                    // the activation toast below is shown.
                                    SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

                                    String license = null;
                                    String storedLicense = sharedPreferences.getString("Swift_Decoder_Wedge_Scan_License", null);

                                    // to get the original scan token
                                    try {
                                        license = Encrypter.decrypt(storedLicense,FloatingWidgetService.this);
                                    } catch (Exception e) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.remove("Swift_Decoder_Wedge_User_Token");
                                        editor.apply();

                                        // clear preferences
                                        ScannerConfig.clearPreferences(FloatingWidgetService.this);

                                    }

                                    if (license!=null)
                                    {
                                        try {

                                            Log.i("FloatingWidget","Decode Start");

                                            // Opens the gate before launching, so the first result
                                            // of this scan passes through sendDecodeResult.
                                            resultHandled = false;

                                            // launches a decode component activity
                                            Intent i = new Intent(FloatingWidgetService.this, DecodeComponentActivity.class);
                                            // NEW_TASK is required to start an activity from a
                                            // service context. CLEAR_TASK clears the task the
                                            // activity would join before starting it.
                                            i = i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            i.putExtra("serviceName","FloatingWidget");
                                            i.putExtra("license",license);
                                            startActivity(i);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.i("FloatingWidget","Error: "+e.getMessage());
                                        }
                                    }
                                    else
                                    {
                                        // show the error toast message
                                        ToastHelper toastHelper = new ToastHelper(FloatingWidgetService.this);
                                        toastHelper.show(getResources().getString(R.string.error_scan_activation_label), Toast.LENGTH_SHORT, MessageType.INFO);
                                    }

                                }
                                catch (Exception ex)
                                {
                                    // log errors and display to user
                                    logger.log(Level.SEVERE, "onFloatingWidgetClick", ex);

                                    ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                    toastHelper.show(getResources().getString(R.string.error_scan_opening), Toast.LENGTH_LONG, MessageType.ERROR);
                                }
                            }
                        }


                        // After any tap handling, the vertical position is clamped to the screen;
                        // x keeps whatever ACTION_MOVE last set.
                        int newY = widgetStartY+yDiff;

                        int offset = getDensityOffset();

                        // The clamp keeps the whole button plus the density offset above the
                        // bottom. For example, screen height 1920, button height 150, offset 69
                        // and newY 1800 give 1800 + 219 > 1920, so newY becomes 1920 - 219 = 1701.
                        if (newY < 0) {
                            newY = 0;
                        }

                        else if (newY + (floatingView.getHeight() + offset ) > screenSize.y )
                        {
                            newY = screenSize.y - (floatingView.getHeight() + offset);
                        }

                        params.y = newY;
                        windowManager.updateViewLayout(floatingView, params);


                        return true;

                    }
                    case (MotionEvent.ACTION_MOVE): {

                        // Within 150 px of the bottom edge counts as over the remove zone, and the
                        // zone's background switches to show it.
                        if (longPressActive) {
                            if (altY >= screenSize.y - 150) {
                                inRemoveZone = true;
                                removeZoneView.setBackgroundDrawable(getResources().getDrawable(R.drawable.remove_floating_view_entered_background));
                            }
                            else {
                                inRemoveZone = false;
                                removeZoneView.setBackgroundDrawable(getResources().getDrawable(R.drawable.remove_floating_view_background));
                            }
                        }

                        // update and calculate new positions
                        int yDiff = altY - touchStartY;
                        int xDiff = altX - touchStartX; // update params
                        int newY = widgetStartY+yDiff;
                        int newX = widgetStartX+xDiff; // update params
                        params.x = newX;
                        params.y = newY; // update layout by the windows manager
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                    }
                }

                /*
                 * allow other touch event to same behind this layout can be touched
                 */
                return false;
            }
        });

        // Lets other components stop the service by broadcasting close_floating_widget.
        registerReceiver(closeReceiver,new IntentFilter("close_floating_widget"));

        ToastHelper toastHelper = new ToastHelper(this);
        toastHelper.show("Floating Started!",Toast.LENGTH_LONG,MessageType.SUCCESS);

        instance = this;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing instance makes later getInstance calls return null. Each of the three overlays
        // added in onCreate is then removed, since an overlay left in the window manager would
        // stay on screen after the service ends.
        unregisterReceiver(closeReceiver);
        instance = null;
        if (floatingView!=null)
           windowManager.removeView(floatingView);
        if (restartToastView!=null)
            windowManager.removeView(restartToastView);
        if (removeZoneView!=null)
           windowManager.removeView(removeZoneView);

        ToastHelper toastHelper = new ToastHelper(this);
        toastHelper.show("Floating is stopped go in settings to enable it.",Toast.LENGTH_LONG,MessageType.WARNING);
    }

    /*!
     * Offset of 25 density-independent pixels, in pixels.
     */
    final int getDensityOffset() {
        // For example, density 2.75 gives ceil(68.75) = 69 px, and density 1.0 gives 25 px.
        final DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        return (int) Math.ceil(25 * displayMetrics.density);
    }

    /*!
     * Receive close floating widget broadcast receiver. On receive just close the service.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() != null && intent.getAction().equals("close_floating_widget"))
            {
                stopSelf();
            }

        }
    };


    private void sendDecodeResult(HSMDecodeResult[] results)
    {
        // The gate closes before the null and empty checks, so even an empty array uses up the
        // tap's one result; in that case nothing is broadcast.
        resultHandled = true;
        // check if the barcode result is non-null
        if (results != null && results.length > 0) {

            StringBuilder fullResult = new StringBuilder();

            boolean separatorSet = false;

            // Null entries are skipped and the data is joined with ", ". For example, [A, null, C]
            // gives "A, C". The separator flag keeps a skipped first entry from adding a leading
            // comma.
            for (HSMDecodeResult result : results)
            {
                if (result != null) {

                    if (separatorSet) {
                        fullResult.append(", ");
                    } else {
                        separatorSet = true;
                    }

                    fullResult.append(result.getBarcodeData());
                }
            }

            // close decode activity once the result is received
            sendBroadcast(new Intent("close_decode_component"));
            Intent i = new Intent("write_floating_button_message");
            // setPackage limits the result broadcast to this app. MyAccessibilityService's
            // receiver checks RESULT_TOKEN before it writes anything.
            i.setPackage(getPackageName());
            i.putExtra("resultToken", MyAccessibilityService.RESULT_TOKEN);
            i.putExtra("barcodeResult", fullResult.toString());
            sendBroadcast(i);
        }
    }

    /*!
     * Receive decode callback.
     *
     * @param results    the decode result
     */

    @Override
    public void onHSMDecodeResult(HSMDecodeResult[] results)
    {
        Log.i("FloatingWidget","Floating Button Received Result");

        // add to statistics
        SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences",Context.MODE_PRIVATE);

        // Statistics are recorded for every result, including ones the gate then drops.
        ScannerConfig.incrementScanCount(sharedPreferences);

        ScannerConfig.recordScan(sharedPreferences);

        if (!resultHandled) {
            sendDecodeResult(results);
        }
    }

    @Override
    public void onResults(HSMDecodeResult[] results) {
        // Same path as onHSMDecodeResult for results arriving through the custom listener. Both
        // share the gate, so only the first result after a tap is forwarded, whichever callback
        // delivers it.
        Log.i("FloatingWidget","Floating Button Received Custom Result");

        // add to statistics
        SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences",Context.MODE_PRIVATE);

        ScannerConfig.incrementScanCount(sharedPreferences);

        ScannerConfig.recordScan(sharedPreferences);

        if (!resultHandled) {
            sendDecodeResult(results);
        }
    }

    /**
     * Get Instance for decoding result
     */
    public static PluginResultListener getInstance()
    {
        // Null until onCreate finishes and again after onDestroy.
        return instance;
    }

    /**
     * INVISIBLE keeps the button in the window manager at its position, so showWidget can restore
     * it without re-adding the view.
     */
    public static void hideWidget()
    {
        // hide the widget
        instance.floatingView.setVisibility(View.INVISIBLE);
    }

    public static void showWidget()
    {
        // show the widget
        instance.floatingView.setVisibility(View.VISIBLE);
    }

    private void updateScreenSize()
    {
        // Fills screenSize in place from the default display.
        Display display = windowManager.getDefaultDisplay();

        display.getSize(screenSize);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateScreenSize();

        // Landscape usually shortens the usable height, so y is clamped the same way as on
        // ACTION_UP.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (params.y + (floatingView.getHeight() + getDensityOffset()) > screenSize.y) {
                params.y = screenSize.y - (floatingView.getHeight() + getDensityOffset());
                windowManager.updateViewLayout(floatingView,params);
            }

            // A button not already at the left edge is slid to the edge nearest its position.
            if (params.x!=0 && params.x < screenSize.x) {
                slideToEdge(params.x);
            }


        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            // In portrait, a button beyond the new width is slid with posx equal to the width.
            // That is above half the width, so the right edge is always chosen.
            if (params.x > screenSize.x) {
                slideToEdge(screenSize.x);
            }

        }
    }

    /**
     * Picks the nearer edge: posx at or below half the width slides to x = 0, and anything larger
     * slides to screenSize.x minus the button width. Each timer runs 500 ms with 5 ms ticks, and
     * onFinish sets the exact edge position. For example, with width 1080, posx 400 goes left and
     * posx 700 goes right.
     */
    private void slideToEdge(int posx)
    {
        CountDownTimer countDownTimer;
        if (posx <= screenSize.x/2) {
            countDownTimer = new CountDownTimer(500,5) {

                // Reads the button's layout params once, when the timer is created; each tick
                // changes that object and reapplies it.
                private WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

                @Override
                public void onTick(long millisUntilFinished) {
                    long currentMillis = 500 - millisUntilFinished;
                    long currentStep = currentMillis/5;
                    params.x = 0 - (int)(posx*posx*currentStep);
                    windowManager.updateViewLayout(floatingView,params);
                }

                @Override
                public void onFinish() {
                    params.x = 0;
                    windowManager.updateViewLayout(floatingView,params);
                }
            };
        }
        else {

            countDownTimer = new CountDownTimer(500,5) {

                private WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();

                @Override
                public void onTick(long millisUntilFinished) {
                    long currentMillis = 500 - millisUntilFinished;
                    long currentStep = currentMillis/5;
                    params.x = (int) (screenSize.x + (posx*posx*currentStep)) - floatingView.getWidth();
                    windowManager.updateViewLayout(floatingView,params);
                }

                @Override
                public void onFinish() {

                    params.x = screenSize.x - floatingView.getWidth();
                    windowManager.updateViewLayout(floatingView,params);
                }
            };
        }

        countDownTimer.start();
    }
}
