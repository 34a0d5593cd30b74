/*
 * Tests SettingsActivity after a real sign-in against the stub server, with configuration index 2
 * (Shelf labels) saved through the helper in SetupWizardActivityTest. The tests cover the account
 * and configuration names shown, the statistics posted on start, and the screen each row opens.
 * They also check that the floating button depends on the overlay and accessibility permissions,
 * that refresh reloads scan data from the server, and that logout works. The start helper builds a
 * fresh activity, text reads a TextView, and clickAndGetScreen clicks a view and returns the class
 * of the activity started next.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodInfo;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.services.FloatingWidgetService;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import stubs.accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric's application instance, which is also handed to the static helpers of
     * SetupWizardActivityTest.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    /** Signed in, with Shelf labels (id 305, scan button) as the current configuration. */
    @Before
    public void signInWithShelfLabelsCurrent() throws Exception {
        AccountSession.startServer();
        AccountSession.signIn();
        // Sign-in starts the setup wizard. Clearing here keeps that intent from being returned by
        // the getNextStartedActivity calls in the tests.
        shadowOf(context).clearNextStartedActivities();
        preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // Runs before every test, so start() shows Shelf labels unless a test saves a different
        // configuration first.
        SetupWizardActivityTest.saveConfiguration(context, 2);
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes the next started activity, so consecutive calls see only the intent from
     * their own click. A click that starts nothing makes this throw a NullPointerException.
     */
    private static String clickAndGetScreen(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsAccountPostsStatisticsAndOpensEachScreen() {
        SettingsActivity settings = start();
        assertEquals(AccountSession.EMAIL, text(settings, R.id.connected_user_info));
        assertEquals("Shelf labels", text(settings, R.id.action_page_display_config));
        // Sign-in's statistics and this start's.
        AccountSession.await(() -> AccountServer.statistics().size() == 2);
        // The second entry, made by this start, must name the signed-in account.
        assertTrue(AccountServer.statistics().get(1).contains(AccountSession.EMAIL));

        assertEquals(ConfigurationDetailsActivity.class.getName(), clickAndGetScreen(settings, R.id.action_page_display_config));
        assertEquals(SwitchConfigurationActivity.class.getName(), clickAndGetScreen(settings, R.id.action_page_switch_config));
        assertEquals(ChangePasswordActivity.class.getName(), clickAndGetScreen(settings, R.id.action_page_change_password));
        assertEquals(AccountOperationActivity.class.getName(), clickAndGetScreen(settings, R.id.action_account_operation));
        assertEquals(AboutActivity.class.getName(), clickAndGetScreen(settings, R.id.about_info));

        // With the app's keyboard enabled, the language row must open the input method subtype
        // settings for that keyboard, passing its id as input_method_id.
        InputMethodInfo ime = SetupWizardActivityTest.enableKeyboard(context);
        settings.findViewById(R.id.action_page_select_input_language).performClick();
        Intent language = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS", language.getAction());
        assertEquals(ime.getId(), language.getStringExtra("input_method_id"));
    }

    @Test
    public void floatingButtonStartsTheServiceOnlyWithThePermissions() {
        SettingsActivity settings = start();
        // With both permissions granted, the click must start FloatingWidgetService and leave
        // settings open.
        ShadowSettings.setCanDrawOverlays(true);
        SetupWizardActivityTest.enableAccessibilityService(context);
        settings.findViewById(R.id.action_active_floating).performClick();
        assertEquals(FloatingWidgetService.class.getName(),
                shadowOf(settings).getNextStartedService().getComponent().getClassName());
        assertFalse(settings.isFinishing());

        // Without the overlay permission the setup wizard asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        settings.findViewById(R.id.action_active_floating).performClick();
        // No service may start this time. Instead the wizard opens with ACTION_MAIN and settings
        // finishes.
        assertNull(shadowOf(settings).getNextStartedService());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refreshStoresNewScanDataAndResavesTheCurrentConfiguration() throws Exception {
        // An older copy of the account where Shelf labels had another name and scan mode.
        String scanData = preferences.getString("Swift_Decoder_Wedge_User_ScanData", null);
        // Configuration 2 is renamed and given the DEFAULT scan mode in both the stored list and
        // the saved current configuration, so a refresh must visibly replace both.
        JSONObject old = new JSONObject(scanData);
        old.getJSONArray("configurations").getJSONObject(2).put("name", "Old shelf").put("scanMode", "DEFAULT");
        preferences.edit().putString("Swift_Decoder_Wedge_User_ScanData", old.toString()).commit();
        assertTrue(ScannerConfig.saveConfig(context, old.getJSONArray("configurations").getJSONObject(2)));
        SettingsActivity settings = start();
        // Starting with Old shelf shows that the label comes from the saved configuration, not
        // from the list.
        assertEquals("Old shelf", text(settings, R.id.action_page_display_config));

        settings.findViewById(R.id.action_refresh_config).performClick();
        // Refresh is complete once the label shows the server's name again.
        AccountSession.await(() -> "Shelf labels".equals(text(settings, R.id.action_page_display_config)));
        assertFalse(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null).contains("Old shelf"));
        // The current configuration is saved again from the fresh data. Id 305 and scan mode
        // TARGETING come from the server's copy, not from the altered one.
        assertEquals(305, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", 0));
        assertEquals("TARGETING", preferences.getString("Swift_Decoder_Wedge_Scan_Mode", null));
        assertEquals(settings.getString(R.string.success_configuration_refreshed), SetupWizardActivityTest.toastText());
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The last broadcast sent must ask the floating widget to close.
        assertEquals("close_floating_widget", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void logoutSendsTheRequestClearsAndOpensLogin() throws Exception {
        SettingsActivity settings = start();
        settings.findViewById(R.id.action_page_logout).performClick();
        // The test waits for settings to finish, then checks the login screen, the cleared token,
        // scan data and configuration name, and the LOGOUT record on the server.
        AccountSession.await(settings::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_Token", null));
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null));
        assertNull(preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        assertTrue(SetupWizardActivityTest.operations().contains("\"opType\":\"LOGOUT\""));
    }
}
