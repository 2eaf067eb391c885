package com.telteno.mobile.sync.stream;

import java.io.IOException;

/**
 * Exception thrown when parsing of stream details fails.
 *
 */
public final class StreamParseException extends IOException {

    /**
     * Extends IOException, so callers that catch IOException also catch these rejections.
     */
    public StreamParseException(final String msg) {
		super(msg);
	}
}
