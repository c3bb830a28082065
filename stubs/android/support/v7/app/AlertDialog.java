/*
 * Small replacement for the support library's AlertDialog, on platform classes.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Holds the dialog {@link Builder}; the dialogs themselves are platform
 * {@link android.app.AlertDialog}s.
 */
public class AlertDialog {

    /**
     * Platform builder with the shrunk setter names the code calls. The calls carry no button
     * labels, so the buttons say OK and Cancel.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** Cancelable by the back key (setCancelable(true)). */
        public Builder a() {
            setCancelable(true);
            return this;
        }

        /** Message text (setMessage). */
        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** OK button (setPositiveButton). */
        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Cancel button (setNegativeButton). */
        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Called when the dialog is cancelled (setOnCancelListener). */
        public Builder a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** Content view (setView). */
        public Builder a(View view) {
            setView(view);
            return this;
        }

        /** Creates the dialog (create). */
        public android.app.AlertDialog b() {
            return create();
        }
    }
}
