package com.telteno.mobile.sync.backup.events;

/**
 * Receives the number of messages on the device.
 */
public interface MessageCountObserver {

    void onMessageCount(int pCount);
}
