package com.telteno.mobile.sync;

import java.io.IOException;

import stubserver.StubServer;

/**
 * Test support: the stub server of stubs/server, started once for all tests on the port
 * that the app's HOST_* strings name (system property stub.port, default 18080).
 */
public final class TestServer {
	private static StubServer server;

	private TestServer() {}

	public static synchronized StubServer get() throws IOException {
		if (server == null) {
			server = StubServer.start(Integer.getInteger("stub.port", 18080));
		}
		return server;
	}
}
