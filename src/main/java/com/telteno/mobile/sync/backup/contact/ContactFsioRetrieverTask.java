package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

/**
 * Task that retrieves contact journals from the service
 *
 */
public final class ContactFsioRetrieverTask extends ContactBackupTask
{
    public ContactFsioRetrieverTask(String modifier, ProgressListener listener, SessionWrapper session)
    {
        super(modifier, listener, session);
    }

    /**
     * Clearing both values makes the next proceed run without a current journal or a known max.
     */
    public final void reset()
    {
        lastEntry = null;
        maxJournal = null;
        fetchNext();
    }

    /**
     * Store the new journal max after all journals are fetched
     */
    @Override
    protected final void finishFetch()
    {
        Logger.logDebug("ContactFsioRetrieverTask", "All contact journals fetched. New journal MAX: " + maxJournal);
        // maxJournal must be non-null here, or longValue throws.
        ClientPreferences.setLastContactJournalMax(maxJournal.longValue());
    }

    /**
     * Decides whether fetching the journals can be skipped
     * @return true if the journal max has not increased since the last run
     */
    @Override
    protected final boolean isFinished()
    {
        boolean result = false;

        // maxJournal must be set before this check. When it is not above the value read from
        // ClientPreferences, the callback reports 0 created.
        if (maxJournal.longValue() <= ClientPreferences.getLastContactJournalMax())
        {
            Logger.logDebug("ContactFsioRetrieverTask", "Journal MAX not increased (" + maxJournal + ") No need to fetch contact journals.");
            callback.onCreated(0);
            result = true;
        }


        return result;
    }

    /**
     * Continues the task with the next page
     */
    @Override
    protected final void uploadContacts(List keys)
    {
        fetchNext();
    }
}
