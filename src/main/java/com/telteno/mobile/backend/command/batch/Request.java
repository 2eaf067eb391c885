package com.telteno.mobile.backend.command.batch;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sub-request of a batch job. Its JSON form in the envelope sent to POST v2/batch/jobs/ is
 * {"name": .., "method": .., "url": "/v2/content/...?..", "headers": {..}, "body": string or null}.
 * The matching sub-response is attached by {@link ResponseParser}.
 */
public class Request {

    private final JSONObject json;
    private final String name;
    private String key;
    private Object item;
    private Response response;

    /**
     * @param body the request body, or null
     * @param headers header names to values
     * @param method HTTP method, e.g. "GET"
     * @param name tag of the request, e.g. "md"
     * @param url absolute path with query, e.g. "/v2/content/me/files/a.jpg?fields=.."
     */
    public Request(String body, Map headers, String method, String name, String url)
            throws JSONException {
        this.name = name;
        JSONObject headerObject = new JSONObject();
        if (headers != null) {
            Iterator i = headers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                headerObject.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        json = new JSONObject();
        json.put("name", name);
        json.put("method", method);
        json.put("url", url);
        json.put("headers", headerObject);
        json.put("body", body == null ? JSONObject.NULL : body);
    }

    final JSONObject toJson() {
        return json;
    }

    /**
     * Returns the key the request was made for (the item path), or the request name.
     */
    public final String getId() {
        return key != null ? key : name;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    /**
     * Attaches the local object this request was built from (a message or a contact).
     */
    public final void setItem(Object item) {
        this.item = item;
    }

    public final Object getData() {
        return item;
    }

    public final Object getPayload() {
        return item;
    }

    public final Object getRelatedObject() {
        return item;
    }

    /**
     * Returns the sub-response, or null before the batch response was parsed.
     */
    public final Response getResponse() {
        return response;
    }

    final void setResponse(Response response) {
        this.response = response;
    }
}
