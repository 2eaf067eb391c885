/*
 * Extends TicketInfo with the user UUID from the ticket JSON. The caller supplies the TTL and
 * ticket keys, while "u_uuid" is fixed, and any missing key throws JSONException.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.TicketInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class TicketResult extends TicketInfo {
    private final String userUuid;

    public TicketResult(JSONObject obj, String keyTTL, String keyTicket) throws JSONException {
        super(obj.getInt(keyTTL), obj.getString(keyTicket));
        this.userUuid = obj.getString("u_uuid");
    }

    public final String getUserUuid() {
        return this.userUuid;
    }
}
