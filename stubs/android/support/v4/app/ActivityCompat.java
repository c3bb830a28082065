/*
 * Small replacement for the support library's ActivityCompat, on platform classes.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Permission helpers that call the platform {@link Activity} methods.
 */
public class ActivityCompat {

    /** Whether the screen should explain why it asks for the permission. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks for the permissions; the answer arrives in onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
