/*
 * Shows the contacts backed up from this device and from other devices, and runs delete and
 * restore on them. A static ContactsLoader fetches the device list, and refresh rebuilds the rows
 * from it: the own device goes in a fixed view, and the others go in a layout and are indexed by
 * name. A row click stores selectedDevice and opens an operation dialog. selectOperation turns the
 * chosen id into a confirmation dialog and records it in pendingAction. onConfirmationResult then
 * sends a delete request or starts a restore, whose progress, completion and errors come back
 * through the ProgressListener methods.
 */
package com.telteno.mobile.sync.contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.command.request.DeleteContactsRequest;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainFragment;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StatusCloudView;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.contact.ContactRestorer;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.dialogs.BackupOperationConfirmationDialog;
import com.telteno.mobile.sync.dialogs.ConfirmationDialogListener;
import com.telteno.mobile.sync.dialogs.OperationListener;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

public class ContactsFragment extends MainFragment implements ProgressListener, ContactsLoadListener, ConfirmationDialogListener, OperationListener {
    /**
     * Static, so a load in progress and its result outlive a recreated fragment; only
     * releaseContactsLoader clears it.
     */
    private static ContactsLoader contactsLoader;
    private StatusCloudView statusCloudView;
    private LinearLayout devicesLayout;
    private View otherDevicesTitle;
    private View notBackedUpInfo;
    /**
     * Static. The click listeners set it before the operation dialog opens. selectOperation and
     * onConfirmationResult read it later and assume it is non-null.
     */
    static DeviceFolder selectedDevice;
    /**
     * Own-device row, looked up in onStart before the state listeners that write to it are added.
     */
    ContactsDeviceStatusView ownDeviceStatus;
    /**
     * Restore running for this screen, taken from the application in onAttach so a restore begun
     * before recreation reports here; cleared on completion, error or cancel.
     */
    ContactRestorer restoreTask;

    private final DeviceViewClickListener deviceClickListener = new DeviceViewClickListener(this);
    private final ContactsBackupListener backupListener = new ContactsBackupListener(this);
    private final ContactsScanListener scanListener = new ContactsScanListener(this);

