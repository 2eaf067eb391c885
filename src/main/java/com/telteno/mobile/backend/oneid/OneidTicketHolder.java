package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.RequestUrl;

import java.util.Date;

/**
 * OneID session URL data: the OneID host and the OneID token (held as the ticket) with its
 * expiry date.
 */
public final class OneidTicketHolder extends RequestUrl {

    private final String identifierName;
    private Date expiry;

    public OneidTicketHolder(String url, String identifierName) {
        super(url);
        this.identifierName = identifierName;
    }

    public final void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * Returns the expiry date of the OneID token, or null when unknown.
     */
    public final Date getValidTo() {
        return expiry;
    }

    /**
     * Returns the OneID token.
     */
    public final String getOneidId() {
        return getTicket();
    }

    @Override
    public final String toString() {
        return identifierName + "@" + getBaseUrl();
    }
}
