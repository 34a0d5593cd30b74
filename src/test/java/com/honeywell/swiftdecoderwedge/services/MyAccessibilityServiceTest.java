/*
 * These tests drive the accessibility service with focus events and result broadcasts. A running
 * floating-button service is kept alongside it so that the tests can watch that service's button
 * show and hide. The service tracks the last focused text input, shows the button for text inputs,
 * and writes scanned text from tokened broadcasts into the tracked field. It pastes through the
 * clipboard in append mode and sets the text otherwise, and shows a toast when the field refuses.
 * The shadow below is needed because nodes in these tests have no system connection to look up
 * focus.
 */
package com.honeywell.swiftdecoderwedge.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAccessibilityServiceTest.InputFocusShadow.class)
public class MyAccessibilityServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingWidgetService> widget;
    private MyAccessibilityService service;

    /**
     * Robolectric leaves findFocus to the system's interaction client, which has no connection here:
     * a focused node is its own input focus, as the source of a TYPE_VIEW_FOCUSED event is.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class InputFocusShadow extends ShadowAccessibilityNodeInfo {
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // The focus type argument is ignored. A focused node reports itself, and any other
            // node reports no focus.
            return node.isFocused() ? node : null;
        }
    }

    /** A focus event whose source is a focused node of the given class. */
    static AccessibilityEvent focusOn(String className) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        // The node is marked focused so that the shadow's findFocus returns it as the input focus.
        node.setFocused(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // Robolectric's event shadow lets the test set the event's source directly, since no real
        // view produced the event.
        shadowOf(event).setSourceNode(node);
        return event;
    }

    @Before
    public void setUp() {
        // The floating-button service is created first, so the accessibility service has a button
        // to show and hide.
        widget = Robolectric.buildService(FloatingWidgetService.class).create();
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    @After
    public void tearDown() {
        widget.destroy();
    }

    private void scan(String token, String data) {
        context.sendBroadcast(new Intent("write_floating_button_message").setPackage(context.getPackageName())
                .putExtra("resultToken", token).putExtra("barcodeResult", data));
        // One second of main-looper time delivers the broadcast and runs any work the receiver
        // posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ShadowAccessibilityNodeInfo field() {
        assertNotNull(service.focusedInput);
        return (ShadowAccessibilityNodeInfo) shadowOf(service.focusedInput);
    }

    /**
     * A true value makes the next scan append to the field, and false makes it replace the field's
     * text.
     */
    private void fillMode(boolean append) {
        context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0).edit()
                .putBoolean("Swift_Decoder_Wedge_Fill_Mode_On_Decode", append).apply();
    }

    @Test
    public void textInputFocusShowsButtonOtherFocusHidesIt() {
        View button = widget.get().floatingView;
        service.onAccessibilityEvent(focusOn("android.widget.EditText"));
        assertEquals(View.VISIBLE, button.getVisibility());
        AccessibilityNodeInfo tracked = service.focusedInput;
        assertEquals("android.widget.EditText", tracked.getClassName());

        service.onAccessibilityEvent(focusOn("android.widget.Button"));
        assertEquals(View.INVISIBLE, button.getVisibility());
        // A focus on a non-text view hides the button but keeps the previously tracked field, so
        // the same node is still the target.
        assertSame(tracked, service.focusedInput);

        service.onAccessibilityEvent(focusOn("android.widget.MultiAutoCompleteTextView"));
        assertEquals(View.VISIBLE, button.getVisibility());
        // A different text input class is also accepted and becomes the new tracked field.
        assertEquals("android.widget.MultiAutoCompleteTextView", service.focusedInput.getClassName());
    }

    @Test
    public void scanIsPastedWhenAppendingAndSetWhenReplacing() {
        service.onAccessibilityEvent(focusOn("android.widget.EditText"));

        fillMode(true);
        scan(MyAccessibilityService.RESULT_TOKEN, "A-1");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // In append mode the text goes through the clipboard first, and then a paste action is
        // performed on the field.
        assertEquals("A-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, (int) field().getPerformedActionsWithArgs().get(0).first);

        fillMode(false);
        scan(MyAccessibilityService.RESULT_TOKEN, "B-2");
        // The earlier paste is still recorded, so the replace action is the second one, at index
        // 1.
        assertEquals(2, field().getPerformedActionsWithArgs().size());
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) field().getPerformedActionsWithArgs().get(1).first);
        assertEquals("B-2", field().getPerformedActionsWithArgs().get(1).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    }

    @Test
    public void resultReceiverIsRegisteredOnceAndReleased() {
        // Calling onInterrupt first and then focusing twice must not leave a second result
        // receiver: one scan performs exactly one action.
        service.onInterrupt();
        service.onAccessibilityEvent(focusOn("android.widget.EditText"));
        service.onAccessibilityEvent(focusOn("android.widget.EditText"));
        fillMode(true);
        scan(MyAccessibilityService.RESULT_TOKEN, "D-4");
        assertEquals(1, field().getPerformedActions().size());

        service.onDestroy();
        scan(MyAccessibilityService.RESULT_TOKEN, "E-5");
        // After onDestroy the receiver is gone, so a further scan adds no action.
        assertEquals(1, field().getPerformedActions().size());
    }

    @Test
    public void scanWithoutTokenIsIgnoredAndRefusedPasteIsToasted() {
        service.onAccessibilityEvent(focusOn("android.widget.EditText"));
        fillMode(true);
        scan(null, "X-1");
        // Broadcasts with a missing or wrong token are dropped before any action reaches the
        // field.
        scan("forged", "X-2");
        assertTrue(field().getPerformedActions().isEmpty());

        // The field refuses every action from here on, which sends the service to its fallback of
        // showing the scanned text in a toast.
        field().setOnPerformActionListener((action, arguments) -> false);
        scan(MyAccessibilityService.RESULT_TOKEN, "C-3");
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText);
        assertEquals("Text Scanned: C-3", text.getText().toString());
    }
}
