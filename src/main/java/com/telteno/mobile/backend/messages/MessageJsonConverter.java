/*
 * Converts SMS messages to and from the backend's message JSON. toJson nests text, direction,
 * addresses and folder in a "message" object beside the date, device id and external id, and
 * fromJson reads that shape back into an SmsMessage. The phone address goes into source for inbox
 * messages and into destination otherwise, and fromJson takes it from the same side.
 */
package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.http.CodecUtil;
import com.telteno.mobile.sync.backup.events.SmsDirection;
import com.telteno.mobile.sync.backup.events.SmsMessage;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageJsonConverter {
    public static JSONObject toJson(SmsMessage message) throws JSONException {
        JSONObject messageObject = new JSONObject();

        {
            JSONObject content = new JSONObject();

            // Fields are capped before sending: body at 8000, each address at 100, folder at 2048.
            content.put("content", CodecUtil.truncate(message.getBody(), 8000));

            String source;
            String destination;
            // Any direction other than INBOX is written as outbound with an empty source.
            if (message.getDirection().equals(SmsDirection.INBOX)) {
                content.put("direction", "inbound");
                source = message.getAddress();
                destination = "";
            } else {
                content.put("direction", "outbound");
                source = "";
                destination = message.getAddress();
            }
            content.put("source", CodecUtil.truncate(source, 100));
            content.put("destination", CodecUtil.truncate(destination, 100));
            content.put("folder", CodecUtil.truncate(message.getFolder(), 2048));

            // Every uploaded message is marked unread and typed as plain text.
            content.put("read_status", false);
            content.put("object_type", "message.text");

            messageObject.put("client_created_date", FsioBackendCommand.formatIsoMillis(message.getDate()));
            messageObject.put("store", "device_local");
            messageObject.put("device_id", message.getDeviceId());
            // Sent as a string, but fromJson reads it back with getLong, so it must stay numeric.
            messageObject.put("external_id", String.valueOf(message.getExternalId()));
            messageObject.put("message", content);
        }

        return messageObject;
    }

    public static SmsMessage fromJson(JSONObject json) throws JSONException {
        // Stays null for any object_type other than message.text.
        SmsMessage sms = null;

        {
            String clientCreatedDate = json.optString("client_created_date");
            String deviceId = json.getString("device_id");
            long externalId = json.getLong("external_id");
            String key = json.optString("key");
            String visibility = json.optString("visibility");

            JSONObject message = json.getJSONObject("message");
            if (message.getString("object_type").equals("message.text")) {
                String content = message.getString("content");
                String direction = message.getString("direction");
                String source = message.getString("source");
                String destination = message.getString("destination");

                SmsDirection messageType;
                if (direction.equals("inbound")) {
                    messageType = SmsDirection.INBOX;
                } else {
                    // Unknown directions are logged and treated as SENT, so the address comes from
                    // destination.
                    if (!direction.equals("outbound")) {
                        Logger.logError("SmsUtil", "unknown direction: " + direction);
                    }
                    messageType = SmsDirection.SENT;
                }

                String address = messageType == SmsDirection.INBOX ? source : destination;
                Date date = FsioBackendCommand.parseDateOrEpoch(clientCreatedDate);
                sms = new SmsMessage(messageType, address, content, date.getTime());
                sms.setDeviceId(deviceId);
                sms.setExternalId(externalId);
                sms.setKey(key);
                // Only visibility "deleted" hides the message; a missing value reads as "" and
                // stays visible.
                sms.setVisible(!visibility.equals("deleted"));
            }
        }

        return sms;
    }
}