    /**
     * Set by the click listeners; the state listeners dismiss and null it.
     */
    OperationSelectionDialogFragment operationDialog;
    /**
     * True when the last accepted click was on this device; the state listeners close dialogs only
     * then.
     */
    boolean isOwnDeviceSelected;
    /**
     * Other devices keyed by name. Each row carries that name as its tag so a click can find the
     * device again. Rebuilt on every refresh.
     */
    final HashMap devicesByName = new HashMap();
    /**
     * Found again by tag in onAttach; the state listeners dismiss and null it.
     */
    BackupOperationConfirmationDialog confirmationDialog;
    /**
     * Operation id of the last confirmation dialog shown. onConfirmationResult dispatches on it.
     */
    private static int pendingAction;
    /**
     * Visible contact count of the device being restored, taken at confirmation; onProgress
     * measures progress against it rather than the total the restorer reports.
     */
    private static int restoreItemCount;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts, null);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Dialogs survive recreation in the fragment manager, so they are found by tag and the new
        // instance registers itself as their listener.
        operationDialog = (OperationSelectionDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("operation_selection_dlg");
        if (operationDialog != null) {
            // The operation dialog's listener is set through a static method, not on the instance.
            OperationSelectionDialogFragment.setListener(this);
        }
        confirmationDialog = (BackupOperationConfirmationDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("restore_confirmation_dlg");
        if (confirmationDialog != null) {
            confirmationDialog.setListener(this);
        }

        // A leftover restore progress dialog is closed; if the restore is still running, the next
        // onProgress call opens it again.
        dismissRestoreDialog();
        restoreTask = ((SyncApplication) getActivity().getApplication()).getContactsBackupSession();
        if (restoreTask != null) {
            restoreTask.setObserver(this);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        // The views are looked up on the activity, not on this fragment's own view.
        ownDeviceStatus = (ContactsDeviceStatusView) activity.findViewById(R.id.contactsOwnDevice);
        devicesLayout = (LinearLayout) activity.findViewById(R.id.contactsDevicesLayout);
        otherDevicesTitle = activity.findViewById(R.id.contactsOtherDevicesTitle);
        statusCloudView = (StatusCloudView) activity.findViewById(R.id.statusCloudViewContacts);

        if (statusCloudView != null) {
            statusCloudView.bindActivity(activity);
        }
        notBackedUpInfo = activity.findViewById(R.id.contactsNotBackedupInfo);
        notBackedUpInfo.setOnClickListener(new SettingsClickListener(this));

        loadContacts();
        BackupService.getTransferController().addListener(backupListener);
        BackupScannerService.getScanState().addListener(scanListener);
        // The listeners report only changes, so the current state is read once to show the
        // indicator if a backup or scan is already running.
        ownDeviceStatus.setUpdating(BackupService.getTransferController().getState().equals(BackupState.BACKING_UP_CONTACTS) ||
                BackupScannerService.getScanState().getState().equals(BackupState.SCANNING_CONTACTS));
    }

    /** The state listeners added in onStart are removed here; the next onStart adds them again. */
    @Override
    public final void onStop() {
        BackupService.getTransferController().removeListener(backupListener);
        BackupScannerService.getScanState().removeListener(scanListener);
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((TextView) ownDeviceStatus.findViewById(R.id.contactsDeviceName)).setText(ClientPreferences
                .getUnformattedDeviceName());
        refresh(false, false);

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ActionsMenuController sidebar = ((MainActivity) activity).getSidebarController();
            if (sidebar != null) {
                sidebar.setTitle(activity.getString(R.string.SIDEBAR_CONTACTS_TITLE));
            }

            ((MainActivity) activity).setExpandedGroup(R.string.SIDEBAR_CONTACTS_TITLE);
        }

    }

    @Override
    public final void refresh(boolean scrollToTop, boolean backupListUpdate) {
        RelativeLayout ownDeviceLayout;

        super.refresh(scrollToTop, backupListUpdate);

        if (statusCloudView != null) {
            statusCloudView.refresh();
        }

        // Without a loader or the layout nothing is rebuilt, and the earlier rows stay.
        if (contactsLoader != null && devicesLayout != null) {
            // Rows and the name map are cleared together so every row tag still finds its device.
            devicesLayout.removeAllViews();
            devicesByName.clear();
            // getContacts returns a fresh list, so this loop does not iterate the loader's set.
            ArrayList deviceList = contactsLoader.getContacts();
            Iterator iterator = deviceList.iterator();
            DeviceFolder device;
            while (iterator.hasNext()) {
                device = (DeviceFolder) iterator.next();
                String deviceName = device.getName();
                // The own device is matched by name; it fills the fixed row and is never put in
                // devicesByName.
                if (ClientPreferences.getUnformattedDeviceName().equals(deviceName)) {
                    // Hidden only when it has no visible contacts and contacts backup is off; 0
                    // contacts with backup on still shows the row.
                    if (device.getContactsVisibleCount() <= 0 && !ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS)) {
                        ownDeviceStatus.setVisibility(View.GONE);
                    } else {
                        ownDeviceStatus.setVisibility(View.VISIBLE);
                        ownDeviceStatus.setBackupInfo(device);
                        ownDeviceLayout = (RelativeLayout) ownDeviceStatus.findViewById(R.id.contactsDeviceLayout);
                        // This listener is bound to the device directly, so no tag lookup is
                        // needed.
                        ownDeviceLayout.setOnClickListener(new DeviceClickListener(this, device));
                    }
                } else if (device.getContactsVisibleCount() > 0) {
                    ContactsDeviceStatusView view = new ContactsDeviceStatusView(getActivity(), null);
                    view.setBackupInfo(device);
                    RelativeLayout deviceLayout = (RelativeLayout) view.findViewById(R.id.contactsDeviceLayout);
                    deviceLayout.setOnClickListener(deviceClickListener);
                    deviceLayout.setTag(deviceName);
                    devicesByName.put(deviceName, device);
                    devicesLayout.addView(view);
                }
            }
        }

        if (otherDevicesTitle != null) {
            // The title shows only when at least one other device got a row.
            if (contactsLoader.getContacts() != null && !devicesByName.isEmpty()) {
                otherDevicesTitle.setVisibility(View.VISIBLE);
            } else {
                otherDevicesTitle.setVisibility(View.GONE);
            }
        }

        if (notBackedUpInfo != null) {
            if (ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS)) {
                notBackedUpInfo.setVisibility(View.GONE);
            } else if (notBackedUpInfo.getVisibility() != View.VISIBLE) {
                notBackedUpInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void updateStatusCloud() {
        if (statusCloudView != null) {
            statusCloudView.updateStatus(((SyncApplication) getActivity().getApplication()).getBackendSession());
        }
    }

    @Override
    public final void onDestroyView() {
        // Detaches this fragment from the static loader so a later result does not call into a
        // gone view; loadContacts attaches it again.
        if (contactsLoader != null) {
            contactsLoader.setListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public final void onContactsChanged() {
        // A load can finish after detach, when getActivity is null; then nothing is drawn.
        if (getActivity() != null) {
            setProgressBarVisible(false);
            refresh(false, false);
        }
    }

    final void loadContacts() {
        // The first call creates and starts the loader; later calls only reattach this fragment,
        // so a finished list is reused without a new download.
        if (contactsLoader == null) {
            contactsLoader = new ContactsLoader(this);
            contactsLoader.startLoading();
        } else {
            Assert.assertNotNull(contactsLoader);
            contactsLoader.setListener(this);
        }

        // The bar stays up while a load is pending; onContactsChanged hides it.
        if (!contactsLoader.isLoadedState()) {
            setProgressBarVisible(true);
        }
    }

    /**
     * Cancels a running download and drops the loader so the next loadContacts fetches afresh;
     * called after a backup completes or a delete succeeds.
     */
    public static void releaseContactsLoader() {
        if (contactsLoader != null) {
            contactsLoader.cancelLoading();
            contactsLoader = null;
        }
    }

    /**
     * Logs and does nothing when there is no activity or no progress view.
     */
    final void setProgressBarVisible(boolean flag) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.logDebug("ContactsFragment", "Activity was null at setProgressBarVisibility, "
                    + "not able to change visibility to: " + flag);
            return;
        }

        View progress = activity.findViewById(R.id.contactsProgressBar);
        if (progress == null) {
            Logger.logDebug("ContactsFragment",
                    "Progress view was null at setProgressBarVisibility, not able to change visibility to: "
                            + flag);
        } else if (flag) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public final void selectOperation(int operationId) {
        // The operation dialog can call back after the fragment is detached; the choice is then
        // ignored.
        if (!isAdded()) {
            Logger.logWarning("ContactsFragment", "Fragment not added");
            return;
        }

        Bundle bundle = new Bundle();
        // Operation ids are string resource ids, and the same ids serve as the action codes stored
        // in pendingAction.
        if (R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE == operationId) {
            Logger.logDebug("ContactsFragment", "User wants to delete backed up contacts from " + selectedDevice.getName());

            bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_DELETE_CONTACTS_TITLE));
            bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_DELETED_CONTACTS_LABEL));
            // The option to turn off contacts backup is added only when deleting this device's own
            // backup while backup is on.
            if (selectedDevice.getName().equals(ClientPreferences.getUnformattedDeviceName()) &&
                    ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS)) {
                bundle.putString(BackupOperationConfirmationDialog.CHECK_ITEM_TEXT_ARG,
                        getString(R.string.AUTO_BACKUP_DISABLE_CONTACTS_BACKUP_LABEL));
            }

            bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG,
                    getString(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE));
            bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));
        } else if (R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE == operationId) {
            Logger.logDebug("ContactsFragment", "User wants to restore backed up contacts from " + selectedDevice.getName());

            // Fills the selected device's visible contact count into the body string.
            String bodyText = String.format(getString(R.string.AUTO_BACKUP_CONTACTS_WILL_BE_RESTORED_LABEL),
                    new Object[] {selectedDevice.getContactsVisibleCount()});
            bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_RESTORE_CONTACTS_TITLE));
            bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, bodyText);

            bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG,
                    getString(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE));
            bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));
        } else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == operationId) {
            bundle.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
            bundle.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_CONTACTS_LABEL));
            bundle.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG,
                    getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_CONTACTS_ACTION));
            bundle.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.OK));
        }

        BackupOperationConfirmationDialog dialog = new BackupOperationConfirmationDialog();
        dialog.setArguments(bundle);
        dialog.setListener(this);
        try {
            dialog.show(getActivity().getSupportFragmentManager(), "restore_confirmation_dlg");
            // pendingAction is set only after show succeeds, so a dialog refused past
            // onSaveInstanceState leaves the previous action in place.
            pendingAction = operationId;
        } catch (IllegalStateException e) {
            Logger.logWarning("ContactsFragment", "Tried to show dialog past onSaveInstanceState");
        }
    }

    @Override
    public final void onConfirmationResult(boolean isChecked, boolean isOperationConfirmed) {
        // isChecked is the dialog's check item and is used only by delete.
        if (R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE == pendingAction) {
            if (isOperationConfirmed) {
                if (isChecked) {
                    // A ticked box turns off contacts backup before the delete is sent.
                    ClientPreferences.setUploadFileType(ItemType2.CONTACTS, false);
                }

                String deviceId = selectedDevice.getSafeKey();
                DeleteContactsRequest request = new DeleteContactsRequest(deviceId);
                // The bar stays until RestoreCallback reloads the list or reports failure.
                setProgressBarVisible(true);
                ((SyncApplication) getActivity().getApplication()).getBackendSession()
                        .sendRequest(request, new RestoreCallback(this));
            }

        } else if (R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE == pendingAction) {
            if (isOperationConfirmed) {
                Assert.assertNotNull(selectedDevice);
                String deviceId = selectedDevice.getSafeKey();
                // Stored statically so onProgress still has it after the fragment is recreated.
                restoreItemCount = selectedDevice.getContactsVisibleCount();

                showRestoreProgressDialog(0, restoreItemCount);
                // Started through the application, which keeps the session so onAttach can pick it
                // up again.
                restoreTask = ((SyncApplication) getActivity().getApplication()).startContactsBackup(deviceId, this);
            }

        } else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == pendingAction) {
            if (isOperationConfirmed) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("content://contacts/people/"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logError("ContactsFragment", "could not start contacts app: " + e);
                }
            }
        }
    }

    /**
     * Uses the same fixed tag that dismissRestoreDialog closes; if the state is already saved, the
     * exception is printed and nothing is shown.
     */
    private void showRestoreProgressDialog(int item, int totalItems) {
        try {
            SyncDialog.showProgressDialog(getActivity(), "com.telteno.sync.Dialog.contact.restore",
                    getString(R.string.AUTO_BACKUP_DOWNLOAD_CONTACTS_LABEL), item, totalItems,
                    new RestoreDialogClickListener(this));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void dismissRestoreDialog() {
        try {
            SyncDialog.dismissFragmentByTag(getFragmentManager(), "com.telteno.sync.Dialog.contact.restore");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    final void showErrorDialog(int errorStringId) {
        try {
            SyncDialog.showDialog(getActivity(), "contacts.error", getString(errorStringId));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onProgress(int progress, int total) {
        // The restorer's total is only logged; the dialog uses the count taken at confirmation.
        int itemCount = ContactsFragment.restoreItemCount;

        Logger.logVerbose("ContactsFragment", "progress: " + progress + "/" + itemCount + ", all: " + total);
        showRestoreProgressDialog(progress, itemCount);
    }

    @Override
    public final void onCreated(int restoredCount) {
        dismissRestoreDialog();
        restoreTask = null;
        selectOperation(R.string.NOTIFICATION_DOWNLOAD_COMPLETE);
    }

    @Override
    public final void onError(Exception exception) {
        dismissRestoreDialog();
        restoreTask = null;
        showErrorDialog(R.string.ERROR_CONTACT_DOWNLOAD_FAILED_LABEL);
    }
}
