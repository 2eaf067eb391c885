/*
 * Turns each UpdateEntry into a POST to "/v2/content" plus the percent-encoded key. The body nests
 * the entry's JSON under "user_metadata" next to an "update" operation. A key failing
 * MediaItem.isFilePath throws an assertion error. An entry body that is not valid JSON is logged
 * and then fails through Assert.fail. Each request is keyed by the raw entry key.
 */
package com.telteno.mobile.backend.metadata;

import android.net.Uri;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMetadataOperation 
extends com.telteno.mobile.backend.command.batch.Operation
{
	public UpdateMetadataOperation(List<UpdateEntry> values)
	{
		buildRequests(values);
	}

    private void buildRequests(List<UpdateEntry> values)
    {
        // One headers map is shared by every request built in the loop.
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");

        for (UpdateEntry value : values)
        {
            try {
                // The body is reparsed so it nests as a JSON object, not a quoted string. For
                // example, {"starred":"true"} yields
                // {"operation":"update","user_metadata":{"starred":"true"}}.
                JSONObject body = new JSONObject(value.body);
                
                JSONObject obj = new JSONObject();
                obj.put("operation", "update");
                obj.put("user_metadata", body);
                
                boolean b = MediaItem.isFilePath(value.key);
                // Stops construction with AssertionFailedError for a key that is not a file path.
                Assert.assertTrue(b);
                
                // '/' is left unescaped while other reserved characters are percent-encoded, so
                // the key must begin with '/' to join "/v2/content" correctly.
                String escaped = Uri.encode(value.key, "/");
                
                String reqPath = "/v2/content" + escaped;
                
                Request request = new Request(obj.toString(), headers, "POST", "metadata update", reqPath);
                // The key is the raw path from the entry, matching what StarringRequestBuilder
                // passed in.
                request.setKey(value.key);   
                
                requests.add(request);
            } catch (JSONException e) {
                Logger.logError(TAG, "request encoding failed: " + e);
                Assert.fail("request  encoding failed.");
            }   
        }
    }
	
    private static final String TAG = UpdateMetadataOperation.class.getSimpleName();
}
