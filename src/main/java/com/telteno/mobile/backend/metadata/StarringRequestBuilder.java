/*
 * Builds an UpdateMetadataBatch that sets the starred flag on each file. For every MediaItem in
 * the map, it puts a "starred" string into the item's existing user metadata JSON. It wraps the
 * path and the resulting JSON in an UpdateEntry, and hands all entries to one
 * UpdateMetadataOperation. If any existing metadata is not valid JSON, the error is logged and
 * batch stays null, so getBatch returns null.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.batch.BatchOperation;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set starred according to the boolean mapped to each file.
 */
public final class StarringRequestBuilder 
{
    // Constructor.
    public StarringRequestBuilder(
        final Map<MediaItem, Boolean> keysWithStarredState)
    {
        try
        {
            List<UpdateEntry> request = new ArrayList<UpdateEntry>();
            
            // Iterates the map's keys and looks each state up again with get; duplicate items
            // collapse into one map key.
            Set<MediaItem> starring = keysWithStarredState.keySet();
            
            for (MediaItem file : starring)
            {
                // Don't overwrite existing metadata.
                String metadata = file.getMetadata();
                 
                JSONObject star;
                
                // Existing metadata is parsed and extended, so other user metadata keys are kept
                // in the update body.
                if (metadata != null && metadata.length() > 0)
                {
                    star = new JSONObject(metadata); 
                }
                else
                {                
                    star = new JSONObject();
                }

                // Unboxing the map value throws NullPointerException if the map holds null for a
                // file.
                final boolean starred = keysWithStarredState.get(file);
            	// The flag is stored as the string "true" or "false", not as a JSON boolean.
            	star.put("starred", Boolean.toString(starred));
            	
            	UpdateEntry entry = new UpdateEntry(
            	    file.path, 
            	    star.toString());            
            	
            	request.add(entry);
            } 
            
            // All entries go into a single operation, so one batch updates every file in the map.
            UpdateMetadataOperation op = new UpdateMetadataOperation(request);        
            batch = new UpdateMetadataBatch(op);
        }
        catch (JSONException e)
        {
            Logger.logError("FsioUpdateStarringRequestBuilder", "encoding failed: " + e);
        }     
    }
    
    // Get batch.
    public final BatchOperation getBatch()
    {
        // Returns null if construction failed while encoding.
        return batch;
    }
    
    // Private data.
    
    // Own batch.
    UpdateMetadataBatch batch;
}
