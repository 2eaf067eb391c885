/*
 * Turns a list of SMS messages into one body-less DELETE sub-request per message. Each is
 * addressed by the message's key under /v2/content, with soft_delete set from the batched flag.
 * Each request carries its message as the item.
 */
package com.telteno.mobile.backend.messages;

import android.net.Uri;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.sync.backup.events.SmsMessage;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public final class DeleteMessagesBatch extends MessageBatch {

    // value of the soft_delete parameter
    private final boolean batched = true;

    public DeleteMessagesBatch(List messages) {
        // The implicit super() runs the protected MessageBatch constructor, which leaves
        // update_if_exists false and adds no requests, so only these DELETE requests are built.
        this.addRequests(messages);
    }

    @Override
    protected final void addRequests(List messages) {
        HashMap headers = new HashMap();
        // The headers map and argument list are built once and shared by all requests.
        headers.put("content-length", Integer.toString(0));

        List arguments = new ArrayList(1);
        arguments.add(new BasicNameValuePair("soft_delete", FsioBackendCommand.booleanToString(batched)));

        Iterator i = messages.iterator();
        while (i.hasNext()) {
            SmsMessage message = (SmsMessage) i.next();

            try {
                String keyPath = message.getKey();
                // Keys must be non-null paths starting with /me/messages/, or the assertion throws
                // and stops the loop. Encoding keeps "/" and "?" literal so the path separators
                // survive.
                Assert.assertTrue(keyPath != null && keyPath.startsWith("/me/messages/"));

                String url = this.buildUri("/v2/content" + Uri.encode(keyPath, "/?"), arguments);
                Request request = new Request(null, headers, "DELETE", "ds", url);
                request.setItem(message);
                requests.add(request);

            } catch (JSONException err) {
                Logger.logError("FsioAddMessageBatchCommand", "SMS encoding failed.");
                Assert.fail("SMS encoding failed.");
            }
        }
    }
}
