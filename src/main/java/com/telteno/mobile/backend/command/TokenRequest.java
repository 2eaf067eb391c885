/*
 * Builds a POST that asks the ticket scope for an OAuth bearer token, using authToken as the
 * credential. The JSON reply is parsed into a TicketResult from its ttl and token fields.
 * createRequest needs a non-null url and authToken, and asserts both.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an OAuth bearer token.
 */
public class TokenRequest extends LoginCommand {
    private static final String LOG_TAG = TokenRequest.class.getSimpleName();
    
    /**
     * 
     * @param password Credential sent as the bearer authorization.
     */
    public TokenRequest(String password) {
        super(password);
    }

    @Override
    public final HttpUriRequest createRequest(RequestUrl url) {
        Assert.assertNotNull(url);
        Assert.assertNotNull(authToken);

        // The ticket scope's base URL is chosen by ApiScope.TICKET's index. The path ends in "?"
        // so the encoded query can be appended directly.
        String urlString = url.getUrlPart(ApiScope.TICKET
                .getValue())
                + "v2/token/oauth/bearer?";

        List pairs = new ArrayList(2);
        pairs.add(new BasicNameValuePair("operator_id", SyncApplication.getAppContext().getString(R.string.OPERATOR_ID)));
        pairs.add(new BasicNameValuePair("ttl", Integer.toString(3600)));

        // format URL-encodes the pairs in UTF-8 and joins them with "&", giving
        // operator_id=...&ttl=3600.
        urlString += URLEncodedUtils.format(pairs, "utf-8");

        HttpPost postRequest = new HttpPost(urlString);
        FsioBackendCommand.addCommonHeaders(url, postRequest);
        postRequest.setHeader("connection", "keep-alive");
        postRequest.setHeader("Authorization", "Bearer " + authToken);
        return postRequest;
    }

    @Override
    protected final void parseTicket(String response) throws BackendException {
        try {
            JSONObject jobject = new JSONObject(response);
            ticket = new TicketResult(jobject, "ttl", "token");
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "response parsing failed");
            throw new BackendException(e.getMessage());
        }
    }
}
