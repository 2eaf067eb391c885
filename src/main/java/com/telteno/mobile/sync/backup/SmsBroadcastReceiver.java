/*
 * On an incoming SMS broadcast, and only if SMS backup is enabled, marks SMS as pending and asks
 * the application's BackupController to start a backup. That backup either resumes a paused
 * service or starts a scan.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

public class SmsBroadcastReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.logInfo("SmsBroadcastReceiver", "SMS received");
    	
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
    		if (ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS)) {
    			// Must be set before starting: collectBackupItems reads SMS only while this flag
    			// is set.
    			ClientPreferences.setBackupPending(ItemType2.SMS, true);
    			
    			SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
    	    	BackupController backupController = application.getBackupController();
    	    	backupController.startBackup(SyncApplication.getAppContext());
    		}
        }
    }
}
