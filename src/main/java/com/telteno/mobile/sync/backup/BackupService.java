package com.telteno.mobile.sync.backup;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.cache.TransferHandlerProvider;
import com.telteno.mobile.sync.backup.contact.ContactDbManager;
import com.telteno.mobile.sync.backup.contact.ContactUploadTask;
import com.telteno.mobile.sync.backup.events.SmsDbManager;
import com.telteno.mobile.sync.backup.events.SmsUploadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.NetworkMonitor;
import com.telteno.mobile.sync.notification.NotificationUtils;
import com.telteno.mobile.sync.notification.TransferController;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressTracker;
import com.telteno.mobile.sync.util.QuotaFetcher;
import com.telteno.mobile.sync.util.QuotaListener;
import com.telteno.mobile.sync.util.ServiceState;

import java.util.Collection;
import java.util.Iterator;

/**
 * Service uploads all pending backup items, if offline mode is off and 
 * quota is not exceeded.
 * 
 * Backup items are contacts, SMS and media files.
 * 
 * Cancel action stops backup transfers and the service.
 * Pause action pauses backup transfers; backup is also paused when battery level is too low.
 */
public class BackupService extends FileTransferService implements QuotaListener {
	/** Resume and cancel actions start {@link BackupService}. */
	public static final String ACTION_RESUME = BackupService.class.getName() + "_RESUME";
	/** Pauses backup transfers. */
	public static final String ACTION_PAUSE = BackupService.class.getName() + "_PAUSE";
	/**
	 * Cancel resets and finishes the transfer controller before stopping the backup.
	 */
	public static final String ACTION_CANCEL = BackupService.class.getName() + "_CANCEL";
			
	/** <code>true</code> if service has started upload, <code>false</code> otherwise. */
	private static boolean running = false;
	/** <code>true</code> if backup is paused. */
	static boolean paused = false;
	/** true if user has run out quota */
	private static boolean quotaExceeded = false;

	protected NetworkMonitor networkMonitor;
	
	/** Progress of the current transfer. */
	private static long transferProgress;
	
	private QuotaFetcher quotaMonitor;
	
	private BatteryLevelReceiver mBatteryReceiver;
	
	/**
	 * Static, so transfer counts survive service instances and can be read through
	 * getTransferCount.
	 */
	private static final TransferController transferController = new TransferController();
	
	public static TransferController getTransferController() {
		return transferController;
	}
	
	public static boolean isQuotaExceeded() {
		return quotaExceeded;
	}
	
	public static void setQuotaExceeded(boolean quotaExceeded) {
		BackupService.quotaExceeded = quotaExceeded;
	}
	
