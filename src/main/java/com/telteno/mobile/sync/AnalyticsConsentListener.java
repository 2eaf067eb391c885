/*
 * Applies the user's answer to the analytics consent dialog: the positive button turns tracking on
 * in both the stored preferences and the analytics wrapper, and any other button turns both off.
 * Either way the question is marked as answered, and the startup screen is relaunched on a cleared
 * task.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.content.Intent;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.util.ClientPreferences;

final class AnalyticsConsentListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    AnalyticsConsentListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The value -1 is DialogInterface.BUTTON_POSITIVE.
        if (which == -1) {
            ClientPreferences.setTrackingActive(true);
            OmnitureWrapper.setTrackingEnabled(true); // Now we activate reporting to Analytics API
        } else {
            ClientPreferences.setTrackingActive(false);
            OmnitureWrapper.setTrackingEnabled(false);
        }

        ClientPreferences.acceptTrackingOptIn();

        Intent startupIntent = new Intent(activity, StartupActivity.class);
        startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startupIntent);
        activity.finish();
    }
}
