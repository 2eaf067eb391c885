/*
 * Receives the backend's answer to a folder creation request and logs success or failure.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.Logger;

final class FolderCreatedCallback implements RequestListener
{
    final FolderCreateListener owner;

    FolderCreatedCallback(FolderCreateListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRequestComplete(BackendRequest request)
    {
        // Only request.isSuccessful decides the outcome; a failure is logged and nothing else
        // follows here.
        if (request.isSuccessful())
        {
            Logger.logDebug("MainActivity", "folder created successfully");
        }
        else
        {
            Logger.logError("MainActivity", "folder creation failed");
        }
    }
}
