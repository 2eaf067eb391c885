/*
 * Owns one shared Apache HttpClient and tracks the requests it is running. execute wraps each
 * request in a RequestTask, starts it in the background and records it in ongoingRequests keyed by
 * the request. The task removes its own entry when it finishes or is cancelled, and cancelRequest
 * removes and aborts it early. shutdown closes the connection pool and clears client, after which
 * new tasks fail with an IOException instead of sending.
 */
package com.telteno.mobile.backend.http;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import junit.framework.Assert;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import com.telteno.mobile.sync.util.Logger;

/**
 * An instance of this class is required to make HTTP requests.
 */
public final class HttpClientManager {

  /**
   * Installed on the client in the constructor; decides whether a failed send is repeated.
   */
  HttpRequestRetryHandler retryHandler;
  HttpClient client;
  /**
   * Maps each running HttpUriRequest to its RequestTask; entries leave through cancelRequest,
   * RequestTask.onPostExecute or RequestTask.onCancelled.
   */
  final Map ongoingRequests;

  public HttpClientManager() {
    retryHandler = new RetryHandler(this);
    BasicHttpParams properties = new BasicHttpParams();
    // Disables Expect: 100-continue, so request bodies are sent without waiting for an interim
    // server reply.
    HttpProtocolParams.setUseExpectContinue(properties, false);
    // 120000 ms gives two minutes to connect and two minutes of silence between reads before a
    // timeout.
    properties.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 120000);
    properties.setParameter(HttpConnectionParams.SO_TIMEOUT, 120000);
    HttpProtocolParams.setVersion(properties, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(properties, "ISO-8859-1");
    HttpConnectionParams.setTcpNoDelay(properties, true);
    HttpConnectionParams.setSocketBufferSize(properties, 8192);
    SchemeRegistry supportedSchemes = new SchemeRegistry();
    supportedSchemes.register(new Scheme("http", 
            PlainSocketFactory.getSocketFactory(), 80));
    supportedSchemes.register(new Scheme("https", 
            SSLSocketFactory.getSocketFactory(), 443));
    // The thread-safe manager lets several RequestTasks use the one client at the same time.
    ClientConnectionManager clientConnectionManager = 
        new ThreadSafeClientConnManager(properties, supportedSchemes);
    DefaultHttpClient clientToSet = 
        new DefaultHttpClient(clientConnectionManager, properties);
    clientToSet.setHttpRequestRetryHandler(retryHandler);
    client = clientToSet;
    ongoingRequests = new HashMap();
  }

  public final void cancelRequest(final HttpUriRequest request) {
    if (request == null) {
      Logger.logWarning("HttpContext", "Request about to be cancelled was null.");
    } else {
      // Removing before aborting means onPostExecute will not handle this task; a request that
      // already finished or was never registered is only logged.
      RequestTask requestTask = (RequestTask)ongoingRequests.remove(request);
      if (requestTask == null) {
        Logger.logWarning("HttpContext", 
            "Request about to be cancelled was not in map of ongoing requests.");
      } else {
        requestTask.abort();
      }
    }
  }

  public final void shutdown() {
    if (client != null) {
      // Clearing client makes a second call do nothing and makes later sendRequest calls fail with
      // "HTTP context has been closed".
      client.getConnectionManager().shutdown();
      client = null;
    }
  }

  public final void execute(final HttpUriRequest request, final ResponseListener responseListener, 
      final OutputStream output, final ProgressListener progressCallback) {
    Assert.assertNotNull(request);
    Assert.assertNotNull(responseListener);
    Assert.assertNotNull(output);
    // The request is the map key, so the same request may be registered only once at a time.
    Assert.assertFalse(ongoingRequests.containsKey(request));
    RequestTask requestTask = new RequestTask(this, responseListener, output, 
        progressCallback, (byte)0);

    try {
      requestTask.execute(new HttpUriRequest[]{request});
    } catch (RejectedExecutionException e) {
      Logger.logWarning("HttpContext", "execute threw RejectedExecutionException", e);
      return;
    }

    Logger.logIpAddresses();
    Logger.logVerbose("HttpContext", "execute, request count: " + ongoingRequests.size());
    ongoingRequests.put(request, requestTask);
  }
}
