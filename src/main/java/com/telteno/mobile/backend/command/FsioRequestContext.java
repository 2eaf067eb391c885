package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.RequestUrl;

/**
 * FSE.IO specific request context data
 */
public final class FsioRequestContext extends RequestUrl 
{
    
    /**
     * Sent as the X-DAC header on every request by addCommonHeaders.
     */
    private final String dacId;
    /**
     * Set to false in the constructor and final, so isPersistent always returns false.
     */
    private final boolean persistent;
    
    /**
     * Null until setPayload is called.
     */
    private String payload;
    private boolean ready;
    
    private String token;
    private boolean authorized;
    
    public FsioRequestContext(final String baseUrl, final String dacId) 
    {
        super(baseUrl);
        this.dacId = dacId;
        persistent = false;
        payload = null;
        ready = false;
    }
    
    public final String getDacId() 
    {
        return dacId;
    }
    
    public final boolean isPersistent()
    {
        return persistent;
    }

    public final String getPayload()
    {
        return payload;
    }

    public final void setPayload(final String payload)
    {
        this.payload = payload;
    }

    public final boolean isReady()
    {
        return ready;
    }

    /**
     * Makes TicketProvider use the bearer token request. shutdown resets it.
     */
    public final void markReady()
    {
        ready = true;
    }

    /**
     * Stops token refreshes: tickets are then requested with a full login.
     */
    public final void shutdown()
    {
        ready = false;
    }

    /**
     * Returns the FSIO user id (u_uuid) of the last ticket, or null before the first login.
     */
    public final String getUserId()
    {
        return payload;
    }
 
    public final String getToken() 
    {
        return token;
    }
    
    public final boolean isAuthorized()
    {
        return authorized;
    }
    
}
