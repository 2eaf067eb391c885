/*
 * Wraps an UpdateMetadataOperation in a BatchOperation for the CONTENT scope. It uses the base
 * constructor without the leading boolean argument that the create-folder and metadata batches
 * pass.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.batch.BatchOperation;

public final class UpdateMetadataBatch
extends BatchOperation {
    
    public UpdateMetadataBatch(UpdateMetadataOperation op)
    {
        super(
        	op,
        	ApiScope.CONTENT, 
        	"batch", 
        	"jobs", 
        	"");
    }
}
