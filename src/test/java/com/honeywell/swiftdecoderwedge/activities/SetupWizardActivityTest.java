/*
 * Tests SetupWizardActivity, the multi-step setup reached after sign-in, with an account signed in
 * on the stub server before each test. The step the wizard opens on depends on state the tests
 * arrange with the static helpers: the saved configuration, whether the app's keyboard is enabled
 * or current, the overlay and accessibility settings, and the camera permission. The tests walk
 * from the welcome video through choosing a configuration, enabling and picking the keyboard, the
 * overlay and accessibility grants and the camera request, up to the finish, and they also cover
 * abort. SettingsActivityTest reuses saveConfiguration, enableKeyboard,
 * enableAccessibilityService, operations and toastText, so any change to these helpers affects
 * both classes.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.services.FloatingWidgetService;
import com.honeywell.swiftdecoderwedge.services.MyAccessibilityService;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    @Before
    public void signIn() {
        AccountSession.startServer();
        AccountSession.signIn();
        // Removes the wizard intent that sign-in started, so getNextStartedActivity later returns
        // only intents the wizard itself starts.
        shadowOf(context).clearNextStartedActivities();
        preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
    }

    private ActivityController<SetupWizardActivity> launch() {
        // Every launch uses an explicit ACTION_MAIN intent and runs create, start and resume
        // through setup().
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(context, SetupWizardActivity.class);
        return Robolectric.buildActivity(SetupWizardActivity.class, main).setup();
    }

    /** Stores the configuration at index of the scan data sign-in saved (1: Pallet batch, 2: Shelf labels, scan button only). */
    static void saveConfiguration(Context context, int index) throws Exception {
        // Reads the scan data that sign-in stored and asserts that the chosen entry saves. Sign-in
        // stores three configurations, so index must be 0, 1 or 2; mode 0 is MODE_PRIVATE.
        JSONArray configurations = new JSONObject(context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0)
                .getString("Swift_Decoder_Wedge_User_ScanData", null)).getJSONArray("configurations");
        assertTrue(ScannerConfig.saveConfig(context, configurations.getJSONObject(index)));
    }

    /** This app's keyboard installed and enabled, not made current. */
    static InputMethodInfo enableKeyboard(Context context) {
        // The entry is registered in both the installed and the enabled lists for this package.
        // DEFAULT_INPUT_METHOD is left unset, so the keyboard is enabled but not current.
        InputMethodInfo ime = new InputMethodInfo(context.getPackageName(),
                "com.honeywell.swiftdecoderwedge.services.SoftKeyboard", "Wedge", null);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(List.of(ime));
        shadowOf(imm).setEnabledInputMethodInfoList(List.of(ime));
        return ime;
    }

    static void enableAccessibilityService(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Accessibility is switched on, and the enabled list holds two colon-separated services
        // with another package's service first, so the app's entry is not alone in the setting.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + context.getPackageName() + "/" + MyAccessibilityService.class.getName());
    }

    /** The operations the server recorded for the signed-in account, as JSON text. */
    static String operations() throws Exception {
        // Asks the server for the account's operations with Basic authentication built from email
        // and password, and returns the body as UTF-8 text. An error status makes getInputStream
        // throw, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/api/v1/operations/"
                + AccountSession.EMAIL).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (AccountSession.EMAIL + ":" + AccountSession.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String toastText() {
        // Reads the customToastText view of the latest toast; it throws if no toast has been
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void freshSetupWelcomesWithTheVideoAndNextLeadsToTheConfigurations() {
        ActivityController<SetupWizardActivity> controller = launch();
        SetupWizardActivity wizard = controller.get();
        assertTrue(shown(wizard, R.id.setup_welcome_screen));
        assertFalse(shown(wizard, R.id.setup_step_1));
        VideoView video = wizard.findViewById(R.id.setup_welcome_video);
        // The welcome video must be the raw resource, addressed with the android.resource scheme
        // and this package.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.setup_welcome_video,
                shadowOf(video).getVideoURIString());
        // Pausing must hide the video. Resuming must show it again in the START state.
        controller.pause();
        assertFalse(shown(wizard, R.id.setup_welcome_video));
        controller.resume();
        assertTrue(shown(wizard, R.id.setup_welcome_video));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Next on the welcome screen replaces it with step 1.
        click(wizard, R.id.setup_next_0);
        assertFalse(shown(wizard, R.id.setup_welcome_screen));
        assertTrue(shown(wizard, R.id.setup_step_1));
    }

    @Test
    public void listsConfigurationsSavesOneAndFollowsTheKeyboardState() {
        SetupWizardActivity wizard = launch().get();
        click(wizard, R.id.setup_next_0);
        ListView list = wizard.findViewById(R.id.user_configs_setup_wizard);
        // Nothing is asserted about the list until it has an adapter.
        AccountSession.await(() -> list.getAdapter() != null);
        assertTrue(shown(wizard, R.id.setup_step_1));
        // Three configurations sorted by name, with the first one checked when nothing was picked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Pallet batch", list.getAdapter().getItem(0).toString());
        assertEquals("Receiving", list.getAdapter().getItem(1).toString());
        assertEquals(0, list.getCheckedItemPosition());

        // Receiving (id 104, second by name): the keyboard only.
        shadowOf(list).performItemClick(1);
        // Saving the pick must store its id and name and move on to the keyboard step.
        click(wizard, R.id.setup_next_1);
        assertEquals(104, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", 0));
        assertEquals("Receiving", preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        assertTrue(shown(wizard, R.id.setup_step_2));

        // The system keyboard settings open; polling brings the wizard back once the keyboard is enabled.
        click(wizard, R.id.setup_active_keyboard_button);
        // The keyboard button opens the system input method settings.
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(wizard).getNextStartedActivity().getAction());
        // Idling 500 ms with the keyboard still disabled must start nothing. Once it is enabled,
        // 300 ms more must be enough for the wizard to start itself again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(wizard).getNextStartedActivity());
        InputMethodInfo ime = enableKeyboard(context);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(SetupWizardActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        // The step changes on window focus: enabled but not current shows step 3 with its next
        // button hidden.
        wizard.onWindowFocusChanged(true);
        assertTrue(shown(wizard, R.id.setup_step_3));
        assertFalse(shown(wizard, R.id.setup_next_3));

        // Made the current keyboard from the picker; no scan button, so the camera step is next.
        click(wizard, R.id.setup_switch_input_methods_button);
        // Writing the keyboard's id as DEFAULT_INPUT_METHOD makes it current, and the next focus
        // change must then land on step 5.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime.getId());
        wizard.onWindowFocusChanged(true);
        assertTrue(shown(wizard, R.id.setup_step_5));

        // Back goes to the configurations, where back stays.
        wizard.onBackPressed();
        assertTrue(shown(wizard, R.id.setup_step_1));
        assertFalse(shown(wizard, R.id.setup_step_5));
        wizard.onBackPressed();
        assertTrue(shown(wizard, R.id.setup_step_1));
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void overlayThenAccessibilityStepsAndACompleteSetupOpensSettings() throws Exception {
        // Pallet batch: keyboard and scan button; with the scan button the keyboard need not be current.
        saveConfiguration(context, 1);
        // With the keyboard enabled and the camera already granted, a fresh launch must stop at
        // step 4 with only the overlay button showing.
        enableKeyboard(context);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<SetupWizardActivity> controller = launch();
        SetupWizardActivity wizard = controller.get();
        assertTrue(shown(wizard, R.id.setup_step_4));
        assertTrue(shown(wizard, R.id.setup_request_manager_overlay_button));
        assertFalse(shown(wizard, R.id.setup_request_accessibility_service_button));
        click(wizard, R.id.setup_request_manager_overlay_button);
        // The overlay request is started for a result with the system overlay permission action.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(wizard).getNextStartedActivityForResult().intent.getAction());

        // Back from the system screen with overlays allowed: the accessibility part of the step.
        ShadowSettings.setCanDrawOverlays(true);
        // After the grant, cycling the lifecycle must update step 4. The overlay button is hidden,
        // the success label and the accessibility button are shown, and next stays hidden.
        controller.pause().stop().restart().resume();
        assertTrue(shown(wizard, R.id.setup_step_4));
        assertFalse(shown(wizard, R.id.setup_request_manager_overlay_button));
        assertTrue(shown(wizard, R.id.setup_manager_overlay_success_label));
        assertTrue(shown(wizard, R.id.setup_request_accessibility_service_button));
        assertFalse(shown(wizard, R.id.setup_next_4));
        click(wizard, R.id.setup_request_accessibility_service_button);
        // The accessibility button is also started for a result, with the system accessibility
        // settings action.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(wizard).getNextStartedActivityForResult().intent.getAction());

        enableAccessibilityService(context);
        // With the app's service listed, the next return must go straight to step 6.
        controller.pause().stop().restart().resume();
        assertTrue(shown(wizard, R.id.setup_step_6));

        // With everything in place a launch opens Settings, and closes when Settings returns.
        ActivityController<SetupWizardActivity> again = launch();
        // Because every step is already satisfied, this launch starts Settings with ACTION_MAIN on
        // its own.
        Intent settings = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, settings.getAction());
        // Starting Settings must not finish the wizard. Only the pause and resume that follow do.
        assertFalse(again.get().isFinishing());
        again.pause().resume();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void cameraPermissionResultAndFinishStartsTheScanButton() throws Exception {
        // Shelf labels with overlays and accessibility granted but no camera permission, so the
        // wizard opens on step 5.
        saveConfiguration(context, 2);
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibilityService(context);
        SetupWizardActivity wizard = launch().get();
        assertTrue(shown(wizard, R.id.setup_step_5));
        click(wizard, R.id.setup_request_camera_permission_button);
        // The camera request uses request code 12, and the results below are delivered with that
        // code.
        assertEquals(12, shadowOf(wizard).getLastRequestedPermission().requestCode);

        // Denied: the reason while it may still be asked, else the app settings.
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        // While a rationale may be shown, a denial toasts the camera label and keeps the app
        // settings button hidden.
        wizard.onRequestPermissionsResult(12, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(wizard.getString(R.string.camera_permission_label), toastText());
        assertFalse(shown(wizard, R.id.setup_app_settings_button));
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], false);
        // An empty result with no rationale allowed ends in the same state as a final denial: the
        // request button is hidden and the app settings button is shown.
        wizard.onRequestPermissionsResult(12, camera, new int[0]);
        assertTrue(shown(wizard, R.id.setup_app_settings_button));
        assertFalse(shown(wizard, R.id.setup_request_camera_permission_button));
        click(wizard, R.id.setup_app_settings_button);
        Intent appSettings = shadowOf(wizard).getNextStartedActivity();
        // The app settings button opens this package's details screen through a package: URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", appSettings.getAction());
        assertEquals("package:" + context.getPackageName(), appSettings.getDataString());

        // The permission is granted before the granted result arrives, so the permission state and
        // the result agree.
        shadowOf(context).grantPermissions(camera);
        wizard.onRequestPermissionsResult(12, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(wizard, R.id.setup_camera_allowed_success_label));
        click(wizard, R.id.setup_next_5);
        assertTrue(shown(wizard, R.id.setup_step_6));
        // Finish on this scan-button configuration must start FloatingWidgetService and close the
        // wizard.
        click(wizard, R.id.setup_finish);
        assertEquals(FloatingWidgetService.class.getName(),
                shadowOf(wizard).getNextStartedService().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void abortLogsOutOnTheServerAndOpensLogin() throws Exception {
        SetupWizardActivity wizard = launch().get();
        click(wizard, R.id.abort_config);
        // The test waits for the wizard to finish, then checks the login screen, the cleared token
        // and scan data, and the LOGOUT record on the server.
        AccountSession.await(wizard::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_Token", null));
        assertNull(preferences.getString("Swift_Decoder_Wedge_User_ScanData", null));
        assertTrue(operations().contains("\"opType\":\"LOGOUT\""));
    }
}
