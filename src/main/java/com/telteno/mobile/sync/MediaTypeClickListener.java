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
                activity.pickFiles("image/*");
                break;
            }
            case 1: {
                activity.pickFiles("audio/*");
                break;
            }
            case 2: {
                activity.pickFiles("video/*");
                break;
            }
            default: {
                activity.pickFiles("file/*");
            }
        }
    }
}
