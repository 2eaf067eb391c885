package com.telteno.mobile.backend.http;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An abstract request. Handles the basic, generic tasks only.
 */
public abstract class BackendRequest implements ResponseListener {
    /**
     * Decides whether parsing and completion happen inside onResponse or later in a
     * ResponseParseTask.
     */
    private final boolean parseInline;

    private RequestListener completionListener;
    private HttpUriRequest httpRequest;
    /**
     * Stays -1 until a response arrives, so a network failure reports -1.
     */
    private int statusCode = -1;
    /**
     * volatile so a state change is visible to every thread that reads it.
     */
    protected volatile RequestState state;
    private IOException failure;

    /**
     * Fired when the request operation has completed.
     *
     * @param response
     *            the HTTP response, or <code>null</code>
     * @see RequestListener#onRequestComplete(BackendRequest)
     */
    protected final void complete(HttpResponse response) {
        // handleResponse always runs before the listener is told. The response is null after a
        // failure and after background parsing.
        Logger.logInfo("BackendRequest", "request completed: " + this);
        handleResponse(response);
        completionListener.onRequestComplete(this);
    }

    protected void handleResponse(HttpResponse response) {
        // nothing to do
    }

    /**
     * Get the progress listener attached to this request.
     *
     * The default implementation for this method returns <code>null</code>.
     * Descendants may provide whatever is suitable for them.
     *
     * @return the progress listener attached to this request.
     */
    protected ProgressListener getProgressListener() {
        return null;
    }

    /**
     * Returns the output stream set to receive raw response from an HTTP
     * request.
     * <p>
     * The returned output stream is passed to the HTTP client when the request
     * is executed.
     *
     * @return output stream to receive raw response from an HTTP request.
     */
    protected abstract OutputStream getOutputStream();

    /**
     * Whether the request should be retried on network failure. Returns
     * <code>true</code> by default.
     */
    protected boolean shouldRetry() {
        return true;
    }

    /**
     * Parses the HTTP response of the URL request.
     *
     * This method is called either inline or from a background task,
     * depending on the <code>parseInline</code> flag.
     *
     * @param response
     *            the HTTP response
     * @throws IOException
     *             in case the response was not valid or could not be read
     */
    protected abstract void parseResponse(HttpResponse response)
            throws IOException;

    /**
     * Creates an HTTP request from the given URL information.
     */
    protected abstract HttpUriRequest createRequest(RequestUrl urlData);

    /**
     * Creates a new empty <code>BackendRequest</code> object with the
     * specified <code>parseInline</code> flag.
     *
     * @param parseInline
     *            parse response inline
     */
    public BackendRequest(boolean parseInline) {
        this.parseInline = parseInline;
        this.state = RequestState.NOT_STARTED;
    }

    /**
     * Creates a new empty <code>BackendRequest</code> object.
     */
    public BackendRequest() {
        this(true);
    }

    /**
     * Marks this request to have completed due to network failure.
     */
    public final void markNetworkFailure() {
        Logger.logInfo("BackendRequest", "request completed due to network failure set: " + this);
        // Marks the request finished without calling the completion listener. isSuccessful then
        // returns false and getFailure returns this exception.
        this.state = RequestState.COMPLETED;
        this.failure = new IOException("network failure flag set");
    }

    /**
     * Starts processing the request in the backend.
     *
     * @param urlData
     *            backend url information for session ticket and backend
     *            host&path
     * @param httpClient
     *            HTTP client to be used for backend communication
     * @param completionListener
     *            response listener
     */
    final void start(RequestUrl urlData, HttpClientManager httpClient,
                     RequestListener completionListener) {
        Assert.assertNotNull(urlData);
        Assert.assertNotNull(httpClient);
        Assert.assertNotNull(completionListener);
        // A request object can be started only once.
        Assert.assertSame("Request already started", RequestState.NOT_STARTED, this.state);

        // The HTTP request must exist before execute, and cancel relies on this field to reach the
        // client.
        httpRequest = createRequest(urlData);
        Logger.logDebug("BackendRequest", "Calling execute for request #: "
                + httpRequest.hashCode());

        // Start the HTTP request
        httpClient
                .execute(httpRequest, this, getOutputStream(), getProgressListener());

        // Set listener
        this.completionListener = completionListener;
        this.state = RequestState.ONGOING;
    }

