/*
 * Drives VersionCheckActivity against the test server's client-version list. The start-up path
 * runs until the activity hands on to StartupActivity, whose extra tells whether start-up may go
 * on. The daily path is fired through VersionCheckAlarmReceiver. The tests also check the stored
 * last-check time, the next scheduled alarm, and the store and retry dialogs offered to a refused
 * user. After each test the list that lets every version through is put back.
 */
package com.telteno.mobile.sync.versioncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	/**
	 * Minimum version 0 and no blocked versions; the first test expects this list to let the start
	 * go on.
	 */
	private static final String DEFAULT = "[{\"client\":\"Sync Android\",\"minimum_version\":\"0\",\"blocked_versions\":[]}]";
	private static final String COMPLETE = "com.telteno.sync.extra.versioncheck.complete";
	private final Context app = SyncApplication.getAppContext();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@After
	public void restoreVersions() throws Exception {
		TestServer.get().setClientVersions(DEFAULT);
	}

	/** Runs the start-up check against the server with the given version file; returns whether the start may go on. */
	private boolean startupCheck(String versions) throws Exception {
		TestServer.get().setClientVersions(versions);
		Intent intent = new Intent(app, VersionCheckActivity.class).putExtra("com.telteno.sync.extra.versioncheck.start", true);
		VersionCheckActivity activity = Robolectric.buildActivity(VersionCheckActivity.class, intent).setup().get();
		Intent[] next = new Intent[1];
		assertTrue(TestSession.waitFor(() -> {
			// Drains every activity started so far and keeps the last one aimed at
			// StartupActivity, since other activities may be started too; the wait ends once one
			// is found.
			for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
				next[0] = i.getComponent().getClassName().equals(StartupActivity.class.getName()) ? i : next[0];
			}
			return next[0] != null;
		}));
		// The check activity must close itself after handing on.
		assertTrue(activity.isFinishing());
		// An absent extra counts as false, that is, a refused start.
		return next[0].getBooleanExtra(COMPLETE, false);
	}

	/** An allowed version stores the check time, sets the next day's alarm and resumes the start flow. */
	@Test
	public void allowedVersionSchedulesNextCheckAndResumesStartup() throws Exception {
		long before = System.currentTimeMillis();
		assertTrue(startupCheck(DEFAULT));
		// The stored check time may not be earlier than the clock reading taken before the check.
		assertTrue(ClientPreferences.getVersionLatestChecked() >= before);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The next check must be an RTC alarm, which does not wake the device, at least a day
		// after the test began.
		assertTrue(alarm.triggerAtTime >= before + AlarmManager.INTERVAL_DAY);
		assertEquals(VersionCheckAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/** Below the minimum or blocked (compared part by part) refuses the start; an unreadable file lets it go on. */
	@Test
	public void refusedVersionsStopTheStartFlow() throws Exception {
		// Each list refuses by a different shape: a minimum with a two-digit part; an entry for
		// another client ahead of the app's own, with a blocked list; and a minimum with three
		// parts.
		String[] refused = {"[{\"client\":\"Sync Android\",\"minimum_version\":\"1.10\"}]",
				"[{\"client\":\"Other\"},{\"client\":\"Sync Android\",\"minimum_version\":\"1.1\",\"blocked_versions\":[\"1.0\",\"1.02\"]}]",
				"[{\"client\":\"Sync Android\",\"minimum_version\":\"1.2.0\"}]"};
		for (String list : refused) {
			// Seeded with 5, so that each refusal can be seen resetting the check time to 0; no
			// alarm may be left scheduled after it.
			ClientPreferences.setVersionLatestChecked(5);
			assertFalse(startupCheck(list));
			assertEquals(0, ClientPreferences.getVersionLatestChecked());
			assertNull(alarms.getNextScheduledAlarm());
		}
		// Unparseable JSON must not block the start.
		assertTrue(startupCheck("{broken"));
	}

	/** The daily alarm checks 5 s later; a refused signed-in user is offered the store, then a retry. */
	@Test
	public void dailyAlarmOffersUpgradeWhenVersionRefused() throws Exception {
		// A minimum of 9, which this test expects the build under test to fall below.
		TestServer.get().setClientVersions("[{\"client\":\"Sync Android\",\"minimum_version\":\"9\"}]");
		ClientPreferences.setOneIdToken(app, "token");
		ShadowApplication shadow = shadowOf((android.app.Application) app);
		shadow.clearNextStartedActivities();
		app.sendBroadcast(new Intent(app, VersionCheckAlarmReceiver.class));
		// The receiver's check waits on the main looper, so the fake clock is moved on 5 s to run
		// it before the started activity is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent[] next = new Intent[1];
		assertTrue(TestSession.waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null));
		// The intent that was started carries the upgrade extra and is used below to build the
		// activity again.
		assertTrue(next[0].hasExtra("com.telteno.sync.extra.versioncheck.upgrade"));

		ActivityController<VersionCheckActivity> c = Robolectric.buildActivity(VersionCheckActivity.class, next[0]).setup();
		// Idling lets the activity show its dialog before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult store = shadowOf(c.get()).getNextStartedActivityForResult();
		// Pins the request code used with the store intent; receiveResult below finds the request
		// by that intent.
		assertEquals(313, store.requestCode);
		// The store link is a market URI for the app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), store.intent.getDataString());
		// back from the store without success: a retry dialog
		c.pause();
		shadowOf(c.get()).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The retry dialog is recognised by the text of its positive button.
		assertEquals(app.getString(R.string.ACTION_RETRY_TITLE), ((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
