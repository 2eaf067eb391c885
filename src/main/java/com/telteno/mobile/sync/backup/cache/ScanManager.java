package com.telteno.mobile.sync.backup.cache;

import android.os.Environment;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Owns the running scan task and the files awaiting a database write. resumeState is static, so it
 * outlives a single ScanManager and lets a later scan skip directories already finished.
 */
public final class ScanManager
{
    private FileScanTask currentScanner; 

    final ArrayList pendingFiles;

    static ScanProgressTracker resumeState = null;

    /**
     * A batch is flushed when pendingFiles exceeds this size, that is, at 501 items.
     */
    static int batchSize = 500;

    public ScanManager()
    {
        pendingFiles = new ArrayList();
    }

    public void startScan(ScanSession session)
    {
        // get stored values
        BackupFolder[] rootFolders = session.getRoots();
        ScanListener listener = session.getListener();

        Assert.assertNotNull(rootFolders);
        Assert.assertNotNull(listener);

        currentScanner = new BatchingFileScanTask(this, session);

        // An existing tracker is reused so an interrupted scan continues where it stopped.
        if (resumeState == null)
            resumeState = new ScanProgressTracker(this);

        currentScanner.scanRoots(session.getRoots());
        // saves the last partial batch and reports the end of the scan
        currentScanner.onPostExecute(null);
    }

    /**
     * Executes the scan as a task. It does not create a resume tracker, and it adds a result
     * handler when the session has none.
     */
    public void startAsyncScan(ScanSession session)
    {
        // get stored values
        BackupFolder[] rootFolders = session.getRoots();
        ScanListener listener = session.getListener();

        Assert.assertNotNull(rootFolders);
        Assert.assertNotNull(listener);

        if(session.getResultHandler() == null)
            session.setResultHandler(new ResultHandler(session));

        session.markStarted();

        currentScanner = new BatchingFileScanTask(this, session);

        currentScanner.execute(session.getRoots());
    }

    /**
     * currentScanner must have been set by a start method. The tracker is dropped, so the next
     * scan starts from the beginning.
     */
    public void cancelScan()
    {
        currentScanner.requestCancel();

        if (resumeState != null) {
            resumeState.stop();
            resumeState = null;
        }
    }

    public static List<BackupFolder> getEnabledRoots()
    {
        // Types are taken in reverse order. Empty tokens, such as those from a trailing comma, are
        // skipped, and an unknown name makes valueOf throw.
        String[] tokens = ClientPreferences.getUploadFileTypes().split(",");
        List types = new ArrayList();

        // traverse the configured types in reverse order
        for (int i = tokens.length - 1; i >= 0; i--) {
            String fileType = tokens[i];
            if (fileType != null && fileType.length() > 0) {
                types.add(ItemType2.valueOf(fileType));
            }
        }

        // list of types to array
        ItemType2[] array = new ItemType2[types.size()];
        types.toArray(array);
        return buildScanRoots(array);
    }

    /**
     * The primary DCIM root comes first, followed by at most one external DCIM root. An empty type
     * array yields an empty list.
     */
    public static List<BackupFolder> buildScanRoots(ItemType2[] fileTypes)
    {
        List<BackupFolder> scanRoots = new ArrayList<BackupFolder>();

        File bulkDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM);

        // add normal phone DCIM directory directly as backup folder
        BackupFolder normalRoot = new BackupFolder(bulkDir.getPath());

        // look for a DCIM folder on another storage source
        BackupFolder extRoot = findExternalRoot(bulkDir);

        if (fileTypes.length > 0) {
            // add all required file types to the backup folder allow list
            for (ItemType2 fileType : fileTypes) {
                normalRoot.addType(fileType);

                if(extRoot != null)
                    extRoot.addType(fileType);
            }

			scanRoots.add(normalRoot);

            if(extRoot != null)
                scanRoots.add(extRoot);
        }

