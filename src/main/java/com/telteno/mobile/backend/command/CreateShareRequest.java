/*
 * Creates a share of the given file keys by POSTing a JSON body to the "shares" path in the
 * content scope, then reads the new share key from the reply. The body is built once in the
 * constructor and returned unchanged by getRequestBody. parseObject fills shareKey afterwards.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreateShareRequest extends FsioBackendCommandV2 {

    private final String link = null;
    private String shareKey = null;
    private final String body;
    private final String shareName;

    public CreateShareRequest(final List<String> files, final String shareName) {
        super(HttpMethod.POST, ApiScope.CONTENT, "content", "", "shares");
        this.shareName = shareName;

        // Each file key becomes a string element of the array.
        final JSONArray jsonarr = new JSONArray(files);

        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("files", jsonarr);
        parameters.put("name", this.shareName);
        parameters.put("description", "Temporary Description");
        // Example: files ["/a","/b"] and name "x" give
        // {"files":["/a","/b"],"name":"x","description":"Temporary Description"}, with key order
        // left to the HashMap.
        body = new JSONObject(parameters).toString();
    }

    public String getLink() {
        return link;
    }

    public String getShareKey() {
        return shareKey;
    }

    @Override
    protected final String getRequestBody(RequestUrl requestUrl) {
        return body;
    }

    @Override
    protected final void parseObject(final JSONObject object) throws JSONException {
        final String nShareKey = object.getString("key");
        // Expected form: "/shares/" followed by a lowercase hex UUID in 8-4-4-4-12 groups.
        final String keyRegex = "\\/shares\\/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        // A mismatch only logs a warning; the key is still stored below.
        if (!nShareKey.matches(keyRegex))
            Logger.logWarning("FsioCreateShareRequest", "Illegal share key");
        // Removes every "/shares/" occurrence, so "/shares/<uuid>" leaves just the UUID.
        shareKey = nShareKey.replaceAll("\\/shares\\/", "");
    }
}
