/*
 * Counts the address book's raw contacts in the background and passes the number to an optional
 * observer.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.telteno.mobile.sync.backup.RowCounter;
import com.telteno.mobile.sync.util.BackgroundTask;

/**
 * Counts the contacts (raw contacts not deleted) that a backup would read.
 */
public final class ContactCountTask extends BackgroundTask<Void, Void, Integer> {

  private final Context context;
  private final ContactCountObserver observer;

  public ContactCountTask(Context pContext, ContactCountObserver pObserver) {
    context = pContext;
    observer = pObserver;
  }

  @Override
  protected final Integer doInBackground(Void... pParams) {
    // The selection skips raw contacts flagged deleted; RowCounter returns 0 when the provider
    // can't be read, so a failure reaches the observer as 0.
    return RowCounter.count(context, ContactsContract.RawContacts.CONTENT_URI, "deleted<>1", "ContactCountTask");
  }

  @Override
  protected final void onPostExecute(Integer pCount) {
    if (observer != null) {
      observer.onContactCount(pCount.intValue());
    }
  }
}
