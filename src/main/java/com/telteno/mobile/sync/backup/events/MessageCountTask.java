/*
 * Counts messages in the background, summing the rows of each requested folder, and passes the
 * total to an optional observer.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.sync.backup.RowCounter;
import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

/**
 * Counts the messages of the given provider folders and reports the sum to the observer.
 */
public final class MessageCountTask extends BackgroundTask<SmsDirection, Void, Integer> {

    private final Context context;
    private final MessageCountObserver observer;

    public MessageCountTask(Context pContext, MessageCountObserver pObserver) {
        context = pContext;
        observer = pObserver;
    }

    @Override
    protected final Integer doInBackground(SmsDirection... pDirections) {
        // With no directions passed, the total stays 0.
        int count = 0;
        for (SmsDirection direction : pDirections) {
            try {
                // A null selection counts every row and an unreadable provider adds 0; folders of
                // 40 and 10 rows give 50.
                count += RowCounter.count(context, Uri.parse(SmsFetcherTask.getUriForType(direction)), null, "MessageCountTask");
            } catch (SmsFetchException ex) {
                // A direction whose uri lookup throws is logged and skipped, and the other folders
                // still count.
                Logger.logError("MessageCountTask", ex.toString());
            }
        }
        return count;
    }

    @Override
    protected final void onPostExecute(Integer pCount) {
        if (observer != null) {
            observer.onMessageCount(pCount.intValue());
        }
    }
}
