package com.telretra.orthodoxmezmur;

import android.content.Context;

/**
 * The app's name, as shown in "listening to" and share texts.
 */
public class AppLabel {

    /** The string resource id of the app's label, 0 when the label is plain text. */
    public static int getSourceId(Context context) {
        // 0 when android:label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label resource sourceId, or the app's label when it is 0. */
    public static String getAppName(Context context, int sourceId) {
        // A sourceId of 0 falls back to the label the package manager loads.
        return sourceId != 0 ? context.getString(sourceId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
