/*
 * Tracks whether the device has an active network and feeds that into the app's offline state.
 * Connectivity changes, offline-state broadcasts and the app's error broadcast all arrive in
 * onReceive. It updates the static connected flag and last network type, then resumes services,
 * pauses them, or records an offline reason through OfflineState. The static fields are shared by
 * every receiver instance and can be seeded by updateNetworkState, while each instance has its own
 * OfflineState.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.offline.OfflineReason;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityBroadcastReceiver";
    private static boolean connected = false;
    /**
     * Starts at -1 and is not reset when the connection drops, so the type comparison in onReceive
     * is always against the last connected network.
     */
    private static int lastNetworkType = -1;
    private final OfflineState offlineManager = new OfflineState();

    /**
     * Reads the active network directly instead of waiting for a broadcast. With no active
     * network, only connected is cleared and the last type is kept.
     */
    public static void updateNetworkState(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            connected = info.isConnected();
            lastNetworkType = info.getType();
        } else {
            connected = false;
        }
    }

    public static final boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(final Context context, final Intent incomingIntent) {
        final String action = incomingIntent.getAction();
        Logger.logDebug(TAG, "Received " + action + " -action.");

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();

            // connected guards the established notification, so a run of connectivity broadcasts
            // while connected notifies only once. It goes false again only when no connected
            // network is seen.
            if (info != null && info.isConnected()) {

                // Notify about connection only on the first connection callback
                if (!connected) {
                    connected = true;
                    notifyConnectionEstablished();
                }

                // Re-check the connection whenever the network type changes
                final int newType = info.getType();

                // A type change, such as from wifi to mobile, re-evaluates the restriction.
                // handleConnectionLoss goes online only if the restriction now allows it, and
                // otherwise records why the app is offline. Because lastNetworkType starts at -1,
                // the first connection also triggers this check.
                if (newType != lastNetworkType) {
                    int tmp = lastNetworkType;
                    handleConnectionLoss();
                    lastNetworkType = newType;
                }

            } else {
                connected = false;
                updateOfflineReason();
            }

        } else if ("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_UPDATE_STATE".equals(action) ||
                "com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED".equals(action)) {
            SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
            // Offline mode pauses services. Leaving it resumes them only when a network is
            // actually connected; otherwise the offline reason is refreshed.
            if (OfflineState.isOffline()) {
                application.pauseServicesWhileOffline();
            } else if (connected) {
                application.resumeServicesPausedForOffline();
                notifyConnectionEstablished();
            } else {
                Logger.logDebug(TAG, "Offline state change got for online mode, but network connection was lost.");
                updateOfflineReason();
            }

        } else if ("com.telteno.mobile.sync.ERROR_BROADCAST".equals(action)) {
            final ErrorReporter errorReporter = new ErrorReporter(incomingIntent);
            final ErrorClass errorClass = errorReporter.getErrorClass();

            // A lost connection re-runs the same check as a type change, and login failures are
            // reported to analytics. An established connection resumes services paused for offline
            // mode, and other classes are ignored.
            switch (errorClass) {
                case ERROR_CLASS_CONNECTION_LOST:
                    handleConnectionLoss();
                    break;

                case ERROR_CLASS_LOGIN_FAILED:
                    AnalyticsEvent loginError = AnalyticsEvent.EVENT_LOGIN_FAILED;
                    OmnitureWrapper.trackLoginFailure(incomingIntent);
                    break;

                case ERROR_CLASS_CONNECTION_ESTABLISHED:
                    SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
                    app.resumeServicesPausedForOffline();
                    break;
            }
        }
    }

    private void handleConnectionLoss() {
        if (connected && SyncApplication.getNetworkRestriction().equals(NetworkRestriction.ALLOW)) {
            offlineManager.goOnline();
        } else {
            updateOfflineReason();
        }
    }

    /**
     * In offline mode this re-checks the restriction instead of notifying. Otherwise it broadcasts
     * CONNECTION_ESTABLISHED, with the default error code and the flag extra set, only when the
     * stored token is non-empty.
     */
    private void notifyConnectionEstablished() {
        final Context context = SyncApplication.getAppContext();

        if (OfflineState.isOffline()) {
            handleConnectionLoss();
        } else {
            final String token = ClientPreferences.getOneIdToken(context);

            if (token.length() > 0) {
                ErrorClass errorClass = ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED;
                Intent i = new Intent();
                i.setAction("com.telteno.mobile.sync.ERROR_BROADCAST");
                i.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, errorClass.name());
                i.putExtra(ErrorReporter.EXTRA_ERROR_CODE, ErrorCode.ERROR_DEFAULT.name());
                i.putExtra(ErrorReporter.EXTRA_FLAG, true);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * RADIO_DISABLED maps to WIFI_NOT_AVAILABLE, and ROAMING_DISABLED maps to its roaming reason.
     * With ALLOW, the app goes offline only when no connection is up, so an allowed connected
     * network changes nothing here.
     */
    private void updateOfflineReason() {
        final NetworkRestriction restriction = SyncApplication.getNetworkRestriction();

        switch (restriction) {
            case RADIO_DISABLED:
                offlineManager.goOffline(OfflineReason.WIFI_NOT_AVAILABLE);
                break;

            case ROAMING_DISABLED:
                offlineManager.goOffline(OfflineReason.CONNECTION_WHILE_ROAMING_NOT_ALLOWED);
                break;

            case ALLOW:
                if (connected == false) {
                    offlineManager.goOffline(OfflineReason.NETWORK_NOT_AVAILABLE);
                }
        }
    }
}
