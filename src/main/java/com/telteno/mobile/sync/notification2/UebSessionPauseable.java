/*
 * Maps Pauseable pause and resume onto the application's stopUeb and startUeb, logging each. Both
 * cast the app context to SyncApplication, which throws ClassCastException for any other context.
 */
package com.telteno.mobile.sync.notification2;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.Pauseable;

public final class UebSessionPauseable implements Pauseable {

    //----------------------------------------------------------------------------------------------
    // implementation interface Pauseable
    //----------------------------------------------------------------------------------------------

    @Override
    public final void pause() {
        Logger.logDebug("UebSessionPauseableImpl", "Pausing UEB.");
        ((SyncApplication) SyncApplication.getAppContext()).stopUeb();
    }

    @Override
    public final void resume() {
        Logger.logDebug("UebSessionPauseableImpl", "Resuming UEB.");
        ((SyncApplication) SyncApplication.getAppContext()).startUeb();
    }

}
