/*
 * Builds one POST sub-request to /v2/content/me/messages for each SMS message. Each carries the
 * message's JSON with an update_if_exists flag, and its UTF-8 byte length as content-length.
 */
package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.batch.Operation;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.sync.backup.events.SmsMessage;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBatch extends Operation {
    /**
     * True only through the public constructor; subclasses using the protected one get false and
     * add their own requests.
     */
    private final boolean updateIfExists;

    protected MessageBatch() {
        updateIfExists = false;
    }

    public MessageBatch(List messages) throws JSONException {
        updateIfExists = true;
        this.addRequests(messages);
    }

    protected void addRequests(List messages) throws JSONException {
        Iterator i = messages.iterator();
        while(i.hasNext()) {
            SmsMessage message = (SmsMessage)i.next();

            JSONObject json = MessageJsonConverter.toJson(message);
            json.put("update_if_exists", updateIfExists);
            String body = json.toString();

            HashMap headers = new HashMap();
            // Counts UTF-8 bytes, not chars: a 20-char body with one "é" gives 21.
            headers.put("content-length", Integer.toString(body.getBytes(Charset.forName("UTF-8")).length));

            Request request = new Request(body, headers, "POST", "sa", "/v2/content/me/messages");
            request.setItem(message);
            requests.add(request);
        }
    }
}
