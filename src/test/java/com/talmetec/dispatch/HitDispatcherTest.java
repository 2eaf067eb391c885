package com.talmetec.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.sync.TestServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The dispatcher keeps hits it cannot send, in order, and sends nothing without a network. */
@RunWith(RobolectricTestRunner.class)
public class HitDispatcherTest {

	private static boolean received(StubServer server, String mark) {
		for (StubServer.Hit hit : server.hits()) {
			if (hit.body.contains(mark)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unsentHitsStayQueuedInOrder() throws Exception {
		StubServer server = TestServer.get();
		Application app = RuntimeEnvironment.getApplication();
		String base = "http://127.0.0.1:" + Integer.getInteger("stub.port", 18080) + "/b/ss/dispatch-test/1/s";

		// A failed send goes back to the front; the hit queued after it waits behind it.
		DispatchSettings settings = new DispatchSettings(app);
		String refused = "http://127.0.0.1:1/b/ss/dispatch-test/1/s0?pageName=t6-refused";
		String next = base + "1?pageName=t6-next";
		settings.queue(refused);
		Thread.sleep(300);
		settings.queue(next);
		long end = System.currentTimeMillis() + 10000;
		while (!Arrays.asList(refused, next).equals(settings.hits) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(refused, next), settings.hits);
		assertTrue(!received(server, "t6-next"));

		// No network: the hit is neither sent nor dropped.
		assertTrue(new File(app.getFilesDir(), "tracking_hits").delete());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			DispatchSettings offline = new DispatchSettings(app);
			String waiting = base + "2?pageName=t6-offline";
			offline.queue(waiting);
			Thread.sleep(700);
			assertEquals(Arrays.asList(waiting), offline.hits);
			assertTrue(!received(server, "t6-offline"));
		} finally {
			// SendConditions keeps this manager for the tracking of later tests
			shadowOf(connectivity).setActiveNetworkInfo(network);
		}
	}
}
