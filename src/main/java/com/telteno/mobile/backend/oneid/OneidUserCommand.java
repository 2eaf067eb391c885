package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import junit.framework.Assert;

import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to query user id from OneID. 
 */
public final class OneidUserCommand extends OneidCommand {

    private String usedToken;

    /**
     * Constructs a command for querying the current user id. The ticket of the request URL is used as the token.
     */
    public OneidUserCommand() {
        // With no token given, the URL's ticket is taken when headers are first applied.
        super(HttpMethod.GET, "/OneID/user", "scim/v1/Users/current", (byte) 0);
    }

    /**
     * Constructs a command for querying the current user id. The given token will be used.
     *
     * @param token OneID token to use.
     */
    public OneidUserCommand(String token) {
        super(HttpMethod.GET, "/OneID/user", "scim/v1/Users/current", (byte) 0);
        Assert.assertNotNull(token);
        usedToken = token;
    }

    @Override
    protected final boolean shouldRetry() {
        // Returning false means no X-Enc-Auth header; the token travels only in the cookie.
        return false;
    }

    @Override
    protected final void applyHeaders(RequestUrl url, AbstractHttpMessage request) {
        super.applyHeaders(url, request);
        // The first call fixes the token. Later calls reuse it even if the URL's ticket has
        // changed.
        if (usedToken == null)
            usedToken = url.getTicket();

        // setHeader replaces any Cookie header set earlier.
        request.setHeader("Cookie", "authenticationToken=" + usedToken);
    }

    @Override
    protected final void parseJsonResponse(JSONObject json) throws JSONException {
        result = new OneidUserResponse(json);
    }
}
