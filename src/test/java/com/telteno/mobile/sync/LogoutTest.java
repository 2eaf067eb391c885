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

	private static SyncApplication app() {
		return (SyncApplication) SyncApplication.getAppContext();
	}

	/** Follows the restart the logout broadcast asks for: the main screen restarts into the start flow. */
	private static void assertBackToLogin(ShadowApplication shadow) {
		Intent restart = null;
		for (Intent i; (i = shadow.getNextStartedActivity()) != null;) {
			if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
				restart = i;
			}
		}
		assertNotNull("no main screen restart", restart);
		assertTrue(restart.getBooleanExtra("com.telteno.sync.MainActivity.extra.restart", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(StartupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(VersionCheckActivity.class.getName(), OnboardingTest.route(null).getComponent().getClassName());
	}

	/** L1: logout from the settings clears the login and the synced content and returns to the sign-in. */
	@Test
	public void userLogoutClearsSessionAndReturnsToLogin() throws Exception {
		TestSession.signIn("t2-logout");
		TestSession.setUpDevice("t2 phone");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ClientPreferences.setInitialSyncCompleted(true, "x");
		ShadowApplication shadow = shadowOf((android.app.Application) app());
		shadow.clearNextStartedActivities();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settingsLogout).performClick();
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("LogoutHelper.SPINNER_TAG"));
		assertTrue(settings.isFinishing());
		assertEquals("", ClientPreferences.getOneIdToken(app()));
		assertTrue(app().getBackendClient().isLoginNeeded());
		assertTrue(TestSession.waitFor(
				() -> settings.getSupportFragmentManager().findFragmentByTag("LogoutHelper.SPINNER_TAG") == null));
		assertFalse(ClientPreferences.isInitialSyncCompleted());

		shadowOf(Looper.getMainLooper()).idle();
		assertBackToLogin(shadow);
		main.pause().stop().destroy();
	}

	/** L2: a revocation code from the server logs out without the user; the open main screen restarts to sign-in. */
	@Test
	public void revocationForcesLogout() throws Exception {
		TestSession.signIn("t2-revoked");
		TestSession.setUpDevice("t2 tablet");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowApplication shadow = shadowOf((android.app.Application) app());
		shadow.clearNextStartedActivities();

		assertFalse(FsioBackendCommand.handleRevocation(104));
		assertFalse(ClientPreferences.getOneIdToken(app()).isEmpty());
		assertTrue(FsioBackendCommand.handleRevocation(169));
		assertEquals("", ClientPreferences.getOneIdToken(app()));
		shadowOf(Looper.getMainLooper()).idle();
		assertBackToLogin(shadow);
		main.pause().stop().destroy();
	}

	/** L3: after the initial sync the device is gone from the server: its backup state is dropped and the wizard opens. */
	@Test
	public void removedDeviceIsLoggedOutToTheWizard() throws Exception {
		TestSession.signIn("t2-device");
		TestSession.setUpDevice("t2 old phone");
		// the device was removed on the server (e.g. from another client)
		ClientPreferences.setDeviceId("dev-removed");
		ClientPreferences.setDeviceDataFolder("/removed");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity screen = shadowOf(c.get());
		ShadowActivity.IntentForResult[] wizard = new ShadowActivity.IntentForResult[1];
		assertTrue(TestSession.waitFor(() -> {
			for (ShadowActivity.IntentForResult i; (i = screen.getNextStartedActivityForResult()) != null;) {
				if (i.intent.getComponent().getClassName().equals(AutoBackupWizardActivity.class.getName())) {
					wizard[0] = i;
				}
			}
			return wizard[0] != null;
		}));
		assertEquals(2, wizard[0].requestCode);
		assertEquals("", ClientPreferences.getFormattedDeviceName());
		assertFalse(ClientPreferences.isAutomaticUploadConfigured());
		assertFalse(ClientPreferences.isInitialSyncCompleted());
		assertFalse(ClientPreferences.getOneIdToken(app()).isEmpty());
		c.pause().stop().destroy();
	}
}
