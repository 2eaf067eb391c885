/*
 * Responds to a dialog's cancel event by calling cancel on that dialog, and keeps a text callback
 * supplied at construction.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final TextResultCallback callback;

    DialogCancelListener(TextResultCallback textResultCallback) {
        callback = textResultCallback;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        dialogInterface.cancel();
    }
}
