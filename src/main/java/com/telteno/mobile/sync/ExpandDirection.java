/*
 * Selects whether ExpandAnimation grows a view's height or shrinks it.
 */
package com.telteno.mobile.sync;

public enum ExpandDirection {
    OPEN,
    CLOSE
}
