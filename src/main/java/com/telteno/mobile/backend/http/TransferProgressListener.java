package com.telteno.mobile.backend.http;

/**
 * Progress listener of a transfer whose response body is written to a stream.
 */
public interface TransferProgressListener extends ProgressListener {
}
