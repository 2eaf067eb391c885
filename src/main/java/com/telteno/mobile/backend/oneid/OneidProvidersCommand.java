/*
 * Queries OneID for the login providers of an application and operator. It sends a GET to the base
 * URL plus "/OneID/sso/2_0_0/discovery/providers", built by OneidCommand.resolveUrl, with app_id
 * and operator_key as query parameters. The JSON reply is turned into an OneidProvidersResponse
 * held in result.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for querying OneID login options. 
 */
public final class OneidProvidersCommand extends OneidCommand {

    private final String appId;
    private final String operatorKey;

    /**
     * Constructs a query for requesting the operator IDP information.
     *
     * @param appId Application identifier.
     * @param operatorKey Operator identifier.
     */
    public OneidProvidersCommand(String appId, String operatorKey) {
        super(HttpMethod.GET, "/OneID/sso", "discovery/providers", (byte) 0);
        Assert.assertNotNull(appId);
        Assert.assertNotNull(operatorKey);
        this.appId = appId;
        this.operatorKey = operatorKey;
    }

    @Override
    protected final List getQueryParams(RequestUrl url) {
        // Both values were checked non-null in the constructor, so each pair always carries a
        // value.
        List retval = new ArrayList();
        retval.add(new BasicNameValuePair("app_id", appId));
        retval.add(new BasicNameValuePair("operator_key", operatorKey));
        return retval;
    }

    @Override
    protected final boolean shouldRetry() {
        // Returning false keeps OneidCommand.applyHeaders from setting the X-Enc-Auth ticket
        // header, so this query is sent without the ticket.
        return false;
    }

    @Override
    protected final void parseJsonResponse(JSONObject json) throws JSONException {
        result = new OneidProvidersResponse(json);
    }
}
