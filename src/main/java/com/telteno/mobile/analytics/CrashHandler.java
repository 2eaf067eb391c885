/*
 * Records an uncaught exception for analytics before passing it on. It logs the thread name and
 * the exception message, and stores that message in OmnitureWrapper's loginFailureReason. It then
 * tracks an app-closed-by-crash event and hands the exception to the handler given at
 * construction.
 */
package com.telteno.mobile.analytics;

import com.telteno.mobile.sync.util.Logger;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Receives the exception after it has been recorded here; it is called only when the exception
     * is non-null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        if(exception != null) {
        	
        	Logger.logWarning("OmnitureWrapper", "Uncaught exception in Thread: " + (thread != null ? thread.getName() : "NULL"), exception);
        	final String exceptionMessage = exception.getMessage();
            if(exceptionMessage != null) {
                OmnitureWrapper.loginFailureReason = exceptionMessage;
            	Logger.logError("OmnitureWrapper", "Message of the uncaught exception: " + exceptionMessage);
            }
            
            OmnitureWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_CHRASH);
            defaultHandler.uncaughtException(thread, exception);
        } else {
        	OmnitureWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_CHRASH);
        	OmnitureWrapper.loginFailureReason = "Uncaught exception";
        	Logger.logError("OmnitureWrapper", "Uncaught exception");
        }
    }
}
