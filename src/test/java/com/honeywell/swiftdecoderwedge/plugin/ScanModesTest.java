/*
 * These Robolectric tests each store a scanner configuration, start the decode activity and push
 * synthetic frames through TestFrames, then check what the activity's first registered plugin
 * hands to a shared result listener. setUp calls TestFrames.prepare and marks the decoder
 * activated. tearDown stops the last activity that open() started and resets TestFrames. A test
 * must call open() before feeding any frame, because open() both creates the activity and attaches
 * the listener. It must also call open() at least once, or tearDown has no activity to stop.
 */
package com.honeywell.swiftdecoderwedge.plugin;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.TestFrames;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.activities.DecodeComponentActivity;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each scan mode as the decode screen sets it up from the stored configuration; open() casts the
 * plugin the screen registered, so a wrong plugin for the mode fails there. */
@RunWith(RobolectricTestRunner.class)
public class ScanModesTest {
    /**
     * The application context. ScannerConfig and TestFrames both use it, so every stored
     * configuration and every fed frame lands in the same place.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each inner list in results.deliveries is one delivery from the plugin. The outer list keeps
     * the deliveries in the order they arrived and is shared by every feed within a test.
     */
    private final TestFrames.Results results = new TestFrames.Results();
    /**
     * This is reassigned by each open() call. The framing test stops each activity itself before
     * opening the next one, so tearDown only has to stop the newest.
     */
    private ActivityController<DecodeComponentActivity> screen;

    @Before
    public void setUp() {
        TestFrames.prepare(context);
        DecodeManager.setActivatedForTesting(true);
    }

    @After
    public void tearDown() {
        // This throws if the test never called open(), because screen is still null.
        screen.pause().stop().destroy();
        TestFrames.reset();
    }

    @SuppressWarnings("unchecked")
    private <T extends SwiftPlugin> T open(JSONObject config) {
        // The configuration is saved before the activity is built so that the activity's setup
        // reads it.
        ScannerConfig.saveConfig(context, config);
        screen = Robolectric.buildActivity(DecodeComponentActivity.class).setup();
        // Only index 0 is read, so each mode is expected to register its mode plugin first. T
        // comes from the variable the caller assigns to. The batch test that ignores the return
        // value therefore never checks the plugin's type.
        T plugin = (T) PluginManager.getPlugins().get(0);
        // The listener is attached only after setup, so results can only hold what is decoded from
        // later feeds.
        plugin.addResultListener(results);
        return plugin;
    }

    /**
     * The codes come in groups of four: barcode format, text, image x and image y. Two groups put
     * two codes into one frame.
     */
    private void feed(Object... codes) {
        TestFrames.feed(context, codes);
    }

    @Test
    public void defaultDeliversOneResult() throws Exception {
        // Both frames decode successfully, but only the first text is delivered, as a single
        // one-item list.
        DefaultDecodePlugin plugin = open(TestFrames.config("DEFAULT"));
        feed(QR_CODE, "FIRST", 320, 240);
        feed(QR_CODE, "SECOND", 320, 240);
        assertEquals(List.of(List.of("FIRST")), results.deliveries);
    }

    @Test
    public void batchDeliversDistinctResultsOnceFull() throws Exception {
        // With batchCount 2, the repeated A fills no slot. Delivery waits for a second distinct
        // text, and A and B then arrive together in scan order.
        BatchDecodePlugin plugin = open(TestFrames.config("BATCH").put("batchCount", 2));
        feed(QR_CODE, "A", 320, 240);
        feed(QR_CODE, "A", 320, 240);
        assertTrue(results.deliveries.isEmpty());
        feed(QR_CODE, "B", 320, 240);
        assertEquals(List.of(List.of("A", "B")), results.deliveries);
    }

    @Test
    public void batchFilledByPartOfAFrameDeliversOnce() throws Exception {
        // With the count TestFrames.config("BATCH") leaves in place, a frame holding two codes
        // produces one delivery of one text. The other code does not start a second delivery.
        open(TestFrames.config("BATCH"));
        feed(QR_CODE, "A", 160, 240, QR_CODE, "B", 480, 240);
        assertEquals(1, results.deliveries.size());
        assertEquals(1, results.deliveries.get(0).size());
    }

    @Test
    public void batchSelectionDeliversWhatStaysChecked() throws Exception {
        // batchSelection holds both codes back in a checkable list instead of delivering them when
        // the batch fills.
        BatchDecodePlugin plugin = open(TestFrames.config("BATCH").put("batchCount", 2).put("batchSelection", true));
        feed(QR_CODE, "A", 160, 240, QR_CODE, "B", 480, 240);
        assertTrue(results.deliveries.isEmpty());
        assertEquals(View.VISIBLE, plugin.findViewById(R.id.custom_plugin_list).getVisibility());

        ListView list = plugin.findViewById(R.id.results);
        assertEquals(2, list.getCount());
        list.setItemChecked(0, false);
        // The kept text is read from the list rather than hard-coded, because the test does not
        // assume which code appears first.
        String kept = list.getItemAtPosition(1).toString();
        // Confirming delivers only the rows that are still checked. Here that is the single row at
        // position 1.
        plugin.findViewById(R.id.confirmResultButton).performClick();
        assertEquals(List.of(List.of(kept)), results.deliveries);
    }

