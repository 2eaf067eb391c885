/*
 * Builds the next notification POST and starts it as a PostRequestTask; UebSession.scheduleRequest
 * posts it through the session's Handler. When the user id, ticket or request body is missing, it
 * stops the session instead.
 */
package com.telteno.mobile.sync.notification2;

import android.net.Uri;

import com.telteno.mobile.sync.util.Logger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;

final class SendRequestRunnable implements Runnable {
    final UebSession session;

    SendRequestRunnable(UebSession uebSession) {
        session = uebSession;
    }

    @Override
    public final void run() {
        HttpPost httppost = null;

        String uid = session.authManager.stopRefresher().getUserId();
        if (uid == null) {
            Logger.logWarning("UebSession", "uid not available");
        } else {
            // The user id is percent-encoded together with its prefix, so uid 42 gives the path
            // /v2/notification/uid%3A42/notifications after baseUrl.
            httppost = new HttpPost(session.baseUrl + "/v2/notification/" + Uri.encode("uid:" + uid) + "/notifications");
            httppost.setHeader("Host", session.baseUrl.replace("https://", ""));
            httppost.addHeader("Content-Type", "application/json");
            httppost.addHeader("user-agent", "fsio.client.util");

            String token = session.authManager.stopRefresher().getTicket();
            if (token == null || token.equals("")) {
                Logger.logWarning("UebSession", "ticket not available");
                httppost = null;
            } else {
                httppost.addHeader("authorization", "FsioToken " + token);
                // The read timeout in milliseconds is 20 seconds above the keep-alive sent to the
                // server: 600 gives 620000.
                HttpConnectionParams.setSoTimeout(httppost.getParams(), (session.keepAliveSeconds + 20) * 1000);
                StringEntity entity = session.buildRequestEntity();
                if (entity != null) {
                    httppost.setEntity(entity);
                } else {
                    httppost = null;
                }
            }
        }

        if (httppost != null) {
            // The task is stored under the same lock that stop holds, so stop finds it in
            // pendingRequest and can abort it.
            synchronized (session.lock) {
                session.pendingRequest = new PostRequestTask(session, (byte) 0);
                session.pendingRequest.execute(new HttpPost[]{httppost});
            }
        } else {
            Logger.logDebug("UebSession", "Unable to create request. No user information available.");
            session.stop();
        }
    }
}
