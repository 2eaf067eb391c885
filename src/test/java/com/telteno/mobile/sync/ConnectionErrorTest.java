/*
 * Drives ConnectionLostActivity and RetryActivity under Robolectric, steering the active network
 * through the ConnectivityManager shadow and the Wi-Fi-only and roaming preferences. It then
 * asserts titles, preference changes and which activities start or finish. Error pages are built
 * either from an error class and code given as extras or from OnboardingTest's routing intent. The
 * main looper is advanced by hand wherever a broadcast or timer has to reach an open page.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
	private final Context app = SyncApplication.getAppContext();

	@Before
	public void noErrorPageOpen() {
		OnboardingTest.noErrorPageOpen();
	}

	/**
	 * Passes both enums as their name() strings, so the page gets them as text; setup() takes the
	 * activity through create, start and resume.
	 */
	private ActivityController<ConnectionLostActivity> page(ErrorClass cls, ErrorCode code) {
		return Robolectric.buildActivity(ConnectionLostActivity.class, new Intent(app, ConnectionLostActivity.class)
				.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, cls.name()).putExtra(ErrorReporter.EXTRA_ERROR_CODE, code.name())).setup();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return app.getString(id);
	}

	/**
	 * Takes the next started activity, which must be MainActivity with the restart extra set, and
	 * checks that the page is finishing. It then destroys the controller, so the page is gone
	 * before the next page of the same test is built.
	 */
	private static void assertRestartsMain(ActivityController<? extends Activity> c) {
		Intent main = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("com.telteno.sync.MainActivity.extra.restart", false));
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	/**
	 * Roaming is set on the info before it becomes the active network; a null info means no active
	 * network, and the roaming flag is then ignored.
	 */
	private void network(NetworkInfo info, boolean roaming) {
		if (info != null) {
			info.setRoaming(roaming);
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/**
	 * A connected, available mobile network; its roaming flag is left to the network helper.
	 */
	private static NetworkInfo mobile() {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	/** A start without network opens the error page; OK restarts the main screen. */
	@Test
	public void noNetworkAtStartShowsErrorPageAndOkRestarts() {
		network(null, false);
		ActivityController<ConnectionLostActivity> c =
				Robolectric.buildActivity(ConnectionLostActivity.class, OnboardingTest.route(null)).setup();
		assertEquals(string(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE), text(c.get(), R.id.connection_lost_error_title));
		assertEquals(string(R.string.NEED_CONNECTION), text(c.get(), R.id.connection_lost_error_description));
		c.get().findViewById(R.id.connection_lost_button).performClick();
		assertRestartsMain(c);
	}

	/** A blocked network offers to lift the block: the pref changes and the main screen restarts. */
	@Test
	public void blockedNetworkOffersToEnableMobileDataOrRoaming() {
		ClientPreferences.setWifiOnly(true);
		network(mobile(), false);
		// With Wi-Fi only set and a non-roaming mobile network, the title names the mobile data
		// block instead of the connection loss that the extras report.
		ActivityController<ConnectionLostActivity> c = page(ErrorClass.ERROR_CLASS_CONNECTION_LOST, ErrorCode.ERROR_NETWORK_IO_ERROR);
		assertEquals(string(R.string.CONNECTION_BLOCKED_MOBILE_DATA), text(c.get(), R.id.connection_lost_error_title));
		c.get().findViewById(R.id.connection_lost_enable).performClick();
		assertFalse(ClientPreferences.isWifiOnly());
		assertRestartsMain(c);

		// The previous click cleared Wi-Fi only, so the roaming title now shows, even for a login
		// failure.
		network(mobile(), true);
		c = page(ErrorClass.ERROR_CLASS_LOGIN_FAILED, ErrorCode.ERROR_NETWORK_IO_ERROR);
		assertEquals(string(R.string.CONNECTION_BLOCKED_ROAMING), text(c.get(), R.id.connection_lost_error_title));
		c.get().findViewById(R.id.connection_lost_enable).performClick();
		assertTrue(ClientPreferences.isRoamingEnabled());
		assertRestartsMain(c);
	}

	/** One page at a time; the menu opens About; an auth failure logs out; a restored connection closes the page. */
	@Test
	public void openPageHandlesLaterErrors() {
		// A token is stored first, so the logout done by the button can be seen as the token
		// becoming empty.
		ClientPreferences.setOneIdToken(app, "token");
		ActivityController<ConnectionLostActivity> c = page(ErrorClass.ERROR_CLASS_LOGIN_FAILED, ErrorCode.ERROR_NOT_AUTHORIZED);
		ConnectionLostActivity open = c.get();
		assertEquals(string(R.string.HOST_CONNECTION_LOST_UNAUTH), text(open, R.id.connection_lost_error_description));
		// Reporting another error while this page is open starts no second page.
		ConnectionLostActivity.startErrorActivity(new ErrorReporter(new Intent()), open);
		assertNull(shadowOf(open).getNextStartedActivity());
		open.onOptionsItemSelected(new RoboMenuItem(R.id.connection_error_menu_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(open).getNextStartedActivityForResult().intent.getComponent().getClassName());
		open.findViewById(R.id.connection_lost_button).performClick();
		assertEquals("", ClientPreferences.getOneIdToken(app));
		assertTrue(open.isFinishing());
		c.destroy();

		c = page(ErrorClass.ERROR_CLASS_TRANSIENT_NETWORK_ERROR, ErrorCode.ERROR_REQUEST_TIMEOUT);
		// A broadcast whose error class says the connection is back closes the open
		// transient-error page; idleFor runs the main looper so the receiver gets it.
		app.sendBroadcast(new Intent(ErrorReporter.ERROR_BROADCAST)
				.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED.name()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	/**
	 * Prefix of the action and extra names; the screen is started with these strings built by
	 * hand.
	 */
	private static final String RETRY = "com.telteno.mobile.sync.RetryActivity.";

	/** Nothing in the tree starts it; started as its action constants describe: retry and cancel answer the caller. */
	@Test
	public void retryScreenAnswersRetryOrCancel() {
		Intent intent = new Intent(RETRY + "RETRY_ACTION").setClass(app, RetryActivity.class)
				.putExtra(RETRY + "RETRY_TITLE", "Upload failed").putExtra(RETRY + "RETRY_DESCRIPTION", "Try again?");
		RetryActivity retry = Robolectric.buildActivity(RetryActivity.class, intent).setup().get();
		assertEquals("Upload failed", text(retry, R.id.retry_title));
		assertEquals("Try again?", text(retry, R.id.retry_description));
		// The first button answers RESULT_OK; a fresh activity is built for the second button
		// because the first one is already finishing.
		retry.findViewById(R.id.retry_first_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(retry).getResultCode());
		assertTrue(retry.isFinishing());
		RetryActivity cancel = Robolectric.buildActivity(RetryActivity.class, intent).setup().get();
		cancel.findViewById(R.id.retry_second_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());
	}

	/** With the connectivity check a blocked network is offered for enabling; broadcasts and a 1.5 s timer refresh. */
	@Test
	public void retryScreenFollowsNetworkRestriction() {
		ClientPreferences.setWifiOnly(true);
		network(mobile(), false);
		RetryActivity retry = Robolectric.buildActivity(RetryActivity.class,
				new Intent(RETRY + "RETRY_WITH_CONNECTIVITY_CHECK_ACTION").setClass(app, RetryActivity.class)).setup().get();
		assertEquals(string(R.string.CONNECTION_BLOCKED_MOBILE_DATA), text(retry, R.id.retry_title));
		// The first button lifts the block that the title names; with Wi-Fi only cleared and no
		// roaming, the title becomes the plain retry title.
		retry.findViewById(R.id.retry_first_button).performClick();
		assertFalse(ClientPreferences.isWifiOnly());
		assertEquals(string(R.string.ACTION_RETRY_TITLE), text(retry, R.id.retry_title));

		network(mobile(), true);
		// The connectivity broadcast, run on the main looper, makes the screen recheck the network
		// and show the roaming block.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.CONNECTION_BLOCKED_ROAMING), text(retry, R.id.retry_title));
		ClientPreferences.setRoamingEnabled(true); // lifted elsewhere
		// No broadcast follows the preference change, so only the 1.5 s timer can refresh the
		// title; idleFor advances the looper clock by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(string(R.string.ACTION_RETRY_TITLE), text(retry, R.id.retry_title));
	}
}
