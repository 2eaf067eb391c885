/*
 * Runs BackendRequest.parseResponse off the calling thread for requests built with parseInline
 * false, then finishes the request. doInBackground returns the IOException from parsing, or null
 * on success. onPostExecute then completes the request, fails it with that exception, or does
 * nothing if the request was cancelled in the meantime.
 */
package com.telteno.mobile.backend.http;

import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

import org.apache.http.HttpResponse;

/**
 * Parses a response in a background thread.
 */
final class ResponseParseTask extends BackgroundTask {
    final private BackendRequest request;

    /**
     * Create a response parsing task for the specific request.
     */
    public ResponseParseTask(BackendRequest request) {
        this.request = request;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The array is the one onResponse passes to executeTask; only its first element is parsed.
        return parseInBackground((HttpResponse[]) params);
    }

    private IOException parseInBackground(HttpResponse... response) {
        HttpResponse data = response[0];

        Assert.assertNotNull(data);
        IOException result = null;

        try {
            request.parseResponse(data);
        }
        catch (IOException e) {
            result = e;
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        IOException failure = (IOException) result;
        if (request.isCancelled()) {
            Logger.logVerbose("BackendRequest", "onPostExecute, request already cancelled");
        } else if (failure == null) {
            request.complete(null);
        } else {
            request.fail(failure);
        }
    }
}
