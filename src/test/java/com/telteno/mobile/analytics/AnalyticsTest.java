package com.telteno.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.TrackingSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Events go to the tracking server only after the user opted in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** Hits received since index `from` whose variables contain `part`. */
	private static int count(StubServer server, int from, String part) {
		int n = 0;
		for (StubServer.Hit hit : server.hits().subList(from, server.hits().size())) {
			n += hit.body.contains(part) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void eventsReachTrackingServerOnlyWhenOptedIn() throws Exception {
		StubServer server = TestServer.get();
		int before = server.hits().size();
		// First start, tracking not opted in: its first-use and device events must not be sent.
		Robolectric.buildActivity(StartupActivity.class).setup();

		TrackingSettingsActivity settings = Robolectric.buildActivity(TrackingSettingsActivity.class).setup().get();
		CheckBox box = (CheckBox) settings.findViewById(R.id.trackingSettingsEnableCheckbox);
		box.performClick();
		OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_HELP);
		assertTrue(TestSession.waitFor(() -> count(server, before, "events=event11%2C+event17&products=Account%2CHelp") == 1));
		for (StubServer.Hit hit : server.hits().subList(before, server.hits().size())) {
			assertTrue(hit.toString(), hit.path.startsWith("/b/ss/telteno-sync-dev/"));
		}
		// Nothing of the first start, before the opt-in.
		assertEquals(0, count(server, before, "products=GeneralApp%2CFirstUse") + count(server, before, "products=GeneralApp%2COpened"));
		// A sign-in after other events is still reported.
		TestSession.signIn("t-analytics");
		assertTrue(TestSession.waitFor(() -> count(server, before, "Login%2CSuccess") == 1));

		// Opted out again: nothing more is sent.
		box.performClick();
		OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_LOGOUT);
		Thread.sleep(500);
		assertEquals(0, count(server, before, "products=Account%2CLogout"));
	}
}
