/*
 * These Robolectric tests cover the floating scan button service. Each test creates the service in
 * setUp and destroys it, and resets TestFrames, in tearDown. Helpers dispatch touches to the
 * button, store an encrypted licence, count scans through a preference, and collect the result
 * broadcasts the service sends for the accessibility writer. The tests check the window views, tap
 * handling with and without a licence, dragging and clamping, the long-press remove zone and its
 * timed self-stop, the close broadcast, result counting and broadcasting, and a full path from a
 * button tap to text set in a focused field.
 */
package com.honeywell.swiftdecoderwedge.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.TestFrames;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.activities.DecodeComponentActivity;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the service reads the licence from and writes the scan count
     * to.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0);
    private ServiceController<FloatingWidgetService> controller;
    private FloatingWidgetService service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(FloatingWidgetService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        TestFrames.reset();
    }

    private void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both now, with no meta state. The view handles
        // it synchronously on the test thread.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap() {
        touch(service.floatingView, MotionEvent.ACTION_DOWN, 20, 120);
        // The pointer moves only 1 px between press and lift, which the service treats as a tap
        // (it opens the decode screen) rather than a drag.
        touch(service.floatingView, MotionEvent.ACTION_UP, 21, 121);
    }

    private void showButton() {
        FloatingWidgetService.showWidget();
        // Idling the main looper runs whatever showWidget queued before the button is touched.
        shadowOf(getMainLooper()).idle();
    }

    private void storeLicence(String licence) throws Exception {
        // The licence is stored encrypted. The tap test gets the plain text back in the started
        // intent, which shows the service decrypts it.
        preferences.edit().putString("Swift_Decoder_Wedge_Scan_License", Encrypter.encrypt(licence, context)).apply();
    }

    /**
     * Only the button's result broadcasts are kept, in the order they were sent. Each call
     * re-reads the full history, so counts add up across the whole test.
     */
    private List<Intent> results() {
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(context).getBroadcastIntents())
            if ("write_floating_button_message".equals(i.getAction())) sent.add(i);
        return sent;
    }

    private int scanCount() {
        return preferences.getInt("Swift_Decoder_Wedge_Last_Scan_Count", 0);
    }

    private static HSMDecodeResult[] decoded(String... data) {
        HSMDecodeResult[] results = new HSMDecodeResult[data.length];
        for (int i = 0; i < data.length; i++)
            results[i] = data[i] == null ? null : new HSMDecodeResult(data[i], "QR", null);
        return results;
    }

    @Test
    public void tapOpensDecodeScreenWithStoredLicenceElseActivationToast() throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
        // Creating the service alone adds the button, the remove zone and the restart prompt to
        // the window manager.
        assertTrue(windows.getViews().contains(service.floatingView));
        assertTrue(windows.getViews().contains(service.removeZoneView));
        assertTrue(windows.getViews().contains(service.restartToastView));

        tap();
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText);
        assertEquals(context.getString(R.string.error_scan_activation_label), text.getText().toString());
        // Without a stored licence, the tap shows the activation error toast and starts nothing.
        assertNull(shadowOf(context).getNextStartedActivity());

        storeLicence("LICENCE-7");
        tap();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(DecodeComponentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LICENCE-7", started.getStringExtra("license"));
        assertEquals("FloatingWidget", started.getStringExtra("serviceName"));
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dragMovesButtonAndReleaseClampsItToScreen() {
        showButton();
        View button = service.floatingView;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        Point screen = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getSize(screen);
        // Here 25 dp is converted to pixels and rounded up. This is the extra margin kept above
        // the bottom edge when the button is clamped.
        int offset = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);

        touch(button, MotionEvent.ACTION_DOWN, 20, 120);
        touch(button, MotionEvent.ACTION_MOVE, 80, 220);
        // The pointer moved by (60, 100). The asserted x of 60 and y of 200 fix where the button
        // sits during the drag.
        assertEquals(60, params.x);
        assertEquals(200, params.y);
        touch(button, MotionEvent.ACTION_UP, 80, 120 + screen.y);
        // A release below the screen clamps y so that the button, plus the margin, still fits:
        // screen.y - (height + offset).
        assertEquals(screen.y - (button.getHeight() + offset), params.y);

        touch(button, MotionEvent.ACTION_DOWN, 20, 300);
        // A release far above the top clamps y to 0. A press followed by a lift is enough to
        // clamp; no move event is needed.
        touch(button, MotionEvent.ACTION_UP, 20, -screen.y);
        assertEquals(0, params.y);
        // Both gestures were drags, so neither opened the decode screen.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private void dropInBottomZone() {
        View button = service.floatingView;
        touch(button, MotionEvent.ACTION_DOWN, 20, 120);
        // Holding the press for 600 ms counts as a long press, which reveals the remove zone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, service.removeZoneView.getVisibility());
        Point screen = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getSize(screen);
        touch(button, MotionEvent.ACTION_MOVE, 20, screen.y - 40);
        touch(button, MotionEvent.ACTION_UP, 20, screen.y - 40);
        assertEquals(View.GONE, service.removeZoneView.getVisibility());
        // A drop within 40 px of the bottom hides both the remove zone and the button, and shows
        // the restart prompt.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, service.restartToastView.getVisibility());
    }

    @Test
    public void longPressDropInBottomZoneStopsAfterThreeSecondsUnlessPromptTouched() {
        showButton();
        dropInBottomZone();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Touching the prompt's container 1.5 s after the drop restores the button and cancels the
        // pending stop, so the service is still running 5 s later.
        touch(service.restartToastView.findViewById(R.id.toast_container), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        assertEquals(View.GONE, service.restartToastView.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(service).isStoppedBySelf());

        dropInBottomZone();
        // The looper time adds up after the second drop. At 2900 ms the service is still running;
        // the next 100 ms reaches 3000 ms, when it stops itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closeBroadcastStopsService() {
        context.sendBroadcast(new Intent("close_floating_widget"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void resultCountedEveryTimeButBroadcastOncePerDecodeSession() throws Exception {
        // The array contains A, a null and B. The null is skipped, the texts are joined with ", ",
        // and the whole call counts as a single scan.
        service.onResults(decoded("A", null, "B"));
        assertEquals(1, scanCount());
        assertEquals(1, results().size());
        Intent sent = results().get(0);
        assertEquals(MyAccessibilityService.RESULT_TOKEN, sent.getStringExtra("resultToken"));
        // The broadcast is limited to this app's package and carries the token the accessibility
        // service checks.
        assertEquals(context.getPackageName(), sent.getPackage());
        assertEquals("A, B", sent.getStringExtra("barcodeResult"));

        service.onHSMDecodeResult(decoded("C"));
        assertEquals(2, scanCount());
        // A second result in the same decode session is counted, but no second broadcast is sent.
        assertEquals(1, results().size());

        storeLicence("LICENCE-7");
        // A new tap opens a new session, so the next result is broadcast again.
        tap();
        service.onHSMDecodeResult(decoded("D"));
        assertEquals(3, scanCount());
        assertEquals(2, results().size());
        assertEquals("D", results().get(1).getStringExtra("barcodeResult"));
    }

    @Test
    @Config(shadows = MyAccessibilityServiceTest.InputFocusShadow.class)
    public void scanFromButtonEndsUpInFocusedField() throws Exception {
        DecodeManager.setActivatedForTesting(true);
        TestFrames.prepare(context);
        ScannerConfig.saveConfig(context, TestFrames.config("DEFAULT"));
        storeLicence("LICENCE-7");
        MyAccessibilityService writer = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // Focusing a text field through the accessibility service shows the floating button.
        writer.onAccessibilityEvent(MyAccessibilityServiceTest.focusOn("android.widget.EditText"));
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());

        tap();
        Intent started = shadowOf(context).getNextStartedActivity();
        ActivityController<DecodeComponentActivity> screen = Robolectric.buildActivity(DecodeComponentActivity.class, started).setup();
        assertEquals(View.INVISIBLE, service.floatingView.getVisibility());
        TestFrames.feed(context, BarcodeFormat.QR_CODE, "SHELF-42", 320, 240);
        // One second of looper time lets the decode result travel through the broadcast to the
        // accessibility writer, and lets the screen finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(screen.get().isFinishing());
        assertEquals(1, scanCount());
        ShadowAccessibilityNodeInfo field = Shadow.extract(writer.focusedInput);
        // The decoded text reaches the field through ACTION_SET_TEXT as the first action performed
        // on it.
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) field.getPerformedActionsWithArgs().get(0).first);
        assertEquals("SHELF-42", field.getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        screen.pause().stop().destroy();
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }
}
