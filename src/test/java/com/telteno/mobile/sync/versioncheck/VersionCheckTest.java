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
	private static final String DEFAULT_VERSIONS =
			"[{\"client\":\"Sync Android\",\"minimum_version\":\"0\",\"blocked_versions\":[]}]";
	private static final String COMPLETE = "com.telteno.sync.extra.versioncheck.complete";

	@After
	public void restoreVersions() throws Exception {
		TestServer.get().setClientVersions(DEFAULT_VERSIONS);
	}

	private static Context app() {
		return SyncApplication.getAppContext();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the start-up version check against the server; returns StartupActivity's intent. */
	private static Intent startupCheck() {
		Intent intent = new Intent(app(), VersionCheckActivity.class).putExtra("com.telteno.sync.extra.versioncheck.start", true);
		VersionCheckActivity activity = Robolectric.buildActivity(VersionCheckActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		Intent[] next = new Intent[1];
		assertTrue(TestSession.waitFor(() -> {
			for (Intent i; (i = shadow.getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(StartupActivity.class.getName())) {
					next[0] = i;
				}
			}
			return next[0] != null;
		}));
		assertTrue(activity.isFinishing());
		return next[0];
	}

	/** B5: an allowed version stores the check time, sets the next day's alarm and resumes the start flow. */
	@Test
	public void allowedVersionSchedulesNextCheckAndResumesStartup() throws Exception {
		TestServer.get().setClientVersions(DEFAULT_VERSIONS);
		long before = System.currentTimeMillis();
		Intent next = startupCheck();
		assertTrue(next.getBooleanExtra(COMPLETE, false));
		assertTrue(ClientPreferences.getVersionLatestChecked() >= before);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + AlarmManager.INTERVAL_DAY);
		assertEquals(VersionCheckAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/** B5: versions below the minimum or on the blocked list (compared part by part) refuse the start. */
	@Test
	public void refusedVersionsStopTheStartFlow() throws Exception {
		String[] lists = {
				"[{\"client\":\"Sync Android\",\"minimum_version\":\"1.10\",\"blocked_versions\":[]}]",
				"[{\"client\":\"Other\",\"minimum_version\":\"0\"},{\"client\":\"Sync Android\",\"minimum_version\":\"1.1\",\"blocked_versions\":[\"1.0\",\"1.02\"]}]"};
		for (String list : lists) {
			TestServer.get().setClientVersions(list);
			ClientPreferences.setVersionLatestChecked(5);
			assertFalse(startupCheck().getBooleanExtra(COMPLETE, true));
			assertEquals(0, ClientPreferences.getVersionLatestChecked());
			assertNull(alarms().getNextScheduledAlarm());
		}
		// "1.2" against minimum "1.2.0" counts as older; an unreadable file lets the app run
		TestServer.get().setClientVersions("[{\"client\":\"Sync Android\",\"minimum_version\":\"1.2.0\"}]");
		assertFalse(startupCheck().getBooleanExtra(COMPLETE, true));
		TestServer.get().setClientVersions("{broken");
		assertTrue(startupCheck().getBooleanExtra(COMPLETE, false));
	}

	/** B6 + B5: the daily alarm checks again 5 s later; a refused signed-in user is offered the store, then a retry. */
	@Test
	public void dailyAlarmOffersUpgradeWhenVersionRefused() throws Exception {
		TestServer.get().setClientVersions("[{\"client\":\"Sync Android\",\"minimum_version\":\"9\"}]");
		ClientPreferences.setOneIdToken(app(), "token");
		ShadowApplication shadow = shadowOf((android.app.Application) app());
		shadow.clearNextStartedActivities();

		app().sendBroadcast(new Intent(app(), VersionCheckAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent[] next = new Intent[1];
		assertTrue(TestSession.waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null));
		assertEquals(VersionCheckActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].hasExtra("com.telteno.sync.extra.versioncheck.upgrade"));

		ActivityController<VersionCheckActivity> c = Robolectric.buildActivity(VersionCheckActivity.class, next[0]).setup();
		VersionCheckActivity activity = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(313, store.requestCode);
		assertEquals("market://details?id=" + app().getPackageName(), store.intent.getDataString());

		// back from the store without success: a retry dialog opens the store again
		c.pause();
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(com.telteno.mobile.sync.R.string.ACTION_RETRY_TITLE),
				retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
