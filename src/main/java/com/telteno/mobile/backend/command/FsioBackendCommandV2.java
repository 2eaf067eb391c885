/*
 * Variant of FsioBackendCommand for the v2 URL scheme. It inserts an optional resource segment
 * into the path, sends the ticket in an authorization header instead of X-Application-Ticket, and
 * attaches a UTF-8 string body supplied by getRequestBody. Response and error parsing are
 * inherited unchanged.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.util.Logger;

import java.io.UnsupportedEncodingException;

import junit.framework.Assert;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;

/**
 * Backend command implementation that uses plain-JSON data format for request and response.
 */
public abstract class FsioBackendCommandV2 extends FsioBackendCommand 
{
    
    protected final String resource;
    
    protected FsioBackendCommandV2(final boolean allowGzip, final HttpMethod method, final ApiScope config,
            final String serviceName, final String resource, final String endpoint) 
    {
        super(allowGzip, method, config, serviceName, endpoint);
        this.resource = resource;
    }
    
    protected FsioBackendCommandV2(final HttpMethod method, final ApiScope config, final String serviceName,
            final String resource, final String endpoint) 
    {
        this(true, method, config, serviceName, resource, endpoint);
    }
    
    @Override
    public HttpUriRequest createRequest(RequestUrl url) {
        Assert.assertNotNull(url);

        HttpUriRequest request = super.createRequest(url);

        String body = getRequestBody(url);

        if(body != null) {
            // A non-null body requires a method whose request can carry an entity; otherwise this
            // cast throws ClassCastException.
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            try {
                entityRequest.setEntity(new StringEntity(body, "UTF-8"));
            } catch (final java.nio.charset.UnsupportedCharsetException e) {
                Logger.logError("FsioBackendCommandV2", "unsupported exception: " + e);
            }
        }

        return request;
    }

    protected String getRequestBody(final RequestUrl url) {
        // Subclasses supply the request body; null means none
        return null;
    }
    
    @Override
    protected String resolveUrl(final RequestUrl url) 
    {
        // Example: base part "B/", service "files", resource "items" and an empty endpoint give
        // "B/v2/files/items/"; empty segments are skipped without leaving doubled slashes.
        // Resource and endpoint must not be null.
        String fullUrl = url.getUrlPart(config.getValue()) + "v2" + "/" + serviceName + "/";
        
        if (!resource.equals(""))
            fullUrl += resource + "/";

        if (!endpoint.equals(""))
            fullUrl += endpoint;

        return fullUrl;
    }
    
    @Override
    public void applyHeaders(final RequestUrl url, final AbstractHttpMessage message) 
    {
        // The superclass is not called, so only the headers set here and in addCommonHeaders are
        // applied.
        if (allowsGzip())
            message.setHeader("Accept-Encoding", "gzip");
        
        if (requiresAuth())
            message.setHeader("authorization", "FsioToken "+url.getTicket());
        
        addCommonHeaders(url, message);
    }
    
}
