/*
 * Reads the SMS messages of one folder from the Android content provider as a background task.
 * Rows are queried in pages of 500 ordered by _id, and each row becomes an SmsMessage with this
 * account's id. Depending on the constructor flag, either the full messages or only their hashes
 * are kept, up to 50000. Each kept row is reported through onProgressUpdate. Errors go to the
 * listener's onFetchError, and the collected list is passed to onFetchComplete when the task
 * finishes, unless it was cancelled.
 */
package com.telteno.mobile.sync.backup.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.CancellableTask;
import com.telteno.mobile.sync.backup.CancelledException;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SmsFetcherTask extends CancellableTask {

    private final SmsFetchListener listener;

    // result: if collectEntries
    private final List entries;

    // result: if !collectEntries
    private final List hashes;

    // config
    final boolean collectEntries;
    private final String accountId;

    // state
    private SmsDirection currentType;

    @Override
    protected final Object doInBackground(Object[] pParams) {
        // execute on this raw task passes an Object[], so the direction is taken from it
        SmsDirection[] types = { (SmsDirection) pParams[0] };
        return SmsFetcherTask.this.fetchMessages(types);
    }

    @Override
    protected final void onPostExecute(Object pResult) {
        // onFetchComplete is also called after an error has been reported, with whatever was
        // collected before it; one of the two lists is always null.
        super.onPostExecute((Void) pResult);
        if (!cancelled && listener != null) {
            listener.onFetchComplete(entries, hashes);
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] pValues) {
        Integer[] values = (Integer[]) pValues;
        // Both the platform's cancel flag and the cancelled field from CancellableTask are
        // checked; if either is set, the progress is dropped.
        if (isCancelled() || cancelled) {
            Logger.logDebug("SmsFetcherTask", "onProgressUpdate when cancelled.");
        } else if (listener != null) {
            listener.onFetchProgress(values[0]);
        }
    }

    /**
     * @param pCollectEntries true if full entries should be collected, false if only hashes should be collected
     */
    public SmsFetcherTask(String pAccountId, boolean pCollectEntries, SmsFetchListener pListener) {
        accountId = pAccountId;
        collectEntries = pCollectEntries;
        listener = pListener;

        // The list that is not collected stays null, so callers must read the one that matches the
        // flag.
        if (collectEntries) {
            entries = new ArrayList();
            hashes = null;
        } else {
            entries = null;
            hashes = new ArrayList();
        }
    }

    private Void fetchMessages(SmsDirection[] pTypes) {
        // Only the first direction in the array is fetched.
        currentType = pTypes[0];
        String uriString;
        try {
            // Only INBOX and SENT have a URI; any other direction is reported as an error, and the
            // method returns without querying.
            uriString = getUriForType(currentType);
        } catch (SmsFetchException pEx) {
            if (listener != null) {
                listener.onFetchError(pEx);
            }
            return null;
        }

        Uri uri = Uri.parse(uriString);
        // The offset grows by 500 per query: 0, 500, 1000 and so on.
        int offset = 0;

        // LIMIT and OFFSET are passed through the sort order
        final String sortOrder = "%s LIMIT %s OFFSET %s ";

        // Repeats one query per page until a short page, a cancel, a null cursor or a disk I/O
        // error ends it.
        while (!cancelled) {
            Cursor cursor = null;
            try {
                // Produces "_id LIMIT 500 OFFSET 0 ", so paging depends on the provider accepting
                // LIMIT and OFFSET inside the sort order.
                String order = String.format(sortOrder, "_id", 500, offset);
                cursor = SyncApplication.getAppContext().getContentResolver().
                        query(uri, new String[] {
                            "_id",
                            "date",
                            "address",
                            "body",
                            "subject"
                        },
                        null, null, order);
                // A null cursor is reported as a fetch error, and the loop stops.
                if (cursor == null) {
                    String error = String.format("Cursor %s is null for type %s", uriString, currentType);
                    if (listener != null) {
                        listener.onFetchError(new SmsFetchException(error));
                    }

                    break;
                }

                // The offset moves on before the rows are read, so a page whose rows fail is not
                // queried again.
                offset += 500;

                try {
                    List localEntries = entries;
                    List localHashes = hashes;
                    SmsDirection localType = currentType;
                    SmsFetchListener localListener = listener;

                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // a cancel request ends the page through the CancelledException catch
                            checkCancelled();
                            try {
                                // The cap is checked against whichever list is being filled; the
                                // break leaves only the row loop, so the page loop goes on while
                                // pages come back full.
                                if (collectEntries && localEntries.size() == 50000 || !collectEntries && localHashes.size() == 50000) {
                                    Logger.logWarning("SmsFetcherTask", String.format("More than %d messages, stopping", 50000));
                                    break;
                                }

                                // getColumnIndexOrThrow throws IllegalArgumentException when a
                                // column is missing, which the catch below turns into a skipped
                                // row.
                                long msgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                String msgText = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                                String msgAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                                cursor.getString(cursor.getColumnIndexOrThrow("subject"));
                                long msgDate = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

                                SmsMessage msg = new SmsMessage(localType, msgAddress, msgText, msgDate);
                                msg.setId(msgId);
                                msg.setAccountId(accountId);
                                int count;
                                if (collectEntries) {
                                    localEntries.add(msg);
                                    count = localEntries.size();
                                } else {
                                    localHashes.add(msg.getHash());
                                    count = localHashes.size();
                                }

                                // Reports the running size of the kept list, not the row's
                                // position in the cursor.
                                publishProgress(new Integer[] { count });
                            } catch (IllegalArgumentException ex) {
                                // a row with a missing column is skipped
                                Logger.logError("SmsFetcherTask", ex.toString());
                            }

                            cursor.moveToNext();
                        }
                    }
                } catch (CancelledException ex) {
                    // Leaves the page loop; the finally block still closes the cursor.
                    break;
                }

                // The row count must be read before the cursor is closed.
                int count = cursor.getCount();

                // close early to release one cursor
                cursor.close();
                // Clearing the reference keeps the finally block from closing the cursor a second
                // time.
                cursor = null;

                Logger.logDebug("SmsFetcherTask", String.format("fetched %s sms", count));

                // A page with fewer than 500 rows is the last one: 1234 messages give pages of
                // 500, 500 and 234, and the loop ends after the third.
                if (count < 500 || count == 0) {
                    Logger.logDebug("SmsFetcherTask", "no more messages");
                    break;
                }
            } catch (SQLiteDiskIOException ex) {
                if (listener != null) {
                    listener.onFetchError(new SmsFetchException("SMS fetch failed. " + ex.getMessage()));
                }
                break;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * A null direction fails in the switch with a NullPointerException rather than an
     * SmsFetchException.
     */
    static String getUriForType(SmsDirection pType) throws SmsFetchException {
        String result;
        switch (pType) {
            case INBOX:
                result = "content://sms/inbox";
                break;
            case SENT:
                result = "content://sms/sent";
                break;
            default:
                throw new SmsFetchException("Don't know type: " + pType);
        }

        return result;
    }
}
