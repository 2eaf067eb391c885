/*
 * Receives message text, as CharSequence or String, and resets.
 */
package com.telteno.mobile.sync;

public abstract interface MessageCallback {

    public abstract void reset();

    public abstract void setMessage(CharSequence charsequence);

    public abstract void setMessageText(String s);
}
