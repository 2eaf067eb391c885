/*
 * On the positive button, stops the file transfer service and shows a short toast confirming the
 * cancellation; any button then finishes the dialog activity.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.widget.Toast;

final class CancelTransferListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    CancelTransferListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        activity.getApplication();
        if (id == -1) {
            // Yes button clicked
            SyncApplication.stopFileTransferService();
            Toast.makeText(activity, activity.getString(R.string.FILE_TRANSFER_CANCELLED_LABEL), Toast.LENGTH_SHORT).show();
        }
        // Runs for the other buttons too, so the dialog activity never stays open after a click.
        activity.finish();
    }
}
