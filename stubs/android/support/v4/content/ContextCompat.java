/*
 * Small replacement for the support library's ContextCompat, on platform classes.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Context helpers that call the platform {@link Context} methods.
 */
public class ContextCompat {

    /** {@link android.content.pm.PackageManager#PERMISSION_GRANTED} or DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the support version.
        return context.checkSelfPermission(permission);
    }

    /** Starts a foreground service (API 26+), else a plain service. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
