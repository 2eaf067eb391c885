/*
 * Inserts each visible message of a copied list into the SMS provider on a background thread and
 * publishes the running count of rows written. The listener gets onDedupProgress after each
 * successful insert. Once the loop ends it gets onDedupFailed with the first exception's text, or
 * onDedupComplete otherwise. Cancellation is checked between messages, and an exception ends the
 * run.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Writes restored messages, already stripped of those on the device, into the SMS provider.
 * Messages deleted from the backup are not restored.
 */
public final class SmsDedupTask extends BackgroundTask<Void, Integer, Void> {

    private final Context context;
    private final DedupListener listener;
    /**
     * Copied in the constructor, so later changes to the caller's collection do not reach the
     * loop.
     */
    private final ArrayList messages;

    private int completed;
    /**
     * Set only when an insert throws; onPostExecute reads it to pick between failure and
     * completion.
     */
    private String error;

    public SmsDedupTask(Context pContext, DedupListener pListener, Collection pMessages) {
        context = pContext;
        listener = pListener;
        messages = new ArrayList(pMessages);
    }

    /** Number of messages written. */
    public final int getCompleted() {
        return completed;
    }

    @Override
    protected final Void doInBackground(Void... pParams) {
        for (Object item : messages) {
            if (isCancelled()) {
                break;
            }
            SmsMessage message = (SmsMessage) item;
            // Messages hidden by SmsDeleteTask.markDeleted are skipped and are not counted.
            if (!message.isVisible()) {
                continue;
            }
            try {
                ContentValues values = new ContentValues();
                values.put("address", message.getAddress());
                values.put("body", message.getBody());
                values.put("date", Long.valueOf(message.getDate()));
                // INBOX maps to type 1 and any other direction maps to type 2.
                values.put("type", Integer.valueOf(message.getDirection() == SmsDirection.INBOX ? 1 : 2));
                values.put("read", Integer.valueOf(1));
                values.put("seen", Integer.valueOf(1));

                Uri uri = Uri.parse(SmsFetcherTask.getUriForType(message.getDirection()));
                // A null Uri means the provider created no row. That message is only logged: it is
                // not counted and is not treated as an error.
                if (context.getContentResolver().insert(uri, values) != null) {
                    completed++;
                    // For example, the third successful insert publishes 3.
                    publishProgress(Integer.valueOf(completed));
                } else {
                    Logger.logWarning("SmsDedupTask", "message not written to " + uri);
                }
            } catch (Exception ex) {
                Logger.logError("SmsDedupTask", "restore failed: " + ex);
                error = ex.toString();
                // The first exception stops the whole run, so later messages are not attempted.
                break;
            }
        }
        return null;
    }

    @Override
    protected final void onProgressUpdate(Integer... pValues) {
        // Progress that arrives after cancellation is not passed on.
        if (!isCancelled()) {
            listener.onDedupProgress(pValues[0].intValue());
        }
    }

    @Override
    protected final void onPostExecute(Void pResult) {
        if (error != null) {
            listener.onDedupFailed(error);
        } else {
            listener.onDedupComplete();
        }
    }
}
