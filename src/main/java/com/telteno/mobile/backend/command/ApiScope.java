/*
 * Backend API scopes; getValue gives the integer index that RequestUrl.getUrlPart takes, as in
 * TokenRequest.
 */
package com.telteno.mobile.backend.command;

public enum ApiScope {
    ADMIN(0), 
    CONTENT(1), 
    DATA(2), 
    TICKET(3);

    private final int value;

    private ApiScope(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
