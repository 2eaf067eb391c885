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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.lang.reflect.Field;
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

	private static Context app() {
		return SyncApplication.getAppContext();
	}

	@Before
	public void noErrorPageOpen() throws Exception {
		// static state of the app that outlives a test's activities
		Field f = ConnectionLostActivity.class.getDeclaredField("isForeground");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	private static Intent error(ErrorClass cls, ErrorCode code) {
		return new Intent(app(), ConnectionLostActivity.class)
				.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, cls.name())
				.putExtra(ErrorReporter.EXTRA_ERROR_CODE, code.name());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertRestartsMain(Activity page) {
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("com.telteno.sync.MainActivity.extra.restart", false));
		assertTrue(page.isFinishing());
	}

	private static NetworkInfo mobile(boolean roaming) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		info.setRoaming(roaming);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return info;
	}

	/** K1: start without a network opens the error page; OK restarts the main screen. */
	@Test
	public void noNetworkAtStartShowsErrorPageAndOkRestarts() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent intent = OnboardingTest.route(null);
		assertEquals(ConnectionLostActivity.class.getName(), intent.getComponent().getClassName());

		ConnectionLostActivity page = Robolectric.buildActivity(ConnectionLostActivity.class, intent).setup().get();
		assertEquals(app().getString(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE), text(page, R.id.connection_lost_error_title));
		assertEquals(app().getString(R.string.NEED_CONNECTION), text(page, R.id.connection_lost_error_description));
		assertEquals(app().getString(R.string.OK), text(page, R.id.connection_lost_button));
		page.findViewById(R.id.connection_lost_button).performClick();
		assertRestartsMain(page);
	}

	/** K1: a blocked network offers to lift the block; the pref changes and the main screen restarts. */
	@Test
	public void blockedNetworkOffersToEnableMobileDataOrRoaming() {
		ClientPreferences.setWifiOnly(true);
		mobile(false);
		ActivityController<ConnectionLostActivity> first = Robolectric.buildActivity(ConnectionLostActivity.class,
				error(ErrorClass.ERROR_CLASS_CONNECTION_LOST, ErrorCode.ERROR_NETWORK_IO_ERROR)).setup();
		ConnectionLostActivity page = first.get();
		assertEquals(app().getString(R.string.CONNECTION_BLOCKED_MOBILE_DATA), text(page, R.id.connection_lost_error_title));
		Button enable = (Button) page.findViewById(R.id.connection_lost_enable);
		assertEquals(View.VISIBLE, enable.getVisibility());
		enable.performClick();
		assertFalse(ClientPreferences.isWifiOnly());
		assertRestartsMain(page);
		first.destroy();

		ClientPreferences.setRoamingEnabled(false);
		mobile(true);
		ActivityController<ConnectionLostActivity> c = Robolectric.buildActivity(ConnectionLostActivity.class,
				error(ErrorClass.ERROR_CLASS_LOGIN_FAILED, ErrorCode.ERROR_NETWORK_IO_ERROR)).setup();
		assertEquals(app().getString(R.string.CONNECTION_BLOCKED_ROAMING), text(c.get(), R.id.connection_lost_error_title));
		c.get().findViewById(R.id.connection_lost_enable).performClick();
		assertTrue(ClientPreferences.isRoamingEnabled());
		assertRestartsMain(c.get());
		c.destroy();
	}

	/** K1: one page at a time; a restored connection closes it; an auth failure logs out; the menu opens About. */
	@Test
	public void openPageHandlesLaterBroadcasts() {
		ClientPreferences.setOneIdToken(app(), "token");
		ActivityController<ConnectionLostActivity> c = Robolectric.buildActivity(ConnectionLostActivity.class,
				error(ErrorClass.ERROR_CLASS_LOGIN_FAILED, ErrorCode.ERROR_NOT_AUTHORIZED)).setup();
		ConnectionLostActivity page = c.get();
		assertEquals(app().getString(R.string.HOST_CONNECTION_LOST_UNAUTH), text(page, R.id.connection_lost_error_description));

		ConnectionLostActivity.startErrorActivity(new ErrorReporter(error(ErrorClass.ERROR_CLASS_CONNECTION_LOST,
				ErrorCode.ERROR_SERVER_NOT_FOUND)), page);
		assertNull(shadowOf(page).getNextStartedActivity());

		page.onOptionsItemSelected(new RoboMenuItem(R.id.connection_error_menu_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());

		page.findViewById(R.id.connection_lost_button).performClick();
		assertEquals("", ClientPreferences.getOneIdToken(app()));
		assertTrue(page.isFinishing());
		c.destroy();

		ActivityController<ConnectionLostActivity> other = Robolectric.buildActivity(ConnectionLostActivity.class,
				error(ErrorClass.ERROR_CLASS_TRANSIENT_NETWORK_ERROR, ErrorCode.ERROR_REQUEST_TIMEOUT)).setup();
		assertFalse(other.get().isFinishing());
		app().sendBroadcast(new Intent(ErrorReporter.ERROR_BROADCAST)
				.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED.name()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(other.get().isFinishing());
		other.destroy();
	}

	private static final String RETRY = "com.telteno.mobile.sync.RetryActivity.RETRY_ACTION";
	private static final String CHECK = "com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION";

	/** K2 (no caller in the tree starts it; started as its action constants describe): retry and cancel answer the caller. */
	@Test
	public void retryScreenAnswersRetryOrCancel() {
		Intent intent = new Intent(RETRY).setClass(app(), RetryActivity.class)
				.putExtra("com.telteno.mobile.sync.RetryActivity.RETRY_TITLE", "Upload failed")
				.putExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION", "Try again?");
		RetryActivity retry = Robolectric.buildActivity(RetryActivity.class, intent).setup().get();
		assertEquals("Upload failed", text(retry, R.id.retry_title));
		assertEquals("Try again?", text(retry, R.id.retry_description));
		assertEquals(app().getString(R.string.ACTION_RETRY_TITLE), text(retry, R.id.retry_first_button));
		retry.findViewById(R.id.retry_first_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(retry).getResultCode());
		assertTrue(retry.isFinishing());

		RetryActivity cancel = Robolectric.buildActivity(RetryActivity.class, intent).setup().get();
		cancel.findViewById(R.id.retry_second_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());
	}

	/** K2: with the connectivity check, a blocked network is offered for enabling and the screen refreshes itself. */
	@Test
	public void retryScreenFollowsNetworkRestriction() {
		ClientPreferences.setWifiOnly(true);
		mobile(false);
		Intent intent = new Intent(CHECK).setClass(app(), RetryActivity.class);
		RetryActivity retry = Robolectric.buildActivity(RetryActivity.class, intent).setup().get();
		assertEquals(app().getString(R.string.CONNECTION_BLOCKED_MOBILE_DATA), text(retry, R.id.retry_title));
		assertEquals(app().getString(R.string.NEED_CONNECTION), text(retry, R.id.retry_description));
		retry.findViewById(R.id.retry_first_button).performClick();
		assertFalse(ClientPreferences.isWifiOnly());
		assertEquals(app().getString(R.string.ACTION_RETRY_TITLE), text(retry, R.id.retry_title));

		// roaming blocked after a connectivity change: the broadcast refreshes the screen
		ClientPreferences.setRoamingEnabled(false);
		mobile(true);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.CONNECTION_BLOCKED_ROAMING), text(retry, R.id.retry_title));
		// lifted elsewhere: the 1.5 s refresh shows the plain retry again
		ClientPreferences.setRoamingEnabled(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(app().getString(R.string.ACTION_RETRY_TITLE), text(retry, R.id.retry_title));
		retry.findViewById(R.id.retry_first_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(retry).getResultCode());
	}
}
