package com.telteno.mobile.backend.command;

import android.net.Uri;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.ProgressListener;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This upload command sends one byte range of a file, allowing
 * large uploads to be broken into smaller requests with offset
 * values set.
 *
 */
public final class PartialUploadRequest extends FsioBackendCommandV2 {
    private static final String LOG_TAG = "FsioPartialUploadCommandV2";
    /**
     * These fields are package-private because UploadEntity and UploadInputStream read them
     * directly.
     */
    final File file;
    final UploadListener monitor;
    final long progressStep;
    final long contentLength;
    private final String contentRange;
    private final long rangeStart;
    private final long rangeEnd;
    private final String digest;
    private final long fileLength;
    private final UploadEntity entity;

    private String uploadId;
    private String sha256;
    private String key;
    private String objectType;
    private long versionId;
    
    /**
     * Get the amount of uploaded bytes.
     * @return Uploaded bytes count.
     */
    public final long getUploadedBytes() {
        // Returns 0 until the entity has opened its stream. After that the count starts at
        // rangeStart, so it is a position in the whole file, not the bytes of this chunk.
        return entity.getBytesWritten();
    }
    
    /**
     * Version id of the file, parsed from the upload response.
     * @return Version id of the file in Backend.
     */
    public final long getVersionId() {
        return versionId;
    }
    
    /**
     * Returns the upload id of the file, as given by the backend
     * in the x-upload-id response header.
     * 
     * @return Upload id
     */
    public final String getUploadId() {
        return uploadId;
        }
    
    /**
     * Size of complete file.
     * @return file length
     */
    public final long getFileLength() {
        return fileLength;
    }
    
    /**
    * Constructs request with resource path
    * 
    * @param uploadId Needed for uploads after first one that provide upload id
    * for given file
    * @param path Remote path of the file being uploaded.
    * @param file Local file being uploaded.
    * @param rangeStart Offset of file.
    * @param rangeEnd Offset of file.
    * @param digest File's digest
    * @param listener Upload listener
    */    
     public PartialUploadRequest(String uploadId, String path, File file, long rangeStart,
             long rangeEnd, String digest, UploadListener listener) throws FileNotFoundException {
         // The path is appended right after "files", so a leading '/' is what separates the two.
         // Slashes stay literal while other characters are escaped: "/a b/c" becomes
         // "files/a%20b/c".
         super(HttpMethod.PUT, ApiScope.DATA, "data", "me", "files" + Uri.encode(path, "/"));
         
         Assert.assertTrue(rangeStart <= rangeEnd);

         // The file length is read once here. The content-range and progressStep do not follow
         // later changes to the file.
         long length = file.length();
         if (!file.exists()) {
             throw new FileNotFoundException(file.getPath());
         }
                  
         this.file = file;
         this.uploadId = uploadId;
         this.rangeStart = rangeStart;
         this.rangeEnd = rangeEnd;
         this.digest = digest;
         this.monitor = listener;
     	 this.fileLength = length;
         // One percent of the file: 10,000,000 bytes gives a step of 100,000. Files under 100
         // bytes give 0, so every read with data reports progress.
         this.progressStep = fileLength / 100;
         // UploadEntity takes upload.file in its constructor, so file must be assigned before this
         // line. contentLength is read only later, when the body is sent.
         this.entity = new UploadEntity(this, rangeStart);

         // rangeEnd is inclusive. Start 0, end 1023 of a 5000-byte file gives length 1024 and
         // "bytes 0-1023/5000". An empty file sends no range and a zero-length body.
         if (this.rangeStart <= this.rangeEnd && fileLength != 0) {
             this.contentLength = this.rangeEnd - this.rangeStart + 1;
             this.contentRange = "bytes " + this.rangeStart + "-" + this.rangeEnd + "/" + fileLength;
         } else {
             this.contentLength = 0;
             this.contentRange = null;
         }
     }
    
    @Override
    public final HttpUriRequest createRequest(RequestUrl url) {                
        HttpPut putrequest = new HttpPut(buildUri(url));
        applyHeaders(url, putrequest);
        putrequest.setEntity(entity);

        return putrequest;
    }

    @Override
    public final void handleResponse(HttpResponse response) {
        if (response != null) {
            int statusCode = getStatusCode();

            // Only a bodiless 204 carries the upload id that the following chunks must send.
            if (statusCode == HttpStatus.SC_NO_CONTENT && response.getEntity() == null) {
                Header uploadId = response.getFirstHeader("x-upload-id");

                if (uploadId != null) {
                    this.uploadId = uploadId.getValue();
                }
            }
        }
    }
    
    @Override
    public final void applyHeaders(RequestUrl url, AbstractHttpMessage request) {
        super.applyHeaders(url, request);
        // always set the range header unless it's a zero length file
        if (contentRange != null) {
            request.setHeader("content-range", contentRange);
        }
        
        // Chunks after the first identify the upload with the id returned for the first chunk. The
        // first chunk sends no id.
        if (rangeStart > 0) {
            request.setHeader("x-upload-id", uploadId);
        }

        if (rangeStart == 0 && digest != null) {
            // digest is sent with the first chunk only
            Logger.logVerbose(LOG_TAG, "adding digest: " + digest);
            request.setHeader("x-digest", digest);
        }
    }

    @Override
    public final ProgressListener getProgressListener() {
        return entity;
    }
    
    /**
     * Checks if the upload was a duplicate.
     * @return boolean that implies whether the upload is a duplicate.
     */
    public final boolean isDuplicate() {
        // Any successful 200 counts as a duplicate, whichever chunk it answers. The log line
        // appears only for the first chunk sent with a digest.
        if (isSuccessful() && getStatusCode() == HttpStatus.SC_OK) {
            if (rangeStart == 0 && digest != null) {
                Logger.logVerbose(LOG_TAG, "duplicate found from server, no need to continue.");
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void parseObject(JSONObject jobject) throws BackendException,
            JSONException {
        // All four keys are required. A missing one throws JSONException before super.parseObject
        // runs.
        sha256 = jobject.getString("sha256");
        key = jobject.getString("key");
        objectType = jobject.getString("object_type");
        versionId = jobject.getLong("version_id");
        super.parseObject(jobject);
    }

}
