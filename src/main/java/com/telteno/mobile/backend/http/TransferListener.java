/*
 * Byte-count callback implemented by RequestTask; a total of -1 there is replaced by
 * Content-Length.
 */
package com.telteno.mobile.backend.http;

public interface TransferListener {

  void onTransferProgress(long bytesSoFar, long bytesTotal);
}
