/*
 * Checks NagGate.shouldNag against subscription end dates and last-nag times set relative to one
 * clock reading. It then checks that an expired subscription leads to the backend client needing a
 * login.
 */
package com.telteno.mobile.sync.nag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Date;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules: subscription expiry and the nagging gates (the app's EXPIRATION_NAGGING_GATES, "1,7,30"). */
@RunWith(RobolectricTestRunner.class)
public class NagGateTest {
	private static final long DAY = 86400000L;
	/**
	 * Read only once, so the server time, the end date and the last-nag date in every case share
	 * one base and differ by whole days only.
	 */
	private final long now = System.currentTimeMillis();

	private boolean nag(NagGate gate, Long endInDays, Long lastNagDaysAgo) {
		StorageUsage usage = new StorageUsage();
		usage.setServerTime(now);
		usage.setSubscriptionEnd(endInDays == null ? null : new Date(now + endInDays * DAY));
		// A null lastNagDaysAgo stores the epoch (time 0), which the cases labelled never nagged
		// rely on.
		ClientPreferences.setNagLastTime(new Date(lastNagDaysAgo == null ? 0 : now - lastNagDaysAgo * DAY));
		return gate.shouldNag(usage);
	}

	@Test
	public void gatesAndExpiry() throws Exception {
		NagGate gate = new NagGate(RuntimeEnvironment.getApplication().getString(R.string.EXPIRATION_NAGGING_GATES));
		assertFalse("no end date known", nag(gate, null, null));
		assertFalse("no gate reached 40 days ahead", nag(gate, 40L, null));
		assertTrue("30-day gate passed, never nagged", nag(gate, 20L, null));
		// The end is 20 days ahead, so the 30-day gate fell 10 days ago; a nag 5 days ago came
		// after it, so no nag is expected.
		assertFalse("nagged already since the 30-day gate", nag(gate, 20L, 5L));
		// The end is 5 days ahead, so the 7-day gate fell 2 days ago, after the nag 3 days ago, so
		// a nag is due again.
		assertTrue("7-day gate passed, last nag in the 30-day block", nag(gate, 5L, 3L));
		assertFalse("nagged already since the 7-day gate", nag(gate, 5L, 1L));
		// The end equals now, so the 1-day gate fell one day ago, and the nag two days ago came
		// before it.
		assertTrue("ends now, not expired yet: 1-day gate", nag(gate, 0L, 2L));

		assertFalse("no gates: no nag", nag(new NagGate(""), 0L, null));
		try {
			// Only an AssertionFailedError from the constructor is caught; fail throws a plain
			// AssertionError, its superclass, which escapes the catch and fails the test.
			new NagGate("1,,7");
			fail("a malformed gate list is refused");
		} catch (AssertionFailedError expected) {
			// refused
		}

		// Expired: the user is logged out, and told.
		TestSession.signIn("t6-nag");
		SyncApplication app = (SyncApplication) RuntimeEnvironment.getApplication();
		assertFalse(app.getBackendClient().isLoginNeeded());
		// The end was one day ago and a nag was just made, yet a nag is still expected; the
		// login-needed state is then polled for rather than read at once.
		assertTrue("expired", nag(gate, -1L, 0L));
		assertTrue(TestSession.waitFor(() -> app.getBackendClient().isLoginNeeded()));
	}
}
