package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	private final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
	private final ShadowApplication shadow = shadowOf(app);

	/** Signs in, sets up the device and opens the main screen. */
	private ActivityController<MainActivity> mainScreen(String login) throws Exception {
		TestSession.signIn(login);
		TestSession.setUpDevice(login + " phone");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadow.clearNextStartedActivities();
		return main;
	}

	/** The logout broadcast restarts the open main screen, which hands over to the start flow's sign-in. */
	private void assertBackToLogin(ActivityController<MainActivity> main) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = null;
		for (Intent i; (i = shadow.getNextStartedActivity()) != null;) {
			restart = i.getComponent().getClassName().equals(MainActivity.class.getName()) ? i : restart;
		}
		assertNotNull("no main screen restart", restart);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(StartupActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(VersionCheckActivity.class.getName(), OnboardingTest.route(null).getComponent().getClassName());
		main.pause().stop().destroy();
	}

	/** Logout from the settings clears the login and the synced content and returns to the sign-in. */
	@Test
	public void userLogoutClearsSessionAndReturnsToLogin() throws Exception {
		ActivityController<MainActivity> main = mainScreen("t2-logout");
		ClientPreferences.setInitialSyncCompleted(true, "x");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settingsLogout).performClick();
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("LogoutHelper.SPINNER_TAG"));
		assertTrue(settings.isFinishing());
		assertEquals("", ClientPreferences.getOneIdToken(app));
		assertTrue(app.getBackendClient().isLoginNeeded());
		assertTrue(TestSession.waitFor(
				() -> settings.getSupportFragmentManager().findFragmentByTag("LogoutHelper.SPINNER_TAG") == null));
		assertFalse(ClientPreferences.isInitialSyncCompleted());
		assertBackToLogin(main);
	}

	/** A revocation code from the server logs out without the user; the open main screen returns to sign-in. */
	@Test
	public void revocationForcesLogout() throws Exception {
		ActivityController<MainActivity> main = mainScreen("t2-revoked");
		assertFalse(FsioBackendCommand.handleRevocation(104));
		assertTrue(FsioBackendCommand.handleRevocation(169));
		assertEquals("", ClientPreferences.getOneIdToken(app));
		assertBackToLogin(main);
	}

	/** After the initial sync the device is gone from the server: its backup state is dropped and the wizard opens. */
	@Test
	public void removedDeviceIsLoggedOutToTheWizard() throws Exception {
		TestSession.signIn("t2-device");
		TestSession.setUpDevice("t2 old phone");
		ClientPreferences.setDeviceId("dev-removed"); // removed on the server, e.g. by another client
		ClientPreferences.setDeviceDataFolder("/removed");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult[] wizard = new ShadowActivity.IntentForResult[1];
		assertTrue(TestSession.waitFor(() -> {
			for (ShadowActivity.IntentForResult i; (i = shadowOf(c.get()).getNextStartedActivityForResult()) != null;) {
				wizard[0] = i.intent.getComponent().getClassName().equals(AutoBackupWizardActivity.class.getName()) ? i : wizard[0];
			}
			return wizard[0] != null;
		}));
		assertEquals(2, wizard[0].requestCode);
		assertEquals("", ClientPreferences.getFormattedDeviceName());
		assertFalse(ClientPreferences.isInitialSyncCompleted());
		assertFalse(ClientPreferences.getOneIdToken(app).isEmpty());
		c.pause().stop().destroy();
	}
}
