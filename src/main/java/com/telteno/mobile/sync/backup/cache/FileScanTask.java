/*
 * Walks each BackupFolder root recursively, skipping hidden entries and empty or unaccepted files.
 * In batch mode each remaining file goes to onFileVisited; otherwise it goes straight to the
 * ResultHandler. ScanManager's static resumeState decides which directories to skip and where to
 * restart, and it records each directory's position during the walk. When the walk ends,
 * onPostExecute saves files still pending and then reports onScanFinished, but it does nothing
 * once the task is cancelled.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.CancellableTask;
import com.telteno.mobile.sync.backup.CancelledException;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

/**
 * This class scans selected directories from the file system recursively.
 */
abstract class FileScanTask extends CancellableTask<BackupFolder, File, Void>
{
    // Immutable objects:
    protected final ScanSession scanSession;
    protected final ResultHandler resultHandler;

    protected ProgressCallback progressCallback;

    /*
     * Internal state:
     */
    final ScanManager manager;
    protected boolean stopRequested;
    /**
     * Set by scanRoots for each root in turn, so onFileVisited detects types and builds target
     * paths for the root being walked.
     */
    protected BackupFolder currentRoot;

    protected FileScanTask(final ScanManager manager, ScanSession scanSession2)
    {
        super();

        this.manager = manager;
        this.scanSession = scanSession2;

        ResultHandler handler = scanSession.getResultHandler();

        this.resultHandler = (handler == null) ?
            new ResultHandler(scanSession) :
            handler;

        progressCallback = null;
        stopRequested = false;
    }

    @Override
    protected Void doInBackground(BackupFolder... parameters)
    {
        return scanRoots(parameters);
    }

    @Override
    protected void onPostExecute(Void voidarg)
    {
        if (isCancelled() || cancelled) {
            Logger.logError("FileScanner", "onPostExecute called when request was cancelled");
            return;
        }

        // Saving the last batch asynchronously moves onScanFinished into ScanCompletionCallback,
        // so the listener hears of the end only after the rows are written.
        if (scanSession.isBatchMode() && (!manager.pendingFiles.isEmpty())) {
            BackupCacheManager.addScannedFilesAsync(manager.pendingFiles,
                false, new ScanCompletionCallback(this));
        }
        else {
            if (scanSession.getListener() != null)
                scanSession.getListener().onScanFinished(resultHandler);
        }
    }

    @Override
    protected void onProgressUpdate(File[] values)
    {
        if (isCancelled() || cancelled) {
            Logger.logDebug("FileScanner", "onProgressUpdate when cancelled");
            return;
        }

        File actualValue = values[0];

        if(actualValue == null || progressCallback == null)
            return;

        ProgressCallback callback = progressCallback;
    }

    Void scanRoots(BackupFolder... roots)
    {
        Thread currentThread = Thread.currentThread();

        Logger.logVerbose("FileScanner", "Start scan, thread id: " + currentThread.getId());

        for(BackupFolder root : roots) {
            currentRoot = root;
            File rootFile = new File(root.getRootPath());

            try {
                scanDirectory(rootFile);
            }
            catch(CancelledException e) {
                Logger.logVerbose("FileScanner", "Scanning cancelled, thread id: " + currentThread.getId());
            }
        }

        // After a walk that was not stopped, the resume state is cleared, so the next scan starts
        // every directory from index 0.
        if (!stopRequested && manager.resumeState != null) {
            manager.resumeState.stop();
            manager.resumeState = null;
        }

        if (progressCallback != null) {
            ProgressCallback callback = progressCallback;
        }

        return null;
    }

    @Override
    protected void onCancelled()
    {
        if(scanSession.getListener() != null)
            scanSession.getListener().onScanCancelled();
    }

    @Override
    protected void onPreExecute()
    {
        if(scanSession.getListener() != null)
            scanSession.getListener().onScanStarted();
    }

    protected void onFileVisited(File file)
    {
        if (progressCallback != null) {
            ProgressCallback callback = progressCallback;
        }
    }

    private void scanDirectory(File directory) throws CancelledException
    {
        if (stopRequested || (manager.resumeState != null &&
            manager.resumeState.shouldSkip(directory))) {
            return;
        }

        File[] entries = null;

        try {
            entries = directory.listFiles();
            // listFiles gives null for a path that is not a readable directory, and both that and
            // a SecurityException leave the directory unscanned.
            if(entries == null)
                return;
        }
        catch (SecurityException e) {
            return;
        }

        int start = 0;
        int length = entries.length;

        if(manager.resumeState != null)
            start = manager.resumeState.getSavedIndex(directory);

        for (int i = start; i < length; ++i) {
            File entry = entries[i];

            // throw CancelledException if cancelled
            checkCancelled(); 

            if(stopRequested)
                return;

            if (entry.isHidden()) {
                continue;
            }

            if (entry.isDirectory()) {
                scanDirectory(entry);
            }
            else {
                if(entry.length() > 0 && currentRoot.acceptsFile(entry)) {
                    ItemType2 type = currentRoot.detectType(entry);

                    // Only batch mode records the position, right after each file. Otherwise the
                    // file is handed on with no already-backed-up check.
                    if(scanSession.isBatchMode()) {
                        onFileVisited(entry);
                        if (manager.resumeState != null)
                            manager.resumeState.saveIndex(directory, i);
                    }
                    else {
                        resultHandler.handleFile(type, entry);
                    }
                }
            }
        }

        // Saving Integer.MAX_VALUE marks the directory finished: a resume that starts there fails
        // i < length at once, so no entry is revisited.
        if (manager.resumeState != null)
            manager.resumeState.saveIndex(directory, Integer.MAX_VALUE);
    }
}
