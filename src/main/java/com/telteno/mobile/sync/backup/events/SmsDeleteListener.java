/*
 * Handles the reply to a batch delete request made for an SmsDeleteTask. If the whole request
 * failed, it reports the result code as an error and passes the batch size to the task's counter.
 * Otherwise each item in the batch is marked deleted or failed through SmsDeleteTask, based on
 * that item's own response. In both cases, progress from the counter goes to the task's listener
 * unless the completion check says the task is done.
 */
package com.telteno.mobile.sync.backup.events;

import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.messages.BatchJobCreateRequest;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;

final class SmsDeleteListener implements RequestListener {
    final SmsDeleteTask task;

    SmsDeleteListener(SmsDeleteTask aTask) {
        task = aTask;
    }

    @Override
    public final void onRequestComplete(BackendRequest pRequest) {
        if (pRequest.hasFailed()) {
            // On failure the request is cast to FsioBackendCommand to read its result code, and
            // below to BatchJobCreateRequest for its count, so it must be both.
            ErrorCode code = ((FsioBackendCommand) pRequest).getResult();
            BackupService.getTransferController().notifyError(task.accountId, ErrorMessages.getResultErrorMessage(task.listener.getContext(), code));
            // Zero is passed with the full batch count.
            task.counter.setProgress(task.accountId, 0, ((BatchJobCreateRequest) pRequest).getCount());
        } else {
            BatchJobCreateRequest request = (BatchJobCreateRequest) pRequest;
            for (int i = 0; i < request.getCount(); i++) {
                Request itemRequest = request.getRequest(i);
                Response response = itemRequest.getResponse();
                // An item also counts as deleted when its response has status code 151, even
                // though it carries an error.
                if (!response.hasError() || response.getStatusCode() == 151) {
                    SmsDeleteTask.markDeleted(task, (SmsMessage) itemRequest.getPayload());
                } else {
                    Logger.logWarning("SmsDeleteTask", "Sms delete failed: " + response.getMessage());
                    BackupService.getTransferController().notifyError(task.accountId, ErrorMessages.getErrorCodeMessage(task.listener.getContext(), response.getErrorCode()));
                    // A failed item is still handed back to the task, through markFailed, after
                    // the error is reported.
                    SmsDeleteTask.markFailed(task, (SmsMessage) itemRequest.getPayload());
                }
            }
        }

        // Progress is reported with the reply to the task's last batch. Both the failure path and
        // the success path reach this check.
        if (!task.completion.isDone(task)) {
            int done = task.counter.getDone(task.accountId);
            int todo = task.counter.getTotal(task.accountId);
            task.listener.onProgress(task, done, todo);
        }
    }
}
