/*
 * Tests where the launcher screen leads on start. With a stored encrypted token that the stub
 * server accepts, it opens the setup wizard. It opens login and finishes in each other case shown:
 * no stored token, a token the server rejects, or a token that cannot be decrypted. In the last
 * two cases it also clears the stored scan data.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity launch() {
        // Only create is driven, with a launcher intent that carries both MAIN and LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
    }

    private static void assertLandsOnLogin(SplashActivity activity) {
        // Takes the next started activity, requires it to be login, and requires the splash to be
        // finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A launch with a stored, encrypted token for the account and the given password. */
    private static SplashActivity launchWithToken(String password) throws Exception {
        AccountSession.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // The token is Base64 of email:password, encrypted with Encrypter the same way sign-in
        // stores it. ConfigFixture's scan data is stored alongside it so that its removal can be
        // checked.
        String token = Base64.encodeToString((AccountSession.EMAIL + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
        context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE).edit()
                .putString("Swift_Decoder_Wedge_User_Token", Encrypter.encrypt(token, context))
                .putString("Swift_Decoder_Wedge_User_ScanData", ConfigFixture.ACCOUNT).commit();
        SplashActivity activity = launch();
        // Returns only once the splash is finishing, so callers can read the next intent at once.
        AccountSession.await(activity::isFinishing);
        return activity;
    }

    @Test
    public void acceptedTokenOpensSetupWizard() throws Exception {
        SplashActivity activity = launchWithToken(AccountSession.PASSWORD);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rejectedTokenClearsPreferencesAndLandsOnLogin() throws Exception {
        // A wrong password gives a token the server refuses.
        SplashActivity activity = launchWithToken("Wrong-Password1");

        assertLandsOnLogin(activity);
        assertNull(activity.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE)
                .getString("Swift_Decoder_Wedge_User_ScanData", null));
    }

    @Test
    public void launchWithoutStoredTokenLandsOnLogin() {
        assertLandsOnLogin(launch());
    }

    @Test
    public void undecryptableTokenClearsPreferencesAndLandsOnLogin() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // A Base64 value the test expects decryption to reject. Scan data is stored next to it so
        // that its removal can be checked.
        preferences.edit().putString("Swift_Decoder_Wedge_User_Token", "bm90IGVuY3J5cHRlZA==")
                .putString("Swift_Decoder_Wedge_User_ScanData", ConfigFixture.ACCOUNT).commit();

        assertLandsOnLogin(launch());
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null));
    }
}
