package com.telteno.mobile.backend.command.batch;

import org.json.JSONObject;

/**
 * One sub-response of a batch job: {"name": .., "status": int, "code": int (on error),
 * "message": .., "body": string}.
 */
public class Response {

    private final int status;
    private final int code;
    private final String message;
    private final String body;
    private Object item;
    private String key;

    Response(JSONObject json) {
        status = json.optInt("status", -1);
        code = json.optInt("code", 0);
        message = json.optString("message");
        body = json.isNull("body") ? null : json.optString("body", null);
    }

    /**
     * Like the outer request, only 200 and 204 count as success.
     */
    public final boolean isSuccessful() {
        return status == 200 || status == 204;
    }

    public final boolean isSuccess() {
        return isSuccessful();
    }

    public final boolean hasError() {
        return !isSuccessful();
    }

    /**
     * Returns the FSIO error code of a failed item, else its HTTP status (e.g. 151 for an item
     * that is not found).
     */
    public final int getStatus() {
        return code != 0 ? code : status;
    }

    public final int getStatusCode() {
        return getStatus();
    }

    /**
     * Returns the FSIO error code, or 0 when the item carried none.
     */
    public final int getErrorCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public final String getErrorMessage() {
        return message.length() > 0 ? message : "status " + status + ", code " + code;
    }

    public final String getBody() {
        return body;
    }

    /**
     * Sets the object parsed from the body (e.g. a MediaItem).
     */
    public final void setItem(Object item) {
        this.item = item;
    }

    public final Object getData() {
        return item;
    }

    public final Object getResult() {
        return item;
    }

    /**
     * Sets the server key of the created item (e.g. "/me/messages/<id>").
     */
    public final void setKey(String key) {
        this.key = key;
    }
}
