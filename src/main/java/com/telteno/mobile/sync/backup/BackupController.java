package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contact.ContactDbManager;
import com.telteno.mobile.sync.backup.events.SmsDbManager;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

/**
 * Controller class for automatic backup service.
 * @see BackupService
 * 
 * {@link BackupBroadcastReceived} handles scan and backup finished broadcasts
 * and resumes backup when scanning is completed.
 */
public final class BackupController {
	/** Delay before backup is started again in {@link BackupController#restartBackup(Context)}. */
	private final int retryDelay = 2000;
	
	/** Temporary registered broadcastReceiver for backup start. */
	private BroadcastReceiver backupReceiver;
	
	/**
	 * The handler is bound to the looper of the thread that builds the controller, so delayed
	 * restarts run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Both intents are reused; only their action changes before each startService, so each call
	 * sends the action set just before it.
	 */
	Intent backupIntent;
	Intent mScanIntent;
	public BackupController(Context context) {
		backupIntent = new Intent(context, BackupService.class);
		mScanIntent = new Intent(context, BackupScannerService.class);
	}
	
	/**
	 * Call once per unregister. A second call replaces the stored receiver, and
	 * unregisterBackupReceiver removes only the stored one.
	 */
	public final void registerBackupReceiver(SyncApplication application) {
		backupReceiver = new BackupBroadcastReceived(this);
		IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.scan.FINISHED");
		filter.addAction("com.telteno.mobile.sync.backup.FINISHED");
		application.registerReceiver(backupReceiver, filter);
	}
	
	public final void unregisterBackupReceiver(SyncApplication application) {
		application.unregisterReceiver(backupReceiver);
	}
	
	public final void cancelBackup(final Context context) {
		Logger.logDebug("BackupController", "cancelBackup");
		backupIntent.setAction(BackupService.ACTION_CANCEL);
		context.startService(backupIntent);
		
		mScanIntent.setAction(BackupScannerService.ACTION_CANCEL);
		context.startService(mScanIntent);
	}
	
	/**
	 * Cancel first, then drop any pending restart, so repeated calls leave a single start that
	 * runs retryDelay (2000 ms) later.
	 */
	public final void restartBackup(final Context context) {
		cancelBackup(context);
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public final void run() {
				startBackup(context);
			}
		}, retryDelay);
	}
	
	public final void startBackup(final Context context) {
		Logger.logDebug("BackupController", "startBackup");
				
		// A scan needs automatic upload configured and a non-empty token. A paused backup resumes
		// without a new scan, and a running one is left alone.
		if (ClientPreferences.isAutomaticUploadConfigured()) {
			if (ClientPreferences.getOneIdToken(context).length() > 0) {
									
				if (BackupService.isPaused2()) {
					resumeBackup(context);
				} else if (BackupService.isRunning() == false) {
					Logger.logDebug("BackupController", "startScan");
					
					mScanIntent.setAction(BackupScannerService.ACTION_START);
					context.startService(mScanIntent);
				}
			}
		}
	}
	
	/** Cancels the automatic backup: the running upload and scan. */
	public final void cancelAutoBackup(Context context) {
		cancelBackup(context);
	}
	
	/** Continues the backup, for example when the connection is back. */
	public final void resume(Context context) {
		startBackup(context);
	}
	
	/**
	 * Marks images and videos pending, as the MediaStore observer does, and starts a backup once
	 * file events have settled: each call moves the start retryDelay later.
	 */
	public final void scheduleScan(final SyncApplication application) {
		ClientPreferences.setBackupPending(ItemType2.MEDIA_IMAGE, true);
		ClientPreferences.setBackupPending(ItemType2.MEDIA_VIDEO, true);
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public final void run() {
				startBackup(application);
			}
		}, retryDelay);
	}
	
	/**
	 * Sends resume action to backup service if backup should be started.
	 */
	final void resumeBackup(Context context) {
		if (BackupService.shouldStartBackup()) {
			backupIntent.setAction(BackupService.ACTION_RESUME);
			context.startService(backupIntent);
		}
	}
	
	/**
	 * Class listens for scan and backup finished events - resumes backup when scanning is completed.
	 * 
	 * @see BackupService
	 */
	public class BackupBroadcastReceived extends BroadcastReceiver {
		final BackupController controller;
		
		public BackupBroadcastReceived(BackupController controller) {
			super();
			this.controller = controller;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction is not null-checked; the filter admits only the two finished actions.
			if (intent.getAction().equals("com.telteno.mobile.sync.scan.FINISHED")) {
				// clear pending flags for types with nothing left to back up
				Logger.logDebug("BackupController", "Scanner finished");
				
				if (SmsDbManager.getPendingCount() == 0) {
					ClientPreferences.setBackupPending(ItemType2.SMS, false);
				}
				
				if (ContactDbManager.getPendingCount() == 0) {
					ClientPreferences.setBackupPending(ItemType2.CONTACTS, false);
				}
				
				if (BackupCacheManager.getPendingFileCount() == 0) {
					ClientPreferences.setBackupPending(ItemType2.MEDIA_IMAGE, false);
					ClientPreferences.setBackupPending(ItemType2.MEDIA_VIDEO, false);
				}
		
				// Flags are cleared first so that collectBackupItems skips types with nothing
				// left.
				controller.resumeBackup(context);
			} else if (intent.getAction().equals("com.telteno.mobile.sync.backup.FINISHED")) {
				if (intent.getExtras() != null) {
					boolean failed = intent.getExtras().getBoolean("com.telteno.mobile.sync.backup.extra.FAILED");
				}
			}
		}		
	}
	
	
}
