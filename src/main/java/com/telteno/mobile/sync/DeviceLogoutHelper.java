package com.telteno.mobile.sync;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.util.Logger;

/**
 * Contains helper methods for logging out the device (removing it from the library) when current device folder does not exist
 * anymore.
 */
public final class DeviceLogoutHelper {

    /**
     * Logs out current device.
     * @param activity currently active activity
     * @param showFTE passed on to the device name reset
     */
    public static void logoutDevice(FragmentActivity activity, boolean showFTE) {
        Logger.logDebug("DeviceDeletion", "Device folder doesn't exists. Logging out...");

        // Services restart first. The spinner is tagged with the activity class name, and
        // AutoBackupTask dismisses it by that same tag.
        SyncApplication appContext = (SyncApplication) SyncApplication.getAppContext();
        appContext.restartServicesAfterLogin();

        SyncDialog.showSpinnerDialog(activity, activity.getClass().getName(), activity.getString(R.string.LOADING));
        AsyncTask<Void, Void, Void> autoBackupTask = new AutoBackupTask(activity, showFTE);
        autoBackupTask.execute();
    }
}
