/*
 * Receives the kinds of change that PostRequestTask reports from notifications.
 */
package com.telteno.mobile.sync.notification2;

public interface UebCallback {


    void onFilesChanged();

    void onMetadataChanged();

    void onAccountChanged();

}
