/*
 * Obtains a ticket by POSTing to the ticket endpoint and parses the JSON reply into a
 * TicketResult. On failure, it parses the error body into an ErrorCode instead. createRequest
 * picks the admin_l1 or user role from the request context. It then authenticates in one of two
 * ways: by signing a Uid header with the stored token, or by sending the auth token and the stored
 * ticket as a JSON body. The reply and error text are both read from the inherited buffer as
 * UTF-8.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.CodecUtil;
import com.telteno.mobile.backend.http.Command;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.backend.http.TicketInfo;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a ticket. Read getResult after success and getErrorCode after failure; each asserts the
 * matching state.
 */
public class LoginCommand extends Command {

    /**
     * Set only by parseTicket, and null until a successful parse.
     */
    protected TicketResult ticket;
    /**
     * Error code parsed from a failed reply body, returned by getErrorCode.
     */
    private ErrorCode user;
    protected final String authToken;

    public LoginCommand(final String authToken) {
        // A null token fails at once with an AssertionFailedError.
        Assert.assertNotNull(authToken);
        this.authToken = authToken;
    }

    @Override
    public final TicketInfo getResult() {
        Assert.assertNotNull("Command failed or not executed yet", ticket);
        return ticket;
    }

    public final ErrorCode getErrorCode() {
        Assert.assertTrue("Request didn't fail", hasFailed());
        return user;
    }

    @Override
    public HttpUriRequest createRequest(RequestUrl requestUrl) {

        Assert.assertNotNull(requestUrl);
        Assert.assertNotNull(authToken);

        String ticketRole = "user";
        // The ticket scope's URL part is the base, and the path and query are appended as plain
        // text, so the base is expected to end with "/".
        String endPoint = requestUrl.getUrlPart(ApiScope.TICKET.getValue());

        // The cast throws ClassCastException unless the RequestUrl is an FsioRequestContext.
        FsioRequestContext context = (FsioRequestContext) requestUrl;

        // Authorized contexts request an admin_l1 ticket at a separate path; all others request a
        // user ticket.
        if (context.isAuthorized()) {
            endPoint += "ticket/1_0_0/admin_l1?";
            ticketRole = "admin_l1";
        } else {
            endPoint += "ticket/1_0_0/?";
        }
        final List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
        qparams.add(new BasicNameValuePair("role", ticketRole));
        // For the user case the URL ends in "ticket/1_0_0/?role=user&ttl=3600".
        qparams.add(new BasicNameValuePair("ttl", Integer.toString(3600)));
        endPoint = endPoint + URLEncodedUtils.format(qparams, "utf-8");

        HttpPost post = new HttpPost(endPoint);
        try {
            post.setHeader("connection", "keep-alive");
            FsioBackendCommand.addCommonHeaders(requestUrl, post);
            // Persistent contexts sign the request, using the stored token as the key and the
            // payload as the user id. Otherwise the auth token and the stored ticket go in the
            // body.
            if (context.isPersistent()) {
                final String authorizationKey = context.getToken();

                final String userId = context.getPayload();
                // The same date string is signed and sent as the Date header, so both must come
                // from this one call.
                final String formatHttpDate = FsioBackendCommand.formatHttpDate(new Date());
                final String sign = computeSignature(authorizationKey, userId, formatHttpDate);

                post.setHeader("X-Authentication", "Uid " + userId + ":" + sign);
                post.setHeader("Date", formatHttpDate);

            } else {
                final Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("AuthenticationToken", this.authToken);
                parameters.put("AuthorizationTicket", ClientPreferences.getSebeTicket());
                final JSONObject obj = new JSONObject(parameters);
                final StringEntity param = new StringEntity(obj.toString(), "UTF-8");
                post.setEntity(param);
            }
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
            Assert.fail("StringEntity does not support UTF-8 encoding");
            post = null;
        }

        Assert.assertNotNull(post);
        return post;
    }

    @Override
    protected final List<NameValuePair> getQueryParams(final RequestUrl requestUrl) {
        // Returns no list because the query string is already built into the URL in createRequest.
        return null;
    }

    @Override
    protected final void parseResponse(final HttpResponse response) throws BackendException,
            UnsupportedEncodingException {

        final String retVal = buffer.toString("UTF-8");
        parseTicket(retVal);
    }

    @Override
    protected final void readErrorBody() throws BackendException, UnsupportedEncodingException {

        final String retVal = buffer.toString("UTF-8");

        try {
            // Uses the same parseError as FsioBackendCommand, so login errors take the same
            // ErrorCode form.
            this.user = FsioBackendCommand.parseError(new JSONObject(retVal));
        } catch (JSONException e) {
            Logger.logError("FsioLoginCommand", "error parsing failed");
            // JSON failures are rethrown as a BackendException carrying the parser message.
            throw new BackendException(e.getMessage());
        }
    }

    protected void parseTicket(final String response) throws BackendException {
        try {
            JSONObject json = new JSONObject(response);

            // Reads Ttl and Ticket here, and u_uuid inside TicketResult. A missing key throws and
            // leaves ticket unchanged.
            this.ticket = new TicketResult(json, "Ttl", "Ticket");
        } catch (JSONException e) {
            Logger.logError("FsioLoginCommand", "response parsing failed");
            throw new BackendException(e.getMessage());
        }
    }

    private static String computeSignature(String key, String userId, String date) {
        String hexString = null;

        try {
            // Example: user id "42" and date D give the payload "42:POST:D:ticket/1_0_0", which is
            // signed with the token bytes.
            String payload = userId + ":POST:" + date + ":ticket/1_0_0";
            byte[] signature = SignatureUtil.sign(key.getBytes("utf-8"), payload.getBytes("utf-8"));
            // The signature is hex-encoded. Either caught exception is logged, and the method then
            // returns null.
            hexString = CodecUtil.toHexString(signature);
        } catch (NoSuchAlgorithmException ex) {
            Logger.logError("FsioLoginCommand", "sign failed: " + ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.logError("FsioLoginCommand", "encoding failed: " + ex);
        }

        return hexString;
    }
}
