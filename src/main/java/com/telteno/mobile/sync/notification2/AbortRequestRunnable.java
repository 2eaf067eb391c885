/*
 * Aborts the HTTP POST held by a PostRequestTask, on a thread that PostRequestTask.abort starts.
 */
package com.telteno.mobile.sync.notification2;

final class AbortRequestRunnable implements Runnable {

    final PostRequestTask task;

    AbortRequestRunnable(PostRequestTask postrequesttask) {
        task = postrequesttask;
    }

    @Override
    public final void run() {
        task.request.abort();
    }
}
