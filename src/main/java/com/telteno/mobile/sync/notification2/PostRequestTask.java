/*
 * Sends one notification POST in the background and reacts to its outcome. SendRequestRunnable
 * creates the task under the session lock, stores it as session.pendingRequest and executes it
 * with a single HttpPost. executeRequest maps the response or the exception to a SessionResult.
 * onPostExecute then clears pendingRequest, notifies the UebCallback for changed content types,
 * adjusts keepAliveSeconds and calls scheduleRequest for the next round. UebSession.stop calls
 * abort, which marks the task so its result is ignored and aborts the HTTP call on another thread.
 */
package com.telteno.mobile.sync.notification2;

import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

final class PostRequestTask extends BackgroundTask {
    /**
     * Set in executeRequest from the first argument and null until then; abort checks it before
     * starting the abort thread.
     */
    HttpPost request;
    final UebSession session;
    /**
     * Once true, onPostExecute skips all result handling and rescheduling.
     */
    private boolean aborted;

    private PostRequestTask(UebSession uebsession) {
        aborted = false;
        session = uebsession;
    }

    PostRequestTask(UebSession uebsession, byte byte0) {
        this(uebsession);
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return executeRequest((HttpPost[]) aobj);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        SessionResult result = (SessionResult) obj;
        super.onPostExecute(result);
        if (!aborted) {
            // pendingRequest must be cleared before scheduleRequest below, which asserts that it
            // is null.
            synchronized (session.lock) {
                Assert.assertNotNull("Request task was null.", session.pendingRequest);
                Assert.assertNotNull(result);
                session.pendingRequest = null;
            }
            switch (result.status) {
                case NOTIFICATION_RECEIVED:
                    Logger.logDebug("UebSession", "handleReceivedNotification");
                    if (result.notificationTypes.contains("fsio:file") || result.notificationTypes.contains("fsio:device")) {
                        session.listener.onFilesChanged();
                    }
                    if (result.notificationTypes.contains("fsio:metadata")) {
                        try {
                            String stateId = ((JSONObject) UebSession.lastSeenNotifications.get("fsio:metadata")).getString("state_id");
                            session.listener.onMetadataChanged();
                        } catch (JSONException e) {
                            Logger.logError("UebSession", "Failed to read last seen notifications");
                            e.printStackTrace();
                        }
                    }

                    if (result.notificationTypes.contains("sebe:trigger")) {
                        UebCallback uebcallback = session.listener;
                    }
                    if (result.notificationTypes.contains("fsio:account")) {
                        session.listener.onAccountChanged();
                    }
                    session.scheduleRequest(false, 0);
                    break;

                case ERROR_TIME_TO_LIVE_EXCEEDED:
                    UebCallback uebcallback1 = session.listener;
                    // Halves the keep-alive down to a floor of 30 seconds: 600 becomes 300, then
                    // 150, 75, 37, and 30 from then on. The next request then goes out at once on
                    // a new client with the shorter read timeout.
                    session.keepAliveSeconds = (int) Math.max((long) session.keepAliveSeconds / 2L, 30L);
                    Logger.logDebug("UebSession", "No reponse within time to live. Decreased keep alive to " + session.keepAliveSeconds + " seconds");
                    session.scheduleRequest(true, 0);
                    break;

                case ERROR_CANNOT_CONNECT:
                    UebCallback uebcallback2 = session.listener;
                    Logger.logDebug("UebSession", "handleUnableToConnectError");
                    // Retries on a new client after a random delay of 0 to 239 whole seconds.
                    session.scheduleRequest(true, (int) (Math.random() * 240D));
                    break;

                case ERROR_CONNECTION_TERMINATED:
                    UebCallback uebcallback3 = session.listener;
                    session.keepAliveSeconds = (int) Math.max((double) session.keepAliveSeconds / 2D, 30D);
                    Logger.logDebug("UebSession", "Connection was abruptly closed. Decreased connection keep alive to " + session.keepAliveSeconds + " seconds.");
                    // Same halving as the time-to-live case, then a retry on a new client after a
                    // random delay of 0 to 119 seconds.
                    session.scheduleRequest(true, (int) (Math.random() * 120D));
                    break;

                case ERROR_MESSAGE_RECEIVED:
                    UebCallback uebcallback4 = session.listener;
                    Logger.logWarning("UebSession", "handleMessageError");
                    // A server error message is retried on a new client after a fixed 10 seconds.
                    session.scheduleRequest(true, 10);
                    break;

                case EMPTY_NOTIFICATION_RECEIVED:
                    UebCallback uebcallback5 = session.listener;
                    Logger.logDebug("UebSession", "handleEmptyNotification");
                    // Grows the keep-alive by a third, capped at 3600: 600 becomes 800, 30 becomes
                    // 40, and 3000 becomes 3600.
                    session.keepAliveSeconds = (int) Math.min((long) session.keepAliveSeconds + (long) (session.keepAliveSeconds / 3), 3600L);
                    Logger.logDebug("UebSession", "Response received with no notifications. Increased connection keep alive to " + session.keepAliveSeconds + " seconds.");
                    session.scheduleRequest(false, 0);
                    break;

                case NOTIFICATION_LOST:
                    UebCallback uebcallback6 = session.listener;
                    Logger.logDebug("UebSession", "handleLostNotification");
                    session.scheduleRequest(false, 0);
                    break;

                // NONE, ABORTED and any status not listed above reach this branch, which schedules
                // no further request.
                default:
                    break;
            }
        } else {
            synchronized (session.lock) {
                // When the abort came from UebSession.stop, pendingRequest was already set to null
                // there.
                Assert.assertNull("Request task was not null.", session.pendingRequest);
                Logger.logDebug("UebSession", "Metadata request aborted");
            }
        }
    }

