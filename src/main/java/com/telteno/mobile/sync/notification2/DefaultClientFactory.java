/*
 * Builds the Apache HttpClient that UebSession polls with. It registers both https and http
 * schemes on the session's port, checks TLS host names strictly, and uses HTTP/1.1, UTF-8 content
 * and a thread-safe connection manager. The new client is written into the session's httpClient
 * field and also returned, so the caller and the session hold the same instance.
 */
package com.telteno.mobile.sync.notification2;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

final class DefaultClientFactory implements ClientFactory {
    final UebSession session;

    private DefaultClientFactory(UebSession uebsession) {
        session = uebsession;
    }

    /**
     * The byte argument is ignored; every instance is built through the private constructor.
     */
    DefaultClientFactory(UebSession uebsession, byte byte0) {
        this(uebsession);
    }

    @Override
    public final HttpClient createClient() {
        HttpParams params = null;
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLSocketFactory sslfactory = SSLSocketFactory.getSocketFactory();
        PlainSocketFactory plainfactory = PlainSocketFactory.getSocketFactory();
        sslfactory.setHostnameVerifier(new StrictHostnameVerifier());
        schemeRegistry.register(new Scheme("https", sslfactory, session.port));
        schemeRegistry.register(new Scheme("http", plainfactory, session.port));

        params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Allows 10 seconds to establish a connection; the read timeout is set per request from
        // the keep-alive value in SendRequestRunnable.
        HttpConnectionParams.setConnectionTimeout(params, 10000);

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        session.httpClient = new DefaultHttpClient(manager, params);
        return session.httpClient;
    }
}
