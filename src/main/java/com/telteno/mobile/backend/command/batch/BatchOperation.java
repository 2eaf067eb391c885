package com.telteno.mobile.backend.command.batch;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the sub-requests of an {@link Operation} as one batch job (POST v2/batch/jobs/) and
 * attaches the sub-responses to them.
 */
public class BatchOperation extends FsioBackendCommandV2 {

    private final Operation operation;

    /** Parser of the last batch response. */
    protected ResponseParser parser;

    /** Parser set by subclasses that parse the response themselves. */
    protected ResponseParser result;

    /**
     * @param parseInline whether the response is parsed inline (false: in a background task)
     */
    public BatchOperation(boolean parseInline, Operation operation, ApiScope config,
            String serviceName, String resource, String endpoint) {
        super(parseInline, HttpMethod.POST, config, serviceName, resource, endpoint);
        this.operation = operation;
    }

    public BatchOperation(Operation operation, ApiScope config, String serviceName,
            String resource, String endpoint) {
        this(true, operation, config, serviceName, resource, endpoint);
    }

    @Override
    protected String getRequestBody(RequestUrl url) {
        try {
            return operation.toJson().toString();
        } catch (JSONException e) {
            Logger.logError("BatchOperation", "batch encoding failed: " + e);
            return null;
        }
    }

    @Override
    protected void parseObject(JSONObject object) throws BackendException, JSONException {
        parseResponse(object);
    }

    /**
     * Parses the batch response; attaches every sub-response to its request.
     */
    protected void parseResponse(JSONObject response) throws BackendException, JSONException {
        parser = new ResponseParser(this, response);
    }

    /**
     * Whether the sub-responses are expected to carry a body. False by default.
     */
    protected boolean expectsResponseBody() {
        return false;
    }

    /**
     * Whether the batch may be processed by the server later. False by default.
     */
    protected boolean supportsDeferredProcessing() {
        return false;
    }

    public final int getCount() {
        return operation.size();
    }

    public final int getOperationCount() {
        return operation.size();
    }

    public final Request getRequest(int index) {
        return operation.get(index);
    }

    public final Request getOperation(int index) {
        return operation.get(index);
    }

    public final Request getCommand(int index) {
        return operation.get(index);
    }
}
