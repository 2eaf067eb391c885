/*
 * Deletes messages from the server in chunks of SmsDbManager.BATCH_SIZE. Each chunk is sent as its
 * own BatchJobCreateRequest, and an SmsDeleteListener bound to this task handles each reply. The
 * static markDeleted and markFailed record each outcome in the shared SmsDeleteProgress.
 * markDeleted also hides the message, so SmsDedupTask will not restore it. Nothing is sent unless
 * the task is active.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.messages.BatchJobCreateRequest;
import com.telteno.mobile.backend.messages.DeleteMessagesBatch;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes backed-up messages of one device from the server, one batch job per SmsDbManager batch.
 * The messages must carry their server keys.
 */
public final class SmsDeleteTask extends FileTransferTask {

    final String accountId;
    private final List messages;
    final SmsDeleteProgress counter;
    final SmsDeleteProgress completion;

    public SmsDeleteTask(String pAccountId, List pMessages) {
        super(Uri.parse("content://sms"), null);
        accountId = pAccountId;
        messages = pMessages;
        // The total is the message count, and the per-message done and failed counts are checked
        // against it.
        counter = new SmsDeleteProgress(pMessages.size());
        // completion and counter refer to one object.
        completion = counter;
    }

    @Override
    public final void execute(SessionWrapper pSession, Context context) {
        if (active) {
            // With a BATCH_SIZE of 100, for example, 250 messages go out as items 0–99, 100–199
            // and 200–249.
            for (int start = 0; start < messages.size(); start += SmsDbManager.BATCH_SIZE) {
                // The subList view is copied so that each request holds its own list.
                List batch = new ArrayList(messages.subList(start, Math.min(start + SmsDbManager.BATCH_SIZE, messages.size())));
                pSession.sendRequest(new BatchJobCreateRequest(new DeleteMessagesBatch(batch)), new SmsDeleteListener(this));
            }
        }
    }

    static void markDeleted(SmsDeleteTask pTask, SmsMessage pMessage) {
        pMessage.setVisible(false);
        pTask.counter.setProgress(pTask.accountId, 1, 0);
    }

    static void markFailed(SmsDeleteTask pTask, SmsMessage pMessage) {
        pTask.counter.setProgress(pTask.accountId, 0, 1);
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
