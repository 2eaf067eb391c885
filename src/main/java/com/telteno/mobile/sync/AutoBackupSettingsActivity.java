/*
 * Backs a backup settings screen: onCreate shows the destination device, loads each type's upload
 * choice into a checkbox, and hides the SMS and contacts rows when those backups are disabled.
 * onResume starts an asynchronous photo and video scan plus contact and message count tasks, and
 * shows a scanning label until results arrive. onScanFinished and onScanCancelled replace that
 * label and clear scanTask, which onPause checks to cancel a scan still running.
 * setAutoSyncNowButtonEnabled restarts the backup through the application's controller.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.backup.cache.BackupFolder;
import com.telteno.mobile.sync.backup.cache.ResultHandler;
import com.telteno.mobile.sync.backup.cache.ScanListener;
import com.telteno.mobile.sync.backup.cache.ScanManager;
import com.telteno.mobile.sync.backup.cache.ScanSession;
import com.telteno.mobile.sync.backup.contact.ContactCountTask;
import com.telteno.mobile.sync.backup.events.MessageCountTask;
import com.telteno.mobile.sync.backup.events.SmsDirection;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.ViewTintUtil;

import java.util.List;

/*
 * Displays basic statistics of content to be backed up and options to customize backup settings.
 */
public class AutoBackupSettingsActivity extends FragmentActivity implements ScanListener {

	TextView smsText, contactsText;
	CheckBox photosAutoSyncCheckbox, videosAutoSyncCheckbox, contactsAutoSyncCheckbox, smsAutoSyncCheckbox;
	private TextView photoFilesText, videoFilesText;
	/**
	 * Non-null only while a scan started in onResume has neither finished nor been cancelled.
	 */
	private ScanManager scanTask;

	static final String TAG = AutoBackupSettingsActivity.class.getSimpleName();

	/**
	 * Restarts the backup using the application context rather than the activity.
	 */
	static void applyBackupSettings(AutoBackupSettingsActivity activity) {
		((SyncApplication) activity.getApplicationContext()).getBackupController().restartBackup(activity.getApplicationContext());
	}

