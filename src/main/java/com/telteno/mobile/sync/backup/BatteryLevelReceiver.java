/*
 * Listens for battery broadcasts and pauses BackupService when the charge is below 10% and the
 * device is not charging. Otherwise it resumes a paused backup and sets batteryOk, which the
 * service checks before resuming.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.telteno.mobile.sync.util.Logger;

final class BatteryLevelReceiver extends BroadcastReceiver {
	public boolean batteryOk = true;
	final BackupService service;
	
	BatteryLevelReceiver(BackupService service) {
		super();
		
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			 int rawlevel = intent.getIntExtra("level", -1);
			 int scale = intent.getIntExtra("scale", -1);
			 
			 // For example, 8/100 gives 0.08, which is below 0.1. Missing extras give -1/-1 = 1.0,
			 // which counts as OK.
			 float level = (float) rawlevel / scale;
			
			 final float lowPercentage = 0.1F;
			 
			 int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			 
			 if (level < lowPercentage && status != BatteryManager.BATTERY_STATUS_CHARGING) {
				 batteryOk = false;
				 
				 Logger.logDebug("BackupService", "pause due to battery level");
				 service.pauseBackup();
			 } else {
				 batteryOk = true;
				 
				 // Only a paused backup is resumed, so a stopped backup is not restarted by a
				 // battery broadcast.
				 if (BackupService.paused) {
					 Logger.logDebug("BackupService", "resume due to battery level");
					 service.resumeBackupTransfers();
				 }
			 }
		}
	}
}
