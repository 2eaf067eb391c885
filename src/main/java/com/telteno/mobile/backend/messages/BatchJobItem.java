/*
 * Reads each sub-response of a batch job reply and stores the key of every successful item on its
 * response.
 */
package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.batch.BatchOperation;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.command.batch.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchJobItem extends ResponseParser {
    public BatchJobItem(BatchOperation parent, JSONObject jsonObject) throws JSONException {
        super(parent, jsonObject);
    }

    @Override
    protected final void parseItem(Response response) throws JSONException {
        // Failed items are left untouched; a successful one without a body or without "key" throws
        // JSONException.
        if (response.isSuccessful()) {
            String body = response.getBody();
            if (body == null) {
                throw new JSONException("missing item body");
            }

            JSONObject json = new JSONObject(body);
            response.setKey(json.getString("key"));
        }
    }
}
