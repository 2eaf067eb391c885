/*
 * First-run setup screen where the user names this device and chooses which content types are
 * backed up automatically. Each resume starts an asynchronous scan of image and video roots plus
 * SMS and contact counts, showing a scanning label until results arrive. Continue validates the
 * name, shows a progress dialog and downloads the existing device list. When it loads, a "Web"
 * device folder is created if no folder has the web platform, then registerDevice checks for a
 * name clash and requests a new folder under a random id. completeWizard saves the checkbox
 * choices and opens the startup screen; folderCreator and scanner are the state shared across
 * these steps.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorInfo;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DeviceFolderCategory;
import com.telteno.mobile.backend.devicefolder.DeviceFolderMetadata;
import com.telteno.mobile.sync.backup.cache.BackupFolder;
import com.telteno.mobile.sync.backup.cache.ResultHandler;
import com.telteno.mobile.sync.backup.cache.ScanListener;
import com.telteno.mobile.sync.backup.cache.ScanManager;
import com.telteno.mobile.sync.backup.cache.ScanSession;
import com.telteno.mobile.sync.backup.contact.ContactCountTask;
import com.telteno.mobile.sync.backup.events.MessageCountTask;
import com.telteno.mobile.sync.backup.events.SmsDirection;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceListDownloader;
import com.telteno.mobile.sync.util.DeviceListObserver;
import com.telteno.mobile.sync.util.DevicePlatform;
import com.telteno.mobile.sync.util.FileNameValidator;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ViewTintUtil;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

public class AutoBackupWizardActivity extends FragmentActivity implements View.OnClickListener, ScanListener, Refreshable,
		DeviceListObserver {
	/**
	 * Tag for the error dialogs; concatenating the Package object uses its toString, so the tag
	 * carries the package name before the suffix.
	 */
	final static String dialogTag = AutoBackupWizardActivity.class.getPackage()
			+ ".AutoBackupWizardActivity.DIALOG_TAG";

	/**
	 * Every path that ends the folder creation flow passes this same tag to dismissProgress, so
	 * the dialog opened in onClick can be found and closed.
	 */
	final static String progressDialogTag = AutoBackupWizardActivity.class.getPackage()
			+ ".AutoBackupWizardActivity.PROGRESS_DIALOG_TAG";

	private EditText deviceNameField;
	private ScanManager scanner;

	CheckBox photosCheckBox, videosCheckBox;
	CheckBox smsCheckBox, contactsCheckBox;
	private TextView photoFilesText;
	private TextView videoFilesText;
	TextView smsText;
	TextView contactsText;
	
	/**
	 * Created lazily on the first valid Continue click and reused on later clicks until onDestroy
	 * or refresh cancels it and clears the reference.
	 */
	private DeviceListDownloader folderCreator;
	
	// LIFECYCLE

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.autobackup_wizard);
		Logger.logDebug("AutoBackupWizardActivity", "onCreate");

		deviceNameField = (EditText) findViewById(R.id.autoBackupWizardDeviceNameField);
		Button continueButton = (Button) findViewById(R.id.autoBackupWizardContinueButton);
		continueButton.setOnClickListener(this);

		// Prefills the field with the stored name; the cursor is then moved to the end, e.g. after
		// "Phone" it sits at position 5.
		String deviceName = ClientPreferences.getUnformattedDeviceName();
		if (deviceName.length() > 0)
			deviceNameField.append(deviceName);
		deviceNameField.setSelection(deviceNameField.getText().length());
		
		photosCheckBox = (CheckBox) findViewById(R.id.settingsPhotosAutoSyncCheckbox);
		photosCheckBox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_IMAGE));

		videosCheckBox = (CheckBox) findViewById(R.id.settingsVideosAutoSyncCheckbox);
		videosCheckBox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_VIDEO));

		contactsCheckBox = (CheckBox) findViewById(R.id.settingsContactAutoSyncCheckbox);
		contactsCheckBox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS));

		smsCheckBox = (CheckBox) findViewById(R.id.settingsSmsAutoSyncCheckbox);
		smsCheckBox.setChecked(ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS));

		photoFilesText = (TextView) findViewById(R.id.settingsPhotoFilesText);
		videoFilesText = (TextView) findViewById(R.id.settingsVideoFilesText);
	
		contactsText = (TextView) findViewById(R.id.settingsContactText);
		smsText = (TextView) findViewById(R.id.settingsSmsText);

		// if the device folder was previously deleted, inform user how to
		// get it back again
		String deletedDeviceName = ClientPreferences.getRemovedDeviceName();
		// A non-empty removed device name means the earlier device folder was deleted, so the
		// dialog formats that name into the reconfigure message.
		if (deletedDeviceName.length() > 0)
			SyncDialog.showDialog(this, getClass().getName(),
					String.format(getString(R.string.ERROR_DEVICE_FOLDER_DELETED_RECONFIGURE), deletedDeviceName));
		
		// Hidden rows are also skipped in onResume, but their checkboxes keep the state loaded
		// from preferences and completeWizard still saves it.
		if (!SyncApplication.isSmsBackupEnabled()) {
			 smsCheckBox.setVisibility(View.GONE);
			 smsText.setVisibility(View.GONE);
		}
		if (!SyncApplication.isContactsBackupEnabled()) {
			 contactsCheckBox.setVisibility(View.GONE);
			 contactsText.setVisibility(View.GONE);
		}

		// tint the drawables of the input views
		ViewTintUtil.tintViewDrawables(smsCheckBox, getResources());
		ViewTintUtil.tintViewDrawables(contactsCheckBox, getResources());
		ViewTintUtil.tintViewDrawables(photosCheckBox, getResources());
		ViewTintUtil.tintViewDrawables(videosCheckBox, getResources());
		ViewTintUtil.tintViewDrawables(deviceNameField, getResources());
		
		View poweredByView = (View)findViewById(R.id.poweredByLogo);
		if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
			poweredByView.setVisibility(View.GONE);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logDebug("AutoBackupWizardActivity", "onResume");
		// Only image and video roots are scanned here; SMS and contacts are counted by separate
		// tasks below.
		List<BackupFolder> folders = ScanManager.buildScanRoots(new ItemType2[] {
				ItemType2.MEDIA_IMAGE, ItemType2.MEDIA_VIDEO });

		// The array is sized to the list so toArray fills it rather than allocating a new one.
		BackupFolder[] roots = new BackupFolder[folders.size()];

		scanner = new ScanManager();

		ScanSession scanRequest = new ScanSession();

		roots = folders.toArray(roots);
		scanRequest.setRoots(roots);
		// The session is prepared and given its listener before startAsyncScan, and the labels are
		// set first so the scan results overwrite them.
		scanRequest.prepare();

		scanRequest.setListener(this);

		String scanningLabel = getString(R.string.PROGRESS_SCANNING);
		photoFilesText.setText(scanningLabel);
		videoFilesText.setText(scanningLabel);

		scanner.startAsyncScan(scanRequest);
		
		// The counts run only for enabled features, matching the rows hidden in onCreate; the
		// tasks get this activity through their listeners.
		if(SyncApplication.isSmsBackupEnabled()){
			smsText.setText(scanningLabel);
			new MessageCountTask(this,new WizardMessageCountListener(this))
			.start(new SmsDirection[]{SmsDirection.INBOX,SmsDirection.SENT});
		}
		if(SyncApplication.isContactsBackupEnabled()){
			contactsText.setText(scanningLabel);
			new ContactCountTask(this,new WizardContactCountListener(this))
			.start(new Void[0]);
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.logDebug("AutoBackupWizardActivity", "onDestroy");
		// Cancels a device list download that may still be running so it no longer reports to this
		// destroyed activity.
		if(folderCreator != null){
			folderCreator.cancel();
			folderCreator = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onScanCancelled() {
		// Clearing the reference keeps onPause from cancelling a scan that is already over; the
		// labels then show the cancelled text.
		scanner = null;
		String cancelledLabel = getString(R.string.CANCELLED);
		photoFilesText.setText(cancelledLabel);
		videoFilesText.setText(cancelledLabel);
	}

	@Override
	public final void onProgress(int progress) {
		// NOT USED
	}

	@Override
	public final void onScanStarted() {
		// NOT USED
	}

	@Override
	public final void onScanFinished(ResultHandler results) {
		int itemCount = 0;
		long totalBytes = 0;

		// Counts and byte totals are read per type from the same results object and formatted with
		// the settings screen's helper.
		itemCount = results.getItemCount(ItemType2.MEDIA_IMAGE);
		totalBytes = results.getTotalBytes(ItemType2.MEDIA_IMAGE);
		String photoStatistics = AutoBackupSettingsActivity.formatScanSummary(this, itemCount, totalBytes);

		itemCount = results.getItemCount(ItemType2.MEDIA_VIDEO);
		totalBytes = results.getTotalBytes(ItemType2.MEDIA_VIDEO);
		String videoStatistics = AutoBackupSettingsActivity.formatScanSummary(this, itemCount, totalBytes);

		photoFilesText.setText(photoStatistics);
		videoFilesText.setText(videoStatistics);
	}
	
	// ON CLICK
	
	@Override
	public void onClick(View v) {
		SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
		// Input validation if continue button clicked:
		String deviceName = deviceNameField.getText().toString();
		// An empty name stops here with an inline error, before any progress dialog or network
		// request.
		if(deviceName.length() == 0) {
			deviceNameField.setError(getString(R.string.ERROR_DEVICE_NAME_EMPTY));
			return;
		}
		if(!FileNameValidator.isValidFileName(deviceName)) {
			deviceNameField.setError(getString(R.string.ERROR_ILLEGAL_DEVICE_NAME));
			return;
		}
		// One downloader is kept per activity, so repeated clicks restart the same object instead
		// of creating new ones.
		if(folderCreator == null)
			folderCreator = new DeviceListDownloader(app.getBackendSession(), this);
		
		SyncProgressDialog.showIndeterminateProgress(this, 
				progressDialogTag, 
				getString(R.string.BACKUP_FOLDER_CREATION_PROGRESS_LABEL), 
				this);
		// Clears any earlier validation error now that the name has passed both checks.
		deviceNameField.setError(null);
		folderCreator.start(); // Start downloading the reference list of devices.
	}
	
	@Override
	protected void onPause() {
		Logger.logDebug("AutoBackupWizardActivity", "onPause");
		// The scan is cancelled on pause; onResume builds a new ScanManager and session, so each
		// return to the screen rescans.
		if (scanner != null)
			scanner.cancelScan();
		super.onPause();
	}

	// Private class methods

	private boolean isDeviceNameTaken(List<DeviceFolder> result){
		// The comparison ignores case and uses the field's current text, so "phone" counts as
		// taken when a folder "Phone" exists.
		for(DeviceFolder folder : result) 
			if(folder.getName().equalsIgnoreCase(deviceNameField.getText().toString()))
				return true;
		return false;
	}
	
	/*
	 * --------- DEVICE OBSERVER INTERFACE – callbacks for the device list
	 * download
	 */

	/* DEVICE OBSERVER callback for getting a list of existing devices */
	@Override
	public final void onDevicesLoaded(List result) {
		// A single folder whose platform equals the web platform's string form is enough to skip
		// creating the Web folder.
		boolean needsWebDevice = true;
		for(DeviceFolder existingDevice : (List<DeviceFolder>) result)
			if(existingDevice.getPlatform() != null && existingDevice.getPlatform().equals(DevicePlatform.web.toString()))
				needsWebDevice = false;
		
		if(needsWebDevice){
			Logger.logDebug("AutoBackupWizardActivity", "Creating web device.");
			((SyncApplication)SyncApplication.getAppContext()).getBackendSession().sendRequest(new CreateDeviceFolderRequest(null, "Web", DeviceFolderCategory.SYNC, "devices/Web", new DeviceFolderMetadata(DevicePlatform.web, null, null)), new WizardListResultListener(this,result));
		
		} else registerDevice(result);
	}
	
	/* DEVICE OBSERVER callback for getting a list of existing devices
	 * FAILED */
	@Override
	public final void onDevicesFailed(List result, IOException exception) {
		// On failure the partial list is still checked: a clash shows the taken dialog, anything
		// else is wrapped as a login-failed error and handed to ConnectionLostActivity. The
		// progress dialog is dismissed in both cases.
		if(isDeviceNameTaken(result))
			SyncDialog.showDialog(this, dialogTag, getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN));
		else{
			ErrorInfo info = new ErrorInfo(
					ErrorInfo.wrap(ErrorClass.ERROR_CLASS_LOGIN_FAILED, new SyncErrorException("Existing device name fetch failed.",
							SyncErrorType.DEVICE_NAME_LIST_REQUEST_FAILED)));
			ConnectionLostActivity.handleError(info, this);
		}
		SyncProgressDialog.dismissProgress(this, progressDialogTag);
	}
	
	/* Finalize new device creation flow - should be called after the web device
	 * has been formatted */
	final void registerDevice(List<DeviceFolder> result){
		// On a clash the progress dialog is closed, the taken message shown, and the soft keyboard
		// requested for the name field with flag 1, which is InputMethodManager.SHOW_IMPLICIT.
		if(isDeviceNameTaken(result)){
			SyncProgressDialog.dismissProgress(AutoBackupWizardActivity.this, progressDialogTag);
			SyncDialog.showDialog(AutoBackupWizardActivity.this, dialogTag, getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN));
			InputMethodManager input = (InputMethodManager)AutoBackupWizardActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null){
            	if(deviceNameField != null){
            		input.showSoftInput(deviceNameField, 1);
            	}
            }
		
		} else {
			String deviceName = deviceNameField.getText().toString();
		final String selectedDeviceName = deviceName;
	
		SessionWrapper backendSession = ((SyncApplication)SyncApplication.getAppContext()).getBackendSession();
		
		// Generate random UUID to use as id
		UUID uuid = UUID.randomUUID();
	    // The lowercase string form of a random UUID becomes the folder id; the same id goes both
	    // to the listener and to the request.
	    final String id = uuid.toString().toLowerCase();
		WizardBackupResultListener creator = new WizardBackupResultListener(AutoBackupWizardActivity.this, deviceName, id);
		// Unlike the Web folder, this request sets only id and name, leaving category, path and
		// metadata null.
		backendSession.sendRequest(new CreateDeviceFolderRequest(id, selectedDeviceName,null,null,null), creator);
	}
	}

	/* Store the selected backup settings and continue to the startup screen */
	final void completeWizard() {
		SyncProgressDialog.dismissProgress(this, progressDialogTag);
		// The name comes from preferences, not from the text field, so it must already be stored;
		// an empty value shows the empty-name dialog and the wizard stays open.
		String deviceName = ClientPreferences.getUnformattedDeviceName();
		if (deviceName.length() > 0) {
			boolean photosSelected = photosCheckBox.isChecked();
			boolean videosSelected = videosCheckBox.isChecked();
			boolean smsSelected = smsCheckBox.isChecked();
			boolean contactsSelected = contactsCheckBox.isChecked();
			// Automatic upload depends only on photos and videos, so with only SMS checked it is
			// false even though the log line below reports backup as selected.
			ClientPreferences.setAutomaticUploadEnabled(photosSelected || videosSelected);
			ClientPreferences.setUploadFileType(ItemType2.MEDIA_IMAGE, photosSelected);
			ClientPreferences.setUploadFileType(ItemType2.MEDIA_VIDEO, videosSelected);
			ClientPreferences.setUploadFileType(ItemType2.SMS, smsSelected);
			ClientPreferences.setUploadFileType(ItemType2.CONTACTS, contactsSelected);
			Logger.logInfo("AutoBackupWizardActivity", "Given device name: " + deviceName + ", Auto Backup selected: "
					+ (photosSelected || videosSelected || smsSelected || contactsSelected));
			// junit's Assert throws AssertionFailedError if preferences still are not reported as
			// configured after the values above are saved.
			Assert.assertTrue("All mandatory settings were not configured!", ClientPreferences.isAutomaticUploadConfigured());
			Intent intent = new Intent(this, StartupActivity.class);
			// CLEAR_TOP together with finish removes the wizard from the back stack once the
			// startup screen opens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			SyncDialog.showDialog(this, dialogTag, getString(R.string.ERROR_DEVICE_NAME_EMPTY));
		}
	}

	@Override
	public final void refresh() {
		// Cancels and drops the current downloader; the next Continue click creates a fresh one in
		// onClick.
		if(folderCreator != null){
			folderCreator.cancel();
			folderCreator = null;
		}
	}

}
