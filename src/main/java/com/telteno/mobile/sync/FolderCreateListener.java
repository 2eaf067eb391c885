/*
 * Takes a folder path entered in a text prompt and sends a request to create that folder to the
 * backend session, with a FolderCreatedCallback that logs the outcome.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.metadata.CreateFolderBatch;
import com.telteno.mobile.backend.metadata.CreateFolderOperation;
import com.telteno.mobile.sync.util.Logger;

final class FolderCreateListener implements TextResultCallback
{
    final MainActivity activity;

    FolderCreateListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTextEntered(final String folder)
    {
        // Only paths starting with a slash are sent: "/Photos" becomes a request, while "Photos"
        // is logged as an error and dropped.
        if (folder.startsWith("/"))
        {
            Logger.logDebug("MainActivity", "about to create folder: " + folder);

            CreateFolderOperation operation = new CreateFolderOperation(folder);
            CreateFolderBatch batch = new CreateFolderBatch(operation);

            ((SyncApplication) activity.getApplication()).getBackendSession().sendRequest(batch, new FolderCreatedCallback(this));
        }
        else
        {
            Logger.logError("MainActivity", "not a valid folder prefix");
        }

    }
}
