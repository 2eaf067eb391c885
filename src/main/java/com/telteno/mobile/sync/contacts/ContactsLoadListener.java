/*
 * Callback a ContactsLoader makes after a device-list load succeeds or fails.
 */
package com.telteno.mobile.sync.contacts;

public interface ContactsLoadListener {
    void onContactsChanged();
}
