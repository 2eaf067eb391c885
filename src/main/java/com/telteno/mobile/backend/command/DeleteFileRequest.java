/*
 * Sends a DELETE for one file in the content scope, always marked as a soft delete through a query
 * parameter, and ignores the reply body.
 */
package com.telteno.mobile.backend.command;

import android.net.Uri;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class DeleteFileRequest extends FsioBackendCommandV2 {
    private final boolean softDelete;

    public DeleteFileRequest(final String fileKey) {
        // Drops the key's first character and percent-encodes the rest while keeping "/", so
        // "/dir/a b.txt" becomes "dir/a%20b.txt". An empty key throws
        // StringIndexOutOfBoundsException.
        super(HttpMethod.DELETE, ApiScope.CONTENT, "content", "", "" + Uri.encode(fileKey.substring(1), "/"));
        softDelete = true;
    }

    @Override
    protected final List<NameValuePair> getQueryParams(RequestUrl requestUrl) {
        final List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("soft_delete", booleanToString(softDelete)));
        return qparams;
    }

    @Override
    public final void parseResponse(HttpResponse response) {
    }
}
