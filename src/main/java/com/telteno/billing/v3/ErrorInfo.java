package com.telteno.billing.v3;

/**
 * Result of a billing or purchase server operation: code 0 is success, any other code a failure.
 */
public final class ErrorInfo {
	public final int code;
	public final String message;

	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final boolean isSuccess() {
		return code == 0;
	}

	public final boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public final String toString() {
		return "ErrorInfo: " + code + " " + message;
	}
}
