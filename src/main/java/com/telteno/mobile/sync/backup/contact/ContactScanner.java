/*
 * Runs one contact scan for the backup: start marks the scan state and launches a fetch task, the
 * task's progress updates that state, and on completion the fetched contacts go to
 * ContactDbManager; on success or error the callback's onStop ends the scan.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.BackupCallback;
import com.telteno.mobile.sync.backup.BackupScanner;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

/**
 * Reads the address book and hands the contacts not backed up yet to ContactDbManager.
 */
public final class ContactScanner implements BackupScanner, ContactFetchListener {

  private BackupCallback callback;
  private ContactFetcherTask fetchTask;

  @Override
  public final boolean isReady() {
    // Ready only while the preferences mark a contact backup as pending.
    return ClientPreferences.isBackupPending(ItemType2.CONTACTS);
  }

  @Override
  public final void start(Context pContext, BackupCallback pCallback) {
    callback = pCallback;
    BackupScannerService.getScanState().setState(BackupState.SCANNING_CONTACTS, 0, 0);
    fetchTask = new ContactFetcherTask(ClientPreferences.getDeviceId(), true, this);
    fetchTask.execute(new Void[]{null});
  }

  @Override
  public final void cancel() {
    if (fetchTask != null) {
      fetchTask.requestCancel();
      // Clearing the field makes a second cancel do nothing.
      fetchTask = null;
    }
  }

  @Override
  public final void onProgress(int pValue) {
    BackupScannerService.getScanState().setState(BackupState.SCANNING_CONTACTS, pValue);
  }

  @Override
  public final void onError(RestoreException pException) {
    Logger.logError("ContactScanner", "Contact scan failed: " + pException);
    fetchTask = null;
    callback.onStop();
  }

  @Override
  public final void onComplete(List pContacts, List pKeys) {
    fetchTask = null;
    // The contacts are handed over before onStop, so whatever the callback runs next sees this
    // scan's result.
    ContactDbManager.setScannedItems(pContacts);
    Logger.logDebug("ContactScanner", "contacts to back up: " + ContactDbManager.getPendingCount());
    callback.onStop();
  }
}
