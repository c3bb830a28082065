package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

/**
 * Network checks on the application Context handed to init. Until init is called every check
 * passes. The same Context gives the folder the audio cache downloads to.
 */
public class NetworkChecker {
    private static volatile Context context;

    public static void init(Context c) {
        // Keeps the application Context rather than c, so an Activity passed in is not held.
        context = c.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isOnline() {
        // Without init every check returns true, so nothing is blocked before setup.
        if (context == null) return true;
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        if (context == null) return true;
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether downloads may run now: online, and the network is unmetered or the user lets apps
     * use metered data (Data Saver off or this app exempt).
     */
    public static boolean isMobileDataAllowed() {
        if (context == null) return true;
        ConnectivityManager cm = manager();
        // Before API 24 there is no Data Saver status, so any metered connection counts as allowed
        // there.
        return isOnline() && (!cm.isActiveNetworkMetered() || Build.VERSION.SDK_INT < 24
                || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    /**
     * The audio cache folder, "audio_cache" in the app's files dir. Needs init.
     */
    static String getCacheDirectory() {
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }
}
