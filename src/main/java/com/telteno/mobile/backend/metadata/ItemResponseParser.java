/*
 * For each successful batch response, parses the body and attaches a MediaItem, or null, to the
 * response. The item is built by MetadataUtil.parseItem from the "folder_info" object when
 * present, otherwise from the first element of "items". Failed responses are left untouched.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.batch.BatchOperation;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.command.batch.ResponseParser;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for batch operation of com.telteno.mobile.backend.metadata.MetadataOperation.
 */
public class ItemResponseParser
extends ResponseParser
{
	// Constructor.
	public ItemResponseParser(
		final BatchOperation inBatch, 
		final JSONObject inBatchResponse) 
	throws JSONException         
    {
        super(inBatch, inBatchResponse);
    }
    
    /**
     * Parse a single file.
     */
    @Override
    protected final void parseItem(Response r) throws JSONException
    {
    	// A non-successful response never gets setItem called, so its item is left as it was.
    	if ( r.isSuccessful() )
     	{
    		String body = r.getBody();
    		
    		if ( body == null )
    		{
    			// A successful response with no body is treated as malformed JSON rather than as
    			// an empty result.
    			throw new JSONException("missing item body");
    		}
    		
    		JSONObject obj = new JSONObject(body);
    		
    		// Folders carry their own info; otherwise take the first item.
    		JSONObject obj2 = obj.optJSONObject("folder_info");
    		
    		if ( obj2 == null )
    		{
                // getJSONArray throws JSONException when "items" is absent or not an array, so a
                // body with neither key fails here. The else branch below therefore only sees an
                // empty array.
                JSONArray items = obj.getJSONArray("items");

                if (items != null && items.length() > 0)
                {
                    // Only the first entry is used; any further items in the array are ignored.
                    obj2 = items.getJSONObject(0);
                }
                else
                {
                    // we expect either folder info or items list
                    Logger.logWarning(TAG, "missing items");
                }
    		}
    		
    		MediaItem item = null;
    		
    		if ( obj2 != null )
    		{
    			item = MetadataUtil.parseItem(obj2);
    		}
    		
    		// setItem is called even when item is null, for example for an empty items array or a
    		// category MetadataUtil rejects.
    		r.setItem(item);
    	}
    }
    
    
    private static final String TAG = ItemResponseParser.class.getSimpleName();
}
