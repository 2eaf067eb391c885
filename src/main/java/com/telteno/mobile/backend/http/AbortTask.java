/*
 * Runnable that calls abort on one HTTP request; RequestTask.abort starts it on a new thread, so
 * the abort call runs off the caller's thread.
 */
package com.telteno.mobile.backend.http;

import org.apache.http.client.methods.HttpUriRequest;

final class AbortTask implements Runnable {

  final RequestTask task;
  final HttpUriRequest request;

  AbortTask(RequestTask requestTask, HttpUriRequest requestToAbort) {
    task = requestTask;
    request = requestToAbort;
  }

  @Override
  public final void run() {
    request.abort();
  }
}
