/*
 * Accepts every client and server certificate chain without checking it, and returns null as the
 * list of accepted issuers.
 */
package com.telteno.billing.v3;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	@Override public final void checkClientTrusted(X509Certificate[] chain, String authType) {}
	@Override public final void checkServerTrusted(X509Certificate[] chain, String authType) {}
	@Override public final X509Certificate[] getAcceptedIssuers() {return null;}
}
