/*
 * Receives error broadcasts for the identity-provider query screen and passes them to
 * ConnectionLostActivity.handleError. Login-failed and connection-established errors go through
 * unchanged; every other error class is replaced by a login-failed error, so handleError only ever
 * gets those two classes from here.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorInfo;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.Logger;

final class IdPErrorReceiver extends BroadcastReceiver {

    final IdPQueryActivity activity;

    IdPErrorReceiver(IdPQueryActivity theActivity) {
        super();
        activity = theActivity;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Only this action is handled; any other is logged and ignored.
        if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
            ErrorReporter error = new ErrorReporter(intent);
            ErrorClass ec = error.getErrorClass();

            switch (ec) {
                case ERROR_CLASS_LOGIN_FAILED:
                case ERROR_CLASS_CONNECTION_ESTABLISHED:
                    break;
                default:
                    Logger.logDebug("IdPQueryActivity", "Got error "
                            + ec.name() + ", will handle this as "
                            + ErrorClass.ERROR_CLASS_LOGIN_FAILED.name());
                    // The replacement always wraps a SyncErrorException of type NO_NETWORK,
                    // whatever the original class was; the original error is dropped and only its
                    // class name reaches the log.
                    error = new ErrorInfo(
                            ErrorInfo.create(
                            ErrorClass.ERROR_CLASS_LOGIN_FAILED,
                            new SyncErrorException("Login failed at IdP query."
                                    , SyncErrorType.NO_NETWORK)));
                    break;
            }

            ConnectionLostActivity.handleError(error, activity);
        } else {
            Logger.logDebug("IdPQueryActivity", "Unhandled broadcast: "
                    + action);
        }
    }
}
