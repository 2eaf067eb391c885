/*
 * Holds one page of journal entries parsed from JSON, together with the total, the optional
 * journal_max and the largest journal id on the page.
 */
package com.telteno.mobile.backend.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Holds journal operations. */
public final class JournalResponse {

    private final int total;
    private final Long journalMax;
    private final List items;
    /**
     * Stays -1 when the page has no items or when the empty constructor is used.
     */
    private Long latestId = -1L;

    public JournalResponse() {
        this.total = 0;
        this.journalMax  = 0L;
        this.items = null;
    }

    public JournalResponse(JSONObject jobject) throws JSONException {
        total = jobject.getInt("total");
        // journal_max is optional; when it is absent journalMax is null, unlike the empty
        // constructor's 0.
        if(jobject.has("journal_max"))
            journalMax = jobject.getLong("journal_max");
        else
            journalMax = null;
        // count only sets the initial capacity of the list; the loop follows the actual length of
        // the items array.
        int length = jobject.getInt("count");
        items = new ArrayList(length);

        JSONArray array = jobject.getJSONArray("items");

        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            JournalEntry item = new JournalEntry(object);
            items.add(item);
            latestId = Math.max(latestId, item.journalId);
        }
    }

    public final List getItems() {
        return items;
    }

    public final int getTotal() {
        return total;
    }

    public final Long getJournalMax() {
        return journalMax;
    }

    public final Long getLatestId() {
        return latestId;
    }
}
