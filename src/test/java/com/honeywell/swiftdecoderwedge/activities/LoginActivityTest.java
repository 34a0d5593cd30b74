/*
 * Drives LoginActivity under Robolectric against the stub account server that
 * AccountSession.startServer brings up before each test. One test signs in through AccountSession
 * and checks three things: what sign-in writes to the shared preferences file, the statistics the
 * server recorded, and the screen opened next. Another test feeds bad, wrong, unknown and
 * unreachable-server credentials through attempt. Each of those must end in one specific custom
 * toast while the form stays usable. A third test toggles the password visibility button.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.widget.EditText;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() {
        // Started before the activity is built, so every test in the class runs with the stub
        // server available.
        AccountSession.startServer();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Signs in with the given values and waits for the toast the attempt ends with. */
    private void attempt(String email, String password, int expectedToast) {
        // Cleared first because attempt runs several times in one test, and the toast count
        // checked below must only cover this attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The outcome is judged only once a toast exists. The attempt must then show the expected
        // string in the customToastText view, enable the login button again and leave the screen
        // open.
        AccountSession.await(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.showedCustomToast(login.getString(expectedToast), R.id.customToastText));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInStoresAccountPostsStatisticsAndOpensSetupWizard() throws Exception {
        AccountSession.signIn();

        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // The stored token must decrypt to Base64 of email:password with NO_WRAP, so it has no
        // trailing newline; for example a:b encodes to YTpi.
        String token = Base64.encodeToString((AccountSession.EMAIL + ":" + AccountSession.PASSWORD).getBytes("UTF-8"), Base64.NO_WRAP);
        assertEquals(token, Encrypter.decrypt(preferences.getString("Swift_Decoder_Wedge_User_Token", null), context));
        assertEquals(AccountSession.EMAIL, preferences.getString("Swift_Decoder_Wedge_Connected_Account", null));
        // The scan data stored from the server's answer must hold three configurations.
        assertEquals(3, new JSONObject(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null))
                .getJSONArray("configurations").length());
        // The session cookie must contain a SESSION= pair, and an XSRF token must be stored as
        // well.
        assertTrue(preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", "").contains("SESSION="));
        assertNotNull(preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null));
        // Sign-in must hand over to the setup wizard rather than any other screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());

        // The statistics are read only after the server holds at least one entry. The first entry
        // must carry the signed-in email as userName and must have a deviceModel field.
        AccountSession.await(() -> !AccountServer.statistics().isEmpty());
        JSONObject statistics = new JSONObject(AccountServer.statistics().get(0));
        assertEquals(AccountSession.EMAIL, statistics.getString("userName"));
        assertTrue(statistics.has("deviceModel"));
    }

    @Test
    public void failedSignInsShowTheirMessages() {
        // An address ending at the at sign gives the general failure toast and also an
        // invalid-email error on the field.
        attempt("anna.berg@", AccountSession.PASSWORD, R.string.error_login_failed);
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.input_email)).getError().toString());

        // A valid email with the wrong password fails with the same toast, and the earlier field
        // error must be gone.
        attempt(AccountSession.EMAIL, "Scan-2025!", R.string.error_login_failed);
        assertNull(((EditText) login.findViewById(R.id.input_email)).getError());
        // Credentials the server does not know give the account-invalid message instead.
        attempt("lone.walker@northwind.example", "Walk-Alone9", R.string.error_login_accountinvalid);

        // With the server stopped, the attempt must report no internet. The finally block restarts
        // the server, so a failed assertion does not leave later tests without one.
        AccountServer.stop();
        try {
            attempt(AccountSession.EMAIL, AccountSession.PASSWORD, R.string.error_no_internet);
        } finally {
            AccountServer.ensureStarted();
        }
        // None of the failed attempts may leave a token stored.
        assertNull(login.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE)
                .getString("Swift_Decoder_Wedge_User_Token", null));
    }

    @Test
    public void eyeButtonShowsAndHidesPassword() {
        EditText password = login.findViewById(R.id.input_password);
        // The first click must show the password as plain text; the second masks it again.
        login.findViewById(R.id.btn_show_pass).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.btn_show_pass).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
