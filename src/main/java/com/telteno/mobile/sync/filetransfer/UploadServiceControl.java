/*
 * Pauses and resumes uploads by sending an intent with the pause-upload or resume action to
 * FileTransferService. The service does the actual work, so both calls return as soon as the
 * intent is handed to startService.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.Pauseable;

public final class UploadServiceControl implements Pauseable {
    @Override
    public final void pause() {
        Logger.logDebug("FileUploadServicePauseableImpl", "pauseUpload");
        // The application context is used, so these calls need no activity.
        Context context = SyncApplication.getAppContext();
        Intent i = new Intent(context, FileTransferService.class);
        i.setAction(FileTransferService.PAUSE_UPLOAD_ACTION);
        context.startService(i);
    }

    @Override
    public final void resume() {
        Logger.logDebug("FileUploadServicePauseableImpl", "resumeUpload");
        Context context = SyncApplication.getAppContext();
        Intent i = new Intent(context, FileTransferService.class);
        i.setAction(FileTransferService.RESUME_ACTION);
        context.startService(i);
    }
}
