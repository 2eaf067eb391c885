/*
 * Starts a version check on the application's backend session with the app version read from
 * preferences, passing null as the checker's second argument and keeping no reference to the
 * checker.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.versioncheck.VersionChecker;

final class VersionCheckRunnable implements Runnable {
    final SyncApplication application;

    VersionCheckRunnable(SyncApplication syncApplication) {
        application = syncApplication;
    }

    @Override
    public final void run() {
        new VersionChecker(application.getBackendSession(), null).startCheck(ClientPreferences.getAppVersion(application.getApplicationContext()));
    }
}
