/*
 * Base for backend commands that exchange JSON over HTTP. It builds the URL from the scope's base
 * part, the service name, a fixed version segment and the endpoint, then sets the ticket and
 * common headers. After the request runs, it either parses the buffered body as a JSON array or
 * object through overridable hooks, or parses a failure body into an ErrorCode kept in result.
 * Error parsing also checks the code for revocation and may log the user out. Static helpers
 * format and parse the HTTP and ISO date strings the commands use.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.backend.http.ResponseParseException;
import com.telteno.mobile.backend.http.UrlRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend command implementation that uses plain-JSON data format for request and response.
 */
public abstract class FsioBackendCommand extends UrlRequest {
    
    /**
     * Used by ISO formatting and parsing so those timestamps are UTC whatever the device zone; the
     * HTTP date helpers do not use it.
     */
    private final static TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
    
    /**
     * Error parsed from the failed response.
     */
    private ErrorCode result;
    
    
    /**
     * Its getValue result selects which URL part the RequestUrl supplies as the base of every URL
     * built here.
     */
    protected final ApiScope config;
    
    protected final String serviceName;
    
    protected final String endpoint;
    
    
    /**
     * allowGzip is passed through to UrlRequest; the four-argument constructor defaults it to
     * true.
     */
    protected FsioBackendCommand(final boolean allowGzip, final HttpMethod method, final ApiScope config,
            final String serviceName, final String endpoint) {
        super(method, allowGzip);
        this.config = config;
        this.serviceName = serviceName;
        this.endpoint = endpoint;
    }
    
    protected FsioBackendCommand(final HttpMethod method, final ApiScope config, final String serviceName,
            final String endpoint) {
        this(true, method, config, serviceName, endpoint);
    }
    
    
    public final ErrorCode getResult() {
        // Calling this when the request has not failed trips the assertion and throws
        // AssertionFailedError; use getErrorCode when the outcome is unknown.
        Assert.assertTrue("Request didn't fail", hasFailed());
        return result;
    }

    /**
     * The parsed error of a failed request, or null when none was parsed.
     */
    public final ErrorCode getErrorCode() {
        return result;
    }

    /**
     * Whether the request carries the session ticket. Only the version file is fetched without it.
     */
    protected boolean requiresAuth() {
        return true;
    }
    
    
    @Override
    protected String resolveUrl(final RequestUrl url) {
        // Example: base part "B/", service "files" and endpoint "list" give "B/files/1_0_0/list";
        // no separator is added after the base part, so it must end with one.
        return url.getUrlPart(config.getValue()) + serviceName + "/" + "1_0_0" + "/" + endpoint;
    }
    
    @Override
    public void applyHeaders(final RequestUrl url, final AbstractHttpMessage message) {
        // Superclass headers are applied first, then the ticket, then the common ones; setHeader
        // replaces an existing value, so a later header wins on a name clash.
        super.applyHeaders(url, message);
        if (requiresAuth()) {
            message.setHeader("X-Application-Ticket", url.getTicket());
        }
        
        addCommonHeaders(url, message);
    }
    
    public static void addCommonHeaders(final RequestUrl url, final AbstractHttpMessage message) {
        // The cast requires the RequestUrl to be an FsioRequestContext; any other kind throws
        // ClassCastException.
        message.setHeader("X-DAC", ((FsioRequestContext) url).getDacId());
        message.setHeader("Content-Type", "application/json");
        message.setHeader("User-Agent", "fsio.client.util");
        message.setHeader("Date", currentHttpDate());
    }
    
    @Override
    protected List getQueryParams(final RequestUrl url) {
        // No query parameters; a new list is returned on each call, so callers may add to it.
        return new ArrayList();
    }
    
    
    /**
     * Parse response data either as JSON array or object.
     */
    @Override
    protected void parseResponse(final HttpResponse response) throws IOException {
        
        Logger.logVerbose("FsioBackendCommand", this.toString() + " parsing response");
        
        // buffer is the inherited body collector; it is replaced with a fresh stream right after
        // reading so a later read does not see this body again.
        final String body = buffer.toString("UTF-8");
        buffer = new ByteArrayOutputStream(100);
        
        try {
            // Array parsing is tried first, and any JSONException, including one thrown inside a
            // subclass's parseArray, falls through to the object attempt. If the object attempt
            // fails too, the body is attached to the ResponseParseException.
            parseArray(new JSONArray(body));
            Logger.logVerbose("FsioBackendCommand", this + " parsing succeeded");
        } catch (final JSONException e) {
            try {
                parseObject(new JSONObject(body));
                Logger.logVerbose("FsioBackendCommand", this + " parsing succeeded");
            } catch (final JSONException ee) {
                throw new ResponseParseException("Invalid response", ee, body);
            }
        }
    }
    
    /**
     * Parse JSON array from response. Override this to support more complext objects.
     */
    protected void parseArray(final JSONArray array) throws JSONException {
        
    }
    
