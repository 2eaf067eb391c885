package com.telteno.mobile.error;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.command.ErrorMapper;
import com.telteno.mobile.backend.oneid.OneidBackendException;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncErrorException;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

/**
 * An error report: error class, error code and message. It travels as extras of the
 * "com.telteno.mobile.sync.ERROR_BROADCAST" intent and is rebuilt from them by the receivers.
 */
public class ErrorReporter {

    public static final String ERROR_BROADCAST = "com.telteno.mobile.sync.ERROR_BROADCAST";

    private static final String PREFIX = ErrorReporter.class.getPackage().getName() + ".";
    public static final String EXTRA_ERROR_CLASS = PREFIX + "ERROR_CLASS";
    public static final String EXTRA_ERROR_CODE = PREFIX + "ERROR_CODE";
    /** Read by OmnitureWrapper under the same name. */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_SHOW_ERROR = PREFIX + "SHOW_ERROR";
    public static final String EXTRA_FLAG = EXTRA_SHOW_ERROR;

    private final ErrorClass errorClass;
    private final ErrorCode errorCode;
    private final String message;

    /**
     * Rebuilds a report from the extras of an error intent. Missing extras give
     * ERROR_CLASS_CLIENT_SIDE_ERROR and ERROR_DEFAULT.
     */
    public ErrorReporter(Intent intent) {
        String cls = intent.getStringExtra(EXTRA_ERROR_CLASS);
        String code = intent.getStringExtra(EXTRA_ERROR_CODE);
        errorClass = cls == null ? ErrorClass.ERROR_CLASS_CLIENT_SIDE_ERROR : ErrorClass.valueOf(cls);
        errorCode = code == null ? ErrorCode.ERROR_DEFAULT : ErrorCode.valueOf(code);
        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        message = msg == null ? "" : msg;
    }

    public final ErrorClass getErrorClass() {
        return errorClass;
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Writes this report into the extras of the given intent.
     */
    public final void addToIntent(Intent intent) {
        intent.putExtra(EXTRA_ERROR_CLASS, errorClass.name());
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.name());
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_SHOW_ERROR, true);
    }

    /**
     * Builds the error intent for the given class and cause (the cause may be null).
     */
    protected static Intent buildIntent(ErrorClass errorClass, IOException cause) {
        Intent intent = new Intent(ERROR_BROADCAST);
        intent.putExtra(EXTRA_ERROR_CLASS, errorClass.name());
        intent.putExtra(EXTRA_ERROR_CODE, classify(cause).name());
        intent.putExtra(EXTRA_ERROR_MESSAGE, cause == null || cause.getMessage() == null ? "" : cause.getMessage());
        intent.putExtra(EXTRA_SHOW_ERROR, true);
        return intent;
    }

    /**
     * Maps an exception to the client error code.
     */
    public static ErrorCode classify(IOException cause) {
        if (cause == null) {
            return ErrorCode.ERROR_DEFAULT;
        } else if (cause instanceof SyncErrorException) {
            return SyncErrorException.toErrorCode((SyncErrorException) cause);
        } else if (cause instanceof OneidBackendException) {
            return OneidBackendException.toErrorCode((OneidBackendException) cause);
        } else if (cause instanceof ErrorMapper) {
            return ErrorMapper.mapError((ErrorMapper) cause);
        } else if (cause instanceof UnknownHostException) {
            return ErrorCode.ERROR_SERVER_NOT_FOUND;
        } else if (cause instanceof InterruptedIOException) {
            return ErrorCode.ERROR_REQUEST_TIMEOUT;
        } else if (String.valueOf(cause.getMessage()).startsWith("HTTP/1.1 503")) {
            return ErrorCode.ERROR_SERVICE_NOT_AVAILABLE;
        }
        return ErrorCode.ERROR_NETWORK_IO_ERROR;
    }

    /**
     * Broadcasts an error report to the application's error receivers.
     */
    public static void report(ErrorClass errorClass, IOException cause) {
        Logger.logDebug("ErrorReporter", "report " + errorClass.name() + ": " + cause);
        Context context = SyncApplication.getAppContext();
        if (context != null) {
            context.sendBroadcast(buildIntent(errorClass, cause));
        }
    }

    public static void reportError(ErrorClass errorClass, IOException cause) {
        report(errorClass, cause);
    }
}
