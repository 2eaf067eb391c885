/*
 * Builds the request that creates one folder and adds it to the inherited requests list. The
 * request is a POST to "/v2/content" plus the percent-encoded path. Its JSON body names the
 * create_folder operation with normal appearance. A path that fails MediaItem.isFilePath is only
 * logged as a warning, so its request is still built and queued. The raw path becomes the request
 * key.
 */
package com.telteno.mobile.backend.metadata;

import android.net.Uri;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create folder operation.
 */
public class CreateFolderOperation 
extends com.telteno.mobile.backend.command.batch.Operation
{
	// Constructor.
	public CreateFolderOperation(String path)
	{
	    // The single path is wrapped in a one-element list, so buildRequests produces exactly one
	    // request.
	    List<String> paths = new ArrayList<String>(1);
	    paths.add(path);
	    buildRequests(paths);
	}
	

	private void buildRequests(List<String> paths)
	{
        // One headers map is built before the loop and handed to every request created in it.
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");
	       
        for (String path : paths)
        {
            try 
            {
                JSONObject obj = new JSONObject();
                
                obj.put("appearance", "normal");
                obj.put("operation", "create_folder");
                
                // This check only warns, unlike MetadataOperation and UpdateMetadataOperation,
                // which assert on the same test.
                if (!MediaItem.isFilePath(path)) 
                {
                    Logger.logWarning(TAG, "invalid key: " + path);
                }
                
                // Slashes stay unescaped, so "/My Docs" becomes "/v2/content/My%20Docs".
                // The path is appended directly, so it must start with '/'.
                String escaped = Uri.encode(path, "/");
                
                String reqPath = "/v2/content" + escaped;
                
                Request request = new Request(obj.toString(), headers, "POST", "create folder", reqPath);
                // The key is the unencoded path, not the encoded request path.
                request.setKey(path);  

                requests.add(request);
            } 
            catch (JSONException e)
            {
                Logger.logError(TAG, "request encoding failed: " + e);
                // junit.framework.Assert.fail throws AssertionFailedError, so an encoding failure
                // aborts construction after it has been logged.
                Assert.fail("request  encoding failed.");
            }   
        }
	}
    
	private static final String TAG = CreateFolderOperation.class.getSimpleName();		
}
