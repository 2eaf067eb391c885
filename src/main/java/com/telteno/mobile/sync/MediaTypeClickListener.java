/*
 * Turns a choice from a list dialog into a file picker request: it closes the dialog and asks the
 * upload activity to open a picker limited to the MIME type for the chosen index.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class MediaTypeClickListener implements DialogInterface.OnClickListener {
    final UploadActivity activity;

    MediaTypeClickListener(UploadActivity uploadActivity) {
        activity = uploadActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        switch (which) {
            case 0: {
                UploadActivity.openFilePicker(activity, "image/*");
                break;
            }
            case 1: {
                UploadActivity.openFilePicker(activity, "audio/*");
                break;
            }
            case 2: {
                UploadActivity.openFilePicker(activity, "video/*");
                break;
            }
            // Any index other than 0, 1 or 2 opens the picker with the all-types filter.
            default: {
                UploadActivity.openFilePicker(activity, "*/*");
            }
        }
    }
}
