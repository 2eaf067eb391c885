package com.telteno.mobile.sync.backup.contact;

/**
 * Stores contacts that the server has accepted.
 */
public final class ContactStore {

  public static void save(Contact pContact) {
    ContactDbManager.markBackedUp(pContact);
  }
}
