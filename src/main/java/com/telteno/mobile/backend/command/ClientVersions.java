/*
 * Picks the entry for the "Sync Android" client out of a JSON array of per-client records and
 * keeps that entry's minimum version and blocked versions. The scan stops at the first matching
 * entry, so later entries are ignored.
 */
package com.telteno.mobile.backend.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientVersions {
    private String clientName;
    private String minimumVersion;
    private final ArrayList blockedVersions;

    public ClientVersions(JSONArray array) throws JSONException {
        // These empty defaults remain when the array is null or holds no matching entry.
        this.clientName = "";
        this.minimumVersion = "";
        this.blockedVersions = new ArrayList();
        if (array != null) {
            int i = 0;
            while (i < array.length()) {
                JSONObject clientJsonObject = array.getJSONObject(i);
                if (clientJsonObject != null) {
                    // getString throws JSONException for an entry without a "client" key, which
                    // aborts the whole parse.
                    this.clientName = clientJsonObject.getString("client");
                    // The match is exact and case-sensitive, and a match ends the loop through one
                    // of the two returns below, whether or not the entry has a blocked list.
                    if (this.clientName.equals("Sync Android")) {
                        // optString yields an empty string when the key is missing.
                        this.minimumVersion = clientJsonObject.optString("minimum_version");
                        JSONArray versions = clientJsonObject.optJSONArray("blocked_versions");
                        if (versions != null) {
                            for (int index = 0; index < versions.length(); index++) {
                                // Example: blocked_versions ["1.0","1.2"] gives a list of those
                                // two strings in the same order.
                                this.blockedVersions.add(versions.getString(index));
                            }
                            return;
                        }
                        return;
                    }
                }
                i++;
            }
        }
    }

    public String getMinimumVersion() {
        return this.minimumVersion;
    }

    public ArrayList getBlockedVersions() {
        // Returns the field itself, so changes made by a caller show up in this object.
        return this.blockedVersions;
    }
}
