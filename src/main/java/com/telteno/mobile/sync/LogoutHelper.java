/*
 * Logs the user out from a screen. It shows a spinner, starts LogoutTask to reset cached content,
 * stops the services, records the analytics event, shows a toast and finishes the activity.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;

public final class LogoutHelper
{
    public static void logout(FragmentActivity activity)
    {
        SyncApplication app = (SyncApplication) activity.getApplication();

        // LogoutTask dismisses the spinner with this same tag string, so the two must match.
        String tag = "LogoutHelper.SPINNER_TAG";
        SyncProgressDialog.showProgress(activity, tag, activity.getString(R.string.LOGGING_OUT), new NoOpCallback());

        new LogoutTask(app, activity).execute();

        app.stopServicesForLogout();

        OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_LOGOUT);
        Toast.makeText(activity.getApplicationContext(), R.string.LOGOUT_SUCCEED, Toast.LENGTH_LONG).show();

        activity.finish();
    }
}
