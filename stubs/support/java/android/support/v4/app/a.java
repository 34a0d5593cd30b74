/*
 * Stand-in for the support library's permission requests (ActivityCompat.requestPermissions and
 * shouldShowRequestPermissionRationale) under the ProGuard-renamed name SetupWizardActivity calls.
 * No registry serves this name; it hands the calls on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

public final class a {

    /**
     * Request code the answer reaches onRequestPermissionsResult with.
     */
    static final int REQUEST_CODE = 12;

    private a() {
    }

    /**
     * Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult.
     */
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * Whether the activity should explain why it needs the permission before asking again.
     */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