    /**
     * Parse JSON object from response. Override this to support specific request objects.
     */
    protected void parseObject(final JSONObject array) throws BackendException, JSONException {
    }
    
    
    @Override
    protected void readErrorBody() throws IOException {
        Logger.logVerbose("FsioBackendCommand", this.toString() + " parsing failed response");
        
        // Unlike parseResponse, this does not reset the buffer.
        final String body = buffer.toString("UTF-8");
        try {
            setError(new JSONObject(body));
            
            Logger.logVerbose("FsioBackendCommand", this + " parsing error message succeeded");
        } catch (final JSONException e) {
            throw new ResponseParseException("Invalid error response", e, body);
        }
    }
    
    protected final void setError(final JSONObject obj) throws JSONException {
        this.result = parseError(obj);
    }
    
    static ErrorCode parseError(final JSONObject object) throws JSONException {
        // "code" is mandatory: a missing or non-numeric value throws JSONException, which
        // readErrorBody turns into ResponseParseException. The other fields use optString and
        // become empty strings when absent.
        final int code = object.getInt("code");
        handleRevocation(code);
        final String detail = object.optString("detail");
        final String message = object.optString("message");
        final String status = object.optString("status");
        final String error = object.optString("error");
        
        Logger.logWarning("FsioBackendCommand", "error code: " + Integer.toString(code) + ", detail: \"" + detail +
                "\", message: \"" + message + "\", status: \"" + status + "\", error: \"" + error + "\"");
        return new ErrorCode(code, detail, message, status, error);
    }
    
    /**
     * Checks whether the error code means the login has been revoked and logs the user out if so.
     * 
     * @param code
     *            the code
     * @return true if the given code indicated a revocation; false otherwise.
     */
    public static final boolean handleRevocation(final int code) {
        boolean result = false;
        // Revocation check
        if (169 == code || 128 == code) {
            Logger.logDebug("FsioBackendCommand", "Revocation check triggered, logging user out.");
            ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().logout();
            result = true;
        }
        return result;
    }
    
    public static void logErrorBody(final ByteArrayOutputStream baos) throws UnsupportedEncodingException {
        // Logs nothing for a null stream and only a fixed notice when the body is not JSON, so
        // non-JSON bodies never reach the log.
        if (baos != null) {
            final String body = baos.toString("UTF-8");
            if (body != null) {
                try {
                    new JSONObject(body);
                    Logger.logVerbose("FsioBackendCommand", "error body: " + body);
                } catch (final JSONException e) {
                    Logger.logVerbose("FsioBackendCommand", "error body not parsed.");
                }
            }
        }
    }
    
    public static String currentHttpDate() {
        return formatHttpDate(new Date());
    }

    public static String formatHttpDate(final Date date) {
        // SimpleDateFormat is not thread-safe, so each call builds its own. No time zone is set,
        // so the default zone is used and its offset is printed, for example "+0100".
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        return sdf.format(date);
    }

    public static String currentIsoDate() {
        return formatIsoDate(new Date());
    }

    public static String formatIsoMillis(long millis) {
        return formatIsoDate(new Date(millis));
    }

    public static String formatIsoDate(final Date date) {
        // The literal "000" pads milliseconds to six fractional digits, so the output is always 27
        // characters, the length parseIsoDate handles by truncating.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS000'Z'", Locale.ENGLISH);
        sdf.setTimeZone(UTC_ZONE);
        return sdf.format(date);
    }

    public static Date parseDateOrEpoch(final String date) {
        Date result;
        // A null argument throws NullPointerException here; an empty or unparsable string maps to
        // time 0 instead of failing.
        if (date.length() == 0) {
            result = new Date(0);
        } else {
            try {
                result = parseIsoDate(date);
            } catch (final ParseException e) {
                result = new Date(0);
            }
        }
        return result;
    }

    public static Date parseIsoDate(String date) throws ParseException {
        final int length = date.length();
        // The format is chosen by length alone: under 17 gives a date only, 20 seconds, 24
        // milliseconds and 27 six fractional digits; any other length, including 17, uses this
        // minutes-precision default.
        String dateFormatString = "yyyy-MM-dd'T'HH:mm'Z'";
        if (length < 17) {
            dateFormatString = "yyyy-MM-dd";
        } else if (length == 20) {
            dateFormatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        } else if (length == 24) {
            dateFormatString = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        } else if (length == 27) {
            dateFormatString = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            /**
             * Six fractional digits: keep the first three and the trailing 'Z'.
             */
            date = date.substring(0, 23) + date.charAt(26);
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.ENGLISH);
        sdf.setTimeZone(UTC_ZONE);
        // DateFormat.parse(String) need not consume the whole string, so trailing text after a
        // match is ignored.
        return sdf.parse(date);
    }

    public static Date parseHttpDate(final String date) throws ParseException {
        // The offset in the string decides the instant, so the device zone does not affect the
        // result.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        return sdf.parse(date);
    }
    
    public static String booleanToString(final boolean value) {
        // Capitalized forms, unlike String.valueOf on a boolean.
        return value ? "True" : "False";
    }
}
