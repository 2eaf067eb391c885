/*
 * Carries a backend ErrorCode inside an exception and maps its numeric code to the app-wide error
 * enum in com.telteno.mobile.error. The exception message comes from the code's message, so the
 * context must be non-null when the exception is built.
 */
package com.telteno.mobile.backend.command;

import android.util.Log;

import com.telteno.mobile.backend.http.BackendException;

/**
 * Exception thrown when the web service reports an error.
 */
public final class ErrorMapper extends BackendException {

    private final ErrorCode context;

    /**
     * Creates an instance of {@code Exception}.
     *
     * @param context never {@code null}.
     */
    public ErrorMapper(final ErrorCode context) {
        super(context.getMessage());
        this.context = context;
    }

    /**
     * Returns context for exception.
     */
    public final ErrorCode getContext() {
        return context;
    }

    public static com.telteno.mobile.error.ErrorCode mapError(ErrorMapper exception)
    {
        // Code 104 maps to a fatal authentication error only when the reason is empty or is the
        // expired-token reason, compared without case. Any other 104 reason breaks out and ends as
        // a token/ticket mismatch. Codes 109, 119 and 128 also give the mismatch, 145 gives a
        // system time error, and every other code gives the default error.
        switch (exception.getContext().getCode()) {
            case 104:
                // The reason must be non-null, or length() throws.
                final String message = exception.getContext().getReason();
                if (message.length() == 0 || message.equalsIgnoreCase("auth_invalid.oneid_token_expired")) {
                    Log.d("FsioBackendException", "Error reason was:" + message + " - so mapping to ERROR_FATAL_AUTHENTICATION_ERROR");
                    return com.telteno.mobile.error.ErrorCode.ERROR_FATAL_AUTHENTICATION_ERROR;
                }
                break;
            case 109:
                return com.telteno.mobile.error.ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING;
            case 119:
                return com.telteno.mobile.error.ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING;
            case 128:
                return com.telteno.mobile.error.ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING;
            case 145:
                return com.telteno.mobile.error.ErrorCode.ERROR_SYSTEM_TIME;
            default:
                return com.telteno.mobile.error.ErrorCode.ERROR_DEFAULT;
        }
        // Reached only by code 104 with some other reason.
        return com.telteno.mobile.error.ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING;
    }
}
