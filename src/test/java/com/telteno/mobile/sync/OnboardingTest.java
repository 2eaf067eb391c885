/*
 * Tests the start flow: how StartupActivity picks its next screen from the stored set-up state,
 * the version-check extras and the network, along with the licence page, the tracking opt-in
 * dialog and the tracking settings checkbox. The route helper builds StartupActivity, asserts it
 * finished, and returns the next activity intent it started; target reduces that intent to a class
 * name. The set-up state is changed step by step through ClientPreferences, so each routing assert
 * depends on the calls above it. The tap helper idles the main looper around a dialog button
 * click.
 */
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
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
	/**
	 * Extra that reports the version check's outcome to StartupActivity; true and false lead to
	 * different screens.
	 */
	private static final String COMPLETE = "com.telteno.sync.extra.versioncheck.complete";
	private final Context app = SyncApplication.getAppContext();

	/** Clears the app's static "error page open" flag, which outlives a test's activities. */
	static void noErrorPageOpen() {
		try {
			// Reflection sets the static isForeground flag of ConnectionLostActivity to false.
			Field f = ConnectionLostActivity.class.getDeclaredField("isForeground");
			f.setAccessible(true);
			f.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts StartupActivity as the launcher does (or with the given intent); returns where it went. */
	static Intent route(Intent intent) {
		// Cleared before every start, so each route begins with the error-page flag off, even
		// after an earlier route went to that page.
		noErrorPageOpen();
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
		assertTrue(a.isFinishing());
		// Returns the next intent the finished activity started, or null when it started none.
		return shadowOf(a).getNextStartedActivity();
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Taps a button of the dialog on screen (its handler runs on the main looper). */
	static void tap(int which) {
		// Idled before the click so the dialog is on screen, and after it so the button's handler
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setNetwork(NetworkInfo info) {
		// Sets the active network that the shadow connectivity manager reports; null means no
		// network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** A first start goes to the licence. */
	@Test
	public void launcherSendsFirstStartToEula() {
		assertEquals(EulaActivity.class.getName(), target(route(null)));
	}

	/** Each stage of set-up and each network state picks its own next screen. */
	@Test
	public void launcherRoutesByStateAndNetwork() {
		// With the licence accepted, the next screen's intent carries the tracking opt-in extra.
		ClientPreferences.acceptEula();
		assertTrue(route(null).hasExtra("com.telteno.sync.tracking.opt.in"));
		ClientPreferences.acceptTrackingOptIn();
		// With opt-in answered, routing goes to the version check with its start extra set.
		Intent check = route(null);
		assertEquals(VersionCheckActivity.class.getName(), target(check));
		assertTrue(check.getBooleanExtra("com.telteno.sync.extra.versioncheck.start", false));
		Intent done = new Intent(app, StartupActivity.class).putExtra(COMPLETE, true);
		// A completed check without a sign-in goes to IdPQueryActivity.
		assertEquals(IdPQueryActivity.class.getName(), target(route(done)));

		ClientPreferences.setOneIdToken(app, "token");
		ClientPreferences.setOneIdUserUuid("uuid");
		// Signed in but with no completion extra, the version check comes first again.
		assertEquals(VersionCheckActivity.class.getName(), target(route(null))); // daily check due
		assertEquals(AutoBackupWizardActivity.class.getName(), target(route(done)));
		// A check that did not complete leads to an intent carrying the upgrade extra.
		assertTrue(route(new Intent(app, StartupActivity.class).putExtra(COMPLETE, false))
				.hasExtra("com.telteno.sync.extra.versioncheck.upgrade"));
		// Wi-Fi only on a mobile network, or no network: the connection error page
		ClientPreferences.setWifiOnly(true);
		// With Wi-Fi only set and the default shadow network, routing goes to the connection error
		// page.
		assertEquals(ConnectionLostActivity.class.getName(), target(route(done)));
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network lets routing reach the backup wizard again.
		assertEquals(AutoBackupWizardActivity.class.getName(), target(route(done)));
		setNetwork(null);
		assertEquals(ConnectionLostActivity.class.getName(), target(route(done)));

		ClientPreferences.setDeviceName("phone");
		ClientPreferences.setDeviceDataFolder("/phone");
		ClientPreferences.setVersionLatestChecked(System.currentTimeMillis());
		// With a device name and data folder set and the version just checked, routing reaches
		// MainActivity even without the completion extra.
		assertEquals(MainActivity.class.getName(), target(route(null)));
	}

	/** The licence page loads from the server; accepting it stores the acceptance and restarts. */
	@Test
	public void eulaAcceptStoresAcceptanceAndRestarts() throws Exception {
		TestServer.get();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
		WebView web = (WebView) eula.findViewById(R.id.eula_webview);
		Button accept = (Button) eula.findViewById(R.id.Accept_button);
		// The WebView is given the licence URL on creation, and accept stays disabled until the
		// page finishes.
		assertEquals(eula.eulaUrl, web.getUrl());
		assertFalse(accept.isEnabled());
		// The test calls the client's onPageFinished itself, because Robolectric's WebView loads
		// nothing.
		shadowOf(web).getWebViewClient().onPageFinished(web, eula.eulaUrl);
		assertTrue(accept.isEnabled());
		accept.performClick();
		assertTrue(ClientPreferences.isEulaAccepted());
		assertEquals(StartupActivity.class.getName(), target(shadowOf(eula).getNextStartedActivity()));
		assertTrue(eula.isFinishing());
	}

	/** A failed load, or a page the server does not answer with 200, offers a retry that reloads. */
	@Test
	public void eulaLoadErrorOffersRetry() throws Exception {
		TestServer.get();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
		WebView web = (WebView) eula.findViewById(R.id.eula_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		Button button = (Button) eula.findViewById(R.id.Accept_button);
		String url = eula.eulaUrl;
		String retry = app.getString(R.string.ACTION_EULA_TRY_AGAIN_TITLE);
		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; after it, the finished page turns the
		// button into a retry button.
		client.onReceivedError(web, -2, "host lookup", url);
		client.onPageFinished(web, url);
		assertEquals(retry, button.getText().toString());
		// Retry reloads the same URL without accepting, and the button stays disabled until the
		// next finish.
		button.performClick();
		assertFalse(ClientPreferences.isEulaAccepted());
		assertFalse(button.isEnabled());
		assertEquals(url, web.getUrl());

		// Second case: a page that does not exist on the data host, which ends in the retry text
		// again.
		client.onLoadResource(web, url);
		eula.eulaUrl = app.getString(R.string.HOST_FSIO_DATA) + "/no-such-page";
		web.loadUrl(eula.eulaUrl);
		client.onPageFinished(web, eula.eulaUrl);
		assertEquals(retry, button.getText().toString());
	}

	/** The first-run opt-in stores the answer (yes or no) and restarts the start flow. */
	@Test
	public void trackingOptInStoresAnswerAndRestarts() {
		ClientPreferences.acceptEula();
		// The route's intent is the opt-in dialog's intent; the positive button sets both opt-in
		// flags and restarts StartupActivity.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, route(null)).setup().get();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ClientPreferences.isTrackingOptedIn());
		assertTrue(ClientPreferences.isTrackingOptedIn2());
		assertEquals(StartupActivity.class.getName(), target(shadowOf(dialog).getNextStartedActivity()));
		assertTrue(dialog.isFinishing());

		// A second dialog is built from createTrackingOptInIntent, and the negative button clears
		// isTrackingOptedIn2.
		Robolectric.buildActivity(DialogActivity.class, DialogActivity.createTrackingOptInIntent(app, "x")).setup();
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ClientPreferences.isTrackingOptedIn2());
		assertEquals(VersionCheckActivity.class.getName(), target(route(null))); // answered: not asked again
	}

	/** The settings checkbox shows and changes the stored tracking choice. */
	@Test
	public void trackingSettingsCheckboxTogglesPreference() {
		// The checkbox's first state comes from setTrackingActive, and each click flips
		// isTrackingOptedIn2.
		ClientPreferences.setTrackingActive(true);
		TrackingSettingsActivity activity = Robolectric.buildActivity(TrackingSettingsActivity.class).setup().get();
		CheckBox box = (CheckBox) activity.findViewById(R.id.trackingSettingsEnableCheckbox);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(ClientPreferences.isTrackingOptedIn2());
		box.performClick();
		assertTrue(ClientPreferences.isTrackingOptedIn2());
	}
}
