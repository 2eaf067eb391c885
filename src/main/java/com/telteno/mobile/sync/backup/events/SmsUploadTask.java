/*
 * Sends its messages as one BatchJobRequest built from a MessageBatch, with an SmsUploadCallback
 * bound to this task. Outcomes are recorded in the BACKING_UP_SMS category of the transfer
 * controller. If building the request throws JSONException, every message counts as failed and
 * nothing is sent. Nothing happens unless the task is active.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.messages.BatchJobRequest;
import com.telteno.mobile.backend.messages.MessageBatch;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.TransferHandlerProvider;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;

import java.util.List;

import org.json.JSONException;

/**
 * Uploads a batch of messages as one batch job of POST /v2/content/me/messages requests.
 */
public final class SmsUploadTask extends FileTransferTask implements TransferHandlerProvider {

    /**
     * SmsUploadCallback looks up messages here by sub-request index, so the order must stay as
     * sent.
     */
    final List messages;

    final BackupStateEvent progressTracker2 = BackupService.getTransferController();

    final BackupState progressState = BackupState.BACKING_UP_SMS;

    public SmsUploadTask(List pMessages) {
        super(Uri.parse("content://sms"), null);
        messages = pMessages;
    }

    @Override
    public final void execute(SessionWrapper pSession, Context context) {
        if (active) {
            try {
                BatchJobRequest request = new BatchJobRequest(new MessageBatch(messages));
                pSession.sendRequest(request, new SmsUploadCallback(this));
            } catch (JSONException e) {
                reportFailure(messages.size());
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds pCount failures and no successes, which notifies the state's listeners; for example,
     * reportFailure(5) adds 5 failed.
     */
    final void reportFailure(int pCount) {
        progressTracker2.recordOutcome(progressState, 0, pCount);
    }

    @Override
    public final FileTransferTask getTransferHandler() {
        return this;
    }

    @Override
    protected final BackupStateEvent getServiceStatus() {
        return BackupService.getTransferController();
    }

    @Override
    protected final BackupState getCategory() {
        return BackupState.BACKING_UP_SMS;
    }
}
