/*
 * Builds a DELETE request on the content scope for one device. The base command supplies the
 * method and the path segments, and getQueryParams adds three fixed filters to the base
 * parameters. The response body is ignored, so the outcome is judged only by what the base command
 * makes of the HTTP status.
 */
package com.telteno.mobile.backend.command.request;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Soft-deletes the contacts of one device: DELETE v2/content/me/contacts?device_id=..
 */
public final class DeleteContactsRequest extends FsioBackendCommandV2 {

    private final String deviceId;

    public DeleteContactsRequest(String deviceId) {
        super(HttpMethod.DELETE, ApiScope.CONTENT, "content", "me", "contacts");
        this.deviceId = deviceId;
    }

    @Override
    protected final List getQueryParams(RequestUrl url) {
        // Starting from the superclass list keeps the base query parameters, and the three filters
        // are appended after them.
        List parameters = super.getQueryParams(url);
        parameters.add(new BasicNameValuePair("device_id", deviceId));
        parameters.add(new BasicNameValuePair("soft_delete", "true"));
        parameters.add(new BasicNameValuePair("visibility", "any"));
        return parameters;
    }

    /**
     * The response body is ignored.
     */
    @Override
    public final void parseResponse(HttpResponse response) {
    }
}
