package com.telteno.mobile.backend.command;

import android.net.Uri;

import com.telteno.mobile.backend.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader extension of the request to check status of the file uploaded on server.
 */
public final class UploadStatusRequest extends FsioBackendCommandV2
{
    private final String uploadId;
    private long uploadedBytes;

    /**
     * Builds command.
     *
     * @param uploadId
     */
    public UploadStatusRequest(String uploadId)
    {
        // The id is URL-encoded so that reserved characters stay inside one path segment.
        super(HttpMethod.GET, ApiScope.DATA, "data", "", "upload_partial/"+Uri.encode(uploadId));
        this.uploadId = uploadId;
        // -1 means no reply has been parsed yet.
        uploadedBytes = -1; /* on start */
    }

    /**
     * @return This request result: got from the server echo of bytes stored on the server.
     */
    public final long getUploadedBytes()
    {
        return uploadedBytes;
    }

    @Override
    protected final void parseObject(JSONObject json) throws JSONException
    {
        // getLong throws JSONException when "bytes" is missing or not numeric.
        uploadedBytes = json.getLong("bytes");
    }
}
