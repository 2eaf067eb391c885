/*
 * Runs one HTTP request as a background task and copies the response body into the caller's output
 * stream. HttpClientManager.execute starts the task, doInBackground runs sendRequest on the
 * worker, and sendRequest stores either the response or the failure in fields. It then returns the
 * request, so onPostExecute can drop the matching ongoingRequests entry and call the listener.
 * abort sets a cancel flag and aborts the live request on a separate thread. Progress goes from
 * onTransferProgress through publishProgress to onProgressUpdate, where an unknown total falls
 * back to the Content-Length header.
 */
package com.telteno.mobile.backend.http;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.NetworkRestriction;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;

final class RequestTask extends BackgroundTask implements TransferListener {

  /**
   * Request in flight: set by sendRequest on the worker and cleared by onPostExecute or abort, so
   * abort only reaches a request that has started and not finished.
   */
  private HttpUriRequest request;
  private HttpResponse response;
  private IOException failure;
  final HttpClientManager owner;
  /**
   * Set by abort alongside cancel(false); errors caused by the abort are then not stored, and
   * onPostExecute skips the listener.
   */
  private boolean cancelled = false;
  /**
   * Stays -1 until a parsable Content-Length header arrives; it serves as the fallback total in
   * onProgressUpdate.
   */
  private long contentLength = -1;
  private String contentEncoding = null;
  private final ResponseListener listener;
  private final OutputStream output;
  private final ProgressListener progressCallback;

  RequestTask(HttpClientManager httpContext, ResponseListener responseListener, 
      OutputStream outputStream, ProgressListener callback, byte flag) {
    this(httpContext, responseListener, outputStream, callback);
  }

  @Override
  protected final Object doInBackground(Object[] params) {   
    return sendRequest((HttpUriRequest[])params);
  }
  
  @Override
  protected final void onPostExecute(Object objRequest) {
    HttpUriRequest uriRequest = (HttpUriRequest)objRequest;
    Logger.logVerbose("HttpContext", "onPostExecute");
    request = null;
    // isCancelled covers cancellation through the base task; the cancelled flag covers abort.
    if (isCancelled() || cancelled) {
       Logger.logError("HttpContext", "onPostExecute called when request was cancelled");
    } else {
      // uriRequest is the key sendRequest returned; the assertion requires that the map still
      // points at this task.
      Assert.assertEquals(this, owner.ongoingRequests.get(uriRequest));
      owner.ongoingRequests.remove(uriRequest);
      // Exactly one callback runs. A request sent after shutdown cleared the client fails.
      if (response != null) {
        listener.onResponse(response);
      } else {
        listener.onFailure(failure != null ? failure : new IOException("no response"));
      }
    }
  }
  
  @Override
  protected final void onProgressUpdate(Object[] progress) {
    Long[] objProgress = (Long[])progress;
    if (!isCancelled()) {
      long transferredNow = objProgress[0];
      long total = objProgress[1];
      long transferCount = total;
      // A total of -1 means unknown, so the header length is used instead: onTransferProgress(500,
      // -1) with Content-Length 2000 reports onProgress(500, 2000).
      if (total == -1) {
        transferCount = contentLength;
      }
      progressCallback.onProgress(transferredNow, transferCount);
    }
  }

  private RequestTask(HttpClientManager owner, ResponseListener listener, OutputStream output, 
      ProgressListener progressCallback) {
    super();
    this.owner = owner;
    this.listener = listener;
    this.output = output;
    this.progressCallback = progressCallback;
  }

  public final void abort() {
    Logger.logVerbose("HttpContext", "cancel: false");
    cancel(false);
    cancelled = true;

    // Reads the field once, because sendRequest on the worker thread also writes it.
    HttpUriRequest requestToAbort = request;
    if (requestToAbort != null) {
      RequestLine requestLine = requestToAbort.getRequestLine();
      if (requestLine == null) {
        Logger.logVerbose("HttpContext", 
            "ABORT REQUEST: " + requestToAbort.getClass().getName() + ", no request line.");
      } else {
        Logger.logVerbose("HttpContext", 
            "ABORT REQUEST: " + requestToAbort.getClass().getName() + 
            ", request line: " + maskSecrets(requestLine.toString()));
      }

      new Thread(new AbortTask(this, requestToAbort)).start();
      if (request == null) {
        Logger.logWarning("HttpContext", "mRequest was set to null while aborting");
      }
      request = null;
    }
  }

  @Override
  public final void onTransferProgress(long transferredBytes, long totalBytes) {
    if (!isCancelled()) {
      publishProgress(new Long[]{transferredBytes, totalBytes});
    }
  }

