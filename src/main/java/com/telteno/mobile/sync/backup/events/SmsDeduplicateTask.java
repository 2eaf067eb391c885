/*
 * Checks remote SMS journal pages against the hashes of messages already on the device.
 * setLocalHashes resets the journal position and progress counters, stores the hash collection and
 * requests the first page. For each page, submitEntries removes entries whose hash is known
 * locally and hands the rest to an SmsDedupTask. Only when that task reports completion is the
 * next page requested, so only one dedup task runs at a time. Progress sums the duplicates
 * skipped, the messages finished by earlier dedup tasks and the current task's progress.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**
 * Takes over the page handling and finish rules of SmsJournalTask, so the last journal maximum is
 * neither checked nor stored here.
 */
public class SmsDeduplicateTask extends SmsJournalTask implements DedupListener {

    private static final String tag = SmsDeduplicateTask.class.getSimpleName();

    private final Context context;

    // state
    private Collection localHashes;
    private SmsDedupTask dedupTask;
    private int pendingCount;
    private int completedCount;

    public SmsDeduplicateTask(Context pContext, String pAccountId, ProgressListener pCallback, SessionWrapper pSessionWrapper) {
        super(pAccountId, pCallback, pSessionWrapper);
        context = pContext;
    }

    // not allowed. unknown local hash set anyway.
    @Override
    public final void restart() {
        // junit's Assert.fail throws AssertionFailedError, so any restart call ends in that error;
        // setLocalHashes is the only way to begin.
        Assert.fail();
    }

    public final void setLocalHashes(Collection pHashes) {
        lastEntry = null;
        maxJournal = null;
        pendingCount = 0;
        completedCount = 0;

        localHashes = pHashes;
        // The hashes must be stored before this call, because submitEntries asserts they are
        // present.
        fetchNext();
    }

    @Override
    protected final void finishFetch() {

    }

    @Override
    protected final boolean isFinished() {
        return false;   // local messages list not known
    }

    @Override
    protected final void submitEntries(List pEntries) {
        Assert.assertNotNull(localHashes);
        // removeDuplicates shrinks the same list in place, so the size is read before it runs; the
        // net change is the duplicate count, e.g. 100 entries with 30 known hashes add 100 and
        // subtract 70, leaving 30.
        pendingCount += pEntries.size();
        Collection result = removeDuplicates(pEntries, localHashes);
        pendingCount -= result.size();
        // The next page is not requested here; onDedupComplete does that once this task finishes.
        dedupTask = new SmsDedupTask(context, this, result);
        dedupTask.start(new Void[0]);
    }

    /**
     * Removes matching entries from pEntries itself through the iterator and returns that same
     * list, not a copy.
     */
    private Collection removeDuplicates(List pEntries, Collection pLocalHashes) {
        int before = pEntries.size();
        Collection local = pLocalHashes;
        Logger.logDebug(tag, "removeDuplicates, before : " + before + ", local : " + local.size());
        int removed = 0;
        for (Iterator it = pEntries.iterator(); it.hasNext();) {
            SmsMessage en = (SmsMessage) it.next();
            String hash = en.getHash();
            if (local.contains(hash)) {
                Logger.logVerbose(tag, "existing message found for hash: " + hash);
                it.remove();
                removed++;
            }
        }
        Logger.logDebug(tag, "removeDuplicates, after : " + pEntries.size());
        Logger.logDebug(tag, "removed " + removed + " duplicate messages");

        return pEntries;
    }

    @Override
    public final void cancel() {
        // The dedup task is cancelled before the journal fetch stops, so neither can go on with
        // the next page.
        if (dedupTask != null) {
            dedupTask.cancel(false);
        }

        super.cancel();
    }

    @Override
    public final void onDedupComplete() {
        // The finished task's count is added to the total before the reference is cleared; calling
        // onDedupProgress(0) then reports the new total with no partial progress.
        completedCount += dedupTask.getCompleted();
        onDedupProgress(0);
        dedupTask = null;
        fetchNext();
    }

    @Override
    public final void onDedupFailed(String pMessage) {
        // The reference is cleared before cancel so that cancel does not try to cancel a task that
        // has already ended.
        dedupTask = null;
        callback.onError(new SmsFetchException(pMessage));
        cancel();
    }

    @Override
    public final void onDedupProgress(int pProgress) {
        // Duplicates already skipped, plus messages completed by earlier tasks, plus progress
        // within the running task.
        int totalEventsCount = pendingCount + completedCount + pProgress;
        callback.onProgress(totalEventsCount, attempts);
    }
}
