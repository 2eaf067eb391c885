/*
 * Holds the sub-requests that a batch job sends and serializes them, in insertion order, into the
 * batch envelope.
 */
package com.telteno.mobile.backend.command.batch;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of sub-requests one batch job sends.
 */
public abstract class Operation {

    protected final List requests = new ArrayList();

    /**
     * Builds "path?name=value&..." with each name and value percent-encoded.
     */
    protected final String buildUri(String path, List<NameValuePair> query) {
        // encodedPath takes the path as given, while appendQueryParameter encodes names and
        // values: ("q", "a b") gives "path?q=a%20b".
        Uri.Builder builder = new Uri.Builder().encodedPath(path);
        for (NameValuePair pair : query) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }
        return builder.build().toString();
    }

    final int size() {
        return requests.size();
    }

    final Request get(int index) {
        return (Request) requests.get(index);
    }

    /**
     * Returns the batch envelope {"requests": [..]}.
     */
    final JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        Iterator i = requests.iterator();
        while (i.hasNext()) {
            array.put(((Request) i.next()).toJson());
        }
        JSONObject envelope = new JSONObject();
        envelope.put("requests", array);
        return envelope;
    }
}
