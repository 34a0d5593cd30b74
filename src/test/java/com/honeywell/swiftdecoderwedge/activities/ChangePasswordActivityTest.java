package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private ChangePasswordActivity activity;

    @Before
    public void setUp() {
        AccountSession.startServer();
        AccountSession.signIn();
        // Drops activity launches queued during sign-in, so the later getNextStartedActivity check
        // reads the splash screen's launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Clears toasts from sign-in so the counts below cover only this test.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    private void change(String oldPassword, String newPassword, String confirmPassword) {
        ((EditText) activity.findViewById(R.id.input_old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.input_new_password)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.input_confirm_password)).setText(confirmPassword);
        activity.findViewById(R.id.btn_change_pass).performClick();
    }

    @Test
    public void changedPasswordIsStoredAndAccepted() throws Exception {
        change(AccountSession.PASSWORD, "Fresh-Pass7", "Fresh-Pass7");
        AccountSession.await(activity::isFinishing);

        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.success_password_changed), R.id.customToastText));
        // The stored token is encrypted with Encrypter; once decrypted, it is Base64 of the
        // account email, a colon and the new password.
        String token = Encrypter.decrypt(activity.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE)
                .getString("Swift_Decoder_Wedge_User_Token", null), activity);
        assertEquals(AccountSession.EMAIL + ":Fresh-Pass7", new String(Base64.decode(token, Base64.NO_WRAP), "UTF-8"));

        // A launch with the new token is accepted by the server
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(activity, SplashActivity.class);
        // The splash screen is only created, not started or resumed; the test then waits until it
        // finishes on its own.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        AccountSession.await(splash::isFinishing);
        // A token the server accepts sends the launch on to the setup wizard.
        assertEquals(SetupWizardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchSendsNothingAndWrongOldPasswordIsRefused() {
        change(AccountSession.PASSWORD, "Fresh-Pass7", "Fresh-Pass8");
        assertEquals(activity.getString(R.string.error_notsame_password),
                ((EditText) activity.findViewById(R.id.input_confirm_password)).getError().toString());

        // Requests go out one after another: a change sent on the mismatch would toast first
        change("Not-The-Old1", "Fresh-Pass8", "Fresh-Pass8");
        AccountSession.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.error_password_notchanged), R.id.customToastText));
        // A refused change leaves the screen open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerAnswersOnce() {
        // The request runs at once, so every answer it gives is in before the count.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the server stopped the request fails; restarting it in finally keeps the server up
        // for the other tests even if change throws.
        AccountServer.stop();
        try {
            change(AccountSession.PASSWORD, "Fresh-Pass7", "Fresh-Pass7");
        } finally {
            AccountServer.ensureStarted();
        }
        // Because the request ran inline, a second toast for the same failure would already be
        // counted here.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.error_password_notchanged), R.id.customToastText));
    }
}
