package com.telteno.mobile.sync.backup.events;

/**
 * Counts the messages of an SmsDeleteTask that were deleted and that failed.
 */
final class SmsDeleteProgress {

    private final int total;
    private int done;
    private int failed;

    SmsDeleteProgress(int pTotal) {
        total = pTotal;
    }

    final synchronized void setProgress(String pAccountId, int pDone, int pFailed) {
        done += pDone;
        failed += pFailed;
    }

    final synchronized int getDone(String pAccountId) {
        return done;
    }

    final int getTotal(String pAccountId) {
        return total;
    }

    /**
     * Like ProgressTracker.isComplete: true while other batches of the task are still out, so that
     * only the reply to the last batch reports the progress.
     */
    final synchronized boolean isDone(SmsDeleteTask pTask) {
        return done + failed < total;
    }
}
