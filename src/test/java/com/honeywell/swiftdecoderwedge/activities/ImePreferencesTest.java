/*
 * Opens the keyboard settings screen with an account stored in preferences and checks its settings
 * fragment. The checks cover the current configuration's fields, switching configurations from the
 * list, a signed-out launch, a refresh whose replies arrive after the screen is gone, and a main
 * launch. The before method stores the ConfigFixture account, an encrypted token and Beta as the
 * current configuration. pick drives a list preference's dialog, and settings finds the fragment
 * that the checks read.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.adapters.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImePreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    /** Signed in (the statistics POST it starts fails with no server) with Beta (id 12) current. */
    @Before
    public void storeAccountWithBetaCurrent() throws Exception {
        preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        preferences.edit().putString("Swift_Decoder_Wedge_User_ScanData", ConfigFixture.ACCOUNT)
                .putString("Swift_Decoder_Wedge_User_Token", Encrypter.encrypt("token", context)).commit();
        // Beta becomes the stored configuration, so the screen opens showing id 12.
        assertTrue(ScannerConfig.saveConfig(context, ConfigFixture.configuration(1)));
    }

    private static String symbologies(PreferenceFragment fragment) {
        // A ';' is added after each title, so two symbologies read like "A;B;" and an empty
        // category gives an empty string.
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference("Symbologies");
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            titles.append(category.getPreference(i).getTitle()).append(';');
        }
        return titles.toString();
    }

    private static void pick(PreferenceFragment fragment, ListPreference list, int index) {
        list.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at index in the newest alert dialog, which is the one the list click
        // just opened.
        shadowOf(dialog).clickOnItem(index);
        // The item posts its dismiss to the dialog's window, which is never attached here.
        dialog.dismiss();
        // Idling runs what the choice posted to the main looper before the caller checks its
        // effects.
        shadowOf(getMainLooper()).idle();
    }

    private ActivityController<ImePreferences> open() {
        return Robolectric.buildActivity(ImePreferences.class, new Intent(context, ImePreferences.class)).setup();
    }

    private static PreferenceFragment settings(ImePreferences activity) {
        PreferenceFragment fragment = null;
        // Scans every attached fragment and keeps the last SettingsFragment; the assert fails the
        // test if there is none.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) fragment = (PreferenceFragment) f;
        }
        assertNotNull(fragment);
        return fragment;
    }

    @Test
    public void showsStoredConfigurationAndSwitchesFromTheList() {
        ImePreferences activity = open().get();
        PreferenceFragment fragment = settings(activity);

        assertEquals("Beta", fragment.findPreference("Swift_Decoder_Wedge_Current_Config").getTitle());
        assertEquals("Beta shelf scans", fragment.findPreference("Swift_Decoder_Wedge_Config_Description").getSummary());
        assertEquals("3", fragment.findPreference("Swift_Decoder_Wedge_Batch_Count").getSummary());
        // Every stored name is listed as given, NOT_A_SYMBOLOGY included, whereas the details
        // screen drops it.
        assertEquals("CODE128;QR;NOT_A_SYMBOLOGY;", symbologies(fragment));
        ListPreference list = (ListPreference) fragment.findPreference("Swift_Decoder_Wedge_Availables_Configs");
        assertEquals("Alpha", list.getEntries()[0]);
        // The list's value is the current configuration's id as a string, 12 for Beta.
        assertEquals("12", list.getValue());
        // Beta's input methods hold only KEYBOARD, so there is no floating-widget preference.
        assertNull(fragment.findPreference("ACTIVE_FLOATING_WIDGET"));

        // Alpha has SCAN_BUTTON among its input methods.
        pick(fragment, list, 0);
        // Picking Alpha stores id 7, the id from its JSON, not its list position 0.
        assertEquals(7, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1));
        assertEquals("Alpha", preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        assertEquals("Alpha", fragment.findPreference("Swift_Decoder_Wedge_Current_Config").getTitle());
        assertEquals("CODE39;", symbologies(fragment));
        assertNotNull(fragment.findPreference("ACTIVE_FLOATING_WIDGET"));
        assertEquals("close_floating_widget", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

        pick(fragment, list, 1);
        assertEquals("Beta", preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        // Switching back to Beta removes the floating-widget preference again, and the screen
        // stays open through both picks.
        assertNull(fragment.findPreference("ACTIVE_FLOATING_WIDGET"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedOutOpensLogin() {
        // Clearing every preference removes the token, so opening the screen sends the user to
        // login and finishes it.
        preferences.edit().clear().commit();
        ImePreferences activity = open().get();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReplyAfterTheScreenClosedIsDropped() {
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are collected instead of run, so their replies can be delivered after
        // the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<ImePreferences> screen = open();
        PreferenceFragment fragment = settings(screen.get());
        fragment.findPreference("REFRESH_CONFIG").performClick(fragment.getPreferenceScreen());
        screen.pause().stop().destroy();

        // Opening the screen and clicking refresh together queue two requests. Running them and
        // idling the looper after destroy must not throw, which is all this test checks.
        assertEquals(2, requests.size());
        requests.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void mainLaunchOpensSettings() {
        // A launch with ACTION_MAIN is sent on to SettingsActivity with the same action; only
        // create is run.
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(context, ImePreferences.class);
        ImePreferences activity = Robolectric.buildActivity(ImePreferences.class, main).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
    }
}
