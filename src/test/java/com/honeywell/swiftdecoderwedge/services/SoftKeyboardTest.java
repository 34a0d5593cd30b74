/*
 * These Robolectric tests cover the soft keyboard against a real EditText bound through
 * startInput. The tests check typing, the scan key without and with a stored licence, and how
 * decode results are committed, counted and offered on the candidate strip. Keys are fed one by
 * one, with the main looper idled after each so edits land in order. The strip tests depend on its
 * layout rule that each word is as wide as its text plus 40 px.
 */
package com.honeywell.swiftdecoderwedge.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.activities.DecodeComponentActivity;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SoftKeyboard keyboard;
    private EditText field;

    /** A focused multi-line field in a focused window, bound to a running keyboard. */
    @Before
    public void startInputOnField() {
        // The keyboard service is created before input starts, so SoftKeyboard.getInstance already
        // returns it.
        keyboard = Robolectric.buildService(SoftKeyboard.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.setContentView(field);
        field.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        EditorInfo info = new EditorInfo();
        ((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
    }

    private void type(int... codes) {
        for (int code : codes) {
            // Each key is sent with its own code as the only entry in the key codes array.
            keyboard.onKey(code, new int[] {code});
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void keysTypeIntoTheField() {
        assertEquals(keyboard, SoftKeyboard.getInstance());
        // Trace: h, i and a space give "hi ". The letter after the first -101 comes out as an
        // upper-case A, the b typed after the second -101 is removed by DELETE, and then a newline
        // and c follow.
        type('h', 'i', ' ', -101, 'a', -101, 'b', Keyboard.KEYCODE_DELETE, '\n', 'c');
        assertEquals("hi A\nc", field.getText().toString());
    }

    @Test
    public void scanKeyWithoutLicenceShowsActivationError() {
        // KEYCODE_CANCEL acts as the scan key. With no licence stored, it only shows the
        // activation error toast.
        type(Keyboard.KEYCODE_CANCEL);

        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText);
        assertEquals(context.getString(R.string.error_scan_activation_label), text.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scanKeyOpensDecodeScreenWithDecryptedLicence() throws Exception {
        context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE).edit()
                .putString("Swift_Decoder_Wedge_Scan_License", Encrypter.encrypt("LICENCE-1", context)).commit();
        type(Keyboard.KEYCODE_CANCEL);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DecodeComponentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("LICENCE-1", intent.getStringExtra("license"));
        // The keyboard does not mark the launch as coming from the floating button.
        assertFalse("FloatingWidget".equals(intent.getStringExtra("serviceName")));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void resultIsCommittedOnceCountedAndPickedFromTheStrip() {
        CandidateView strip = (CandidateView) keyboard.onCreateCandidatesView();
        // Both results are committed joined with ", ". The late result that follows is counted but
        // not committed, so the count reaches 2 while the text stays the same.
        keyboard.onResults(new HSMDecodeResult[] {new HSMDecodeResult("A1", "QR", null), new HSMDecodeResult("B22", "QR", null)});
        keyboard.onHSMDecodeResult(new HSMDecodeResult[] {new HSMDecodeResult("LATE", "QR", null)});
        shadowOf(getMainLooper()).idle();

        assertEquals("A1, B22", field.getText().toString());
        SharedPreferences preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        assertEquals(2, preferences.getInt("Swift_Decoder_Wedge_Last_Scan_Count", 0));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        // Exactly one broadcast is sent: the request to close the decode screen.
        assertEquals("close_decode_component", broadcasts.get(0).getAction());

        // Tap the second word: each word is its text width plus 40 px wide.
        strip.layout(0, 0, 480, 60);
        Paint paint = new Paint();
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.candidate_font_height));
        // The first word spans its text width plus 40 px, so this x falls 5 px into the second
        // word. For example, if A1 measured 30 px, the first word would end at 70 and the tap
        // would land at 75.
        float x = (int) paint.measureText("A1") + 45;
        long now = SystemClock.uptimeMillis();
        strip.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 30, 0));
        // The strip is drawn between press and lift, as it would be on screen. Lifting on B22
        // commits that word after the existing text.
        strip.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
        strip.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 30, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals("A1, B22B22", field.getText().toString());

        // The redraw after lift-off, then a tap right of the last word: nothing is picked.
        strip.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
        strip.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 470, 30, 0));
        strip.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
        strip.onTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 470, 30, 0));
        shadowOf(getMainLooper()).idle();
        // The text is unchanged, which shows that lifting outside every word picks nothing.
        assertEquals("A1, B22B22", field.getText().toString());
    }
}
