package com.telteno.mobile.sync.backup.cache;

/**
 * Settings and listener of one media scan. A session made for a BackupScanner runs in batch mode:
 * the files found are written to the backup table. Other sessions only count them.
 */
public final class ScanSession
{
    private final boolean batchMode;

    private BackupFolder[] roots;

    private ScanListener listener;

    private ResultHandler resultHandler;

    private boolean started;

    public ScanSession()
    {
        batchMode = false;
    }

    public ScanSession(BackupScanner scanner)
    {
        batchMode = true;
        listener = scanner;
    }

    public final boolean isBatchMode()
    {
        return batchMode;
    }

    public final BackupFolder[] getRoots()
    {
        return roots;
    }

    public final void setRoots(BackupFolder[] roots)
    {
        this.roots = roots;
    }

    public final void setFolders(BackupFolder[] folders)
    {
        setRoots(folders);
    }

    public final ScanListener getListener()
    {
        return listener;
    }

    public final void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    public final ResultHandler getResultHandler()
    {
        return resultHandler;
    }

    public final void setResultHandler(ResultHandler handler)
    {
        resultHandler = handler;
    }

    /** Gives the session a fresh, empty result handler. */
    public final void prepare()
    {
        started = false;
        resultHandler = new ResultHandler(this);
    }

    public final void markStarted()
    {
        started = true;
    }
}
