/*
 * Acts on a confirmation dialog for stopping a transfer or sync mode. Only the positive button
 * triggers an action, chosen in priority order: the enabled flag first, then the
 * cancel-auto-upload extra, then the cancel-offline extra, and otherwise a file transfer scan.
 * Every button then closes the dialog activity.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.content.Intent;

final class CancelActionListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    final boolean enabled;
    final Intent intent;

    CancelActionListener(DialogActivity activity, boolean enabled, Intent intent) {
        this.activity = activity;
        this.enabled = enabled;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The value -1 is DialogInterface.BUTTON_POSITIVE.
        if (i == -1) {
            // Yes button clicked
            SyncApplication app = (SyncApplication) activity.getApplication();
            if (this.enabled) {
                app.startFileTransferIdle();
            } else if (this.intent.hasExtra("com.telteno.sync.cancel_auto_upload")) {
                app.getBackupController().cancelAutoBackup(activity.getApplicationContext());
            } else if (this.intent.hasExtra("com.telteno.sync.cancel_offline")) {
                app.startOfflineSync();
            } else {
                app.startFileTransferScan();
            }
        }
        activity.finish();
    }
}
