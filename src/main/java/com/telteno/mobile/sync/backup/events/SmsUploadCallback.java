/*
 * Handles the reply to an SmsUploadTask batch job. If the whole request failed, every message of
 * the task counts as failed and the listener gets onTaskUpdated. Otherwise each sub-request is
 * paired by index with the task's message list. Each success is marked backed up in SmsDbManager
 * and recorded as a success, and each other outcome is logged and recorded as a failure. Then,
 * unless progressTracker.isComplete says otherwise, the listener receives the tracker's counts.
 */
package com.telteno.mobile.sync.backup.events;

import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.backend.messages.BatchJobRequest;
import com.telteno.mobile.sync.util.Logger;

/**
 * Handles the reply to an SMS batch upload: each message uploaded is recorded as backed up.
 */
final class SmsUploadCallback implements RequestListener {

    final SmsUploadTask task;

    SmsUploadCallback(SmsUploadTask pTask) {
        task = pTask;
    }

    @Override
    public final void onRequestComplete(BackendRequest pRequest) {
        if (pRequest.hasFailed()) {
            task.reportFailure(task.messages.size());
            task.listener.onTaskUpdated(task);
        } else {
            BatchJobRequest request = (BatchJobRequest) pRequest;
            // The batch holds one request per message, in the order of the list.
            for (int i = 0; i < request.getCount(); ++i) {
                Request subRequest = request.getRequest(i);
                Response response = subRequest.getResponse();
                // Index i must match the list order used to build the batch; reordering the list
                // would mark the wrong messages as backed up.
                SmsMessage message = (SmsMessage) task.messages.get(i);

                // A missing response counts as a failure.
                if (response != null && response.isSuccessful()) {
                    SmsDbManager.markBackedUp(message);
                    task.progressTracker2.recordOutcome(task.progressState, 1, 0);
                } else {
                    Logger.logWarning("SmsUploadTask", "Sms upload failed: " + (response == null ? null : response.getErrorMessage()));
                    task.reportFailure(1);
                }
            }

            if (!task.progressTracker.isComplete(task)) {
                // These are the running totals that progressTracker2 holds for the category, which
                // can include more than this reply.
                int successCount = task.progressTracker2.getSuccessCount(task.progressState);
                int failureCount = task.progressTracker2.getFailureCount(task.progressState);

                task.listener.onProgress(task, successCount, failureCount);
            }
        }
    }
}
