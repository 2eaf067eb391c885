/*
 * Processes the server's SMS journal through the JournalProcessor base, requesting only
 * MESSAGE_TEXT items. Before fetching, isFinished compares the server's journal maximum with the
 * value saved in ClientPreferences and reports zero created messages when it has not grown.
 * handleEntries keeps the messages in each journal page that belong to the owner and passes them
 * to submitEntries, which subclasses override. After the last page, finishFetch saves the new
 * maximum, which the next isFinished check compares against.
 */
package com.telteno.mobile.sync.backup.events;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType;
import com.telteno.mobile.backend.command.JournalEntry;
import com.telteno.mobile.backend.command.JournalResponse;
import com.telteno.mobile.sync.backup.contact.JournalProcessor;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SmsJournalTask extends JournalProcessor {

    private static final String tag = SmsJournalTask.class.getSimpleName();
    /**
     * Shared by all instances and passed to the base class as the item types to fetch.
     */
    private static final ArrayList dataTypes;

    static {
        dataTypes = new ArrayList(1);
        dataTypes.add(ItemType.MESSAGE_TEXT);
    }

    public SmsJournalTask(String pAccountId, ProgressListener pCallback, SessionWrapper pSessionWrapper) {
        super(dataTypes, pAccountId, pCallback, pSessionWrapper);
    }

    /**
     * Clearing the last entry and the maximum before fetchNext makes the fetch start again from
     * the beginning.
     */
    public void restart() {
        lastEntry = null;
        maxJournal = null;
        fetchNext();
    }

    @Override
    protected void finishFetch() {
        Logger.logDebug(tag, "All SMS journals fetched. New journal MAX: " + maxJournal);
        // Saving this value is what lets isFinished skip the next fetch when the maximum has not
        // changed; a null maximum fails when it is unboxed.
        ClientPreferences.setLastSmsJournalMax(maxJournal.longValue());
    }

    @Override
    protected boolean isFinished() {
        boolean finished = false;
        // The maximum is unboxed here, e.g. with 120 saved and a new maximum of 120, nothing is
        // fetched and onCreated(0) is reported.
        if (maxJournal <= ClientPreferences.getLastSmsJournalMax()) {
            Logger.logDebug(tag, "Journal MAX not increased (" + maxJournal + ") No need to fetch SMS journals.");
            callback.onCreated(0);
            finished = true;
        }
        return finished;
    }

    @Override
    protected final void handleEntries(JournalResponse pResponse) {
        // The 100 is only the starting capacity; pages may hold more messages.
        List messages = new ArrayList(100);
        for (JournalEntry en : (List<JournalEntry>) pResponse.getItems()) {
            SmsMessage message = en.getRelatedMessage();
            // Entries with no related message are only logged and are left out of the page.
            if (message == null) {
                Logger.logDebug(tag, "entry: " + en.type);
            } else {
                // Messages of other owners are dropped before the page is submitted.
                if (message.belongsTo(ownerId)) {
                    messages.add(message);
                }
            }

        }
        // The list is passed even when it is empty, so the next page is still requested.
        submitEntries(messages);

    }

    protected void submitEntries(List entries) {
        // Subclasses take the page's messages; this base only moves on to the next page.
        fetchNext();
    }

}
