/*
 * Requests one page of files modified after a given server time, across all folders and newest
 * first. It then copies the parsed results, the newest modification date and the total out of a
 * SearchResponse.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Lists files modified after a given server time. */
public final class SearchRequest extends FsioBackendCommandV2 {

    private final String serverModifiedAfter;
    private final String limit;
    private final String offset;
    private Map results;
    private String lastModified;
    private int total;


    /**
     * Each page holds up to 100 items, and currentOffset is sent as the offset: 0 asks for the
     * first 100 items and 100 asks for the next 100.
     */
    public SearchRequest(String mod_after, int currentOffset){

        super(false, HttpMethod.GET, ApiScope.CONTENT, "content", "me", "files/");

        serverModifiedAfter = mod_after;
        limit = String.valueOf(100);
        offset = String.valueOf(currentOffset);

        // The null check runs after the fields are set, and a null mod_after still fails here with
        // an assertion error.
        Assert.assertNotNull(mod_after);
    }

    /**
     * The empty constructor sends limit, offset and server_modified_after as empty strings.
     */
    public SearchRequest(){

        super(false, HttpMethod.GET, ApiScope.CONTENT, "content", "me", "files/");

        serverModifiedAfter = "";
        limit = "";
        offset = "";
    }

    @Override
    protected final List getQueryParams(RequestUrl url) {

        List params = super.getQueryParams(url);
        params.add(new BasicNameValuePair("limit", limit));
        params.add(new BasicNameValuePair("offset", offset));
        params.add(new BasicNameValuePair("server_modified_after", serverModifiedAfter));
        params.add(new BasicNameValuePair("fields", "count,total,items.key,items.server_modified_date"));
        // Descending order makes the first item the newest, and SearchResponse relies on this when
        // it sets lastModified.
        params.add(new BasicNameValuePair("sort", "server_modified_date:dsc"));
        params.add(new BasicNameValuePair("recursive", "true"));

        return params;
    }

    public final Map getResults(){
        return results;
    }

    public final String getLastModified(){
        return lastModified;
    }

    public final int getTotal(){
        return total;
    }

    @Override
    protected final void parseObject(JSONObject jobject) throws JSONException {
        SearchResponse parsed = new SearchResponse(jobject);
        results = parsed.getResults();
        lastModified = parsed.getLastModified();
        total = parsed.getTotal();
    }
}
