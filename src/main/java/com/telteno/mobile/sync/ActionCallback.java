/*
 * Declares one callback method, onAction, taking no arguments and returning nothing.
 */
package com.telteno.mobile.sync;

public interface ActionCallback {
    void onAction();
}
