/*
 * Robolectric tests of sign-in: the identity provider query, the operator web login page, logging
 * in with the token that page yields, and re-login once the token's refresh date has passed. Each
 * test builds activities against the stub server and reads what the app left behind: activities
 * started on the application shadow, broadcast error intents, ClientPreferences values and dialog
 * texts. The helpers at the end drain the shadow's queue of started activities, so a second call
 * sees only activities started after the first, while broadcasts stay listed until the test clears
 * them.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Identity provider query, operator web login, OneID user + FSIO ticket login, relogin. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The application context, cast to SyncApplication and set again before each test.
	 */
	SyncApplication app;
	String host;

	/**
	 * Calls TestServer.get() before each test, then keeps the app and the host string resource
	 * that every expected URI below starts with.
	 */
	@Before
	public void setUp() throws Exception {
		TestServer.get();
		app = (SyncApplication) SyncApplication.getAppContext();
		host = app.getString(R.string.HOST_ONE_ID);
	}

	@Test
	public void idpQueryOpensOperatorLoginWithProxyMethod() {
		IdPQueryActivity query = Robolectric.buildActivity(IdPQueryActivity.class).setup().get();
		// The query activity must finish by itself; if waitFor gives up, assertTrue fails the
		// test.
		assertTrue(TestSession.waitFor(() -> query.isFinishing()));
		// startedActivities reverses the order the shadow hands intents out in, so index 0 is the
		// last one the shadow returns.
		Intent next = startedActivities().get(0);
		assertEquals(OperatorLoginActivity.class.getName(), next.getComponent().getClassName());
		Parcelable[] methods = next.getParcelableArrayExtra(
				"com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE");
		// The extra is read as Parcelable[] and its first entry cast, so any other type there
		// fails the test with a ClassCastException.
		ProviderMethod method = (ProviderMethod) methods[0];
		assertEquals("proxy", method.getType());
		assertEquals(host + "/login", method.getUri());
		assertEquals(host + "/OneID/sso/2_0_0/oauth2/relogin", method.getKey());
	}

	@Test
	public void operatorPageHandsBackTokenFromCookie() throws Exception {
		// Registers user t1-web with password pw, so a web login with those values can succeed and
		// one with another password is refused.
		TestServer.get().addUser("t1-web", "pw");
		Intent intent = new Intent(app, OperatorLoginActivity.class).putExtra(
				"com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE",
				new ProviderMethod[] {TestSession.proxyMethod()});
		OperatorLoginActivity login = Robolectric.buildActivity(OperatorLoginActivity.class, intent).setup().get();
		// Once set up, the login activity has started the operator page for a result, and the
		// request code must be TestSession.OPERATOR_REQUEST.
		ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TestSession.OPERATOR_REQUEST, page.requestCode);
		String uri = page.intent.getStringExtra("com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI");
		assertTrue(uri, uri.startsWith(host + "/login?app_id=") && uri.contains("&redirect_url=https://127.0.0.1/"));
		assertEquals(host + "/OneID/sso/2_0_0/oauth2/relogin", ClientPreferences.getOneIdReloginUrl());

		// the user signs in on the page: cookie set, redirected to https://127.0.0.1/
		OperatorActivity operator = Robolectric.buildActivity(OperatorActivity.class, page.intent).setup().get();
		WebView web = (WebView) operator.findViewById(R.id.operator_webview);
		assertEquals(uri, shadowOf(web).getLastLoadedUrl());
		// webLogin returns a pair: index 0 is the token, null when refused as the wrong-password
		// case shows, and index 1 is the URL the page ends on.
		String[] signIn = TestSession.webLogin("t1-web", "pw");
		// The cookie is set by hand on the host, as a WebView would after the sign-in response.
		CookieManager.getInstance().setCookie(host, "authenticationToken=" + signIn[0] + "; Path=/");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning false means the WebView loads the redirect itself; the activity must react in
		// onPageStarted by finishing with RESULT_OK and the cookie's token under ONEID_TOKEN.
		assertFalse(client.shouldOverrideUrlLoading(web, signIn[1]));
		client.onPageStarted(web, signIn[1], null);
		assertTrue(operator.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(operator).getResultCode());
		assertEquals(signIn[0], shadowOf(operator).getResultIntent().getStringExtra(TestSession.ONEID_TOKEN));

		// a wrong password lands on a page with error_code: the OAuth error is shown, no token
		OperatorActivity wrong = Robolectric.buildActivity(OperatorActivity.class, page.intent).setup().get();
		String[] refused = TestSession.webLogin("t1-web", "bad");
		assertEquals(null, refused[0]);
		WebView wrongWeb = (WebView) wrong.findViewById(R.id.operator_webview);
		shadowOf(wrongWeb).getWebViewClient().onPageFinished(wrongWeb, refused[1]);
		TestSession.waitFor(() -> true);
		assertTrue(dialogTexts(wrong).contains(app.getString(R.string.ERROR_OAUTH_LOGIN_2)));
		assertFalse(wrong.isFinishing());

		// reaching the redirect address without the cookie is an authentication failure
		OperatorActivity noCookie = Robolectric.buildActivity(OperatorActivity.class, page.intent).setup().get();
		WebView noCookieWeb = (WebView) noCookie.findViewById(R.id.operator_webview);
		shadowOf(noCookieWeb).getWebViewClient().onPageFinished(noCookieWeb, "https://127.0.0.1/");
		TestSession.waitFor(() -> true);
		assertTrue(dialogTexts(noCookie).contains(app.getString(R.string.ERROR_AUTHENTICATION_FAILED)));
		// An error dialog leaves the operator page open, unlike the success case, which finishes
		// it.
		assertFalse(noCookie.isFinishing());
	}

	@Test
	public void tokenLogsInToOneIdUserAndFsioTicket() throws Exception {
		TestSession.signIn("t1-alice");
		String uuid = ClientPreferences.getOneIdUserUuid();
		assertFalse(uuid.isEmpty());
		assertEquals("t1-alice", ClientPreferences.getLoginEmail(app));
		assertTrue(ClientPreferences.getTokenRefreshDate(app).after(new Date()));
		// startedClasses drains the queue, so the later check for StartupActivity sees only
		// activities started after this point.
		assertTrue(startedClasses().contains(StartupActivity.class.getName()));

		// another user on the same installation is refused and logged out
		TestServer.get().addUser("t1-bob", "pw");
		OperatorLoginActivity bob = TestSession.loginWithToken(TestSession.webLogin("t1-bob", "pw")[0]);
		// The refusal shows as the stored token turning empty, while the stored uuid stays the
		// first user's.
		assertTrue(TestSession.waitFor(() -> ClientPreferences.getOneIdToken(app).isEmpty()));
		assertEquals(uuid, ClientPreferences.getOneIdUserUuid());
		// errorCodes reads every broadcast since the list was last cleared, so this also covers
		// broadcasts sent during the first sign-in.
		assertTrue(errorCodes().contains("ERROR_INVALID_USER"));
		assertFalse(startedClasses().contains(StartupActivity.class.getName()));
		assertTrue(bob.isFinishing());

		// a token the server does not know fails the login: error page, no ticket
		ClientPreferences.setOneIdUserUuid("");
		shadowOf(app).clearBroadcastIntents();
		OperatorLoginActivity bad = TestSession.loginWithToken("no-such-token");
		assertTrue(TestSession.waitFor(() -> bad.isFinishing()));
		assertEquals("", ClientPreferences.getOneIdUserUuid());
		// A refused token must leave the client needing a login and open ConnectionLostActivity
		// instead of StartupActivity.
		assertTrue(app.getBackendClient().isLoginNeeded());
		assertTrue(startedClasses().contains(ConnectionLostActivity.class.getName()));
		assertFalse(startedClasses().contains(StartupActivity.class.getName()));
	}

	@Test
	public void reloginReplacesTokenBeforeWaitingRequest() throws Exception {
		TestSession.signIn("t1-relogin");
		String token = ClientPreferences.getOneIdToken(app);
		// the refresh date has passed: the next request first gets a fresh OneID token and ticket
		ClientPreferences.setTokenExpiryDates(app, new Date(System.currentTimeMillis() - 1000));
		TestSession.setUpDevice("Relogin phone");
		String fresh = ClientPreferences.getOneIdToken(app);
		assertNotEquals(token, fresh);
		assertFalse(fresh.isEmpty());
		assertTrue(ClientPreferences.getTokenRefreshDate(app).after(new Date()));
		// Two devices after this request; the same count at the end shows the refused request
		// never reached the server.
		assertEquals(2, TestServer.get().devices("t1-relogin").size());

		// a token that OneID refuses on relogin ends in a login failure; the request never goes out
		ClientPreferences.setOneIdToken(app, "stale-token");
		// The stale token plus a past date again forces a re-login, which this time the server
		// refuses.
		ClientPreferences.setTokenExpiryDates(app, new Date(System.currentTimeMillis() - 1000));
		shadowOf(app).clearBroadcastIntents();
		ClientPreferences.resetDeviceName(false);
		AutoBackupWizardActivity wizard = Robolectric.buildActivity(AutoBackupWizardActivity.class).setup().get();
		((TextView) wizard.findViewById(R.id.autoBackupWizardDeviceNameField)).setText("Never");
		// Continue in the wizard sends a request named Never; it must end in an
		// ERROR_CLASS_LOGIN_FAILED broadcast, keep the stale token and add no device.
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		assertTrue(TestSession.waitFor(() -> errorClasses().contains("ERROR_CLASS_LOGIN_FAILED")));
		assertEquals("stale-token", ClientPreferences.getOneIdToken(app));
		assertEquals(2, TestServer.get().devices("t1-relogin").size());
	}

	/**
	 * Drains the shadow's queue of started activities; each intent goes to the front, reversing
	 * the shadow's order, and the queue is left empty.
	 */
	List<Intent> startedActivities() {
		List<Intent> out = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			out.add(0, i);
		}
		return out;
	}

	/**
	 * Class names of the started activities; this also drains the queue.
	 */
	List<String> startedClasses() {
		List<String> out = new ArrayList<>();
		for (Intent i : startedActivities()) {
			out.add(i.getComponent().getClassName());
		}
		return out;
	}

	/**
	 * Reads EXTRA_ERROR_CODE from each broadcast without removing it; a broadcast without that
	 * extra adds null.
	 */
	List<String> errorCodes() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getStringExtra(ErrorReporter.EXTRA_ERROR_CODE));
		}
		return out;
	}

	/**
	 * Like errorCodes, but reads EXTRA_ERROR_CLASS.
	 */
	List<String> errorClasses() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getStringExtra(ErrorReporter.EXTRA_ERROR_CLASS));
		}
		return out;
	}

	/**
	 * Collects texts from every DialogFragment that has a dialog, whether or not it is showing.
	 */
	static List<String> dialogTexts(android.support.v4.app.FragmentActivity a) {
		List<String> out = new ArrayList<>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				texts(((DialogFragment) f).getDialog().getWindow().getDecorView(), out);
			}
		}
		return out;
	}

	/**
	 * Depth-first walk that adds the text of each TextView, including Buttons, EditTexts and empty
	 * texts, with no visibility filter.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
