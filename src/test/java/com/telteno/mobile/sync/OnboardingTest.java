package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	private static Context app() {
		return SyncApplication.getAppContext();
	}

	/** Starts StartupActivity (with the given intent, or as the launcher does) and returns where it went. */
	static Intent route(Intent intent) {
		ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class,
				intent == null ? new Intent(Intent.ACTION_MAIN) : intent).setup();
		assertTrue(c.get().isFinishing());
		return shadowOf(c.get()).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private static void setNetwork(NetworkInfo info) {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** B1: a first start goes to the licence. */
	@Test
	public void launcherSendsFirstStartToEula() {
		assertEquals(EulaActivity.class.getName(), target(route(null)));
	}

	/** B1: each stage of set-up and each network state picks its own next screen. */
	@Test
	public void launcherRoutesByStateAndNetwork() {
		ClientPreferences.acceptEula();
		Intent optIn = route(null);
		assertEquals(DialogActivity.class.getName(), target(optIn));
		assertTrue(optIn.hasExtra("com.telteno.sync.tracking.opt.in"));

		ClientPreferences.acceptTrackingOptIn();
		Intent check = route(null);
		assertEquals(VersionCheckActivity.class.getName(), target(check));
		assertTrue(check.getBooleanExtra("com.telteno.sync.extra.versioncheck.start", false));
		Intent done = new Intent(app(), StartupActivity.class).putExtra("com.telteno.sync.extra.versioncheck.complete", true);
		assertEquals(IdPQueryActivity.class.getName(), target(route(done)));

		ClientPreferences.setOneIdToken(app(), "token");
		ClientPreferences.setOneIdUserUuid("uuid");
		// signed in, no device set up: the daily version check is due first
		assertEquals(VersionCheckActivity.class.getName(), target(route(null)));
		assertEquals(AutoBackupWizardActivity.class.getName(), target(route(done)));
		Intent refused = new Intent(app(), StartupActivity.class).putExtra("com.telteno.sync.extra.versioncheck.complete", false);
		Intent upgrade = route(refused);
		assertTrue(upgrade.hasExtra("com.telteno.sync.extra.versioncheck.upgrade"));

		// Wi-Fi only on a mobile network, or no network at all: the connection error page
		ClientPreferences.setWifiOnly(true);
		assertEquals(ConnectionLostActivity.class.getName(), target(route(done)));
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(AutoBackupWizardActivity.class.getName(), target(route(done)));
		setNetwork(null);
		ClientPreferences.setWifiOnly(false);
		assertEquals(ConnectionLostActivity.class.getName(), target(route(done)));

		// set up and checked today: the main screen
		ClientPreferences.setDeviceName("phone");
		ClientPreferences.setDeviceDataFolder("/phone");
		ClientPreferences.setVersionLatestChecked(System.currentTimeMillis());
		assertEquals(MainActivity.class.getName(), target(route(null)));
	}

	/** B2: the licence page loads from the server; accepting it stores the acceptance and restarts. */
	@Test
	public void eulaAcceptStoresAcceptanceAndRestarts() throws Exception {
		TestServer.get();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
		WebView web = (WebView) eula.findViewById(R.id.eula_webview);
		Button accept = (Button) eula.findViewById(R.id.Accept_button);
		String url = app().getString(R.string.URL_EULA);
		assertEquals(url, web.getUrl());
		assertFalse(accept.isEnabled());

		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(accept.isEnabled());
		accept.performClick();

		assertTrue(ClientPreferences.isEulaAccepted());
		assertEquals(StartupActivity.class.getName(), target(shadowOf(eula).getNextStartedActivity()));
		assertTrue(eula.isFinishing());
	}

	/** B2: a failed load turns the button into a retry that reloads the page; nothing is accepted. */
	@Test
	public void eulaLoadErrorOffersRetry() throws Exception {
		TestServer.get();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
		WebView web = (WebView) eula.findViewById(R.id.eula_webview);
		Button button = (Button) eula.findViewById(R.id.Accept_button);
		String url = app().getString(R.string.URL_EULA);

		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(button.isEnabled());
		assertEquals(app().getString(R.string.ACTION_EULA_TRY_AGAIN_TITLE), button.getText().toString());
		button.performClick();
		assertFalse(ClientPreferences.isEulaAccepted());
		assertFalse(button.isEnabled());
		assertEquals(url, web.getUrl());

		// the page loads again; a server that does not answer 200 still blocks accepting
		shadowOf(web).getWebViewClient().onLoadResource(web, url);
		eula.eulaUrl = app().getString(R.string.HOST_FSIO_DATA) + "/no-such-page";
		web.loadUrl(eula.eulaUrl);
		shadowOf(web).getWebViewClient().onPageFinished(web, eula.eulaUrl);
		assertEquals(app().getString(R.string.ACTION_EULA_TRY_AGAIN_TITLE), button.getText().toString());
		assertFalse(ClientPreferences.isEulaAccepted());
	}

	/** Taps a button of the dialog the activity shows (the button's handler runs on the main looper). */
	static void tap(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** B3: the first-run opt-in stores the answer (yes or no) and restarts the start flow. */
	@Test
	public void trackingOptInStoresAnswerAndRestarts() {
		ClientPreferences.acceptEula();
		Intent intent = route(null);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ClientPreferences.isTrackingOptedIn());
		assertTrue(ClientPreferences.isTrackingOptedIn2());
		assertEquals(StartupActivity.class.getName(), target(shadowOf(dialog).getNextStartedActivity()));
		assertTrue(dialog.isFinishing());

		DialogActivity again = Robolectric.buildActivity(DialogActivity.class,
				DialogActivity.createTrackingOptInIntent(app(), "x")).setup().get();
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ClientPreferences.isTrackingOptedIn());
		assertFalse(ClientPreferences.isTrackingOptedIn2());
		assertTrue(again.isFinishing());
		// answered: the launcher no longer asks
		assertEquals(VersionCheckActivity.class.getName(), target(route(null)));
	}

	/** B4: the settings checkbox shows and changes the stored tracking choice. */
	@Test
	public void trackingSettingsCheckboxTogglesPreference() {
		ClientPreferences.setTrackingActive(true);
		TrackingSettingsActivity activity = Robolectric.buildActivity(TrackingSettingsActivity.class).setup().get();
		CheckBox box = (CheckBox) activity.findViewById(R.id.trackingSettingsEnableCheckbox);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(ClientPreferences.isTrackingOptedIn2());
		box.performClick();
		assertTrue(ClientPreferences.isTrackingOptedIn2());
		activity.findViewById(R.id.trackingSettingsUpButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
