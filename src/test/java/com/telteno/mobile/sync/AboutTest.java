/*
 * Builds AboutActivity under Robolectric in three states: signed in with a subscription end stored
 * on the stub server, signed out with a log file path injected by reflection, and following the
 * licences link. Screen text is read through the text helper, and started activities are taken
 * from the activity shadow in the order they were started.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * Casts the view found by id to TextView, so an id of another view type fails with
	 * ClassCastException, and returns its text as a String.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** About shows version and account ids, fetching the subscription end from the server. */
	@Test
	public void aboutShowsVersionAccountAndSubscription() throws Exception {
		TestServer.get().addUser("t2-about", "pw");
		// Date.UTC counts years from 1900 and months from zero, which is how these arguments match
		// the day, month and year that the expiry assertion looks for.
		TestServer.get().setSubscriptionEnd("t2-about", new Date(Date.UTC(127, 5, 30, 12, 0, 0)));
		TestSession.signIn("t2-about");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		assertEquals("Version 1.2", text(about, R.id.copyrightAbout));
		assertEquals(ClientPreferences.getOneIdUserUuid(), text(about, R.id.about_user_id_text));
		TextView expiry = (TextView) about.findViewById(R.id.about_subscription_expiration_text);
		// The subscription end arrives asynchronously, so the row is polled until it is visible
		// with the text; the current text is the failure message.
		assertTrue(expiry.getText().toString(), TestSession.waitFor(() -> expiry.getVisibility() == View.VISIBLE
				&& expiry.getText().toString().contains("30 Jun 2027 UTC")));
	}

	/** Signed out, the account rows stay hidden; five taps on the version send the log file. */
	@Test
	public void signedOutAboutHidesAccountAndEasterEggSendsLogs() throws Exception {
		// logFilePath is a private static field, set by reflection so there is a log file to
		// attach; the finally block puts null back for later tests.
		Field path = Logger.class.getDeclaredField("logFilePath");
		path.setAccessible(true);
		path.set(null, "/sdcard/log/sync.log");
		try {
			AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
			assertEquals(View.GONE, about.findViewById(R.id.about_user_id_title).getVisibility());
			assertEquals(View.GONE, about.findViewById(R.id.loginInfoAboutTitle).getVisibility());
			View version = about.findViewById(R.id.copyrightAbout);
			for (int i = 0; i < 4; i++) {
				version.performClick();
			}
			assertNull(shadowOf(about).getNextStartedActivity());
			version.performClick();
			Intent chooser = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps the send intent in EXTRA_INTENT, and its stream is the file URI of
			// the injected path.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Uri.parse("file:///sdcard/log/sync.log"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		} finally {
			path.set(null, null);
		}
	}

	/** The licences link opens the licence view, which shows the bundled notices. */
	@Test
	public void licencesLinkShowsBundledNotices() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.view_licenses).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(LicenseViewActivity.class.getName(), intent.getComponent().getClassName());

		LicenseViewActivity licences = Robolectric.buildActivity(LicenseViewActivity.class, intent).setup().get();
		assertTrue(text(licences, R.id.license).startsWith("Media codecs"));
		assertTrue(text(licences, R.id.license).contains("\n\n\nNotices\n"));
		assertTrue(text(licences, R.id.copyright).contains("Copyright \u00a9 Telteno."));
		licences.findViewById(R.id.licenseUpButton).performClick();
		assertTrue(licences.isFinishing());
	}
}
