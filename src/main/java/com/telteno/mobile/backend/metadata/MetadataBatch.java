package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.batch.BatchOperation;
import com.telteno.mobile.backend.http.BackendException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch operation for {@link MetadataOperation} requests, whose
 * response we parse with {@link ItemResponseParser}.
 */
public final class MetadataBatch 
extends BatchOperation
{   
    
    // Public constructor.
    public MetadataBatch(final MetadataOperation requests)
    {     	
    	super(
    		false,
    		requests, 
    		ApiScope.CONTENT, 
    		"batch", 
    		"jobs", 
    		"");
    }

    /**
     * We support deferred processing.
     */
    @Override
    protected final boolean supportsDeferredProcessing()
    {
        // Returning true opts this batch into deferred processing; CreateFolderBatch keeps the
        // base behaviour.
        return true;
    }
    
    /**
     * Parse the server response.
     */ 
    @Override
    protected final void parseResponse(
    		JSONObject response)
    	throws BackendException, JSONException
    {
    	// Per-item parsing runs only for a successful batch; otherwise no ItemResponseParser is
    	// created here.
    	if ( isSuccessful() )
    	{
	        parser = new ItemResponseParser(this, response);        
    	}
    }
}
