/*
 * Responds to a dialog's cancel event by dismissing that dialog, and keeps a text callback given
 * at construction.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final TextResultCallback callback;

    DismissOnCancelListener(TextResultCallback textResultCallback) {
        callback = textResultCallback;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
