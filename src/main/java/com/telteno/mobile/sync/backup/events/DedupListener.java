package com.telteno.mobile.sync.backup.events;

/**
 * Hears from SmsDedupTask while it writes restored messages to the device.
 */
public interface DedupListener {

    void onDedupProgress(int pProgress);

    void onDedupComplete();

    void onDedupFailed(String pMessage);
}
