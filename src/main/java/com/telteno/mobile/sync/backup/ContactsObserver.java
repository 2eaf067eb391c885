/*
 * Watches the contacts content for changes and, while enabled, starts a contact fetch whose
 * callback decides whether a backup is pending. At most one fetch runs at a time, because the task
 * field stays set until ContactsCallback clears it on completion or error.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.contact.ContactFetcherTask;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

/**
 * Listens to content changes in contacts.
 * <p/>
 * Fetches the contact content on every change while the backup is enabled.
 */
public class ContactsObserver extends BackupContentObserver {

  private static final String TAG = ContactsObserver.class.getName();

  /**
   * Holds the hash list from the last fetch that differed; ContactsCallback compares it with each
   * new result and replaces it.
   */
  List contacts;
  ContactFetcherTask syncTask;

  public ContactsObserver(Context context) {
    super(ItemType2.CONTACTS, context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.database.ContentObserver#onChange(boolean)
   */
  @Override
  public void onChange(boolean selfChange) {

    Logger.logDebug(TAG, "onChange:" + selfChange);

    // Changes that arrive while a fetch is running are dropped, not queued.
    if (isEnabled() && syncTask == null) {
      syncTask = new ContactFetcherTask(ClientPreferences.getDeviceId(), false, new ContactsCallback(this));
      syncTask.execute((Void) null);
    }
  }

  @Override
  public final void register() {

    Logger.logDebug(TAG, "start");

    // Registered with notifyForDescendants false, so only changes reported for this exact URI
    // trigger onChange.
    context.getContentResolver().registerContentObserver(getUri(), false, this);
  }

}
