package com.telteno.mobile.backend.http;

/**
 * The session state indicates the phase during which the session exists.
 */
public enum SessionState {
    LOGIN,
    REFRESH,
    ONEID_RELOGIN;
}
