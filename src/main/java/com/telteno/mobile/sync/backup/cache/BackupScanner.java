/*
 * Adapts the scan code to the app's BackupScanner interface. start builds a ScanManager and a
 * ScanSession that reports back to this object, and the ScanListener callbacks are passed on to
 * the BackupCallback given to start. Progress is published through BackupScannerService's scan
 * state. start must run before any callback, since the callbacks use the listener it stores.
 */
package com.telteno.mobile.sync.backup.cache;

import android.content.Context;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.BackupCallback;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.List;

public final class BackupScanner implements ScanListener,
                                        com.telteno.mobile.sync.backup.BackupScanner
{
    private ScanManager scanManager;

    private ScanSession scanSession;

    private BackupCallback listener;

    // Implements com.telteno.mobile.sync.backup.BackupScanner.

    @Override
    public final void cancel()
    {
        // scanManager is null before start and after a start with no enabled types, so cancel then
        // does nothing.
        if (scanManager != null)
            scanManager.cancelScan();
    }

    @Override
    public final boolean isReady()
    {
        return ClientPreferences.isBackupPending(ItemType2.MEDIA_VIDEO) ||
               ClientPreferences.isBackupPending(ItemType2.MEDIA_IMAGE);
    }

    @Override
    public final void start(Context activity, BackupCallback listener)
    {
        // initialize scan state to zero
        BackupScannerService.getScanState().setState(BackupState.SCANNING_FILES, 0, 0);

        this.listener = listener;
        this.scanManager = new ScanManager();
        this.scanSession = new ScanSession(this);

        ResultHandler handler = new ResultHandler(scanSession);

        scanSession.setResultHandler(handler);

        List<BackupFolder> roots = ScanManager.getEnabledRoots();

        String types = ClientPreferences.getUploadFileTypes();
        boolean enabled = (types != null && types.length() > 0);

        if (!enabled) {
            // no file types selected, stop without scanning
            this.scanManager = null;

            listener.onStop();
        }
        else {
            BackupFolder folders[] = new BackupFolder[roots.size()];

            roots.toArray(folders);
            scanSession.setRoots(folders);

            // ScanManager.startScan walks the folders on the calling thread, so start returns only
            // after the walk. onStop arrives through onScanFinished, either during this call or,
            // when a last batch is still being saved, later from the save callback.
            scanManager.startScan(scanSession);
        }
    }

    // Implements ScanListener.

    @Override
    public final void onScanCancelled()
    {
        listener.onCancelled();
    }

    @Override
    public final void onScanFinished(ResultHandler handler)
    {
        listener.onStop();
    }

    @Override
    public final void onProgress(int num_scanned_files)
    {
        // add updated scan state to runtime
        BackupScannerService.getScanState().setState(BackupState.SCANNING_FILES, num_scanned_files);
    }

    @Override
    public final void onScanStarted()
    {
    }
}
