/*
 * Decides, each time the app starts, which screen comes next, and then always closes itself so it
 * never stays visible. It first sets up Omniture tracking when a resource flag enables it. It then
 * routes in a fixed order: EULA if not yet accepted, then the tracking opt-in dialog, then a
 * version check or the IdP login page if the login token or user UUID is empty, then the backup
 * wizard, and finally MainActivity. Paths that need a network call isNetworkAvailable, which opens
 * the connection-lost error screen itself when it fails. The version-check-complete intent extra
 * carries the result of a previous VersionCheckActivity run back into this activity and steers
 * both the login path and launchNextActivity.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorInfo;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

/**
 * Startup activity used when starting the client application. It decides which activity is shown next.
 */
public class StartupActivity extends FragmentActivity {

    /**
     * Activity context.
     */
    Context activityContext;

    /**
     * Runnable posted with a delay after the login page has been started.
     */
    private final Runnable delayedRunnable = new StartVersionCheckRunnable(this);

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;

        //
        // Setup the Omniture event tracking
        //
        if (getResources().getBoolean(R.bool.BOOL_TRACKING_ENABLED)) {
            // Any exception while configuring tracking is caught and only logged, so a bad
            // tracking configuration never stops the routing below.
            try {
                OmnitureWrapper.configure(getResources().getString(R.string.TRACKING_CONFIGURATION),
                        getResources().getString(R.string.TRACKING_RSID),
                        getResources().getString(R.string.TRACKING_SERVER));
                OmnitureWrapper.setCredentials(ClientPreferences.getLoginEmail(this));
                OmnitureWrapper.setSecureSend(getResources().getBoolean(R.bool.BOOL_TRACKING_SSL_ON));
                OmnitureWrapper.startSession(this);
                // The session is started before tracking is switched on or off, and the on or off
                // state comes from the stored opt-in value returned by isTrackingOptedIn2.
                OmnitureWrapper.setTrackingEnabled(ClientPreferences.isTrackingOptedIn2());
                OmnitureWrapper.trackDeviceInfo();

                Logger.logDebug("StartupActivity", "Omniture setup succesful and enabled.");
            } catch (Exception ex) {
                Logger.logDebug("StartupActivity", "Omniture setup failed: ." + ex.getLocalizedMessage());
            }
        }

