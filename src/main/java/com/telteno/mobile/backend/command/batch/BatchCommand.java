package com.telteno.mobile.backend.command.batch;

import com.telteno.mobile.backend.command.ApiScope;

/**
 * A batch job whose sub-requests are read as items (e.g. contact deletes).
 */
public class BatchCommand extends BatchOperation {

    public BatchCommand(Operation operation) {
        super(operation, ApiScope.CONTENT, "batch", "jobs", "");
    }

    public final int getItemCount() {
        return getCount();
    }

    public final Request getItem(int index) {
        return getRequest(index);
    }
}
