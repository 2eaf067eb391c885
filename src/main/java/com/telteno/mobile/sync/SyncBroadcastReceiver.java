/*
 * Routes broadcasts to the main screen by action. Journal codes drive the loading dialogs, device
 * id migration, the device logout check and the start of backup, offline and delete services.
 * Notifications, metadata progress and errors, backup state and offline changes refresh the file
 * list, cloud status or message store. Unknown actions are ignored.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

final class SyncBroadcastReceiver extends BroadcastReceiver {
	
	final MainActivity activity;
	
	SyncBroadcastReceiver(final MainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The byte parameter is never read. It only gives a second constructor signature that
	 * delegates to the first one.
	 */
	SyncBroadcastReceiver(final MainActivity activity, final byte unused) {
		this(activity);
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if (action.equals("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST")) {
			// Removing the sticky intent stops it from being delivered again to a receiver
			// registered later, for example after the activity is recreated.
			activity.removeStickyBroadcast(intent);
			
			boolean updateComplete;
			// A missing code reads as 0, which matches no case and so goes to the error branch.
			final int code = intent.getIntExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 0);
			// Codes 1 and 8 break out to the finishing block after the switch, with updateComplete
			// false and true; every other code returns from its own case.
			CHECK_JOURNAL_CODE: switch (code) {
				case 1:
					updateComplete = false;
					break CHECK_JOURNAL_CODE;
				// Code 2 refreshes the filter, reloads the cache and starts the delete service,
				// but returns before the finishing block, so the journal dialogs are not dismissed
				// here.
				case 2:
					MainActivity.refreshFilter(activity, false);
					Logger.logDebug("MainActivity", "Received broadcast: STATUS_JOURNAL_DONE_NO_UPDATE");
					SyncApplication.getMetadataCache().reload();
					((SyncApplication)activity.getApplication()).startDeleteService();
					return;
				case 7:
					Logger.logDebug("MainActivity", "Received broadcast: STATUS_JOURNAL_PROGRESS");
					// Progress dialogs appear only before the initial sync is done; later progress
					// broadcasts are dropped. Any journal error dialog is closed first.
					if (ClientPreferences.isInitialSyncCompleted() == false) {
						SyncDialog.dismissFragment(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal_error");
						final int currentProgress = intent.getIntExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_DOWNLOADED", 0);
						final int maxProgress = intent.getIntExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_TOTAL", 0);
						
						// Example: a total of 0, or a missing total, shows the indeterminate
						// preparing spinner. Downloaded 30 of a total of 120 removes that spinner
						// and shows a 30/120 progress dialog under another tag.
						if (maxProgress <= 0) {
							SyncDialog.showSpinnerDialog(activity, "com.telteno.sync.Dialog.journal.preparing", activity.getString(R.string.LOADING_CONTENT));
						} else {
							SyncDialog.removeFragment(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal.preparing");
							SyncDialog.showProgressDialog(activity, "com.telteno.sync.Dialog.journal", activity.getString(R.string.LOADING_CONTENT), currentProgress, maxProgress, null);
						}
					}
					return;
				// Initial sync finished: start the offline service, reconcile the stored device id
				// with the synced database, log the device out if it cannot be found, and start a
				// backup.
				case 8:
					Logger.logDebug("MainActivity", "Received broadcast: STATUS_INITIAL_SYNC_COMPLETED");
					
					((SyncApplication)activity.getApplication()).startOfflineServiceIfNeeded();
					
					updateComplete = true;
					
					final String deviceDisplayName = ClientPreferences.getFormattedDeviceName();
					if (deviceDisplayName.length() <= 0) {
						Logger.logDebug("DeviceAPIMigrationHandler", "No name for device found.");
					} else {
						final SQLiteDatabase syncDatabase = ((SyncApplication)SyncApplication.getAppContext()).getSyncDatabase();

						final String deviceId = ClientPreferences.getDeviceId();
						// A set id that is present in the database needs no migration; otherwise
						// the device is looked up by its data folder.
						if (deviceId.length() > 0 && MediaDatabase.getDeviceById(deviceId, syncDatabase) != null) {
							Logger.logDebug("DeviceAPIMigrationHandler", "Device found. No need to migrate.");
						} else {
							Logger.logDebug("DeviceAPIMigrationHandler", "Starting migration for device: " + deviceDisplayName);

							String remoteDeviceDataFolder = ClientPreferences.getDeviceDataFolder();
							Logger.logDebug("DeviceAPIMigrationHandler", "DataFolder: " + remoteDeviceDataFolder);
							
							// Only one leading slash is removed, so "/dev/a" becomes "dev/a"
							// before the folder lookup.
							if (remoteDeviceDataFolder.startsWith("/")) {
								remoteDeviceDataFolder = remoteDeviceDataFolder.substring(1);
							}
							
							final DeviceFolder deviceItem = MediaDatabase.getDeviceByFolder(remoteDeviceDataFolder, syncDatabase);
							if (deviceItem == null) {
								Logger.logWarning("DeviceAPIMigrationHandler", "No device found for folder: " + remoteDeviceDataFolder);
							} else {
								Logger.logDebug("DeviceAPIMigrationHandler", "Device migration succeeded.");
								
								// Storing the found row's key and folder lets the deletion check
								// below find this device by its id.
								ClientPreferences.setDeviceId(deviceItem.getSafeKey());
								ClientPreferences.setDeviceDataFolder(deviceItem.getDataFolder());
							}
						}
					}

					boolean deviceDeleted = false;
					// The id is read again so that a key written by the migration above is the one
					// checked.
					String deviceId = ClientPreferences.getDeviceId();
					Logger.logDebug("DeviceDeletion", "Checking device existance for ID: " + deviceId);
					if (deviceId.length() == 0) {
						Logger.logDebug("DeviceDeletion", "Device ID not found");
						deviceDeleted = true;
					} else {
						final SQLiteDatabase syncDatabase = ((SyncApplication)SyncApplication.getAppContext()).getSyncDatabase();		
						if (MediaDatabase.getDeviceById(deviceId, syncDatabase) == null) {
							Logger.logDebug("DeviceDeletion", "Device not found in cache.");
							deviceDeleted = true;
						}
					}

					// An empty id and an id missing from the database both lead to logoutDevice
					// with false.
					if (deviceDeleted == true) {
						DeviceLogoutHelper.logoutDevice(activity, false);
					}

					((SyncApplication)SyncApplication.getAppContext()).getBackupController().startBackup(SyncApplication.getAppContext());
					break CHECK_JOURNAL_CODE;
				case 11:
					DeviceLogoutHelper.logoutDevice(activity, true);
					return;
				default:
					// Any other code, including 0, counts as a failed journal request; the HTTP
					// error defaults to 0 when absent.
					Logger.logDebug("MainActivity", "Journal request failed for MainActivity, code:" + code);
					MainActivity.refreshFilter(activity, false);
					final int httpError = intent.getIntExtra("com.telteno.mobile.sync.journalupdater.FILELIST_HTTP_ERROR", 0);
					MainActivity.showFileListError(activity, code, httpError);
					return;
			}
			final MainActivity mainActivity = activity;
			// Finishing block for codes 1 and 8: it closes both journal dialogs, refreshes the
			// filter with updateComplete, reloads the cache and starts the offline and delete
			// services.
			SyncApplication.initStreamingMonitor();
			
			SyncDialog.removeFragment(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal.preparing");
			SyncDialog.dismissFragmentByTag(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal");
			
			MainActivity.refreshFilter(activity, updateComplete);
			MainActivity.updateStatusCloud(activity);
			Logger.logDebug("MainActivity", "Received broadcast: STATUS_JOURNAL_DONE_UPDATE");
			SyncApplication.getMetadataCache().reload();
			((SyncApplication)activity.getApplication()).startOfflineServiceIfNeeded();
			((SyncApplication)activity.getApplication()).startDeleteService();
		} else if (action.equals("com.telteno.mobile.sync.UEB_NOTIFICATION")) {
			activity.removeStickyBroadcast(intent);
			Logger.logDebug("MainActivity", "handleUebNotification");
			// Notifications without a content type are ignored. File, device and metadata types
			// update the message store, account updates the cloud status, and other types do
			// nothing.
			if (intent.hasExtra("com.telteno.mobile.sync.UEB_NOTIFICATION_CONTENT_TYPE_EXTRA")) {
				final String contentType = intent.getExtras().getString("com.telteno.mobile.sync.UEB_NOTIFICATION_CONTENT_TYPE_EXTRA");

				if (contentType.equals("fsio:file") || contentType.equals("fsio:device") || contentType.equals("fsio:metadata")) {
					((SyncApplication)activity.getApplication()).getMessageStore().update();	
				} else if(contentType.equals("fsio:account")) {
					MainActivity.updateStatusCloud(activity);
				}
			}
		} else if (action.equals("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS")) {
			MainActivity.refreshFilter(activity, false);
		} else if (action.equals("com.telteno.mobile.sync.METADATA_UPDATE_ERROR")) {
			final int error = intent.getIntExtra("com.telteno.mobile.sync.METADATA_UPDATE_ERROR_CODE", 0);
			
			// Code 10001 shows the not-enough-space dialog, whose retry button resets and reloads
			// the metadata cache. Any other code resets the cache without reloading it.
			if (error == 10001) {
				SyncDialog.showDialogWithListener(activity, "com.telteno.sync.Dialog.metadata_error", activity.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE), new RetryClickListener(this));
				MainActivity.refreshFilter(activity, false);
			} else {
				SyncApplication.getMetadataCache().reset();
				MainActivity.refreshFilter(activity, false);
			}
		} else if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
			final ErrorReporter errorReporter = new ErrorReporter(intent);
			// Unlike the login screen's receiver, this passes the error to handleError and does
			// not finish the activity.
			ConnectionLostActivity.handleError(errorReporter, activity);
		} else if (action.equals("sync.broadcast.servicestate.backup")) {
			MainActivity.refreshFilter(activity, false);
		} else if (action.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED")) {
			activity.updateButtons();
			
			MainActivity.refreshFilter(activity, true);

			// The message store is updated only when the app has come back online.
			if (OfflineState.isOffline() == false) {	
				((SyncApplication)activity.getApplication()).getMessageStore().update();
			}
		}
	}
}
