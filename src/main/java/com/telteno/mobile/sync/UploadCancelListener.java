/*
 * Finishes the upload activity when its dialog is cancelled, for example by the back key.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class UploadCancelListener implements DialogInterface.OnCancelListener {
    final UploadActivity activity;

    UploadCancelListener(UploadActivity uploadActivity) {
        activity = uploadActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
