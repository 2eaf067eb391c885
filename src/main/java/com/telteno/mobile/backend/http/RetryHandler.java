/*
 * Tells the shared HttpClient whether to resend a request after an IOException. Interrupted I/O,
 * such as socket timeouts, is never resent, and the count caps how often other errors are.
 */
package com.telteno.mobile.backend.http;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

import com.telteno.mobile.sync.util.Logger;

final class RetryHandler implements HttpRequestRetryHandler {

  final HttpClientManager owner;

  RetryHandler(HttpClientManager manager) {
    owner = manager;
  }

  public final boolean retryRequest(final IOException exception, 
      final int retryCount, final HttpContext context) {
    boolean shouldRetry = false;
    Logger.logWarning("HttpContext", "retryRequest: " + exception + ", count: " + retryCount);
    // Counts 1 to 3 may retry; 4 or more always return false, as does a null exception.
    if (retryCount > 3) {
      Logger.logError("HttpContext", 
          "retryRequest, too many retries: " + exception + ", count: " + retryCount);
    } else if (exception != null) {
      if (exception instanceof InterruptedIOException) {
        Logger.logDebug("HttpContext", "retryRequest: " + exception + ", do not retry");
      } else {
        shouldRetry = true;
      }     
    }
    return shouldRetry;
  }
}
