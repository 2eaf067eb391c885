/*
 * Wraps a OneID backend failure together with the OneidError that caused it, and translates that
 * error into the app-wide ErrorCode through the static toErrorCode. Callers build it with a
 * message and an error, and the mapping reads the stored error field directly.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Exception for OneID backend failures.
 */
public final class OneidBackendException extends BackendException {

		final OneidError oneidError;
		
	public OneidBackendException(String message, OneidError oneidError) {
		super(message);
		this.oneidError = oneidError;
		Logger.logVerbose("OneidBackendException", "OneidBackendException");
	}

	/**
	 * Returns the OneID error of this exception.
	 *
	 * @return OneidError OneID Error.
	 */
	public final OneidError getOneidError() {
		Logger.logVerbose("OneidBackendException", "getOneidError");
		return oneidError;
	}

	public static ErrorCode toErrorCode(OneidBackendException backendException) {
		
		Assert.assertNotNull(backendException);
		ErrorCode errorCode = ErrorCode.ERROR_DEFAULT;

		// The stored error must be non-null, because switching on a null enum reference throws
		// NullPointerException.
		switch (backendException.oneidError) {

			case NO_LOGIN_OPTIONS_FROM_IDP_QUERY:
				errorCode = ErrorCode.ERROR_NO_LOGIN_OPTIONS_FROM_IDP_QUERY;
				break;

			case NO_UUID_FROM_USERS_QUERY:
				errorCode = ErrorCode.ERROR_NO_UUID_FROM_USERS_QUERY;
				break;

			case AUTHENTICATION_FAILED:
				errorCode = ErrorCode.ERROR_AUTHENTICATION_FAILED;
				break;

			case NOT_AUTHORIZED:
				errorCode = ErrorCode.ERROR_NOT_AUTHORIZED;
				break;

			// Any OneidError without its own case maps to ERROR_DEFAULT, which is also the value
			// errorCode starts with.
			default:
				errorCode= ErrorCode.ERROR_DEFAULT;
				break;
		}

		return errorCode;
	}
}