    /**
     * Cancels execution of this request.
     *
     * @param httpClient
     *            HTTP client to be used for cancelling HTTP communication
     */
    final void cancel(HttpClientManager httpClient) {
        Logger.logDebug("BackendRequest", "Cancel called,  current state: " + state.toString());

        // cancel may run before start, while httpRequest is still null. That case is only logged,
        // and the null is still passed to the client.
        if (httpRequest == null) {
            Logger.logWarning("BackendRequest", "Request to be cancelled is null.");
        } else {
            Logger.logDebug("BackendRequest", "Calling cancel for request #: "
                    + httpRequest.hashCode());
        }

        Assert.assertNotNull(httpClient);

        // Cancel the HTTP request
        httpClient.cancelRequest(httpRequest);

        // Set whatever the earlier state was, so isCancelled becomes true and isSuccessful returns
        // false.
        this.state = RequestState.CANCELLED;
    }

    /**
     * Returns <code>true</code> if this request was successful. This method may
     * only be called after the request has completed or been cancelled.
     *
     * @return <code>true</code> if the request was successful.
     */
    public final boolean isSuccessful() {
        // Only COMPLETED or CANCELLED may be queried. Any other state throws via Assert.fail.
        if (state == RequestState.COMPLETED) {
            return failure == null;
        } else if (state != RequestState.CANCELLED) {
            Assert.fail();
        }
        return false;
    }

    /**
     * Checks whether the request failed.
     *
     * @return <code>true</code> if the request failed.
     */
    public final boolean hasFailed() {
        // Valid only after completion. A cancelled or running request fails this assertion.
        Assert.assertSame(RequestState.COMPLETED, state);
        return failure != null;
    }

    /**
     * Gets the failure that caused a request to fail. This is not available for
     * successful requests.
     *
     * @return exception that caused failure.
     */
    public final IOException getFailure() {
        Assert.assertTrue("Request didn't fail", hasFailed());
        return failure;
    }

    /**
     * Returns the message of the failure, or null when the request did not fail.
     */
    public final String getErrorMessage() {
        return failure == null ? null : failure.getMessage();
    }

    /**
     * Returns the status code, if any.
     *
     * @return status code, or -1 if none available
     */
    public final int getStatusCode() {
        Assert.assertSame(RequestState.COMPLETED, state);
        return statusCode;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        Assert.assertSame(RequestState.ONGOING, state);
        // The state becomes COMPLETED before parsing, so it is already COMPLETED while a
        // background parse is still running.
        state = RequestState.COMPLETED;
        try {
            final StatusLine status = response.getStatusLine();
            statusCode = status.getStatusCode();
            // 200 and 204 count as success. A 204 has no body, so nothing is parsed.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                if (statusCode != HttpStatus.SC_NO_CONTENT) {
                    if (parseInline) {
                        parseResponse(response);
                    } else {
                        // Completion is deferred to ResponseParseTask.onPostExecute, which calls
                        // complete or fail.
                        new ResponseParseTask(this).executeTask(new HttpResponse[]{response});
                    }
                }
                if (parseInline || statusCode == HttpStatus.SC_NO_CONTENT) {
                    complete(response);
                }
            } else {
                // Any other status becomes an IOException carrying the status line, and is handled
                // by the catch below.
                throw new IOException(status.toString());
            }
        } catch (IOException ioe) {
            try {
                // A failure to read the error body is only logged, so the original exception is
                // the one reported.
                readErrorBody();
            } catch (IOException e) {
                Logger.logVerbose("BackendRequest",
                        "httpRequestDone, IOException, could not parse failed response");
            }
            fail(ioe);
        }
    }

    /**
     * Hook for reading the body of a failed response. It does nothing by default.
     */
    protected void readErrorBody() throws IOException {
    }

    @Override
    public final void onFailure(IOException exception) {
        Assert.assertSame(RequestState.ONGOING, state);
        state = RequestState.COMPLETED;
        fail(exception);
    }

    public final boolean isCancelled() {
        return state == RequestState.CANCELLED;
    }

    /**
     * Package-private so ResponseParseTask can report a background parse failure. The completion
     * listener is always called, with a null response.
     */
    void fail(IOException exception) {
        Logger.logInfo("BackendRequest", "failure: " + exception);
        failure = exception;
        complete(null);
    }
}
