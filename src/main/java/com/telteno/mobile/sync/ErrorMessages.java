/*
 * Turns I/O exceptions and backend error codes into user-facing strings from the app's resources.
 * I/O errors are sorted by exception type and storage state. Error codes pass through one switch,
 * which returns a mapped message or the caller's default. A null error code and an unrecognized
 * I/O exception both fall back to the no-network-connection text. isQuotaExceeded tests code 125,
 * the same code that maps to the quota message.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.NoSpaceLeftException;
import com.telteno.mobile.sync.util.StorageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Contains mapping between backend error code and an error message which has to be shown to user
 */
public final class ErrorMessages {

    /**
     * Returns error message which corresponds to specified error
     *
     * @param e error
     * @return An error message
     */
    public static String getIoErrorMessage(Context context, IOException e) {

        String errorMessage;
        // A missing file on unmounted storage is reported as unavailable media. On mounted storage
        // it is reported as nonexistent, unless the exception's message already equals the
        // not-enough-space text, which is then passed through as is.
        if (e instanceof FileNotFoundException) {
            if (StorageUtils.isExternalStorageMounted()) {
                if (context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE).equals(e.getMessage())){
                    errorMessage = e.getMessage();
                } else {
                    errorMessage = context.getString(R.string.ERROR_FILE_DOES_NOT_EXIST);
                }
            } else {
                errorMessage = context.getString(R.string.ERROR_MEDIA_NOT_AVAILABLE);
            }
        } else if (e instanceof NoSpaceLeftException){
            errorMessage = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
        }else if (e instanceof UnsupportedEncodingException){
            errorMessage = context.getString(R.string.ERROR_UNSUPPORTED_FILE);
        }else {
            // Any other IOException is reported as a lost network connection.
            errorMessage = context.getString(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
        }
        return errorMessage;
    }

    public static String getResultErrorMessage(Context context, ErrorCode errorCode) {
        final String errorMessage;
        // A null errorCode gets the network text instead of a code lookup.
        if (errorCode != null) {
            final int code = errorCode.getCode();
            errorMessage = getErrorCodeMessage(context, code);
        } else {
            errorMessage = context.getString(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
        }
        return errorMessage;
    }

    public static String getErrorCodeMessage(Context context, int code) {
        // Codes the switch doesn't know fall back to the bad-server-response text.
        return getErrorCodeMessageOrDefault(context, code, context.getString(R.string.ERROR_BAD_SERVER_RESPONSE));
    }

    public static String getErrorCodeMessageOrDefault(Context context, int code, String defaultValue) {
        // Unmatched codes leave defaultValue unchanged, so a caller passing null can tell that no
        // specific message exists. Codes 110 and 128 share the access-denied text. For example,
        // 111 returns the already-exists text and 200 returns defaultValue.
        switch (code) {
            case 125: {
                defaultValue = context.getString(R.string.ERROR_QUOTA_EXCEEDED_LABEL);
                break;
            }
            case 126: {
                defaultValue = context.getString(R.string.ERROR_MALWARE_SCANNING_INCOMPLETE);
                break;
            }
            case 127: {
                defaultValue = context.getString(R.string.ERROR_MALICIOUS_FILE);
                break;
            }
            case 139: {
                defaultValue = context.getString(R.string.ERROR_DRM_SHARE_FAILED);
                break;
            }
            case 110:
            case 128:
                defaultValue = context.getString(R.string.ERROR_ACCESS_DENIED);
                break;
            case 111: {
                defaultValue = context.getString(R.string.ERROR_ALREADY_EXISTS);
                break;
            }
            case 157: {
                defaultValue = context.getString(R.string.ERROR_SHARE_FAILED_ADMIN_RULES);
                break;
            }
        }
        return defaultValue;
    }

    public static boolean isQuotaExceeded(ErrorCode errorCode) {
        // A null errorCode counts as not exceeded.
        return errorCode != null && errorCode.getCode() == 125;
    }

}
