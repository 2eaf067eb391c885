/*
 * Handles the server's answer to one batch of contact deletions for its ContactDeleteTask. If the
 * whole batch failed, it records one transfer error and passes the batch's item count to the
 * progress tracker. Otherwise it walks the items and sends each Contact to the task's success or
 * failure handler. Afterwards it asks the task's scheduler for the next batch, and it reports
 * final progress to the task's listener only when no further batch was scheduled.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.batch.BatchCommand;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;

/**
 * Listener handling the response of a contact delete request
 *
 */
final class ContactDeleteCallback implements RequestListener
{
    /**
     * The owning task; its dataType, listener, progressTracker and scheduler are all read from
     * here.
     */
    final ContactDeleteTask task;

    ContactDeleteCallback(ContactDeleteTask taskParent)
    {
        task = taskParent;
    }

    @Override
    public final void onRequestComplete(BackendRequest request)
    {
        BatchCommand response;
        boolean completed=true;
        if (request.hasFailed())
        {
            // The same request is used as an FsioBackendCommand for its result code and, two lines
            // below, as a BatchCommand for its item count, so it must be both.
            ErrorCode error = ((FsioBackendCommand)request).getResult();
            BackupService.getTransferController().setError(task.dataType, ErrorMessages.getResultErrorMessage(task.listener.getContext(), error));
            /* Account for all items of the failed request */
            task.progressTracker.update(task.dataType, 0, ((BatchCommand)request).getItemCount());
        }
        else
        {
            response = ((BatchCommand)request);
            int i;
            // Each item keeps the original Request, whose data is the Contact that was sent for
            // deletion.
            for (i=0; i<response.getItemCount(); i++)
            {
                Request responseItem = response.getItem(i);
                Response rsp = responseItem.getResponse();
                /* Status 151 is treated as a successful delete */
                if (rsp.isSuccessful() || rsp.getStatus() == 151)
                {
                    task.onContactDeleted((Contact)responseItem.getData());
                }
                else
                {
                    Logger.logWarning("ContactDeleteTask", "Contact delete failed: " + rsp.getMessage());
                    // Each failed item sets the transfer error from its own error code, not from
                    // the batch result.
                    BackupService.getTransferController().setError(task.dataType, ErrorMessages.getErrorCodeMessage(task.listener.getContext(), rsp.getErrorCode()));
                    task.onContactDeleteFailed((Contact)responseItem.getData());
                }
            }
        }

        // completed is the inverse of scheduleNext's return: if another batch was scheduled, no
        // final progress is reported here.
        completed=task.scheduler.scheduleNext(task) == true ? false:true;
        if (completed)
        {
            /* Set the correct progress to indicate completion */
            int value = task.progressTracker.getDone(task.dataType);
            // Reads done and total from the tracker, so the listener sees the counts accumulated
            // over all batches.
            int maxValue = task.progressTracker.getTotal(task.dataType);
            task.listener.onProgress(task, value, maxValue);
        }
    }

}
