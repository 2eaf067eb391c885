/*
 * Scans the inbox and then the sent folder, collecting messages from both into one list. start
 * sets the scan state and runs the INBOX fetch. Its onFetchComplete appends the results and starts
 * the SENT fetch. The second completion passes the combined list to SmsDbManager.setScannedItems
 * and calls callback.onStop. The direction field records which fetch is running, so completions
 * must arrive in that order.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.BackupCallback;
import com.telteno.mobile.sync.backup.BackupScanner;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the inbox, then the sent folder, and hands the messages not backed up yet to SmsDbManager.
 */
public final class SmsScanner implements BackupScanner, SmsFetchListener {

    private BackupCallback callback;
    private SmsFetcherTask fetchTask;
    /**
     * Folder of the fetch in progress; onFetchComplete uses it to decide whether to fetch SENT or
     * to finish.
     */
    private SmsDirection direction;
    private final ArrayList messages = new ArrayList();

    @Override
    public final boolean isReady() {
        // A scan is due only when the preferences mark an SMS backup as pending.
        return ClientPreferences.isBackupPending(ItemType2.SMS);
    }

    @Override
    public final void start(Context pContext, BackupCallback pCallback) {
        callback = pCallback;
        // Cleared so that a repeated scan does not carry over the previous run's messages.
        messages.clear();
        BackupScannerService.getScanState().setState(BackupState.SCANNING_SMS, 0, 0);
        fetch(SmsDirection.INBOX);
    }

    private void fetch(SmsDirection pDirection) {
        direction = pDirection;
        fetchTask = new SmsFetcherTask(ClientPreferences.getDeviceId(), true, this);
        fetchTask.execute(pDirection);
    }

    @Override
    public final void cancel() {
        if (fetchTask != null) {
            fetchTask.requestCancel();
            fetchTask = null;
        }
    }

    @Override
    public final void onFetchComplete(List pEntryList, List pHashList) {
        messages.addAll(pEntryList);
        if (direction == SmsDirection.INBOX) {
            fetch(SmsDirection.SENT);
        } else {
            // Cleared so that a later cancel does nothing to a fetch that has already finished.
            fetchTask = null;
            SmsDbManager.setScannedItems(messages);
            Logger.logDebug("SmsScanner", "messages to back up: " + SmsDbManager.getPendingCount());
            callback.onStop();
        }
    }

    @Override
    public final void onFetchProgress(Integer pCount) {
        // The shown count adds messages from finished folders to the current folder's progress: 40
        // inbox messages plus 15 read from sent show 55.
        BackupScannerService.getScanState().setState(BackupState.SCANNING_SMS, messages.size() + pCount.intValue());
    }

    @Override
    public final void onFetchError(SmsFetchException pException) {
        // onFetchComplete follows with what was read, so the scan goes on from there.
        Logger.logError("SmsScanner", "SMS scan failed: " + pException);
    }
}
