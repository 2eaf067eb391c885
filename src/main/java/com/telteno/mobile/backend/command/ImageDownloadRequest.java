package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

public class ImageDownloadRequest extends FsioBackendCommandV2
{
    private final String url;
    /**
     * One buffer per request, starting at 1024 bytes and growing as written.
     */
    private final ByteArrayOutputStream buffer2 = new ByteArrayOutputStream(1024);

    public ImageDownloadRequest(final String url)
    {
        super(HttpMethod.GET, ApiScope.CONTENT, null, null, null);
        this.url = url;
    }

    @Override
    protected final String resolveUrl(RequestUrl ctx)
    {
        // The given URL is used as is, and the request context is ignored.
        return this.url;
    }

    /**
     * Nothing is parsed; the content goes only to the buffer from getOutputStream.
     */
    @Override
    public final void parseResponse(HttpResponse response)
    {
    }

    /**
     * Resolves output stream to wrap response content, always same buffer.
     *
     * @return ByteArrayOutputStream instance is supposed to write response to.
     */
    @Override
    protected OutputStream getOutputStream()
    {
        return buffer2;
    }
}
