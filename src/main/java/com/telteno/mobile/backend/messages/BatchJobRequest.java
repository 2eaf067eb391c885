/*
 * Sends a message batch as a batch job at batch/jobs, expects a reply body, and parses that body
 * into a BatchJobItem that becomes the operation's result.
 */
package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.batch.BatchOperation;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchJobRequest extends BatchOperation {

	public BatchJobRequest(MessageBatch batch) {
		super(batch, ApiScope.CONTENT, "batch", "jobs", "");
	}

	@Override
	protected final boolean expectsResponseBody() {
		return true; 
	}
	
    @Override
    protected final void parseObject(JSONObject jsonObject) throws JSONException {
        super.result = new BatchJobItem(this, jsonObject);
    }
}
