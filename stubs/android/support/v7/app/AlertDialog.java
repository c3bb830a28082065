/*
 * Small replacement for the support library's AlertDialog, on platform classes.
 */
package android.support.v7.app;

import android.content.Context;

/**
 * Holds the dialog {@link Builder}; the dialogs themselves are platform
 * {@link android.app.AlertDialog}s.
 */
public class AlertDialog {

    /** The platform builder; its create() gives a platform dialog. */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
