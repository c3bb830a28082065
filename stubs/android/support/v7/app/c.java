/*
 * Small replacement for the support library's AlertDialog under its shrunk name, on platform
 * classes.
 */
package android.support.v7.app;

import android.content.Context;

/**
 * {@link AlertDialog} under the shrunk name the code calls it by.
 */
public class c extends AlertDialog {

    /** {@link AlertDialog.Builder} under its shrunk name. */
    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }
    }
}
