package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Before
    public void setUp() {
        AccountSession.startServer();
    }

    /** Asks for a reset link on a new screen and waits for the toast it ends with. */
    private static ForgotPasswordActivity send(String email) {
        // Resetting first makes the wait below end on this request's toast, not on one from an
        // earlier send.
        ShadowToast.reset();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        activity.findViewById(R.id.btn_valid_email).performClick();
        AccountSession.await(() -> ShadowToast.shownToastCount() > 0);
        return activity;
    }

    private static void assertToast(ForgotPasswordActivity activity, int message) {
        assertTrue(ShadowToast.showedCustomToast(activity.getString(message), R.id.customToastText));
        // Each refusal keeps the screen open so the user can correct the address.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void knownEmailGetsLinkAndCloses() {
        ForgotPasswordActivity activity = send(AccountSession.EMAIL);

        assertTrue(activity.isFinishing());
        // The success message is followed by a space and the address the link went to.
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.success_email_sent) + " " + AccountSession.EMAIL,
                R.id.customToastText));
    }

    @Test
    public void refusedRequestsShowTheirMessages() {
        // An address without '@' is refused with the same message, both as a toast and as the
        // field's error.
        ForgotPasswordActivity activity = send("anna.berg");
        assertToast(activity, R.string.error_invalid_email);
        assertEquals(activity.getString(R.string.error_invalid_email),
                ((EditText) activity.findViewById(R.id.input_email)).getError().toString());

        activity = send("nobody@northwind.example");
        assertToast(activity, R.string.error_notknown_email);

        // The stand-in sends three links an hour to one address
        for (int i = 0; i < 3; i++) {
            // Three sends in a row succeed and use up the hourly allowance, so the fourth is
            // refused.
            assertTrue(send(AccountSession.EMAIL).isFinishing());
        }
        assertToast(send(AccountSession.EMAIL), R.string.error_too_many_reset);
    }

    @Test
    public void unreachableServerAnswersOnce() {
        // The request runs at once, so every answer it gives is in before the count.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AccountServer.stop();
        try {
            // With the server stopped the request fails and the screen stays open; finally
            // restarts the server for the other tests.
            assertFalse(send(AccountSession.EMAIL).isFinishing());
        } finally {
            AccountServer.ensureStarted();
        }
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
