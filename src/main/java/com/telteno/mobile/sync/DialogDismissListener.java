/*
 * Closes the dialog activity once its dialog reports that it was dismissed, so the activity does
 * not outlive its dialog.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.dialogs.DismissCallback;

final class DialogDismissListener implements DismissCallback {
    final DialogActivity activity;

    DialogDismissListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismissed() {
        activity.finish();
    }
}
