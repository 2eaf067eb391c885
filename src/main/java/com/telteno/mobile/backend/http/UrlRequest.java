package com.telteno.mobile.backend.http;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;

/**
 * Abstract base class for HTTP requests built from a URL and query parameters.
 */
public abstract class UrlRequest extends BackendRequest {

    protected final HttpMethod httpMethod;
    protected ByteArrayOutputStream buffer;

    /**
     * Creates a new GET request.
     */
    protected UrlRequest() {
        // The no-argument form is a GET whose response is parsed inline.
        this(HttpMethod.GET);
    }

    /**
     * Creates a new request with the specified method that parses its
     * response inline.
     *
     * @param httpMethod
     *            HTTP method of the request
     */
    private UrlRequest(HttpMethod httpMethod) {
        this(httpMethod, true);
    }

    /**
     * Create a new empty UrlRequest object with the specified method.
     */
    protected UrlRequest(HttpMethod httpMethod, boolean parseInline) {
        super(parseInline);
        this.httpMethod = httpMethod;
        // The raw response body collects here through getOutputStream. 100 is only the starting
        // capacity, and the buffer grows as needed.
        this.buffer = new ByteArrayOutputStream(100);
    }
    
    /**
     * Returns a {@link HttpUriRequest} based on request contents and URL
     * information provided by the <code>urlData</code> parameter.
     */
    @Override
    public HttpUriRequest createRequest(RequestUrl urlData) {
        Assert.assertNotNull(urlData);

        HttpUriRequest httpRequest = null;

        // The URL and query are built before the method switch, so every method gets the same
        // merged query.
        String url = buildUri(urlData);

        switch (httpMethod) {
            case GET:
                httpRequest = new HttpGet(url);
                break;
            case DELETE:
                httpRequest = new HttpDelete(url);
                break;
            case POST:
                HttpPost postRequest = new HttpPost(url);
                httpRequest = postRequest;
                break;
            case PUT:
                httpRequest = new HttpPut(url);
                break;
            default:
                // Assert.fail throws, so an unsupported method never reaches the null check below.
                Assert.fail("unsupported method");
        }

        if (httpRequest != null) {
            // Headers are applied only after the concrete request exists. All four request classes
            // extend AbstractHttpMessage, which makes the cast hold.
            applyHeaders(urlData, (AbstractHttpMessage) httpRequest);
        }
        return httpRequest;
    }

    /**
     * Returns the URL string extracted from the provided <code>urlData</code> parameter.
     */
    protected String resolveUrl(RequestUrl urlData) {
        return urlData.getBaseUrl();
    }

    /**
     * Combines the query parameters of the request with those extracted from the URL. Parameters
     * found in the URL query are added unless the request already provides a parameter with the
     * same name; the query is then stripped from the URL.
     */
    protected final String buildUri(RequestUrl urlData) {
        String url = resolveUrl(urlData);
        // This list is extended in place with parameters taken from the URL, so getQueryParams
        // must return a mutable list.
        List queryParams = getQueryParams(urlData);
        final int queryStartIndex = url.indexOf('?');
        String query = null;
        if (queryStartIndex >= 0) {
            query = url.substring(queryStartIndex + 1);
            for (String nvString : query.split("&")) {
                // Only exact name=value pieces are kept. "a=b=c" splits into three parts and "a="
                // into one, so both are dropped.
                String[] nv = nvString.split("=");
                if (nv.length == 2) {
                    boolean found = false;
                    Iterator iterator = queryParams.iterator();
                    while(iterator.hasNext() && !found) {
                        NameValuePair nvp = (NameValuePair)iterator.next();
                        // The match is exact and case-sensitive. A request parameter with the same
                        // name wins over the URL's value.
                        found = nvp.getName().equals(nv[0]);
                    }
                    if(!found){
                        NameValuePair newNVP = new BasicNameValuePair(nv[0], nv[1]);
                        queryParams.add(newNVP);
                    }
                }
            }
            // The query is cut off here because its surviving pairs are now in queryParams.
            url = url.substring(0, queryStartIndex);
        }

        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(url);
        Iterator iterator = queryParams.iterator();
        while(iterator.hasNext()) {
            NameValuePair nvp = (NameValuePair)iterator.next();
            // Uri.Builder encodes each name and value as it is appended.
            uriBuilder.appendQueryParameter(nvp.getName(), nvp.getValue());
        }

        return uriBuilder.build().toString();
    }

    /**
     * Returns the query parameters to be used in the URL for this request.
     * @param urlData backend URL information
     */
    protected abstract List getQueryParams(RequestUrl urlData);

    /**
     * Applies default non-payload HTTP headers to the request. Subclasses may override to alter
     * or add headers.
     */
    protected void applyHeaders(RequestUrl urlData, AbstractHttpMessage httpRequest) {
        if (allowsGzip()) {
            httpRequest.setHeader("Accept-Encoding", "gzip");
        }
    }

    /**
     * Determines whether the use of GZIP compression is allowed for a particular response. By
     * default, the return value is false. To enable gzip compression for a particular URL request,
     * this method should be overridden to return true for those requests only.
     *
     * @return true, if gzip compression is allowed for this request
     */
    protected boolean allowsGzip() {
        // Off by default, so no Accept-Encoding header is sent unless a subclass returns true.
        return false;
    }
    
    @Override
    protected OutputStream getOutputStream() {
        // The same buffer is returned on every call, so all response bytes of this request land in
        // one stream.
        return buffer;
    }
}
