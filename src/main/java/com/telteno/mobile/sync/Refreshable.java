/*
 * Single-method contract for objects that are asked to refresh themselves.
 */
package com.telteno.mobile.sync;

public abstract interface Refreshable {

    public abstract void refresh();
}
