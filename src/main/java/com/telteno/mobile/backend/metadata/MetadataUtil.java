/*
 * Converts one item or folder_info JSON object from the content service into a MediaItem. Only an
 * object_category of "file" or "folder" produces an item; any other category is logged and null is
 * returned. Missing key, object_category, object_type or server_created_date throw JSONException.
 * Other fields are optional and fall back to defaults. The item is constructed from dates, shares
 * flag and file type, then annotated with the AV flag, load state, metadata, details, streams,
 * thumbnails and visibility.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.command.Appearance;
import com.telteno.mobile.backend.command.FileDetails;
import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.GridFragment;
import com.telteno.mobile.sync.stream.StreamDetails;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache2;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for parsing metadata stuff.
 */
public abstract class MetadataUtil 
{
    // Create MediaItem from JSON returned by service.
    public static MediaItem parseItem(final JSONObject obj)
    throws JSONException
    {             
        // Stays null when the category is neither "file" nor "folder".
        MediaItem derived = null;

        // optString yields "" for a missing name, while the getString calls below throw on a
        // missing value.
        String name = obj.optString("name");
        String key = obj.getString("key");
        String objType = obj.getString("object_category");

        String tp = obj.getString("object_type");  
        // A missing mime_type becomes "", which is passed to fileTypeForMimeType below.
        String mimeType = obj.optString("mime_type");
        
        if (objType.equals("file") || objType.equals("folder"))
        {                    
            final String clientCreatedDate = obj.optString("client_created_date");
            final String clientModifiedDate = obj.optString("client_modified_date");
            // Unlike the client dates, the server creation date is required and throws when
            // absent.
            final String serverCreatedDate = obj.getString("server_created_date");    
            // optLong gives 0 when size or version_id is absent, for example on folders.
            final long contentSize = obj.optLong("size");
            final long versionId = obj.optLong("version_id");                        
            Date createdDate = FsioBackendCommand.parseDateOrEpoch(clientCreatedDate);
            Date serverDate = FsioBackendCommand.parseDateOrEpoch(serverCreatedDate);
            Date modifiedDate = FsioBackendCommand.parseDateOrEpoch(clientModifiedDate);
            
            // Optional metadata-node.
            String metadata = obj.optString("user_metadata", null);
            // Stays null when there is no "metadata" node, so setDetails receives null.
            FileDetails details = null;
            
            JSONObject obj1 = obj.optJSONObject("metadata");
            
            if (obj1 != null)
            {                                              
                // Boxed types let absent fields stay null instead of defaulting to zero or false.
                Double durat = null;
                Long year = null;
                String album = null;
                String artist = null;
                String author = null;
                String dime = null;
                Integer pageCount = null;
                String title = null;

                if (obj1.has("year"))
                {
                    // The numeric and boolean fields use get* after has(), so a present but
                    // unconvertible value throws JSONException and aborts the whole parse. The
                    // string fields use optString with a null fallback.
                    year = obj1.getLong("year");
                }                

                if (obj1.has("dimension"))
                {
                    dime = obj1.optString("dimension", null);
                }
                if (obj1.has("album"))
                {
                    album = obj1.optString("album", null);
                }
                if (obj1.has("artist"))
                {
                    artist = obj1.optString("artist", null);
                }
                if (obj1.has("author"))
                {
                    author = obj1.optString("author", null);
                }                

                if (obj1.has("page_count"))
                {
                    pageCount = obj1.getInt("page_count");
                }

                if (obj1.has("duration"))
                {       
                    durat = obj1.getDouble("duration");                            
                }
                if (obj1.has("title"))
                {
                    title = obj1.optString("title", null);
                }

                Boolean drm = null;

                if (obj1.has("drm"))
                {
                    drm = obj1.getBoolean("drm"); 
                }

                // contentSize comes from the item's "size", not from the metadata node.
                details = new FileDetails(year, album, artist, author, pageCount, durat, drm, dime, title, contentSize);                                             
            }

            final JSONArray items = obj.optJSONArray("previews");                
            // Without a previews array the count is 0, giving an empty thumbnail array rather than
            // null.
            final int thumbCount = (items != null ? items.length() : 0);
            final ThumbnailInfo thumbnails[] = new ThumbnailInfo[thumbCount];            
            
            for (int i = 0; i < thumbCount; i++)
            {
                JSONObject preview = items.getJSONObject(i);

                String format = preview.getString("format");
                
                // Missing width or height default to 0.
                final int width = preview.optInt("width", 0);
                final int height = preview.optInt("height", 0);
                
                thumbnails[i] = new ThumbnailInfo(format, "", width, height);                
            }    
            
            // servStreams is null when the object has no "streams" array, as with requests built
            // without "items.streams".
            final JSONArray servStreams = obj.optJSONArray("streams");
            final List<StreamDetails> streams = StreamDetails.parseStreams(servStreams);                      
           
            // Server multi-shares.
            String sharesInfo[] = (obj.optBoolean("shared", false) ? new String[] {"1"} : new String[] {"0"});

            // Check type.
            ItemType2 fileType = FileTypes.fileTypeForMimeType(mimeType);
            
            // Maybe there's explicitly mapped info?
            if (fileType == null)
            {
            	// object_type is only consulted when the mime type maps to no file type.
            	fileType = FileTypes.fileTypeForName(tp);              
            }
            
          	// The constructor receives null in several slots; metadata, details, streams and
          	// thumbnails are set on the item afterwards.
          	derived = new MediaItem(key,
          	    name,
                createdDate, modifiedDate, serverDate, null, 
                sharesInfo, null, fileType, null, null, contentSize, versionId);                                       
            
            // Flag items that the server's AV scan reported.
            JSONObject obj2 = obj.optJSONObject("worker_statuses");  
            
            // This is set to 1 only when av_result is "infected", "spyware" or "unwanted". For
            // example, "clean" or a missing worker_statuses leaves it at 0.
            int sharedCount = 0;
            
            if ( obj2 != null )
            {                
                String value = obj2.optString("av_result", null);
        
                if ( value != null && 
                	 (value.equals("infected") ||
                	  value.equals("spyware") ||
                	  value.equals("unwanted")))
                {
               		sharedCount = 1;	
                }
            }           
            
            derived.setSharedCount(sharedCount);  

            // Check whether the item still needs some processing.
            boolean status = true;  
            
            // loadState is 0 (pending) if any listed status is pending. A missing worker_statuses counts
            // as loaded.
            if (obj2 != null)
            {
                // The && chain stops at the first pending status. For example, metadata_status
                // "pending" makes status false, and the later statuses are not read.
                status = true;
                
                status = status && isStatusOk(obj2, "file_type_status");
                status = status && isStatusOk(obj2, "metadata_status");
                status = status && isStatusOk(obj2, "thumbnail_status");
                status = status && isStatusOk(obj2, "transcoding_video_status");
                status = status && isStatusOk(obj2, "transcoding_audio_status");                
            }
                        
            // For example, all five statuses "done" or absent give loadState 1, while one
            // "pending" gives 0.
            derived.loadState = status ? 1 : 0;
                                                                  
            derived.setMetadata(metadata);
            derived.setDetails(details);           
            
            // streams is assigned directly as a field, unlike the setter calls around it.
            derived.streams = streams;

            // Grid-sized and full-sized thumbnails.
            derived.setThumbnails(
                ThumbnailCache2.selectThumbnail(thumbnails, GridFragment.getColumnWidth()),
                ThumbnailCache2.selectThumbnail(thumbnails, 2048));
            
            // Visible?
            String app = obj.optString("appearance");
        
            // optString returns "" for a missing key, so an absent appearance takes the else
            // branch and the item is VISIBLE.
            if (app != null && app.length() > 0)
            {                    
                derived.setVisibility(Appearance.fromString(app));
            }
            else
            {
                derived.setVisibility(Appearance.VISIBLE);
            }
        }
        else 
        {
            // Other categories produce no item, and null is returned to the caller.
            Logger.logWarning("MetadataUtil", "unexpected type: " + objType);    
        }
        
       return derived;
    }
    
    // A status is ok unless it is still pending; errors are only logged.
    private static boolean isStatusOk(final JSONObject obj, final String status)
    {
        // Starts as ok; only an explicit "pending" value turns it false.
        boolean flag = true;
        // A missing status key yields "", which is neither "pending" nor "error", so it counts as
        // ok.
        String value = obj.optString(status);
        
        if (value != null)
        {
            if ( value.equals("pending") )
            {
                flag = false;
            }
            else if ( value.equals("error") )
            {
                // An "error" status is logged but still returns true, so it does not hold
                // loadState at 0.
                Logger.logError("MetadataUtil", status + " reports error");
            }
        }

        return flag;
     }
}
