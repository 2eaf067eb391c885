/*
 * Handles uncaught exceptions by logging the thread name, the exception and its message, appending
 * a timestamped stack trace to a crash log file in the configured directory, and then passing the
 * exception to the handler given at construction. A null throwable only logs a generic error and
 * is not passed on.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private final String logDirectory;

    public CrashLogHandler(String string, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        defaultHandler = uncaughtExceptionHandler;
        logDirectory = string;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        if (throwable != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Uncaught exception in Thread: ");
            // A null thread is logged as NULL, so building the message cannot fail on it.
            String name = thread != null ? thread.getName() : "NULL";
            Logger.logException("SyncApplication", stringBuilder.append(name).toString(), throwable);
            String msg = throwable.getMessage();
            if (msg != null) {
                Logger.logError("SyncApplication", "Message of the uncaught exception: " + msg);
            }
            // Creates any missing directories so the writer can open the log file.
            new File(logDirectory).mkdirs();
            String str = String.format("%s/MobileCANCrash.log", logDirectory);
            try {
                // Append mode keeps earlier crashes in the same file, each one framed by dashed
                // lines.
                FileWriter fileWriter = new FileWriter(str, true);
                PrintWriter printWriter = new PrintWriter(fileWriter);
                printWriter.println("---------------------");
                printWriter.println(new Date().toString());
                throwable.printStackTrace(printWriter);
                printWriter.println("---------------------");
                printWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            Logger.logError("SyncApplication", "Uncaught exception");
        }
    }
}
