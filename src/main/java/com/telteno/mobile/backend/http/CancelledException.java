/*
 * Checked exception thrown inside RequestTask.readBody when the task is cancelled mid-read; it is
 * caught there to stop copying.
 */
package com.telteno.mobile.backend.http;

final class CancelledException extends Exception {

  final RequestTask task;

  CancelledException(RequestTask requestTask) {
    task = requestTask;
  }
}
