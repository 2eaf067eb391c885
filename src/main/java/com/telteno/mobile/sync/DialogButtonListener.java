/*
 * Click listener that dismisses the dialog first and then passes the click to an optional wrapped
 * listener, so that listener runs after the dialog has closed.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class DialogButtonListener implements DialogInterface.OnClickListener {
    final DialogInterface.OnClickListener listener;

    final SyncDialog dialog;

    DialogButtonListener(SyncDialog syncDialog2, DialogInterface.OnClickListener onClickListener) {
        dialog = syncDialog2;
        listener = onClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (listener != null) {
            listener.onClick(dialogInterface, which);
        }
    }
}
