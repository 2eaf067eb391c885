/*
 * Builds one metadata GET request per path, aimed at "/v2/content" plus the percent-encoded path.
 * Every request shares a query that sets exclude_contents to True and lists the fields to return.
 * The single-path constructor also asks for "items.streams"; the list constructor does not. Both
 * constructors assign includeStreams before calling buildRequests, because buildRequests reads it
 * to pick the field list. Each path must pass MediaItem.isFilePath, or an assertion error is
 * thrown. Each request is keyed by its raw path.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Fetches file metadata (and optionally stream info) for the given paths.
 */
public final class MetadataOperation 
extends com.telteno.mobile.backend.command.batch.Operation
{
	// Constructor.
	public MetadataOperation(
        String path)
	{
		// Stream info required.
		includeStreams = true;
		
    	// A single path still goes through the list-based builder, giving exactly one request with
    	// stream info.
    	List<String> paths = new ArrayList<String>(1);
    	paths.add(path);
    	
    	// This call must stay after the includeStreams assignment, since buildRequests reads the
    	// field.
    	buildRequests(paths);
	}
	
	// Constructor.
	public MetadataOperation(
        List<String> paths)
	{
		// Stream info not required.
		includeStreams = false;
		
		// A list of N paths yields N separate GET requests, all without stream fields.
		buildRequests(paths);
	}
	

	private void buildRequests(List<String> paths)
	{
        // The same headers map instance is shared by every request built in the loop.
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");
           	
        // The query is built once and reused through buildUri for every path.
        List<NameValuePair> query = new ArrayList<NameValuePair>();      
        query.add(new BasicNameValuePair("exclude_contents", "True"));
        
        String fields = "";
        
        // The two field lists are identical except for the trailing "items.streams" in the first
        // one. The names match the keys MetadataUtil.parseItem and ItemResponseParser read,
        // including the folder_info entries for folder paths.
        if (includeStreams)
        {
            fields = 
            "items.name,items.key,items.object_category,items.object_type,items.client_created_date,items.server_created_date,items.client_modified_date,items.user_metadata,items.shared,items.size,items.version_id,items.mime_type,items.appearance,items.previews.format,items.previews.width,items.previews.height,items.previews.bitrate,items.worker_statuses.file_type_status,items.worker_statuses.metadata_status,items.worker_statuses.thumbnail_status,items.worker_statuses.transcoding_video_status,items.worker_statuses.transcoding_audio_status,items.worker_statuses.av_result,items.metadata.year,items.metadata.album,items.metadata.artist,items.metadata.author,items.metadata.page_count,items.metadata.duration,items.metadata.drm,items.metadata.dimension,items.metadata.title,folder_info.name,folder_info.key,folder_info.object_category,folder_info.object_type,folder_info.server_created_date,folder_info.user_metadata,folder_info.shared,items.streams";
            
        }
        else
        {
        	// TODO: Join code for including/excluding stream details.
            fields = 
            "items.name,items.key,items.object_category,items.object_type,items.client_created_date,items.server_created_date,items.client_modified_date,items.user_metadata,items.shared,items.size,items.version_id,items.mime_type,items.appearance,items.previews.format,items.previews.width,items.previews.height,items.previews.bitrate,items.worker_statuses.file_type_status,items.worker_statuses.metadata_status,items.worker_statuses.thumbnail_status,items.worker_statuses.transcoding_video_status,items.worker_statuses.transcoding_audio_status,items.worker_statuses.av_result,items.metadata.year,items.metadata.album,items.metadata.artist,items.metadata.author,items.metadata.page_count,items.metadata.duration,items.metadata.drm,items.metadata.dimension,items.metadata.title,folder_info.name,folder_info.key,folder_info.object_category,folder_info.object_type,folder_info.server_created_date,folder_info.user_metadata,folder_info.shared";
        }
        
        // The whole field list goes in as one comma-separated parameter value.
        query.add(new BasicNameValuePair("fields", fields));                            
        
        for (String path : paths)
        {
            try 
            {
                boolean b = MediaItem.isFilePath(path);
            	// Assert.assertTrue throws AssertionFailedError for a path that fails isFilePath,
            	// so no request is built for it and construction stops.
            	Assert.assertTrue(b);
                
                // The path is appended right after /v2/content, so it must start with '/'. Spaces
                // and other reserved characters are percent-encoded, while '/' is kept.
                String escaped = Uri.encode(path, "/");
              
                String reqPath = "/v2/content" + escaped;
                
                // buildUri combines the encoded request path with the shared query to form the
                // target of the GET.
                String targetUri = buildUri(reqPath, query);                
                // GET requests carry a null body; "md" is the label passed in the same slot where
                // the other operations pass "create folder" and "metadata update".
                Request request = new Request(null, headers, "GET", "md", targetUri);
                // The unencoded path is used as the key, so it stays the caller's original path,
                // not the escaped form.
                request.setKey(path);  

                requests.add(request);
            }
            catch (JSONException e)
            {
                Logger.logError("FsioMetadataOperationProvider", "request encoding failed: " + e);
                // The error is logged under a fixed tag string, then Assert.fail turns it into an
                // AssertionFailedError.
                Assert.fail("request  encoding failed.");
            }
        }
	}
	
	// Private data.
	
	private final boolean includeStreams;
}
