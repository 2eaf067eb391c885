package com.telteno.mobile.sync.backup.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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
        int count = 0;
        for (SmsDirection direction : pDirections) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.parse(SmsFetcherTask.getUriForType(direction)),
                        new String[] { "_id" }, null, null, null);
                if (cursor != null) {
                    count += cursor.getCount();
                }
            } catch (SmsFetchException ex) {
                Logger.logError("MessageCountTask", ex.toString());
            } catch (RuntimeException ex) {
                // no readable SMS provider
                Logger.logError("MessageCountTask", ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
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
