/*
 * Lists one page of device entries from "/me/files/devices" in the content scope, starting at the
 * given marker, with a fixed page size of 50. parseObject reads Total and the Key of each item,
 * and turns each key into a device id through DeviceIds.fromKey. Callers read getFiles and
 * getTotal afterwards; before that they return null and 0.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.util.DeviceIds;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListFilesRequest extends FsioBackendCommand {

    private final int pageSize = 50;
    /**
     * Sent unchanged as the marker query parameter.
     */
    private final int marker;
    private List files;
    private int total;

    public ListFilesRequest(final int marker) {
        super(HttpMethod.GET, ApiScope.CONTENT, "content", "/me/files/devices");
        this.marker = marker;
    }

    public List getFiles() {
        return files;
    }

    public int getTotal() {
        return total;
    }

    @Override
    protected final boolean allowsGzip() {
        return true;
    }

    @Override
    protected final List<NameValuePair> getQueryParams(RequestUrl requestUrl) {
        final List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("limit", Integer.toString(pageSize)));
        qparams.add(new BasicNameValuePair("marker", Integer.toString(marker)));
        // Restricts the reply to the counts and the item keys.
        qparams.add(new BasicNameValuePair("fields", "Count,Total,Items.key"));
        return qparams;
    }

    @Override
    protected final void parseObject(JSONObject object) throws BackendException, JSONException {
        // Base parsing runs first, and any BackendException it throws stops this method before any
        // field is set.
        super.parseObject(object);

        // optInt gives 0 when Total is missing.
        total = object.optInt("Total");

        final int count = object.optInt("Count");
        // Count only sizes the list, and a missing Count gives capacity 0. The number of entries
        // actually added comes from Items.
        files = new ArrayList(count);

        final JSONArray items = object.optJSONArray("Items");
        // With no Items array, the list stays empty.
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                final JSONObject file = items.getJSONObject(i);
                // getString throws JSONException for an item without "Key", which leaves files
                // partly filled.
                files.add(DeviceIds.fromKey(file.getString("Key")));
            }
        }
    }
}
