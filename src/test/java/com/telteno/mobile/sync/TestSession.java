package com.telteno.mobile.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support: signs a user in and sets up the device the way the app's own screens do it,
 * against the stub server (TestServer).
 */
public final class TestSession {
	public static final String ONEID_TOKEN = "com.telteno.mobile.backend.sync.OperatorLoginActivity.ONEID_TOKEN";
	public static final int OPERATOR_REQUEST = 48879;

	private TestSession() {}

	/** Runs the main looper until the condition holds, at most 10 s; false on time-out. */
	public static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			do {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			} while (System.currentTimeMillis() < end);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return false;
	}

	public static SyncApplication app() {
		return (SyncApplication) SyncApplication.getAppContext();
	}

	/**
	 * Does what a WebView does on the stand-in's login page: GET it with the user's name and
	 * password, and return {cookie token or null, Location of the 302}.
	 */
	public static String[] webLogin(String login, String password) throws Exception {
		String url = app().getString(R.string.HOST_ONE_ID) + "/login?user=" + URLEncoder.encode(login, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&redirect_url=https://127.0.0.1/";
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		String cookie = c.getHeaderField("Set-Cookie");
		String token = null;
		if (cookie != null && cookie.startsWith("authenticationToken=")) {
			token = cookie.substring(20, cookie.indexOf(';') < 0 ? cookie.length() : cookie.indexOf(';'));
		}
		String location = c.getHeaderField("Location");
		c.disconnect();
		return new String[] {token, location};
	}

	/** The proxy login method the stand-in's provider discovery names. */
	static ProviderMethod proxyMethod() {
		String host = app().getString(R.string.HOST_ONE_ID);
		Parcel p = Parcel.obtain();
		p.writeString("proxy");
		p.writeString(host + "/login");
		p.writeString(host + "/OneID/sso/2_0_0/oauth2/relogin");
		p.setDataPosition(0);
		ProviderMethod m = ProviderMethod.CREATOR.createFromParcel(p);
		p.recycle();
		return m;
	}

	/**
	 * Starts OperatorLoginActivity as IdPQueryActivity does and hands it the token as
	 * OperatorActivity's result; returns the login activity (the app's LoginManager then runs).
	 */
	public static OperatorLoginActivity loginWithToken(String token) {
		Intent intent = new Intent(app(), OperatorLoginActivity.class);
		intent.putExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE",
				new ProviderMethod[] {proxyMethod()});
		OperatorLoginActivity activity = Robolectric.buildActivity(OperatorLoginActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started == null || started.requestCode != OPERATOR_REQUEST) {
			throw new AssertionError("OperatorLoginActivity did not open the operator page");
		}
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(ONEID_TOKEN, token));
		return activity;
	}

	/** The user signs in as `login` (password "pw"); returns when the session has an FSIO ticket. */
	public static void signIn(String login) throws Exception {
		TestServer.get().addUser(login, "pw");
		ClientPreferences.acceptEula();
		ClientPreferences.acceptTrackingOptIn();
		String[] web = webLogin(login, "pw");
		if (web[0] == null || web[1] == null || !web[1].startsWith("https://127.0.0.1/")) {
			throw new AssertionError("login page gave no token: " + web[0] + " " + web[1]);
		}
		loginWithToken(web[0]);
		if (!waitFor(() -> !app().getBackendClient().isLoginNeeded())) {
			throw new AssertionError("no FSIO ticket after sign-in as " + login);
		}
	}

	/** The device setup of AutoBackupWizardActivity: name typed, continue tapped; returns when configured. */
	public static AutoBackupWizardActivity setUpDevice(String name) {
		AutoBackupWizardActivity wizard = Robolectric.buildActivity(AutoBackupWizardActivity.class).setup().get();
		EditText field = (EditText) wizard.findViewById(R.id.autoBackupWizardDeviceNameField);
		field.setText(name);
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		if (!waitFor(() -> ClientPreferences.isAutomaticUploadConfigured())) {
			throw new AssertionError("device setup did not finish for " + name);
		}
		return wizard;
	}
}
