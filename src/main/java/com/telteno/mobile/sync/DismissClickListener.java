/*
 * Finishes the dialog activity on any button press; the index of the button is never consulted by
 * this listener.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    DismissClickListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.finish();
    }
}
