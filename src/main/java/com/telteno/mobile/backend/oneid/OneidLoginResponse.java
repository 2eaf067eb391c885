package com.telteno.mobile.backend.oneid;

import java.util.Date;

/**
 * Token and expiry read from the Set-Cookie header of a OneID relogin response.
 */
public final class OneidLoginResponse {

    /** Seconds until the token expires. */
    final int expiresIn;
    final String ticket;
    final Date expiry;

    public OneidLoginResponse(int expiresIn, String ticket, Date expiry) {
        this.expiresIn = expiresIn;
        this.ticket = ticket;
        this.expiry = expiry;
    }
}
