/*
 * Opens the version check screen with the upgrade extra set to true; the clear-top flag closes any
 * activities above an existing instance of that screen instead of stacking a new one.
 */
package com.telteno.mobile.sync;

import android.content.Intent;

import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

final class StartVersionCheckRunnable implements Runnable {
    final StartupActivity activity;

    StartVersionCheckRunnable(StartupActivity startupActivity) {
        activity = startupActivity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity.activityContext, VersionCheckActivity.class);
        intent.putExtra("com.telteno.sync.extra.versioncheck.upgrade", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
