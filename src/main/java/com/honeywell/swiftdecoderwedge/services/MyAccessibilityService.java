/*
 * Writes scan results from the floating button into whichever text field has input focus in the
 * foreground app. Click, focus, content and window events look up the focused input node. EditText
 * and MultiAutoCompleteTextView nodes are recorded and make the button visible, while any other
 * focus hides it. A result broadcast carrying the matching RESULT_TOKEN is written 600 ms later
 * into the recorded node, by paste or by setting text depending on a preference. A toast shows the
 * text when no write succeeds. The receiver is registered on the first tracked field and released
 * on interrupt or destroy.
 */
package com.honeywell.swiftdecoderwedge.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.UUID;

import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;

public class MyAccessibilityService extends AccessibilityService
{

    /**
     * A random value per process, read by FloatingWidgetService in the same package. Result
     * broadcasts without this exact value in resultToken are ignored.
     */
    static final String RESULT_TOKEN = UUID.randomUUID().toString();

    /**
     * The last node recorded by trackFocusedInput. It is not cleared when focus moves to another
     * kind of view, so a later result still targets it.
     */
    AccessibilityNodeInfo focusedInput;
    /**
     * Read when the delayed writer runs, not when it was posted, so two results within 600 ms both
     * write the later one.
     */
    String lastResult = null;
    /**
     * The result receiver is registered once, on the first tracked input, until the service is
     * interrupted or destroyed.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Action and token must both match. A missing resultToken extra makes the equals check
            // false.
            if (intent.getAction() != null && intent.getAction().equals("write_floating_button_message")
                    && RESULT_TOKEN.equals(intent.getStringExtra("resultToken")))
            {
               Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.getString("barcodeResult") != null)
                {
                    lastResult = bundle.getString("barcodeResult");

                    // onReceive runs on the main thread, so this Handler posts back to it and the
                    // write happens 600 ms after the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The write path is limited to API 21 and later; older devices only
                            // see the text in a toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                if (lastResult != null)
                                {
                                    if (focusedInput != null)
                                    {
                                        SharedPreferences sharedPreferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);

                                        // Fill mode defaults to true when unset. The result then
                                        // replaces the user's clipboard contents and is pasted at
                                        // the cursor. With fill mode off, the field's content is
                                        // replaced instead.
                                        if (sharedPreferences.getBoolean("Swift_Decoder_Wedge_Fill_Mode_On_Decode", true)) {

                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("SDWScanData", lastResult);
                                            clipboard.setPrimaryClip(clip);
                                            boolean success = focusedInput.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                                            if (success) {
                                                Log.i("MyAccessibilityService", "Paste Data: " + lastResult);
                                            } else {
                                                Log.e("MyAccessibilityService", "Cannot copy result due to NO_PASTE_ACTION on input.");
                                                ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                                toastHelper.show("Text Scanned: " + lastResult, Toast.LENGTH_SHORT, MessageType.INFO);

                                            }

                                        } else {
                                            Bundle arguments = new Bundle();
                                            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                                                    lastResult);

                                            try {
                                                // ACTION_SET_TEXT replaces the whole field content
                                                // rather than inserting at the cursor. If the node
                                                // rejects it, the clipboard paste below is tried.
                                                if (focusedInput.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments))
                                                    Log.i("MyAccessibilityService", "Replace text by: " + lastResult);
                                                else {

                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText("SDWScanData", lastResult);
                                                    clipboard.setPrimaryClip(clip);
                                                    // Neither action taken: the text is shown in a toast.
                                                    if (!focusedInput.performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
                                                        ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                                        toastHelper.show("Text Scanned: " + lastResult, Toast.LENGTH_SHORT, MessageType.INFO);
                                                    }
                                                }

                                            } catch (Exception ex) {
                                                // An exception from either action is only logged,
                                                // and no toast is shown in that case.
                                                Log.e("MyAccessibilityService", "Error: " + ex.getMessage());
                                            }

                                        }
                                    }
                                    else {
                                        Log.e("MyAccessibilityService", "Cannot copy result due to a null target.");
                                        ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                        toastHelper.show("Text Scanned: " + lastResult, Toast.LENGTH_SHORT, MessageType.INFO);
                                    }

                                } else {

                                    Log.e("MyAccessibilityService", "Cannot copy result due to a null result.");
                                    ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                    toastHelper.show("Text Scanned:" + lastResult, Toast.LENGTH_SHORT, MessageType.INFO);
                                }

                            } else {
                                Log.e("MyAccessibilityService", "Cannot copy result due to sdk version is not up to date.");
                                ToastHelper toastHelper = new ToastHelper(getBaseContext());
                                toastHelper.show("Text Scanned: " + lastResult, Toast.LENGTH_SHORT, MessageType.INFO);

                            }

                        }
                    },600);

                }

            }

        }

    };

    /**
     * Returns false and does nothing for a null node. Otherwise it shows the button, registers the
     * result receiver unless it already is, and records the node.
     */
    private boolean trackFocusedInput(AccessibilityNodeInfo focusedNode) {
        if (focusedNode == null) {
            return false;
        }

        Log.i("MyAccessibilityService","updateLastFocusedInput Data: "+focusedNode);

        FloatingWidgetService.showWidget();

        // register result receiver
        if (!receiverRegistered) {
            // The flag prevents a second registration. onInterrupt resets it, so the next tracked
            // field registers again.
            registerReceiver(resultReceiver,new IntentFilter("write_floating_button_message"));
            receiverRegistered = true;
        }

        focusedInput = focusedNode;

        return true;
    }