        // Display the end user license, if it has not been accepted by the user
        if (!ClientPreferences.isEulaAccepted()) {
            // FIRST_USE is sent on every launch until the EULA is accepted, even when the network
            // check below then fails.
            OmnitureWrapper.trackEvent(AnalyticsEvent.FIRST_USE);
            // When isNetworkAvailable returns false it has already started the error activity, so
            // the else branch only has to close this screen.
            if (isNetworkAvailable()) {
                Intent eulaIntent = new Intent(this, EulaActivity.class);
                eulaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(eulaIntent);
            } else {
                finishWithoutTransition();
            }
        } else if (getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER)
                && !ClientPreferences.isTrackingOptedIn()) {

            if (getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER)) {
                final Intent trackingIntent = DialogActivity.createTrackingOptInIntent(this,
                        getResources().getString(R.string.APP_TRACKING_DESCRIPTION));
                trackingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(trackingIntent);
            }
        } else if (ClientPreferences.getOneIdToken(this).length() == 0 || ClientPreferences.getOneIdUserUuid().length() == 0) {
            // IdP token is not initialized, show the login page.
            if (isNetworkAvailable()) {
                // An absent extra means no version check has run for this launch, so the check
                // runs first instead of the login page, and its result comes back in this extra.
                if (!getIntent().hasExtra("com.telteno.sync.extra.versioncheck.complete")) {
                    Logger.logDebug("StartupActivity", "Start immediate version check");
                    final Intent intent = new Intent(this, VersionCheckActivity.class);
                    intent.putExtra("com.telteno.sync.extra.versioncheck.start", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    final Intent i = new Intent(this, IdPQueryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    // The default true means that only an explicitly false value posts
                    // delayedRunnable. It then runs 5000 ms after the login page has been started.
                    if (!getIntent().getBooleanExtra("com.telteno.sync.extra.versioncheck.complete", true)) {
                        new Handler().postDelayed(delayedRunnable, 5000);
                    }
                }
            } else {
                finishWithoutTransition();
            }
        } else {
            // Logged in: launch the wizard if some default setting has not been configured yet
            if (!ClientPreferences.isAutomaticUploadConfigured()) {
                if (isNetworkAvailable()) {
                    Logger.logDebug("StartupActivity", "Some user settings not yet defined, show wizard");
                    launchNextActivity(AutoBackupWizardActivity.class);
                } else {
                    finishWithoutTransition();
                }
            } else {
                // All user settings have been configured
                if (!isTaskRoot() && SyncApplication.enabled) {
                    // An existing task is resumed instead of starting the main activity
                    Logger.logDebug("StartupActivity", "StartupActivity is not root so resume the task.");
                } else {
                    // Reached when this activity is the task root or SyncApplication.enabled is
                    // false. Otherwise nothing is started, so the existing task comes back to the
                    // front.
                    Logger.logDebug("StartupActivity", "Starting MainActivity.");
                    launchNextActivity(MainActivity.class);
                }
            }
        }
        // Runs after every branch, so this activity only routes and is never left on screen.
        finishWithoutTransition();
    }

    /**
     * Starts the given activity, or a version check first when the check interval has passed.
     * 
     * @param targetClass The activity to start.
     */
    private void launchNextActivity(final Class targetClass) {
        // The version check is due when more than 86400000 ms (24 hours) have passed since the
        // stored time of the last check. For example, a check 25 hours ago gives 90000000 ms and
        // is due, while one 23 hours ago gives 82800000 ms and goes straight to the target.
        final long now = System.currentTimeMillis();
        // Version check is due once a day
        if ((now - ClientPreferences.getVersionLatestChecked()) > 86400000L) {
            if (!getIntent().hasExtra("com.telteno.sync.extra.versioncheck.complete")) {
                Logger.logDebug("StartupActivity",
                        "Version check interval reached, start immediate version check");
                final Intent intent = new Intent(this, VersionCheckActivity.class);
                intent.putExtra("com.telteno.sync.extra.versioncheck.start", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // When the check is due, the extra has three outcomes. If it is absent, a check
                // starts (the branch above). If it is present and false, VersionCheckActivity
                // opens in upgrade mode instead of the target. If it is present and true, the
                // target starts.
                if (!getIntent().getBooleanExtra("com.telteno.sync.extra.versioncheck.complete", true)) {
                    final Intent i = new Intent(this, VersionCheckActivity.class);
                    i.putExtra("com.telteno.sync.extra.versioncheck.upgrade", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    final Intent i = new Intent(this, targetClass);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        } else {
            final Intent i = new Intent(this, targetClass);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Method for checking the data network connection status.
     * 
     * @return <code>true</code> if the data network is available.
     */
    private boolean isNetworkAvailable() {
        // The result stays false unless the active network passes both the null test and the
        // WiFi-only test.
        boolean result = false;

        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and that case is reported as
        // NO_NETWORK.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) {
            // Network is not available
            ConnectionLostActivity.startErrorActivity(new ErrorInfo(
                    ErrorInfo.buildError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, new SyncErrorException("No network connection.",
                            SyncErrorType.NO_NETWORK))), this);
        } else if (ClientPreferences.isWifiOnly()
                && (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) == false) {
            // WiFi is required but not available
            ConnectionLostActivity.startErrorActivity(new ErrorInfo(
                    ErrorInfo.buildError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, new SyncErrorException("No WiFi connection.",
                            SyncErrorType.NO_WIFI))), this);
        } else {
            // Internet connection is available.
            result = true;
        }

        return result;
    }

    /**
     * Immediately hides this activity without animation.
     */
    private void finishWithoutTransition() {
        // Passing 0 for both the enter and exit animations removes the transition, so closing this
        // routing screen shows no animation between screens.
        overridePendingTransition(0, 0);
        finish();
    }

}