    /**
     * Only the first HttpPost is used. A status 200 response is parsed by parseResponse, and any
     * other status counts as ERROR_CONNECTION_TERMINATED. A cancelled task returns null instead of
     * a result.
     */
    private SessionResult executeRequest(HttpPost... httppost) {
        SessionResult result = new SessionResult(session, (byte) 0);
        try {
            request = httppost[0];
            Assert.assertNotNull(request);
            Logger.logDebug("UebSession", "Sending request...");
            HttpResponse r = session.httpClient.execute(request);

            if (isCancelled()) {
                result = null;
            } else if (r != null) /* Without exception */ {
                int status = r.getStatusLine().getStatusCode();
                Logger.logDebug("UebSession", "HTTP Response code:  " + status);
                if (HttpStatus.SC_OK == status) {
                    result = session.parseResponse(r);
                } else {
                    Logger.logDebug("UebSession", "request failed");
                    result.status = ResultStatus.ERROR_CONNECTION_TERMINATED;
                }
            } else {
                result.status = ResultStatus.ERROR_CANNOT_CONNECT;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result.status = ResultStatus.ERROR_CANNOT_CONNECT;
        } catch (NoHttpResponseException e) {
            result.status = ResultStatus.ERROR_CANNOT_CONNECT;
            Logger.logDebug("UebSession", "No http response");
        } catch (ConnectTimeoutException e) {
            result.status = ResultStatus.ERROR_CANNOT_CONNECT;
            Logger.logDebug("UebSession", "Connecting timed out");
        } catch (SocketTimeoutException e) {
            // The read timeout, keepAliveSeconds plus 20 seconds, expired without a response;
            // mapping it to ERROR_TIME_TO_LIVE_EXCEEDED makes the keep-alive shrink.
            result.status = ResultStatus.ERROR_TIME_TO_LIVE_EXCEEDED;
        } catch (IOException e) {
            // The more specific IOException subclasses are caught above, so this catches every
            // other I/O failure as a connection problem.
            result.status = ResultStatus.ERROR_CANNOT_CONNECT;
            Logger.logDebug("UebSession", "Request failed: " + e.getMessage());
        } catch (IllegalStateException e) {
            result.status = ResultStatus.ERROR_CANNOT_CONNECT;
            Logger.logDebug("UebSession", "Invalid scheme: " + e.getMessage());
        }

        return result;
    }

    /**
     * Marks the task aborted first, so onPostExecute ignores its result even when request is not
     * yet set and no abort thread is started.
     */
    public final void abort() {
        aborted = true;
        if (request != null) {
            (new Thread(new AbortRequestRunnable(this))).start();
        }
    }
}
