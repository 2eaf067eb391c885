package com.telteno.mobile.sync.stream;

/**
 * Streaming type enumerator.
 *
 */
public enum StreamType {

    /**
     * Progressive http streaming.
     */
    PROGRESSIVE,
    /**
     * Live https streaming.
     */
    LIVE;
}
