/*
 * Receives a contact count and shows it in the settings activity's contactsText. Exactly one
 * contact gets the singular label.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.contact.ContactCountObserver;
import com.telteno.mobile.sync.util.Logger;

final class ContactCountListener implements ContactCountObserver {
    final AutoBackupSettingsActivity activity;
    ContactCountListener(AutoBackupSettingsActivity activity) { this.activity = activity; }

    @Override
    public final void onContactCount(int i) {
        Logger.logDebug(AutoBackupSettingsActivity.TAG, "contacts: " + i);
        String contactLabel;
        if (i == 1) {
            contactLabel = activity.getString(R.string.ONE_CONTACT_LABEL);
        } else {
            // Any other count, zero included, goes here; getString(id, i) substitutes the number,
            // so 5 gives the plural label filled with 5.
            contactLabel = String.format(activity.getString(R.string.NUMBER_OF_CONTACTS_LABEL, i));
        }
        activity.contactsText.setText(contactLabel);
    }
}
