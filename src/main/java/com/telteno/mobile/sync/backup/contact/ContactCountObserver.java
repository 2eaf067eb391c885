package com.telteno.mobile.sync.backup.contact;

/**
 * Receives the number of contacts on the device.
 */
public interface ContactCountObserver {

  void onContactCount(int pCount);

}
