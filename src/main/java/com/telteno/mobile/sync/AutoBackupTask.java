/*
 * Resets cached backup state off the UI thread, then, back on the UI thread, closes the loading
 * spinner and opens the automatic backup wizard. The spinner is looked up by the starting
 * activity's class name. DeviceLogoutHelper uses the same tag when it shows the spinner just
 * before executing this task.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.events.BackupEventsManager;
import com.telteno.mobile.sync.util.ClientPreferences;

final class AutoBackupTask extends AsyncTask {
    /** Activity that started the task. */
    final FragmentActivity activity;

    /**
     * Forwarded unchanged to ClientPreferences.resetDeviceName in onPostExecute.
     */
    final boolean showWizard;

    /**
     * Constructor
     * @param activity that started the task
     * @param showFTE passed on to the device name reset
     */
    AutoBackupTask(FragmentActivity activity, boolean showFTE) {
        this.activity = activity;
        this.showWizard = showFTE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
        app.resetCachedContent();

        // The cached content, the backup table and the pending backup events are all cleared
        // before onPostExecute opens the wizard.
        BackupCacheManager.dropBackupTable(BackupCacheManager.getDatabase());

        BackupEventsManager.resetPending(BackupEventsManager.loadPending());

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPostExecute(Object result) {
        // Dismiss spinner
        SyncDialog.dismissFragmentByTag(activity.getSupportFragmentManager(), activity.getClass().getName());

        ClientPreferences.resetDeviceName(showWizard);

        Intent intent = new Intent(activity, AutoBackupWizardActivity.class);
        activity.startActivityForResult(intent, 2);
        super.onPostExecute(result);
    }
}