	/** Called by the checkbox listeners after they saved a changed choice. */
	final void setAutoSyncNowButtonEnabled() {
		applyBackupSettings(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.autobackup_settings);

		TextView destDir = (TextView) findViewById(R.id.settingsAutoUploadDestDirText);
		DeviceFolder device = MediaDatabase.getDeviceById(ClientPreferences.getDeviceId(), ((SyncApplication)SyncApplication.getAppContext()).getSyncDatabase());
		// When no folder record exists for the device id, the raw id is shown as the destination
		// name instead.
		if (device != null) {
			destDir.setText(device.getName());
		} else {
			destDir.setText(ClientPreferences.getDeviceId());
		}

		photoFilesText = (TextView) findViewById(R.id.settingsPhotoFilesText);
		videoFilesText = (TextView) findViewById(R.id.settingsVideoFilesText);
		smsText = (TextView) findViewById(R.id.settingsSmsText);
		contactsText = (TextView) findViewById(R.id.settingsContactText);

		photosAutoSyncCheckbox = (CheckBox) findViewById(R.id.settingsPhotosAutoSyncCheckbox);
		// Each checkbox starts from the saved per-type setting, and its listener receives this
		// activity to act on changes.
		photosAutoSyncCheckbox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_IMAGE));
		photosAutoSyncCheckbox.setOnCheckedChangeListener(new ImageCheckedListener(this));
		
		View upButton = findViewById(R.id.upButton);
		upButton.setOnClickListener(new SettingsNavigationListener(this));

		videosAutoSyncCheckbox = (CheckBox) findViewById(R.id.settingsVideosAutoSyncCheckbox);
		videosAutoSyncCheckbox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_VIDEO));
		videosAutoSyncCheckbox.setOnCheckedChangeListener(new VideoCheckedListener(this));

		contactsAutoSyncCheckbox = (CheckBox) findViewById(R.id.settingsContactAutoSyncCheckbox);
		contactsAutoSyncCheckbox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS));
		contactsAutoSyncCheckbox.setOnCheckedChangeListener(new ContactsCheckedListener(this));

		smsAutoSyncCheckbox = (CheckBox) findViewById(R.id.settingsSmsAutoSyncCheckbox);
		smsAutoSyncCheckbox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS));
		smsAutoSyncCheckbox.setOnCheckedChangeListener(new SmsCheckedListener(this));

	    // When SMS or contacts backup is disabled, both the checkbox and its count label are
	    // hidden, and onResume skips the matching count task.
	    if (!SyncApplication.isSmsBackupEnabled()) {
	    	smsAutoSyncCheckbox.setVisibility(View.GONE);
	    	smsText.setVisibility(View.GONE);
	    }
		
	    if (!SyncApplication.isContactsBackupEnabled()) {
	    	contactsAutoSyncCheckbox.setVisibility(View.GONE);
	    	contactsText.setVisibility(View.GONE);
	    }
	    
	    // tint the checkbox drawables
		ViewTintUtil.tintViewDrawables(smsAutoSyncCheckbox, getResources());
		ViewTintUtil.tintViewDrawables(contactsAutoSyncCheckbox, getResources());
		ViewTintUtil.tintViewDrawables(photosAutoSyncCheckbox, getResources());
		ViewTintUtil.tintViewDrawables(videosAutoSyncCheckbox, getResources());
		
        // hide the powered-by logo when configured so
        View poweredByF = findViewById(R.id.poweredByLogo);
        boolean toShowPoweredByF = getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO);
        // INVISIBLE keeps the logo's space, so the layout does not shift.
        if (!toShowPoweredByF) {
    		poweredByF.setVisibility(View.INVISIBLE);
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Only images and videos are scanned here; contacts and messages are counted by their own
		// tasks below.
		ItemType2[] filter = { ItemType2.MEDIA_IMAGE, ItemType2.MEDIA_VIDEO };
		List<BackupFolder> roots = ScanManager.buildScanRoots(filter);
		
		BackupFolder[] folders = new BackupFolder[roots.size()];
		scanTask = new ScanManager();
		ScanSession scanSession = new ScanSession();
		// The roots are copied into an array sized from the list, because the session takes an
		// array.
		roots.toArray(folders);
		scanSession.setFolders(folders);
		scanSession.prepare();
		scanSession.setListener(this);
		// The scanning label is set before the scan starts, so the finished or cancelled callback
		// is what replaces it.
		photoFilesText.setText(R.string.PROGRESS_SCANNING);
		videoFilesText.setText(R.string.PROGRESS_SCANNING);
		scanTask.startAsyncScan(scanSession);
		
		if(SyncApplication.isContactsBackupEnabled()) {
			contactsText.setText(R.string.PROGRESS_SCANNING);
			new ContactCountTask(SyncApplication.getAppContext(), new ContactCountListener(this)).execute();
		}

		if(SyncApplication.isSmsBackupEnabled()) {
			smsText.setText(R.string.PROGRESS_SCANNING);
			new MessageCountTask(getApplicationContext(), new MessageCountListener(this)).
					execute(SmsDirection.INBOX, SmsDirection.SENT);
		}
	}

	@Override
	protected void onPause() {
		// A null scanTask means the scan already ended, so there is nothing to cancel.
		if (scanTask != null) {
			scanTask.cancelScan();
		}
		super.onPause();
	}

	@Override
	public final void onScanFinished(ResultHandler results) {
		// Clearing the field tells onPause that no scan remains to cancel.
		scanTask = null;
		
		int photosCount = results.getCount(ItemType2.MEDIA_IMAGE);
		long photosSize = results.getTotalSize(ItemType2.MEDIA_IMAGE);
		
		int videosCount = results.getCount(ItemType2.MEDIA_VIDEO);
		long videosSize = results.getTotalSize(ItemType2.MEDIA_VIDEO);
		
		String photoInfo = formatScanSummary(this,photosCount,photosSize);
		String videoInfo = formatScanSummary(this,videosCount,videosSize);
		
		photoFilesText.setText(photoInfo);
		videoFilesText.setText(videoInfo);
	}

	@Override
	public final void onScanCancelled() {
		scanTask = null;
		String label = getString(R.string.CANCELLED);
		photoFilesText.setText(label);
		videoFilesText.setText(label);
	}

	/**
	 * Progress and start events are ignored, so the labels keep the scanning text until the end.
	 */
	@Override
	public final void onProgress(int folderCount) {
	}

	@Override
	public final void onScanStarted() {
	}
	
	/**
	 * Also used for videos despite the parameter names. A count of 1 gives ONE_FILE_LABEL, and any
	 * other count, zero included, fills NUMBER_OF_FILES_LABEL. The size in parentheses is appended
	 * only above zero: 3 files give the count label, then " (", the DeviceIds.formatSize text and
	 * ")", while 0 files give the label alone.
	 */
	public static String formatScanSummary(Activity activity,int photosCount, long photosSize) {
		StringBuilder strB = new StringBuilder();
		if (photosCount == 1) {
			strB.append(activity.getString(R.string.ONE_FILE_LABEL));
		} else {
			strB.append(activity.getString(R.string.NUMBER_OF_FILES_LABEL, photosCount));
		}
		if (photosCount > 0) {
			strB.append(" (");
			strB.append(DeviceIds.formatSize(activity, photosSize));
			strB.append(")");	
		}
		return strB.toString();
	}

}
