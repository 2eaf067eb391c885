/*
 * Extends the directory walk so that each accepted file not yet backed up is collected into the
 * ScanManager's pending list. The list is written to the backup table in batches, and progress is
 * reported to the session's listener.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.BackupItem;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

final class BatchingFileScanTask extends FileScanTask
{
    /**
     * Holds the same ScanManager as the inherited manager field. Its pendingFiles list is shared
     * with FileScanTask.onPostExecute, which saves the last partial batch.
     */
    final ScanManager manager2;

    private int fileCount = 0;

    BatchingFileScanTask(ScanManager manager, ScanSession session)
    {
        super(manager, session);
        manager2 = manager;
    }

    @Override
    protected void onFileVisited(File file_visited)
    {
        String local_path = file_visited.getPath();

        ItemType2 file_type = currentRoot.detectType(file_visited);
        String backup_path = currentRoot.buildTargetPath(file_visited, file_type);
        String last_modified = Long.toString(file_visited.lastModified());

        BackupItem backup_file =
                new BackupItem(local_path, backup_path, file_type,
                        last_modified, file_visited.length());

        // files are saved in batches of ScanManager.batchSize
        if (!BackupCacheManager.isAlreadyBackedUp(backup_file)) {
            if(currentRoot.getAddExtSuffix())
                Logger.logDebug("FileScanner", "PATH: " + backup_path);

            if(scanSession.isBatchMode()) {
                manager2.pendingFiles.add(backup_file);
                resultHandler.handleFile(file_type, file_visited);

                // The flush runs once the list exceeds batchSize, so with 500 each write carries
                // 501 items. uniq is false because every item has already passed
                // isAlreadyBackedUp.
                if(manager2.pendingFiles.size() > ScanManager.batchSize) {
                    BackupCacheManager.addScannedFiles(manager2.pendingFiles, false);
                    manager2.pendingFiles.clear();
                }
            }

            ScanListener listener = scanSession.getListener();

            // Counts only files not already backed up, across all roots.
            ++fileCount;

            if(listener != null) {
                listener.onProgress(fileCount);
            }

            super.onFileVisited(file_visited);
        }
    }
}
