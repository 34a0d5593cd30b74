/*
 * Stand-in for the support library's permission check (ContextCompat.checkSelfPermission) under the
 * ProGuard-renamed name SetupWizardActivity calls. No registry serves this name; it hands the
 * check on to the framework.
 */
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public final class a_2 {

    private a_2() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
