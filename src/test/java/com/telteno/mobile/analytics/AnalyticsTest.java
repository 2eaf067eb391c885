package com.telteno.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.TrackingSettingsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** N2: events go to the tracking server only after the user opted in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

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
		assertTrue(TestSession.waitFor(() -> server.hits().size() > before));
		Thread.sleep(300);
		List<StubServer.Hit> hits = server.hits().subList(before, server.hits().size());
		assertEquals(hits.toString(), 1, hits.size());
		StubServer.Hit hit = hits.get(0);
		assertTrue(hit.toString(), hit.path.startsWith("/b/ss/telteno-sync-dev/"));
		assertTrue(hit.toString(), hit.body.contains("products=Account%2CHelp") && hit.body.contains("events=event11"));

		// Opted out again: nothing more is sent.
		box.performClick();
		OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_LOGOUT);
		Thread.sleep(500);
		assertEquals(before + 1, server.hits().size());
	}
}
