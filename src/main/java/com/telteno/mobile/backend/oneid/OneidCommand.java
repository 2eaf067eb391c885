package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.backend.http.ResponseParseException;
import com.telteno.mobile.backend.http.UrlRequest;
import com.telteno.mobile.sync.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all OneID commands. Provides the URL resolving, header
 * application and response parsing.
 */
public class OneidCommand extends UrlRequest {

    protected Object result;
    private final String servicePath;
    private final String endpoint;

    /**
     * Constructs a new command.
     *
     * @param method HTTP request method.
     * @param servicePath Tail of the URL after the base URL.
     * @param endpoint The endpoint part of the URL.
     */
    private OneidCommand(HttpMethod method, String servicePath, String endpoint) {
        super(method, true);
        this.servicePath = servicePath;
        this.endpoint = endpoint;
    }

    // Constructor for subclasses; the byte argument only selects this overload.
    protected OneidCommand(HttpMethod method, String servicePath, String endpoint, byte marker) {
        this(method, servicePath, endpoint);
    }

    /**
     * Returns the parsed result from the OneID request. The result will be null if this method is called 
     * before the response has been parsed succesfully.
     *
     * @return The result from the request or null if no result available.
     */
    public final Object getResult() {
        return result;
    }

    @Override
    protected final String resolveUrl(RequestUrl url) {
        // The URL is the base URL, then servicePath, then "/2_0_0/", then endpoint. For example,
        // "/OneID/user" and "scim/v1/Users/current" give base +
        // "/OneID/user/2_0_0/scim/v1/Users/current". This method is final, so subclasses cannot
        // change the layout.
        return url.getBaseUrl() + servicePath + "/2_0_0/" + endpoint;
    }

    @Override
    protected void applyHeaders(RequestUrl url, AbstractHttpMessage request) {
        super.applyHeaders(url, request);
        
        request.addHeader("user-agent", "oneid.client.android");
        request.addHeader("date", FsioBackendCommand.currentHttpDate());
        
        // The ticket header is sent only when shouldRetry() is true. Subclasses that return false
        // send no X-Enc-Auth header. setHeader replaces any earlier header of the same name.
        if (shouldRetry())
            request.setHeader("X-Enc-Auth", url.getTicket());
    }

    @Override
    protected List getQueryParams(RequestUrl url) {
        // The default is no query parameters; subclasses override to add them.
        return new ArrayList();
    }

    @Override
    public final void parseResponse(HttpResponse response) throws ResponseParseException, UnsupportedEncodingException {
        Logger.logVerbose("OneidBackendCommand", toString() + " parsing response");
        
        JSONObject json;

        // The body is decoded as UTF-8 before the buffer is replaced.
        String str = buffer.toString("UTF-8");
        // A fresh buffer keeps the next response from being appended to this body.
        buffer = new ByteArrayOutputStream(100);
        try {
            json = new JSONObject(str);
            parseJsonResponse(json);
            Logger.logVerbose("OneidBackendCommand", this + " parsing succeeded");
        }
        catch (JSONException e) {
            // The raw body goes into the exception so the bad response can be inspected.
            throw new ResponseParseException("Invalid response", e, str);
        }
    }

    /**
     * Handles the JSON response. To be overridden to handle the response.
     *
     * @throws JSONException if there is an invalid JSON object
     */
    protected void parseJsonResponse(JSONObject json) throws JSONException {
    	
    }
}
