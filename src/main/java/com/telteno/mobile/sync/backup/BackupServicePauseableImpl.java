/*
 * Pauses and resumes backup through the application's backup controller. Pausing sends a pause
 * action to the backup service only while it runs. Resuming restarts backup through the controller
 * unless the wifi-only preference is set and the active network is neither wifi nor WiMAX.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.Pauseable;

public final class BackupServicePauseableImpl implements Pauseable {
  @Override
  public final void pause() {
    Logger.logDebug("BackupServicePauseableImpl", "Pause called.");

    Context context = SyncApplication.getAppContext();
    BackupController backupController = ((SyncApplication) context.getApplicationContext()).getBackupController();

    // When the service is not running, nothing is sent, so pausing an idle backup has no effect.
    if (BackupService.isRunning()) {
      Logger.logDebug("BackupController", "pauseBackup");

      // The controller's shared intent is reused and its action is overwritten, so later users of
      // that intent see the pause action until they set their own.
      Intent intent = backupController.backupIntent;
      intent.setAction(BackupService.ACTION_PAUSE);
      context.startService(intent);
    }
  }

  @Override
  public final void resume() {
    Logger.logDebug("BackupServicePauseableImpl", "Resume called.");

    Context context = SyncApplication.getAppContext();

    // When wifi-only is off, the network is not checked and backup always restarts.
    if (ClientPreferences.isWifiOnly()) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifi = connectivityManager.getActiveNetworkInfo();
      // Having no active network counts as not wifi, so resume returns without starting backup.
      if (wifi == null) {
        Logger.logDebug("BackupServicePauseableImpl", "resumeAutomaticBackup - network info is null");
        return;
      }

      int networkType = wifi.getType();
      if (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_WIMAX) {
        Logger.logDebug("BackupServicePauseableImpl", "resumeAutomaticBackup - wifi only");
        return;
      }
    }

    ((SyncApplication) context.getApplicationContext()).getBackupController().startBackup(context);
  }
}
