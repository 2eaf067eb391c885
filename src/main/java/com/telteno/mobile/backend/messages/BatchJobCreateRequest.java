/*
 * Sends a message-deletion batch as a batch job under the content scope at batch/jobs.
 */
package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.batch.BatchOperation;

public final class BatchJobCreateRequest extends BatchOperation {
    public BatchJobCreateRequest(DeleteMessagesBatch batch) {
        super(batch, ApiScope.CONTENT, "batch", "jobs", "");
    }
}