		return scanRoots;
    }

    /**
     * Finds a DCIM folder beneath a storage source other than the one
     * holding the given DCIM directory.
     */
    private static BackupFolder findExternalRoot(File bulkDir)
    {
        final BackupFolder dcimRoot;

        // Keyed by path, so a storage path equal to a default location collapses into one entry.
        Map<String, File> storageSources = new HashMap<String, File>();

        // NOTE: default microSD locations
        storageSources.put("/mnt/sdcard-ext", new File("/mnt/sdcard-ext"));
        storageSources.put("/mnt/sdcard/external_sd",
                           new File("/mnt/sdcard/external_sd"));

        final String sources[] = StorageUtils.getStoragePaths();
        String normalRoot = bulkDir.getParent();

        for (String source: sources) {
            if(!source.equals(normalRoot)) {
                File extSource = new File(source);

                if (extSource.isDirectory() && !extSource.isHidden())
                    storageSources.put(source, extSource);
            }
        }

        Collection<File> values = storageSources.values();

        // HashMap order is unspecified, so when several sources hold a DCIM folder the one
        // returned is not fixed.
        for (File source: values) {
            if (source.exists() && source.canRead()) {
                File dcimSource = findDcimFolder(source);

                // Rejects a match that is the primary DCIM directory itself.
                if (dcimSource != null && dcimSource.canRead() &&
                    !bulkDir.getAbsolutePath().equals(
                                                dcimSource.getAbsolutePath())) {
                    dcimRoot = new BackupFolder(dcimSource.getPath());
                    dcimRoot.setAddExtSuffix(true);
                    return dcimRoot;
                }
            }
        } // for (File source ...

        return null;
    }

    /**
     * Identifies the DCIM folder.
     *
     * @param directory is the directory to start from
     * @return the first directory matching name "dcim", or null.
     */
    private static File findDcimFolder(File directory)
    {
        File result = directory;

        if (!directory.getName().equalsIgnoreCase("dcim")) {
            File[] files = directory.listFiles();

            if (files != null) {
                for (File sub_file: files) {
                    if (sub_file.isDirectory() && !sub_file.isHidden()) {
                        result = findDcimFolder(sub_file);

                        if (result != null)
                            return result;
                    }
                }
            }

            result = null;
        }

        return result;
    }

    /**
     * Finds the backup folder that the given file belongs to.
     * @param backupFile the file to be converted into a BackupFolder.
     * @return the proper BackupFolder for the file given, or null.
     */
    public static BackupFolder getRootFor(File backupFile)
    {
        final File dcimFile =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        String filePath = backupFile.toString();

        // For example, "file:/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
        if(filePath.startsWith("file:"))
            filePath = filePath.substring(5);

        final BackupFolder result;

        // This is a string-prefix test on the path, ending at a path separator.
        if(filePath.equals(dcimFile.getPath()) ||
            filePath.startsWith(dcimFile.getPath() + File.separator)) {
            result = new BackupFolder(dcimFile.getPath());
            result.setAddExtSuffix(false);
        }
        else {
            // NOTE: required to detect files under another source
            final String sources[] = StorageUtils.getStoragePaths();

            for (String source: sources) {
                if (filePath.startsWith(source)) {
                    File extSource = new File(source);

                    if(extSource.exists() && extSource.canRead() &&
                        extSource.isDirectory() && !extSource.isHidden()) {
                        File dcimSource = findDcimFolder(extSource);
                        String dcimSrcPath = dcimSource != null ?
                            dcimSource.getAbsolutePath() : null;

                        if(dcimSource != null && dcimSource.canRead() &&
                            (filePath.equals(dcimSrcPath) ||
                                filePath.startsWith(dcimSrcPath + File.separator))) {
                            // The ext suffix is added only when the DCIM found differs from the
                            // primary one.
                            boolean addSuffix =
                                !dcimFile.getAbsolutePath().equals(
                                                    dcimSource.getAbsolutePath());

                            result = new BackupFolder(dcimSource.getPath());
                            result.setAddExtSuffix(addSuffix);
                            return result;
                        }
                    }
                } // if (filePath.startsWith(source))
            } // for

            // Not under any DCIM folder, so addScannedFile drops the file.
            return null;
        }

        return result;
    }
}
