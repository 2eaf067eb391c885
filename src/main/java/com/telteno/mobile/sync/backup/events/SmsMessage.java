package com.telteno.mobile.sync.backup.events;

import com.telteno.mobile.backend.http.CodecUtil;
import com.telteno.mobile.sync.util.FileHashUtil;

/**
 * One text message, as read from the SMS provider or from the server journal. The device id (also
 * set as account id) names the device whose backup holds the message.
 */
public final class SmsMessage {

    private final SmsDirection direction;
    private final String address;
    private final String body;
    private final long date;

    private long externalId;
    private String deviceId;
    private String key;
    private boolean visible = true;

    public SmsMessage(SmsDirection pDirection, String pAddress, String pBody, long pDate) {
        direction = pDirection;
        address = pAddress;
        body = pBody;
        date = pDate;
    }

    public final SmsDirection getDirection() {
        return direction;
    }

    public final String getAddress() {
        return address;
    }

    public final String getBody() {
        return body;
    }

    public final long getDate() {
        return date;
    }

    /** The provider folder name, "inbox" or "sent". */
    public final String getFolder() {
        return direction == SmsDirection.INBOX ? "inbox" : "sent";
    }

    /** The local provider row id. */
    public final void setId(long pId) {
        externalId = pId;
    }

    public final long getExternalId() {
        return externalId;
    }

    public final void setExternalId(long pExternalId) {
        externalId = pExternalId;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String pDeviceId) {
        deviceId = pDeviceId;
    }

    public final void setAccountId(String pAccountId) {
        deviceId = pAccountId;
    }

    public final boolean belongsTo(String pDeviceId) {
        return CodecUtil.stringsEqual(deviceId, pDeviceId);
    }

    /** Server key, such as "/me/messages/...". */
    public final String getKey() {
        return key;
    }

    public final void setKey(String pKey) {
        key = pKey;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean pVisible) {
        visible = pVisible;
    }

    /**
     * Identifies the message content whatever its ids: a local message and its backed-up copy give
     * the same hash.
     */
    public final String getHash() {
        return FileHashUtil.md5String(direction + "|" + address + "|" + body + "|" + date);
    }
}
