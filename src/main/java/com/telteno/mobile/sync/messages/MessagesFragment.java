/*
 * Shows message backups per device: the own device in a fixed status view, and other devices as
 * rows built from a device list downloaded in the background. A static downloader, currentDevice
 * and pendingAction are shared with the small listener classes and outlive any one fragment
 * instance. Tapping a device opens an operation dialog. Its choice leads to a confirmation dialog,
 * whose answer either sends a delete request or starts a restore; the restore reports back through
 * onProgress, onCreated and onError. Backup and scan state listeners are added in onStart and
 * removed in onStop, and they drive the own device's updating label.
 */
package com.telteno.mobile.sync.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.messages.DeleteMessagesRequest;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorInfo;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.ConnectionLostActivity;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainFragment;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StatusCloudView;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncErrorException;
import com.telteno.mobile.sync.SyncErrorType;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.backup.events.SmsFetchCoordinator;
import com.telteno.mobile.sync.dialogs.BackupOperationConfirmationDialog;
import com.telteno.mobile.sync.dialogs.ConfirmationDialogListener;
import com.telteno.mobile.sync.dialogs.OperationListener;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceListDownloader;
import com.telteno.mobile.sync.util.DeviceListObserver;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class MessagesFragment extends MainFragment
  implements ProgressListener, ConfirmationDialogListener, OperationListener, DeviceListObserver
{
  /**
   * Static, so one download can outlive fragment instances. Null means none is running or the
   * finished one has been consumed. refresh rebuilds device rows only while this is non-null.
   */
  private static DeviceListDownloader deviceListDownloader;
  /**
   * The operation id of the last confirmation dialog shown. onConfirmationResult uses it to decide
   * which action an answer belongs to.
   */
  private static int pendingAction;

  /**
   * The device the operation and confirmation dialogs act on. DeviceClickListener sets it before
   * showOperationSelection, which needs it non-null.
   */
  static DeviceFolder currentDevice;
  /**
   * True when currentDevice is this handset. The backup and scan listeners close open dialogs only
   * in that case.
   */
  boolean ownDeviceSelected;
  private StatusCloudView statusCloudView;
  MessagesDeviceStatusView ownDeviceView;
  OperationSelectionDialogFragment operationDialog;
  BackupOperationConfirmationDialog confirmationDialog;
  SmsFetchCoordinator restoreOperation;

  private LinearLayout devicesLayout;
  private View notBackedUpInfo;
  private View otherDevicesTitle;
  /**
   * Maps other-device row names to their folders. It is cleared and refilled on each row rebuild,
   * and whether it is empty decides if the other-devices title shows.
   */
  final HashMap devicesByName = new HashMap();
  /**
   * Starts empty, so refresh can iterate before any download result arrives.
   */
  private List devices = new ArrayList(0);
  private final ItemClickListener deviceItemClickListener = new ItemClickListener(this, (byte) 0);
  private final OwnBackupListener backupListener = new OwnBackupListener(this);
  private final ScanStateListener scanListener = new ScanStateListener(this);
  private final String errorTag = "messages.error";

  /**
   * Opens the delete/download choice for currentDevice. For the own device it returns early while
   * an SMS backup or SMS scan is in progress, before ownDeviceSelected changes.
   */
  static void showOperationSelection(MessagesFragment fragment)
  {
    // The own device is recognised only by its name being equal to the unformatted device name.
    if (ClientPreferences.getUnformattedDeviceName().equals(currentDevice.getName()))
    {
      if (BackupService.getTransferController().getState().equals(BackupState.BACKING_UP_SMS) || BackupScannerService.getScanState().getState().equals(BackupState.SCANNING_SMS))
      {
        Logger.logDebug("MessagesFragment", "refusing to open operation selection dialog for own device while backup is ongoing");
        return;
      }
      fragment.ownDeviceSelected = true;
    }
    else
    {
      fragment.ownDeviceSelected = false;
    }
    String title = String.format(fragment.getString(R.string.AUTO_BACKUP_MESSAGES_FROM_TITLE), new Object[] { currentDevice.getName() });
    // The dialog gets string resource ids; selectOperation later compares the chosen id against
    // these same ids.
    ArrayList<Integer> operationIds = new ArrayList<Integer>();
    operationIds.add(Integer.valueOf(R.string.ACTION_DELETE_TITLE));
    operationIds.add(Integer.valueOf(R.string.ACTION_DOWNLOAD_TITLE));
    Bundle bundle = new Bundle();
    bundle.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT, title);
    bundle.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT, operationIds);
    fragment.operationDialog = new OperationSelectionDialogFragment();
    // The listener is set through a static method of the dialog class, not on the new instance.
    OperationSelectionDialogFragment.setListener(fragment);
    fragment.operationDialog.setArguments(bundle);
    fragment.operationDialog.show(fragment.getActivity().getSupportFragmentManager(), "operation_selection_dlg");
  }

  static void showDeleteFailedError(MessagesFragment fragment)
  {
    fragment.showErrorDialog(R.string.ERROR_MESSAGES_DELETE_FAILED_TITLE);
  }

  static void hideProgress(MessagesFragment fragment)
  {
    fragment.setProgressVisible(false);
  }

  /**
   * Cancels a running restore and drops the reference. It does nothing when no restore is held.
   */
  static void cancelRestore(MessagesFragment fragment)
  {
    Logger.logDebug("MessagesFragment", "cancelRestore");
    if (fragment.restoreOperation != null)
    {
      fragment.restoreOperation.cancel();
      fragment.restoreOperation = null;
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
  {
    // Views are looked up through getActivity() in onStart(), not from this inflated view.
    return inflater.inflate(R.layout.messages, null);
  }

  /**
   * Views are looked up through the activity, so they must already be in its layout by this point;
   * notBackedUpInfo is used without a null check.
   */
  @Override
  public final void onStart()
  {
    super.onStart();
    FragmentActivity activity = getActivity();
    this.ownDeviceView = ((MessagesDeviceStatusView)activity.findViewById(R.id.messagesOwnDevice));
    this.devicesLayout = ((LinearLayout)activity.findViewById(R.id.messagesDevicesLayout));
    this.otherDevicesTitle = activity.findViewById(R.id.messagesOtherDevicesTitle);
    this.statusCloudView = ((StatusCloudView)activity.findViewById(R.id.statusCloudViewMessages));
    if (this.statusCloudView != null)
      this.statusCloudView.bindActivity(activity);
    this.notBackedUpInfo = activity.findViewById(R.id.messagesNotBackedupInfo);
    this.notBackedUpInfo.setOnClickListener(new SettingsClickListener(this));
    // Starts the shared download, or re-points a running one at this fragment, before the state
    // listeners are added.
    startDeviceListLoading();
    BackupService.getTransferController().addStateListener(this.backupListener);
    BackupScannerService.getScanState().addStateListener(this.scanListener);
    // The current states are read directly, so the label is right even before any state event
    // arrives.
    this.ownDeviceView.setUpdating(BackupService.getTransferController().getState().equals(BackupState.BACKING_UP_SMS) || BackupScannerService.getScanState().getState().equals(BackupState.SCANNING_SMS));
  }

  /** The state listeners added in onStart are removed here; the next onStart adds them again. */
  @Override
  public final void onStop()
  {
    BackupService.getTransferController().removeListener(this.backupListener);
    BackupScannerService.getScanState().removeListener(this.scanListener);
    super.onStop();
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    ((TextView)this.ownDeviceView.findViewById(R.id.messagesDeviceName)).setText(ClientPreferences.getUnformattedDeviceName());
    refresh(false, false);
    Activity activity = getActivity();
    if ((activity instanceof MainActivity))
    {
      ActionsMenuController menuController = ((MainActivity)activity).getSidebarController();
      if (menuController != null)
        menuController.setTitle(activity.getString(R.string.SIDEBAR_MESSAGES_TITLE));
      ((MainActivity)activity).setExpandedGroup(R.string.SIDEBAR_MESSAGES_TITLE);
    }
  }

  /**
   * Reconnects to a restore session held by the application, so a restore started by an earlier
   * instance keeps reporting to this one.
   */
  @Override
  public final void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Any restore progress dialog is closed first; the next onProgress call shows it again.
    dismissRestoreProgress();
    this.restoreOperation = ((SyncApplication)getActivity().getApplication()).getMediaBackupSession();
    if (this.restoreOperation != null)
      this.restoreOperation.setObserver(this);
  }

  /**
   * Rebuilds device rows from devices only while deviceListDownloader and devicesLayout are
   * non-null. The other-devices title and the not-backed-up notice are updated on every call.
   */
  @Override
  public final void refresh(boolean flag, boolean otherFlag)
  {
    super.refresh(flag, otherFlag);
    if (this.statusCloudView != null)
      this.statusCloudView.refresh();
    if ((deviceListDownloader != null) && (this.devicesLayout != null))
    {
      // Rows and the name map are cleared together, so row tags and map keys stay in step.
      this.devicesLayout.removeAllViews();
      this.devicesByName.clear();
      Iterator iterator = this.devices.iterator();
      while (iterator.hasNext())
      {
        DeviceFolder device = (DeviceFolder)iterator.next();
        String name = device.getName();
        if (ClientPreferences.getUnformattedDeviceName().equals(name))
        {
          // The own device is shown if it has visible messages or SMS upload is enabled. For
          // example, a count of 0 with SMS upload off gives GONE.
          if ((device.getMessagesVisibleCount() > 0) || (ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS)))
          {
            this.ownDeviceView.setVisibility(View.VISIBLE);
            this.ownDeviceView.bindDevice(device);
            ((RelativeLayout)this.ownDeviceView.findViewById(R.id.messagesDeviceLayout)).setOnClickListener(new DeviceClickListener(this, device));
          }
          else
          {
            this.ownDeviceView.setVisibility(View.GONE);
          }
        }
        else
        {
          // Other devices with no visible messages get no row.
          if (device.getMessagesVisibleCount() <= 0)
            continue;
          MessagesDeviceStatusView deviceView = new MessagesDeviceStatusView(getActivity(), null);
          deviceView.bindDevice(device);
          RelativeLayout deviceLayout = (RelativeLayout)deviceView.findViewById(R.id.messagesDeviceLayout);
          deviceLayout.setOnClickListener(this.deviceItemClickListener);
          // The row tag is the device name, which is the key into devicesByName for the shared
          // item click listener.
          deviceLayout.setTag(name);
          this.devicesByName.put(name, device);
          this.devicesLayout.addView(deviceView);
        }
      }
    }
    if (this.otherDevicesTitle != null)
    {
      // The title shows only if at least one other device got a row in the last rebuild.
      if ((this.devices != null) && (!this.devicesByName.isEmpty()))
        this.otherDevicesTitle.setVisibility(View.VISIBLE);
      else
        this.otherDevicesTitle.setVisibility(View.GONE);
    }
    if (this.notBackedUpInfo != null)
    {
      // The notice linking to settings shows only while SMS upload is off.
      if (ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS))
        this.notBackedUpInfo.setVisibility(View.GONE);
      else
        this.notBackedUpInfo.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void updateStatusCloud()
  {
    if (this.statusCloudView != null)
      this.statusCloudView.updateStatus(((SyncApplication)getActivity().getApplication()).getBackendSession());
  }

  @Override
  public final void onDestroyView()
  {
    // Detach from the static downloader before super.onDestroyView(), since the downloader may outlive this
    // instance.
    if (deviceListDownloader != null)
      deviceListDownloader.setObserver((DeviceListObserver)null);
    super.onDestroyView();
  }

  /**
   * Downloader success callback; the list must not be null.
   */
  @Override
  public final void onDevicesLoaded(List loadedDevices)
  {
    Assert.assertNotNull(loadedDevices);
    Logger.logDebug("MessagesFragment", "onDeviceList, items: " + loadedDevices.size());
    this.devices = loadedDevices;
    // The list is stored even when getActivity() is null; drawing happens only when it is non-null.
    if (getActivity() != null)
    {
      setProgressVisible(false);
      refresh(false, false);
    }
    // Cleared only after the refresh, because refresh rebuilds rows only while this is
    // set.
    deviceListDownloader = null;
  }

  /**
   * Failure callback. It keeps whatever list came back and clears the downloader before refresh,
   * so refresh leaves the rows as they are. A transient network error then goes to
   * ConnectionLostActivity when attached.
   */
  @Override
  public final void onDevicesFailed(List loadedDevices, IOException exception)
  {
    FragmentActivity activity = getActivity();
    Logger.logError("MessagesFragment", "onDeviceListFailed, ex: " + exception);
    deviceListDownloader = null;
    this.devices = loadedDevices;
    if (activity != null)
    {
      setProgressVisible(false);
      refresh(false, false);
      ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.createDetails(ErrorClass.ERROR_CLASS_TRANSIENT_NETWORK_ERROR, new SyncErrorException("Existing device list fetch failed.", SyncErrorType.DEVICE_NAME_LIST_REQUEST_FAILED)));
      ConnectionLostActivity.handleError(errorInfo, activity);
    }
  }

  /**
   * Creates and starts a download with the application's backend session if none is held;
   * otherwise it re-points the held one at this fragment. The spinner is shown only if that
   * download has not finished.
   */
  final void startDeviceListLoading()
  {
    if (deviceListDownloader == null)
    {
      SessionWrapper session = ((SyncApplication)SyncApplication.getAppContext().getApplicationContext()).getBackendSession();
      deviceListDownloader = new DeviceListDownloader(session, this);
      deviceListDownloader.start();
    }
    else
    {
      deviceListDownloader.setObserver(this);
    }
    if (!deviceListDownloader.isFinished())
      setProgressVisible(true);
  }

  /**
   * Cancels and forgets the shared download, so the next startDeviceListLoading creates a fresh
   * one; OwnBackupListener relies on this after a completed backup.
   */
  public static void stopDeviceListLoading()
  {
    if (deviceListDownloader != null)
    {
      deviceListDownloader.cancel();
      deviceListDownloader = null;
    }
  }

  /**
   * Does nothing when detached or when the layout has no progress bar.
   */
  private void setProgressVisible(boolean visible)
  {
    Activity activity = getActivity();
    if (activity != null)
    {
      View progressBar = activity.findViewById(R.id.messagesProgressBar);
      if (progressBar != null)
      {
        if (visible)
          progressBar.setVisibility(View.VISIBLE);
        else
          progressBar.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds the confirmation dialog arguments for the chosen id: delete, download, or the
   * restore-complete notice raised from onCreated. Each branch sets the title, body and button
   * texts.
   */
  @Override
  public final void selectOperation(int operationId)
  {
    // No dialog is shown when isAdded() is false.
    if (!isAdded())
    {
      Logger.logWarning("MessagesFragment", "Fragment not added");
      return;
    }
    Bundle bundle = new Bundle();
    if (R.string.ACTION_DELETE_TITLE == operationId)
    {
      Logger.logDebug("MessagesFragment", "User wants to delete messages from " + currentDevice.getName());
      bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_DELETE_MESSAGES_TITLE));
      bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_DELETED_MESSAGES_LABEL));
      // The checkbox to turn SMS backup off is offered only when the name matches the unformatted
      // device name and SMS upload is enabled.
      if ((currentDevice.getName().equals(ClientPreferences.getUnformattedDeviceName())) && (ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS)))
        bundle.putString(BackupOperationConfirmationDialog.CHECK_ITEM_TEXT_ARG, getString(R.string.AUTO_BACKUP_DISABLE_MESSAGES_BACKUP_LABEL));
      bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.ACTION_DELETE_TITLE));
      bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));
    }
    else if (R.string.ACTION_DOWNLOAD_TITLE == operationId)
    {
      Logger.logDebug("MessagesFragment", "User wants to restore messages from " + currentDevice.getName());
      // For example, a device with 40 visible messages formats 40 into the restore body text.
      String bodyText = String.format(getString(R.string.AUTO_BACKUP_MESSAGES_WILL_BE_RESTORED_LABEL), new Object[] { Integer.valueOf(currentDevice.getMessagesVisibleCount()) });
      bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_RESTORE_MESSAGES_TITLE));
      bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, bodyText);
      bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.ACTION_DOWNLOAD_TITLE));
      bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));
    }
    else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == operationId)
    {
      bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
      bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_MESSAGES_LABEL));
      bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_MESSAGES_ACTION));
      bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.OK));
    }
    this.confirmationDialog = new BackupOperationConfirmationDialog();
    this.confirmationDialog.setArguments(bundle);
    this.confirmationDialog.setListener(this);
    // If show() throws IllegalStateException, pendingAction is left unchanged and no dialog
    // appears.
    try
    {
      this.confirmationDialog.show(getActivity().getSupportFragmentManager(), "restore_confirmation_dlg");
      // Recorded only after a successful show(), so a failed show keeps the previous pending
      // action.
      pendingAction = operationId;
    }
    catch (IllegalStateException exception)
    {
      Logger.logWarning("MessagesFragment", "Tried to show dialog past onSaveInstanceState");
    }
  }

  /**
   * Acts on the answer to the dialog recorded in pendingAction; a negative answer does nothing for
   * any action.
   */
  @Override
  public final void onConfirmationResult(boolean checked, boolean confirmed)
  {
    if (R.string.ACTION_DELETE_TITLE == pendingAction)
    {
      if (confirmed)
      {
        // A ticked checkbox turns SMS upload off before the delete request goes out.
        if (checked)
          ClientPreferences.setUploadFileType(ItemType2.SMS, false);
        // The request is keyed by the device's safe key, not its name, and its reply goes to a
        // MessagesCallback for this fragment.
        String deviceId = currentDevice.getSafeKey();
        setProgressVisible(true);
        ((SyncApplication)getActivity().getApplication()).getBackendSession().sendRequest(new DeleteMessagesRequest(deviceId), new MessagesCallback(this));
      }
    }
    else if (R.string.ACTION_DOWNLOAD_TITLE == pendingAction)
    {
      if (confirmed)
      {
        Assert.assertNotNull(currentDevice);
        String deviceId = currentDevice.getSafeKey();
        // Progress opens at 0 of the visible count before the restore starts, so it is on screen
        // at once.
        showRestoreProgress(0, currentDevice.getMessagesVisibleCount());
        this.restoreOperation = ((SyncApplication)getActivity().getApplication()).startMediaBackup(deviceId, this);
      }
    }
    else if ((R.string.NOTIFICATION_DOWNLOAD_COMPLETE == pendingAction) && (confirmed))
    {
      // Asks for a messaging app through the MAIN action and SMS MIME type; if none can handle it,
      // the error is only logged.
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.putExtra("sms_body", "text");
      intent.setType("vnd.android-dir/mms-sms");
      try
      {
        startActivity(intent);
        return;
      }
      catch (ActivityNotFoundException exception)
      {
        Logger.logError("MessagesFragment", "could not start messaging app: " + exception);
        return;
      }
    }
  }

  /**
   * Restore progress callback. The dialog's total is the device's visible message count, while all
   * is only logged; for example, progress 10 with a count of 40 shows 10 of 40.
   */
  @Override
  public final void onProgress(int progress, int all)
  {
    int total = currentDevice.getMessagesVisibleCount();
    Logger.logVerbose("MessagesFragment", "progress: " + progress + "/" + total + ", all: " + all);
    showRestoreProgress(progress, total);
  }

  /**
   * The restore has finished: it is tracked, progress is closed, the session is dropped, and
   * selectOperation is reused to show the completion dialog that offers to open messaging.
   */
  @Override
  public final void onCreated(int count)
  {
    OmnitureWrapper.trackDownloadSms();
    dismissRestoreProgress();
    this.restoreOperation = null;
    selectOperation(R.string.NOTIFICATION_DOWNLOAD_COMPLETE);
  }

  /**
   * Shows or updates the progress dialog under a fixed tag, only while attached, with a
   * DialogClickListener for this fragment.
   */
  private void showRestoreProgress(int progress, int total)
  {
    if (isAdded())
    {
      SyncDialog.showProgressDialog(getActivity(), "com.telteno.sync.Dialog.message.restore", getString(R.string.AUTO_BACKUP_DOWNLOAD_MESSAGES_LABEL), progress, total, new DialogClickListener(this));
    }
    getFragmentManager();
  }

  /**
   * Closes the progress dialog by the same tag used to show it, only while attached.
   */
  private void dismissRestoreProgress()
  {
    if (isAdded())
      SyncDialog.dismissFragmentByTag(getFragmentManager(), "com.telteno.sync.Dialog.message.restore");
  }

  /**
   * Shows the error dialog under a fixed tag, only while attached.
   */
  private void showErrorDialog(int messageId)
  {
    // When isAdded() is false the error is dropped without a dialog.
    if (isAdded())
      SyncDialog.showDialog(getActivity(), "messages.error", getString(messageId));
  }

  /**
   * The restore failed: it is tracked, progress is closed, the session is dropped and the download
   * error dialog is shown.
   */
  @Override
  public final void onError(Exception exception)
  {
    OmnitureWrapper.trackTransferFailedSms();
    dismissRestoreProgress();
    this.restoreOperation = null;
    showErrorDialog(R.string.ERROR_MESSAGE_DOWNLOAD_FAILED_LABEL);
  }
}
