/*
 * Wraps a single CreateFolderOperation in a BatchOperation for the CONTENT scope. It passes false
 * and the strings "batch", "jobs" and an empty string to the base constructor.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.batch.BatchOperation;

/**
 * Batched version of {@link CreateFolderOperation}.
 */
public final class CreateFolderBatch 
extends BatchOperation
{       
    /**
     * Constructor.
     */
    public CreateFolderBatch(
    		final CreateFolderOperation operation)
    {
        super(false, operation, ApiScope.CONTENT, "batch", "jobs", "");
    }
}
