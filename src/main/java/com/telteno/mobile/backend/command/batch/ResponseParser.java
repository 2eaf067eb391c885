package com.telteno.mobile.backend.command.batch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the batch response {"responses": [..]} and attaches each sub-response, by index, to the
 * sub-request of the batch. Subclasses parse the item bodies in {@link #parseItem(Response)}.
 */
public class ResponseParser {

    public ResponseParser(BatchOperation batch, JSONObject batchResponse) throws JSONException {
        JSONArray responses = batchResponse.getJSONArray("responses");
        int count = Math.min(responses.length(), batch.getCount());
        for (int i = 0; i < count; i++) {
            Response response = new Response(responses.getJSONObject(i));
            batch.getRequest(i).setResponse(response);
            parseItem(response);
        }
    }

    /**
     * Parses the body of one sub-response. Nothing by default.
     */
    protected void parseItem(Response response) throws JSONException {
    }
}
