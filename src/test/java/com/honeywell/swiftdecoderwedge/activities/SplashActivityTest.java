package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
    }

    private static void assertLandsOnLogin(SplashActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutStoredTokenLandsOnLogin() {
        assertLandsOnLogin(launch());
    }

    @Test
    public void undecryptableTokenClearsPreferencesAndLandsOnLogin() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        preferences.edit().putString("Swift_Decoder_Wedge_User_Token", "bm90IGVuY3J5cHRlZA==")
                .putString("Swift_Decoder_Wedge_User_ScanData", ConfigFixture.ACCOUNT).commit();

        assertLandsOnLogin(launch());
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null));
    }
}
