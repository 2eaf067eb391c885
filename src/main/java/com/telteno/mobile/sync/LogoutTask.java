/*
 * Background part of the logout that LogoutHelper starts. doInBackground resets the application's
 * cached content and returns null, then onPostExecute dismisses the spinner LogoutHelper showed.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.util.BackgroundTask;

final class LogoutTask extends BackgroundTask
{
    private final SyncApplication application;
    private final FragmentActivity activity;

    public LogoutTask(SyncApplication app, FragmentActivity activity)
    {
        this.application = app;
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The activity and the tag are needed only to find the spinner; the tag must match the one
        // LogoutHelper uses.
        SyncProgressDialog.dismissProgress(this.activity, "LogoutHelper.SPINNER_TAG");

        super.onPostExecute(result);
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        this.application.resetCachedContent();

        return null;
    }
}