    @Test
    public void selectionDeliversTappedOutline() throws Exception {
        FeedbackPlugin plugin = open(TestFrames.config("SELECTION"));
        feed(QR_CODE, "LEFT", 160, 240, QR_CODE, "RIGHT", 480, 240);
        assertTrue(results.deliveries.isEmpty());

        // The image point of the RIGHT code is mapped into the plugin's view coordinates using the
        // plugin's size and the frame size TestFrames.W by TestFrames.H, so the touch lands on
        // that code's outline.
        Point tap = SwiftPluginHelper.imgCoordToViewCoord(new Point(480, 240), plugin.getWidth(), plugin.getHeight(), TestFrames.W, TestFrames.H, 0);
        TestFrames.touch(plugin, tap.x, tap.y);
        assertEquals(List.of(List.of("RIGHT")), results.deliveries);
    }

    @Test
    public void framingRestoresWindowStoredOnLastStop() throws Exception {
        FramingRectPlugin first = open(TestFrames.config("FRAMING"));
        TestFrames.draw(first);
        // Taking a copy lets the window be moved here without changing whatever object
        // getWindowRect returned, so the later comparison tests the plugin rather than the copy.
        Rect moved = new Rect(first.getWindowRect());
        moved.offset(30, 40);
        // Touching the centre of the shifted rectangle moves the plugin's window there. The
        // assertion that follows shows the window moved 30 right and 40 down.
        TestFrames.touch(first, moved.centerX(), moved.centerY());
        assertEquals(moved, first.getWindowRect());
        // Stopping the activity stores the first plugin's moved window.
        screen.pause().stop().destroy();

        // Stopped before its first draw, a plugin keeps the stored window for the next one.
        FramingRectPlugin second = open(TestFrames.config("FRAMING"));
        second.onStop();
        screen.pause().stop().destroy();

        FramingRectPlugin third = open(TestFrames.config("FRAMING"));
        TestFrames.draw(third);
        // The third plugin restores the rectangle saved at the first stop, even though the second
        // plugin stopped in between.
        assertEquals(moved, third.getWindowRect());
    }

    @Test
    public void targetingDecodesInCentreWindowOnly() throws Exception {
        IntelligentScanPlugin plugin = open(TestFrames.config("TARGETING"));
        TestFrames.draw(plugin);
        // NEAR lies inside a windowing plugin's default centre half, outside the targeting window.
        feed(QR_CODE, "NEAR", 200, 240, QR_CODE, "CENTRE", 320, 240);
        assertEquals(List.of("CENTRE"), results.deliveries.get(0));
    }

    @Test
    public void intelligentScanKeepsOnlyMatchingData() throws Exception {
        // With intelligentScan on, only texts matching B\d+ get through. A1 on its own yields no
        // delivery, and from the A2/B2 frame only B2 is delivered.
        open(TestFrames.config("DEFAULT").put("intelligentScan", true).put("regexp", "B\\d+"));
        feed(QR_CODE, "A1", 320, 240);
        assertTrue(results.deliveries.isEmpty());
        feed(QR_CODE, "A2", 160, 240, QR_CODE, "B2", 480, 240);
        assertEquals(List.of(List.of("B2")), results.deliveries);
    }

    @Test
    public void userFlashAndBeepStartOnAndToggleOff() throws Exception {
        HSMDecoder decoder = HSMDecoder.getInstance(context);
        // Torch support is faked on the camera before open(), so the screen finds flash available
        // and shows the flash button.
        shadowOf(decoder.getCamera().getParameters()).setSupportedFlashModes("torch", "off");
        DefaultDecodePlugin plugin = open(TestFrames.config("DEFAULT").put("flashlight", "USER").put("beep", "USER"));
        View flash = plugin.findViewById(R.id.flashButton);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // In USER mode both flash and beep start switched on.
        assertTrue(decoder.isFlashToggled());
        assertTrue(plugin.isSoundEnabled());

        flash.performClick();
        plugin.findViewById(R.id.beepButton).performClick();
        assertFalse(decoder.isFlashToggled());
        assertEquals("off", decoder.getCamera().getParameters().getFlashMode());
        assertFalse(plugin.isSoundEnabled());
        SharedPreferences prefs = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0);
        // The default passed to getBoolean is true, so reading false proves the click wrote each
        // last user choice to preferences.
        assertFalse(prefs.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true));
        assertFalse(prefs.getBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", true));
    }
}