    /**
     * Does nothing below API 21 or for a null source. Input focus is searched within the event's
     * source node and matched on exact class name strings, so a focused view reporting any other
     * class name hides the button.
     */
    private void updateFocusState(AccessibilityNodeInfo source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (source == null) {
                return;
            }

            AccessibilityNodeInfo focusedNode = source.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);

            if (focusedNode != null)
            {
                if (focusedNode.getClassName().equals("android.widget.EditText")) {

                    Log.i("MyAccessibilityService", "EditText");

                    // process this as text input
                    trackFocusedInput(focusedNode);

                } else if (focusedNode.getClassName().equals("android.widget.MultiAutoCompleteTextView")) {

                    Log.i("MyAccessibilityService", "MultiAutoCompleteTextView");

                    // process this as text input
                    trackFocusedInput(focusedNode);
                } else if (focusedNode.getClassName().equals("android.webkit.WebView")) {
                    Log.i("MyAccessibilityService", " " + focusedNode.getClassName());

                   // hideWidget is only called while the widget service is running, since it reads
                   // the static instance.
                   if (FloatingWidgetService.getInstance() != null)
                        FloatingWidgetService.hideWidget();



                } else {

                    Log.i("MyAccessibilityService", "Others " + focusedNode.getClassName());

                    if (FloatingWidgetService.getInstance() != null)
                       FloatingWidgetService.hideWidget();

                }

            }
            else {

                if (FloatingWidgetService.getInstance() != null)
                    FloatingWidgetService.hideWidget();
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        int eventType = event.getEventType();


        AccessibilityNodeInfo source = event.getSource();

        try
        {
            // All four handled event types run the same focus update; other types leave the button
            // as it is.
            switch (eventType) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED:

                    Log.i("MyAccessibilityService","TYPE_VIEW_CLICKED-----------------");
                    updateFocusState(source);

                    break;
                case AccessibilityEvent.TYPE_VIEW_FOCUSED:

                    Log.i("MyAccessibilityService","TYPE_VIEW_FOCUSED-----------------");
                    updateFocusState(source);

                    break;
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:

                    Log.i("MyAccessibilityService","TYPE_WINDOW_CONTENT_CHANGED-----------------");
                    updateFocusState(source);

                    break;
                case AccessibilityEvent.TYPE_WINDOWS_CHANGED:

                    Log.i("MyAccessibilityService","TYPE_WINDOWS_CHANGED-----------------");
                    updateFocusState(source);

                    break;
            }
        }
        catch (NullPointerException ex)
        {
            // A NullPointerException anywhere in the focus update is logged and the event dropped.
            Log.e("MyAccessibilityService","Error: "+ex.getMessage());
        }

    }

    @Override
    public void onInterrupt() {

        // The flag keeps unregisterReceiver from running for a receiver that was never registered,
        // which Android rejects with IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(resultReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the result receiver as an interrupt does.
        onInterrupt();
        super.onDestroy();
    }
}
