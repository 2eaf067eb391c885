package com.telteno.mobile.sync;

/**
 * Helper interface to allow setting the view position offset.
 */
public interface PositionCallback {
    /**
     * Sets view offset position.
     */
    void setPosition(int p);
}
