package com.telteno.mobile.backend.oneid;

/**
 * OneID failures, mapped to client error codes by OneidBackendException.toErrorCode.
 */
public enum OneidError {
    AUTHENTICATION_FAILED,
    NOT_AUTHORIZED,
    NO_LOGIN_OPTIONS_FROM_IDP_QUERY,
    NO_UUID_FROM_USERS_QUERY
}
