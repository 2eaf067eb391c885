/*
 * Turns a file search reply into a map from item key to server_modified_date string and keeps the
 * total. It records as lastModified the first non-empty date in item order, and lastModified stays
 * null if there is none.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResponse {

    private final int total;
    private final Map results;
    private String lastModified;

    /**
     * Maps JSON list response into a object.
     * @param jobject
     * @throws org.json.JSONException
     */
    public SearchResponse(JSONObject jobject) throws JSONException {
        int length = jobject.getInt("count");
        total = jobject.getInt("total");
        int nextIndex = 0;

        results = new HashMap();
        JSONArray array = jobject.optJSONArray("items");
        // A missing items array leaves the map empty and nextIndex at 0.
        if(array != null)
            nextIndex = parseItems(array, 0);

        // A mismatch between parsed items and count is only logged; for example, 40 parsed items
        // against a count of 50 produce a warning.
        if (nextIndex != length)
            Logger.logWarning("FsioSearchResponse", "nextIndex: " + nextIndex + ", length: " + length);
    }

    public final Map getResults() {
        return results;
    }

    public final String getLastModified() {
        return lastModified;
    }

    public final int getTotal(){
        return total;
    }

    /**
     * Returns index plus the number of items parsed. A repeated key keeps the last date seen.
     */
    private int parseItems(JSONArray array, int index) throws JSONException {
        final int length = array.length();

        for (int i = 0; i < length; ++i) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            String modifiedDate = object.optString("server_modified_date");
            results.put(key, modifiedDate);

            if (lastModified == null && modifiedDate.length() > 0){
                lastModified = modifiedDate;
                Logger.logDebug("FsioSearchResponse", "search: file last mod time "+ lastModified);
            }
            ++index;
        }
        return index;
    }

}
