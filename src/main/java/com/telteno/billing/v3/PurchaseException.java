/*
 * Wraps a numeric reason code and a message in an ErrorInfo so callers can branch on
 * getError().code; the same message becomes the exception message, with an optional cause.
 */
package com.telteno.billing.v3;

/**
 * Exception representing a purchase service error
 */
public final class PurchaseException extends Exception {
	ErrorInfo error;

    private PurchaseException(ErrorInfo errorInfo) {
        this(errorInfo, null);
    }

    public PurchaseException(int reason, String message) {
        this(new ErrorInfo(reason, message));
    }
    
    private PurchaseException(ErrorInfo errorInfo, Exception ex) {
        super(errorInfo.message, ex);
        error = errorInfo;
    }

    public PurchaseException(int reason, String message, Exception ex) {
        this(new ErrorInfo(reason, message), ex);
    }

	public final ErrorInfo getError() {
		return error;
	}
}
