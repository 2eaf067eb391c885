/*
 * Receives the outcome of one request: the response after its body was copied, or an IOException.
 */
package com.telteno.mobile.backend.http;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseListener {

  void onFailure(IOException exception);

  void onResponse(HttpResponse response);
}
