/*
 * Fetches the account resource with a GET and turns the reply into an Account. parseResponse
 * copies the HTTP Date header into serverTime in epoch milliseconds and then hands the response to
 * the superclass. parseObject passes that time into the Account.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/** Provide primary account information */
public final class AccountRequest extends FsioBackendCommandV2 {
    private Account account;

    private long serverTime; // Server time at the moment the response received.

    /** Create a new account info request. */
    public AccountRequest() {
        super(HttpMethod.GET, ApiScope.CONTENT, "content", "me", "account");
    }

    public final Account getAccount() {
        return account;
    }

    @Override
    public final void parseResponse(HttpResponse response) throws IOException {
        // Only the first Date header is used, and without one serverTime stays 0. The header is
        // read before super.parseResponse, so the value is already set if body parsing reaches
        // parseObject.
        for (Header header : response.getAllHeaders()) {
            if ("Date".equalsIgnoreCase(header.getName())) {
                try {
                	String dateValue = header.getValue();
                	Date date = FsioBackendCommand.parseHttpDate(dateValue);
                    serverTime = date.getTime();
                    break;
                } catch (ParseException e) {
                    Logger.logDebug("FsioRetrieveAccountCommand", "Server time parsing failed: " + e.getMessage());
                    // A Date header that cannot be parsed aborts the whole response as an
                    // IOException.
                    throw new IOException(e.getMessage());
                }
            }
        }
        super.parseResponse(response);
    }

    @Override
    protected final void parseObject(JSONObject jobject) throws
            BackendException, JSONException {
        try {
            account = new Account(jobject, serverTime);
        } catch (ParseException e) {
            Logger.logDebug("FsioRetrieveAccountCommand", "Account response parsing failed: " + e.getMessage());
            // A ParseException from the subscription end date is rethrown as a BackendException
            // carrying the same message.
            throw new BackendException(e.getMessage());
        }
    }
}