  /**
   * Replaces each certificate, ticket, auth, code, authorizationCode or password pair, key
   * included, up to the next & or whitespace, plus a URL-encoded JSON password entry. For example,
   * "GET /x?ticket=abc&y=1" becomes "GET /x?*****&y=1".
   */
  private static String maskSecrets(String string) {
    return string.replaceAll(
        "((certificate|ticket|auth|code"
        + "|authorizationCode|password)=[^&^\\s]+)|(%22password%22%3A%22[^%22]+%22)", "*****");
  }

  private HttpUriRequest sendRequest(HttpUriRequest... args) {
    HttpUriRequest workingRequest = args[0];
    // Published so abort can reach the live request.
    request = workingRequest;
    try {
      Logger.logVerbose("HttpContext", maskSecrets(workingRequest.getRequestLine().toString()));
      Logger.logVerbose("HttpContext", Arrays.toString(workingRequest.getAllHeaders()));
      // A restricted connection becomes an IOException, which the catch below stores as the
      // failure.
      if (SyncApplication.getNetworkRestriction() != NetworkRestriction.ALLOW) {
         Logger.logVerbose("HttpContext", "Settings restrict using current connection");
         IOException exception = new IOException("Settings restrict using current connection");
         ErrorReporter.reportError(ErrorClass.ERROR_CLASS_CONNECTION_LOST, exception);
         throw exception;
      } else {
        if (progressCallback != null) {
          progressCallback.onResult(this);
        }
        if (!isCancelled()) {
          if (owner.client != null) {
            HttpResponse resp = owner.client.execute(workingRequest);
            Header[] headers = resp.getAllHeaders();
            if (headers != null) {
              for (int i = 0, len = headers.length;i < len;i++) {
                Header header = headers[i];
                // An unparsable value leaves contentLength at -1.
                if ("Content-Length".equalsIgnoreCase(header.getName())) {
                  String headerValue = header.getValue();
                  try {
                    contentLength = Long.parseLong(headerValue);
                  } catch (NumberFormatException e) {
                  }
                } else if ("Content-Encoding".equalsIgnoreCase(header.getName())) {
                  // Lowercased so that readBody matches "gzip" regardless of case.
                  contentEncoding = header.getValue().toLowerCase();
                }
              }
            }

            Logger.logVerbose("HttpContext", resp.getStatusLine().toString());
            Logger.logVerbose("HttpContext", Arrays.toString(resp.getAllHeaders()));
            // The body is copied before response is stored, so the listener receives a response
            // only after its body has been written to output.
            readBody(resp);
            response = resp;
          } else {
            Logger.logVerbose("HttpContext", "HTTP context has been closed. returning... (2)");
            failure = new IOException("HTTP context has been closed");
          }
        } else {
          Logger.logVerbose("HttpContext", "HTTP task is canceled, returning... (1)");
        }
      }
    } catch (InterruptedIOException e) {
      // After abort, the resulting exception is dropped, and neither response nor failure is set.
      if (!cancelled) {
        Logger.logVerbose("HttpContext", "doInBackground threw exception", e);
        failure = e;
      }
    } catch (IOException e) {
      if (!cancelled) {
        Logger.logVerbose("HttpContext", "doInBackground threw exception", e);
        failure = e;
      }
    }
    return workingRequest;
  }

  @Override
  protected final void onCancelled() {
    Logger.logVerbose("HttpContext", "onCancelled");
    // The entry is keyed by request, which this callback lacks, so it is removed by value; this
    // does nothing if cancelRequest already removed it.
    owner.ongoingRequests.values().remove(this);
    super.onCancelled();
  }

  @Override
  protected final void onPreExecute() {
    if (progressCallback != null) {
      progressCallback.onStart();
    }
  }

  private void readBody(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    InputStream in = null;
    try {
      if (output != null && entity != null) {
        InputStream input = entity.getContent();
        // Only gzip is decoded; any other encoding is copied as received.
        if (contentEncoding != null) {
          if (contentEncoding.equals("gzip")) {
            in = input = new GZIPInputStream(input);
          } else {
            Logger.logVerbose("HttpContext", "unspported encoding:" + contentEncoding);
          }
        }
        byte[] buffer = new byte[4096];
        int readCount;
        while ((readCount = input.read(buffer)) != -1) {
          // Cancellation is checked between reads of up to 4096 bytes.
          if (isCancelled()) {
            throw new CancelledException(this);
          }
          output.write(buffer, 0, readCount);
        }
        output.flush();
      }
    } catch (IOException e) {
      Logger.logVerbose("HttpContext", "processResponseBody threw exception", e);
      throw e;
    } catch (CancelledException e) {
      Logger.logVerbose("HttpContext", "processResponseBody: cancelled");
    } finally {
      if (in != null) {
        in.close();
      }
      if (entity != null) {
        entity.consumeContent();
      }
      if (output != null) {
        output.close();
      }
    }
  }
}
