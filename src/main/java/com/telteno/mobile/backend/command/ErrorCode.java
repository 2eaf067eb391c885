package com.telteno.mobile.backend.command;

/**
 * Error record parsed from an FSIO error body:
 * {"code": int, "detail": "", "message": "", "status": "", "error": ""}.
 */
public final class ErrorCode {

    private final int code;
    private final String detail;
    private final String message;
    private final String status;
    private final String error;

    public ErrorCode(final int code, final String detail, final String message, final String status,
            final String error) {
        this.code = code;
        this.detail = detail;
        this.message = message;
        this.status = status;
        this.error = error;
    }

    public final int getCode() {
        return code;
    }

    public final int getErrorCode() {
        return code;
    }

    /**
     * The error reason, e.g. "auth_invalid.oneid_token_expired": the "error" field, else "detail".
     */
    public final String getReason() {
        return error.length() > 0 ? error : detail;
    }

    public final String getDescription() {
        return detail;
    }

    public final String getMessage() {
        return message.length() > 0 ? message : "FSIO error " + code + " " + status;
    }
}
