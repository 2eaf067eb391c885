/*
 * Polls a notification service in a loop while the app is in the foreground. start schedules a
 * SendRequestRunnable on the Handler. That runnable builds a POST with the body from
 * buildRequestEntity and runs it as a PostRequestTask, whose result, parsed by parseResponse,
 * leads back to scheduleRequest. lock guards pendingRequest, which holds at most the one request
 * in flight; stop drops pending runnables and aborts that request. The static
 * lastSeenNotifications map records the latest state per content type, is sent with every request
 * and is shared by all sessions.
 */
package com.telteno.mobile.sync.notification2;

import android.os.Handler;

import com.telteno.mobile.backend.command.TokenRequest2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.ForegroundChecker;
import com.telteno.mobile.sync.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UebSession {

    /**
     * Every content type the session asks for; each one gets an entry in lastSeenNotifications.
     */
    private static final String[] contentTypes = {
        "fsio:account", "fsio:file", "fsio:metadata", "sebe:trigger", "fsio:device"
    };

    /**
     * Maps a content type to the JSON object last received for it, which has content_type and
     * state_id keys.
     */
    static Map lastSeenNotifications;
    private boolean running;
    final Object lock;
    final Handler handler;

    final TokenRequest2 authManager;

    String baseUrl;
    int port;

    /**
     * Seconds sent as keep_alive_threshold. It starts at 600, is halved down to 30 after timeouts,
     * and grows up to 3600 after empty responses.
     */
    int keepAliveSeconds;

    final UebCallback listener;
    /**
     * Replaced by scheduleRequest when a new connection is asked for; PostRequestTask sends
     * through it.
     */
    HttpClient httpClient;

    PostRequestTask pendingRequest;

    ClientFactory clientFactory;

    static {
        lastSeenNotifications = new HashMap();
        for (String contentType : contentTypes) {
            JSONObject notification = new JSONObject();
            try {
                notification.put("content_type", contentType);
                // Only fsio:metadata starts from a stored timestamp; all other types start with an
                // empty state_id.
                if (contentType.equals("fsio:metadata") && ClientPreferences.getLastSearchTimestamp() != null) {
                    notification.put("state_id", ClientPreferences.getLastSearchTimestamp());
                } else {
                    notification.put("state_id", "");
                }
            } catch (JSONException e) {
                Assert.fail("Failed to init last seen notifications");
                e.printStackTrace();
            }
            lastSeenNotifications.put(contentType, notification);
        }
    }

    public UebSession(TokenRequest2 manager, UebCallback callback) {
        keepAliveSeconds = 600;
        clientFactory = new DefaultClientFactory(this, (byte) 0);
        // Bound to the creating thread's looper, which is where every SendRequestRunnable runs.
        handler = new Handler();
        running = false;
        lock = new Object();
        authManager = manager;
        listener = callback;

        port = 443;
        baseUrl = SyncApplication.getNotificationHost();

        Matcher portInUrlMatcher = Pattern.compile(":(\\d{1,5})").matcher(baseUrl);
        if (portInUrlMatcher.find()) {
            port = Integer.valueOf(portInUrlMatcher.group(1)).intValue();
        } else {
            baseUrl = baseUrl + ":" + port;
        }
    }

    public final void start() {
        if (!running) {
            Logger.logDebug("UebSession", "startReceivingNotifications");
            running = true;
            scheduleRequest(true, 0);
        } else {
            Logger.logDebug("UebSession", "startReceivingNotifications: already running.");
        }
    }

    public final void stop() {
        synchronized (lock) {
            Logger.logDebug("UebSession", "stopReceivingNotifications");
            // Null removes every pending callback, including any SendRequestRunnable still waiting
            // for its delay.
            handler.removeCallbacksAndMessages(null);
            if (pendingRequest != null) {
                pendingRequest.abort();
                pendingRequest = null;
            }
            running = false;
        }
    }

    /**
     * Must be called with no request in flight. When the app is not in the foreground, the session
     * stops instead of scheduling. The delay is converted to milliseconds, so 10 gives 10000.
     */
    final void scheduleRequest(boolean newHttpClient, int delayInSeconds) {
        Assert.assertNull(pendingRequest);

        if (ForegroundChecker.isAppInForeground(SyncApplication.getAppContext())) {
            if (newHttpClient) {
                httpClient = clientFactory.createClient();
                Logger.logDebug("UebSession", "Sending request after " + delayInSeconds + " seconds using new connection.");
            } else {
                Logger.logDebug("UebSession", "Sending request after " + delayInSeconds + " seconds using old connection.");
            }
            handler.postDelayed(new SendRequestRunnable(this), delayInSeconds * 1000);
        } else {
            Logger.logDebug("UebSession", "Application not on foreground. Stop requesting UEB.");
            stop();
        }
    }

    /**
     * Returns null when the stored user uuid is empty, when the device id is empty once spaces are
     * removed, or when JSON building fails; SendRequestRunnable then stops the session.
     */
    final StringEntity buildRequestEntity() {
        JSONObject requestData = new JSONObject();
        StringEntity entity = null;

        try {
            // check the user id
            String uuid = ClientPreferences.getOneIdUserUuid();
            if (uuid.length() == 0) {
                Logger.logDebug("UebSession", "uuid empty");
            } else {
                // build deviceid
                String deviceId = DeviceIds.toDeviceId(ClientPreferences.getFormattedDeviceName());
                deviceId = deviceId.replace(" ", "");
                if (deviceId.length() == 0) {
                    Logger.logDebug("UebSession", "device id empty");
                } else {
                    // create json object
                    requestData.put("device_id", deviceId);
                    requestData.put("keep_alive_threshold", keepAliveSeconds);
                    // Both arrays come from the same map: the content types asked for and their
                    // last seen states.
                    requestData.put("include_content_types", new JSONArray(lastSeenNotifications.keySet()));
                    requestData.put("last_seen_notifications", new JSONArray(lastSeenNotifications.values()));
                    requestData.put("default_throttling_threshold", 10L);
                    entity = new StringEntity(requestData.toString(), "UTF-8");
                }
            }
        } catch (JSONException e) {
            Logger.logError("UebSession", "Failed to create JSON object");
            e.printStackTrace();
            entity = null;
        } catch (UnsupportedCharsetException e) {
            Logger.logError("UebSession", "Failed to create entity from JSON.");
            e.printStackTrace();
            entity = null;
        }

        return entity;
    }

    /**
     * An error object gives ERROR_MESSAGE_RECEIVED, and a body without notifications gives
     * EMPTY_NOTIFICATION_RECEIVED. An unreadable body arrives here as an empty object and so
     * counts as empty.
     */
    final SessionResult parseResponse(HttpResponse response) {
        JSONObject json = readJson(response);
        SessionResult result = new SessionResult(this, (byte) 0);

        try {
            if (json.has("error")) {
                Logger.logWarning("UebSession", json.getJSONObject("error").toString());
                result.status = ResultStatus.ERROR_MESSAGE_RECEIVED;
            } else if (json.has("notifications")) {
                JSONArray notifications = json.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    String contentType = notification.getString("content_type");
                    String stateId = notification.getString("state_id");

                    JSONObject lastReceived = (JSONObject) lastSeenNotifications.get(contentType);
                    String lastStateId = lastReceived.getString("state_id");

                    // A new state_id, or any fsio:account notification, is stored and reported.
                    // The status follows the last notification in the array, so a repeated state
                    // after a new one leaves NOTIFICATION_LOST while notificationTypes still lists
                    // the changed type.
                    if (!lastStateId.equals(stateId) || contentType.equals("fsio:account")) {
                        lastSeenNotifications.put(contentType, notification);
                        result.status = ResultStatus.NOTIFICATION_RECEIVED;
                        result.notificationTypes.add(contentType);
                    } else {
                        Logger.logDebug("UebSession", "Notification lost (same StateId). Resending request.");
                        result.status = ResultStatus.NOTIFICATION_LOST;
                    }
                }
            } else {
                result.status = ResultStatus.EMPTY_NOTIFICATION_RECEIVED;
            }
        } catch (JSONException e) {
            Logger.logDebug("UebSession", "Failed to parse JSON from notifications response");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Joins the body lines without separators and parses them; a missing entity or any read or
     * parse failure returns an empty object.
     */
    private static JSONObject readJson(HttpResponse response) {
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                StringBuilder builder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                return new JSONObject(builder.toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }
}
