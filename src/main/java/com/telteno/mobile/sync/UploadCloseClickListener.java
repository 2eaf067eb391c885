/*
 * Finishes the upload activity on any button click of its dialog, whichever dialog or button it
 * was.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class UploadCloseClickListener implements DialogInterface.OnClickListener {
    final UploadActivity activity;

    UploadCloseClickListener(UploadActivity uploadActivity) {
        activity = uploadActivity;
    }

    @Override
    public final void onClick(DialogInterface arg1, int arg2) {
        this.activity.finish();
    }
}
