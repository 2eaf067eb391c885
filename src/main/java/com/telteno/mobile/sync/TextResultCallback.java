/*
 * Receives a dialog's string result; the checkbox dialog passes an empty string.
 */
package com.telteno.mobile.sync;

public abstract interface TextResultCallback {

    public abstract void onTextEntered(String s);
}