	/** Pass, service is not started by bind. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// With quota exceeded, polling starts at creation so that onQuotaReceived can clear the
		// flag and resume.
		if (running == false && isQuotaExceeded()) {
			startQuotaMonitor();
		}
		
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level right after
		// registering. Until then batteryOk stays true.
		mBatteryReceiver = new BatteryLevelReceiver(this);
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryReceiver, batteryFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug("BackupService", "onStartCommand");
		
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				Logger.logDebug("BackupService", "action: " + action);
				
				if (ACTION_PAUSE.equals(action)) {
					pauseBackup();
				} else if (ACTION_RESUME.equals(action)) {
					
					// A resume during low battery is dropped. BatteryLevelReceiver resumes later
					// only if paused is set.
					if (mBatteryReceiver.batteryOk == true) {
						/* If quota is exceeded, wait for more quota before resuming. */
						if (isQuotaExceeded()) {
							startQuotaMonitor();
						} else {
							resumeBackupTransfers();
						}
					} else {
						Logger.logDebug("BackupService", "Battery LOW. Skip backup");
					}
				} else if (ACTION_CANCEL.equals(action)) {
					transferController.reset();
					transferController.finish();
					
					stopBackup();
				}
			} else {
				Logger.logWarning("BackupService", "action is null");
			}
		}
		
		// If the service is killed, the last intent is redelivered, so its action runs again.
		return Service.START_REDELIVER_INTENT;
	}
	
	/** Stops transfers and the service. */
	private void stopBackup() {
		uploadQueue.stop();
		transferController.stop();
		
		// The flags are cleared so that shouldStartBackup allows a new start and startBackup scans
		// instead of resuming.
		stopSelf();
		running = false;
		paused = false;
	}
	
	/** Pauses all backup transfers. */
	final void pauseBackup() {
		// The queue is stopped only while a task is in progress.
		if (uploadQueue != null) {
			FileTransferTask currentTask = (FileTransferTask) uploadQueue.getCurrentTask();
			if (currentTask != null) {
				uploadQueue.stop();
			}
		}
		
		transferController.pause();
		
		// paused is true and running is false, so BackupController resumes instead of starting a
		// new scan.
		paused = true;
		running = false;
	}
	
	/** Resume backup transfers from this point. */
	final void resumeBackupTransfers() {
		// After a pause the controller keeps its counts; otherwise they start from zero.
		if (paused) {
			transferController.resume();
		} else {
			transferController.reset();
		}
		
		paused = false;
		running = true;
		
		proceedBackup();
	}
	
	/** Start upload, create new progress tracker if one is currently not running. */
	@Override
	protected final boolean startUpload(FileTransferTask task) {
		if (networkMonitor == null) {
			networkMonitor = NotificationUtils.createNetworkMonitor(this);
		}
		
		// An empty queue is replaced with a fresh ProgressTracker, so progress counts start over
		// for each batch.
		if (uploadQueue.getTaskCount() == 0) {
			uploadQueue = new ProgressTracker(this);
		}
		
		task.setProgressTracker(uploadQueue);
		task.setListener(this);
		return uploadQueue.add(task);
	}
	
	/** Does not run transfer tasks if paused. */
	@Override
	public final void runTask(FileTransferTask task) {
		// Tasks that reach here while paused are skipped, not deferred.
		if (!paused) {
			super.runTask(task);
		}
	}
	
	/** Continues backup with the next items or stops it. */
	private void proceedBackup() {
		Logger.logDebug("BackupService", "proceedBackup, paused: " + paused);
		
		// Checks run in order: paused, then quota or no enabled type (stop), then offline
		// (finished broadcast and pause), else upload.
		if (paused) {
			transferController.pause();
		} else if (quotaExceeded == true || (hasPendingData() == false)) {
			stopBackup();
		} else if (canUpload()) {
			/* Notify that backup has started. */
			ServiceState state = ServiceState.START;
			Intent intent = new Intent();
			intent.putExtra("state_extra", state.toString());
			if (this instanceof BackupService) {
				intent.setAction("sync.broadcast.servicestate.backup");
			}

			sendBroadcast(intent);
			startUploads();
		} else {
			// No FAILED extra is sent here. Pausing instead of stopping lets a later resume
			// continue the transfer counts.
			sendBroadcast(new Intent("com.telteno.mobile.sync.backup.FINISHED"));
			pauseBackup();
		}
	}
	
	private static boolean canUpload() {
		if (quotaExceeded) {
			Logger.logDebug("BackupService", "Can't perform upload: Quota is exceeded");
		} else if (OfflineState.isOffline()) {
			Logger.logDebug("BackupService", "Can't perform upload: offline mode is on");
		} else {
			return true;
		}
		return false;
	}

	/** Collect all data to be uploaded. */
	private void startUploads() {
		// A batch is capped near 10 items by collectBackupItems. The next batch is collected when
		// onProgress reports no failures and calls proceedBackup.
		Collection items = BackupDbManager.collectBackupItems();
		
		boolean start = false;
		
		boolean canUpload = canUpload();
		
		Iterator it = items.iterator();
		while (it.hasNext()) {
			TransferHandlerProvider item = (TransferHandlerProvider)it.next();
			if (canUpload) {
				FileTransferTask task = item.getTransferHandler();
				startUpload(task);
				start = true;
			}
		}
		
		if (start == false) {
			Logger.logWarning("BackupService", "Upload not started.");
			stopBackup();
		} else {
			// Progress is reset only when at least one task was queued.
			transferProgress = 0;
		}
	}
	
	@Override
	public final void onTaskCompleted(FileTransferTask task) {
		transferProgress = 0;
		
		OmnitureWrapper.trackTransferFailedByTask(task);
	}
	
	/** Pause action handles this. */
	@Override
	public final void onTaskUpdated(FileTransferTask task) {
		pauseBackup();
		
		transferProgress = 0;
	}
	
	@Override
	public final void onTaskCancelled(FileTransferTask task) {
		transferProgress = 0;
		
		OmnitureWrapper.trackTransferUploadByTask(task);
	}
	
	@Override
	public final void onBytesRemaining(long currentTaskProcessedBytes) {
		transferProgress = currentTaskProcessedBytes;
	}
	
	@Override
	public final void onProgress(FileTransferTask task, long total, long failed) {
		Logger.logDebug("BackupService", "onFileTransfersCompleted total: " + total + " failed: " + failed);
		
		// Any failed transfer ends the whole backup. The queue is finished, quota polling starts
		// if exceeded, a FAILED broadcast is sent, and the service stops.
		if (failed == 0) {
			// Track successfully completed upload
			if (task.getClass().equals(ContactUploadTask.class)) {
				OmnitureWrapper.trackUploadContact();
			} else if (task.getClass().equals(SmsUploadTask.class)) {
				OmnitureWrapper.trackUploadSms();
			}
			
			proceedBackup();
		} else {
			if (!uploadQueue.isFinished()) {
				uploadQueue.finish();
			}
			
			if (quotaExceeded) {
				startQuotaMonitor();
			}
			transferController.markFailed();
			
			Intent intent = new Intent("com.telteno.mobile.sync.backup.FINISHED");
			intent.putExtra("com.telteno.mobile.sync.backup.extra.FAILED", true);
			sendBroadcast(intent);
			
			stopBackup();
		}
		
		transferProgress = 0;
	}
	
	/** Starts fetching quota, backup is resumed when storage is available again. */
	private void startQuotaMonitor() {
		SessionWrapper session = ((SyncApplication)getApplication()).getBackendSession();
		
		quotaMonitor = new QuotaFetcher(this, session);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Logger.logDebug("BackupService", "onDestroy");
		
		if (quotaMonitor != null) {
			quotaMonitor.cancel();
			quotaMonitor = null;
		}

		// Matches the registration in onCreate.
		unregisterReceiver(mBatteryReceiver);
		
		stopBackup();
	}
	
	/** Check if automatic upload service is running. */
	public static boolean isRunning() {
		return BackupService.running;
	}
	
	/** Check if automatic upload is paused. */
	public static boolean isPaused2() {
		return BackupService.paused;
	}
	
	/** Returns {@code true} if backup is paused. */
	@Override
	public final boolean isPaused() {
		return paused;
	}
	
	/** Returns {@code true} if automatic upload is enabled for any item type. */
	public static boolean hasPendingData() {
		// This checks only whether upload is enabled for some type, not whether items are waiting.
		boolean hasPendingData = false;
		
		ItemType2[] values = ItemType2.values(); 
		for (ItemType2 type : values) {
			if (ClientPreferences.isUploadFileTypeEnabled(type)) {
				hasPendingData = true;
				break;
			}
		}
		
		return hasPendingData;
	}
	
	/** Backup should be started only if it is not running, quota is available, offline mode is off and there are pending items. */
	public static boolean shouldStartBackup() {
		// Unlike hasPendingData, this checks the actual pending counts in all three managers.
		return (BackupService.isRunning() == false) 
			&& (BackupService.isQuotaExceeded() == false)
			&& (OfflineState.isOffline() == false)
			&& (BackupCacheManager.getPendingFileCount() > 0 || SmsDbManager.getPendingCount() > 0 || ContactDbManager.getPendingCount() > 0);
	}
	
	/** Resumes backup when enough storage is available again. */
	@Override
	public final void onAccountEvent(StorageUsage usage) {
		if (usage != null) {
			// Backup resumes only when more than 1,000,000 bytes are left. Example: quota
			// 5,000,000 and total 4,500,000 leave 500,000, so quota stays exceeded.
			final long minimumQuotaLeft = 1000000;
			
			double storageLeft = (double) usage.getQuotaBytes() - usage.getTotalBytes();
			if (storageLeft > minimumQuotaLeft) {
				quotaExceeded = false;
				
				if (isResumable()) {
					resumeBackupTransfers();
				}
			}
		}
		
		// The monitor is dropped even for null usage, so another check needs a new
		// startQuotaMonitor.
		quotaMonitor = null;
	}

	/** A backup stopped for quota resumes only with battery enough and items pending. */
	private boolean isResumable() {
		return mBatteryReceiver.batteryOk && shouldStartBackup();
	}

	/** Returns number of transfers in queue. */
	public static int getTransferCount() {
		TransferController controller = getTransferController();
		return controller.getCount();
	}
}
