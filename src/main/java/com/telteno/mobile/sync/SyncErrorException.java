/*
 * IOException that carries a SyncErrorType along with its message; the static toErrorCode maps
 * that type to an application ErrorCode.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.error.ErrorCode;

import java.io.IOException;

public final class SyncErrorException extends IOException {
    final SyncErrorType errorType;

    public SyncErrorException(String string, SyncErrorType type) {
        super(string);
        errorType = type;
    }

    public final SyncErrorType getErrorType() {
        return errorType;
    }

    public static ErrorCode toErrorCode(SyncErrorException syncErrorException) {
        ErrorCode result;
        // NO_WIFI and NO_NETWORK both map to the network I/O error,
        // DEVICE_NAME_LIST_REQUEST_FAILED has no case and gets ERROR_DEFAULT, and a null error
        // type makes this switch throw NullPointerException.
        switch (syncErrorException.errorType) {
            case OUT_OF_DISK_SPACE: {
                result = ErrorCode.ERROR_DEVICE_OUT_OF_DISK_SPACE;
                break;
            }
            case INVALID_USER: {
                result = ErrorCode.ERROR_INVALID_USER;
                break;
            }
            case ACCESS_DENIED: {
                result = ErrorCode.ERROR_ACCESS_DENIED;
                break;
            }
            case NO_WIFI:
            case NO_NETWORK: {
                result = ErrorCode.ERROR_NETWORK_IO_ERROR;
                break;
            }
            case JOURNAL_UPDATE_FAILED: {
                result = ErrorCode.ERROR_JOURNAL_UPDATE_FAILED;
                break;
            }
            default: {
                result = ErrorCode.ERROR_DEFAULT;
            }
        }
        return result;
    }
}
