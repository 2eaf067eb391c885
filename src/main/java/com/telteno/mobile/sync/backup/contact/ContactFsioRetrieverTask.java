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
        currentJournalId = null;
        journalMax = null;
        proceed();
    }

    /**
     * Store the new journal max after all journals are fetched
     */
    @Override
    protected final void onJournalsFetched()
    {
        Logger.logDebug("ContactFsioRetrieverTask", "All contact journals fetched. New journal MAX: " + journalMax);
        // journalMax must be non-null here, or longValue throws.
        ClientPreferences.setLastContactJournalMax(journalMax.longValue());
    }

    /**
     * Decides whether fetching the journals can be skipped
     * @return true if the journal max has not increased since the last run
     */
    @Override
    protected final boolean isUpToDate()
    {
        boolean result = false;

        // journalMax must be set before this check. When it is not above the value read from
        // ClientPreferences, the key handler is marked unchanged and the callback reports 0
        // created.
        if (journalMax.longValue() <= ClientPreferences.getLastSmsJournalMax())
        {
            keyHandler.setChanged(false);
            Logger.logDebug("ContactFsioRetrieverTask", "Journal MAX not increased (" + journalMax + ") No need to fetch contact journals.");
            callback.onCreated(0);
            result = true;
        }
        else
        {
            keyHandler.setChanged(true);
        }


        return result;
    }

    /**
     * Passes the fetched keys on and continues the task
     */
    @Override
    protected final void uploadContacts(List keys)
    {
        // Keys are handed on before proceed, so the next step already sees them.
        keyHandler.addKeys(keys);
        proceed();
    }
}
