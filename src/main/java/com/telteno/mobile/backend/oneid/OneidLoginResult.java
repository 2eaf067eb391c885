package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.TicketInfo;

import java.util.Date;

/**
 * Result of a OneID login.
 */
public final class OneidLoginResult extends TicketInfo {

    /**
     * The date is stored as given, not copied. getExpiry returns the same instance.
     */
    private final Date expiry;
    private OneidLoginResult(int expiresIn, String ticket, Date expiry) {
        super(expiresIn, ticket);
        this.expiry = expiry;
    }

    /**
     * Constructs a new login result.
     *
     * @param response Login response.
     */
    public OneidLoginResult(OneidLoginResponse response) {
        // The ticket and seconds until expiry go to TicketInfo; the absolute date is kept here.
        this(response.expiresIn, response.ticket, response.expiry);
    }

    /**
     * Gets expiry date of the token.
     *
     * @return Expiry date of the token.
     */
    public final Date getExpiry() {
        return expiry;
    }
}
