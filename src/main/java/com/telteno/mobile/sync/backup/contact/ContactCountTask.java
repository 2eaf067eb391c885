package com.telteno.mobile.sync.backup.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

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
    int count = 0;
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
          new String[] { ContactsContract.RawContacts._ID }, "deleted<>1", null, null);
      if (cursor != null) {
        count = cursor.getCount();
      }
    } catch (RuntimeException ex) {
      // no readable contacts provider
      Logger.logError("ContactCountTask", ex.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return count;
  }

  @Override
  protected final void onPostExecute(Integer pCount) {
    if (observer != null) {
      observer.onContactCount(pCount.intValue());
    }
  }
}
