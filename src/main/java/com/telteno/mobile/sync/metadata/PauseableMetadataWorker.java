/*
 * Pauses and resumes the application's MetadataWorker from outside: pause stops it only while a
 * run is active, and resume restarts it as a fresh run.
 */
package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.Pauseable;

/**
 * From outside handler for pausing processing of metadata content.
 */
public final class PauseableMetadataWorker implements Pauseable {

    @Override
    public final void pause() {
        final MetadataWorker worker = SyncApplication.getMetadataCache();
        if (worker.isIdle()) {
            Logger.logDebug("MetaDataWorkerPauseableImpl", "MetadataWorker already stopped.");
        } else {
            worker.stop();
        }
    }

    @Override
    public final void resume() {
        final MetadataWorker worker = SyncApplication.getMetadataCache();
        // start() does nothing while the worker is running, so stop() clears that flag first.
        worker.stop();
        worker.start();
    }
}
