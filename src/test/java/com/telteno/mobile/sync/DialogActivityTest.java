/*
 * Robolectric tests of DialogActivity. Each intent from its factory methods is opened, the message
 * of the AlertDialog it shows is read, and a button is tapped. The services and activities
 * recorded by the shadow application then show what the button did. show() keeps the built
 * activity in host, so later checks can ask whether it is finishing and what it started. tap()
 * acts on the dialog most recently shown by show().
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.notification.ExpirationNotifier;
import com.telteno.mobile.sync.offline.OfflineService;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
	private final Context app = SyncApplication.getAppContext();
	/**
	 * Records the services and activities started through the application; the assertions read and
	 * clear these queues.
	 */
	private final ShadowApplication shadow = shadowOf((android.app.Application) app);
	/**
	 * Replaced on each show(); tap() and the checks after it refer to the latest host.
	 */
	private DialogActivity host;

	/** Opens the dialog host with the intent; returns the message of the dialog it shows (null: none). */
	private String show(Intent intent) {
		// Without this reset, a dialog left over from an earlier show() could be returned when
		// this launch shows none.
		ShadowDialog.reset();
		host = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		// Lets any dialog shown through posted work appear before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Both no dialog and a dialog without the standard message view lead to a null return.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private void tap(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idles again so work posted by the click handler, such as starting a service or
		// finishing, runs before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A notification's cancel-download intent asks to confirm; yes cancels the downloads and closes. */
	@Test
	public void cancelDownloadConfirmedCancelsTransfers() {
		assertEquals(app.getString(R.string.CONFIRM_DOWNLOAD_CANCEL), show(DialogActivity.createCancelDownloadIntent(app)));
		// Clears services started while the host opened, so the next queued start is the one from
		// the button.
		shadow.clearStartedServices();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(FileTransferService.CANCEL_DOWNLOAD_ACTION, shadow.getNextStartedService().getAction());
		assertTrue(host.isFinishing());
	}

	/** Each extra picks its dialog and its buttons' effect. */
	@Test
	public void eachExtraShowsItsDialog() {
		assertEquals(app.getString(R.string.CONFIRM_UPLOAD_CANCEL), show(DialogActivity.createCancelOfflineIntent(app)));
		shadow.clearStartedServices();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(OfflineService.CANCEL_ACTION, shadow.getNextStartedService().getAction());
		show(DialogActivity.createCancelUploadIntent(app));
		tap(DialogInterface.BUTTON_NEGATIVE);
		// The negative button starts no service and still closes the host.
		assertNull(shadow.getNextStartedService());
		assertTrue(host.isFinishing());

		assertEquals("Delete failed", show(DialogActivity.createErrorIntent(app, "Delete failed")
				.putExtra("com.telteno.sync.MainActivity.extra.showlicenseinfo", true)));
		tap(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertTrue(host.isFinishing());
		assertEquals("12 photos backed up", show(DialogActivity.createBackupResultsIntent(app, "12 photos backed up")));

		Bundle note = new Bundle();
		note.putString("com.telteno.sync.extra.notification.title", "Storage");
		note.putString("com.telteno.sync.extra.notification.message", "Purchase complete");
		assertEquals("Purchase complete", show(DialogActivity.createDefaultIntent(app).putExtra("com.telteno.sync.extra.notification", note)));
		// The host removes the notification bundle from its intent once it has shown it.
		assertFalse(host.getIntent().hasExtra("com.telteno.sync.extra.notification"));
		note.putString("com.telteno.sync.extra.notification.title", "");
		// The bundle is reused with its title blanked; the test expects no dialog message then.
		assertNull(show(DialogActivity.createDefaultIntent(app).putExtra("com.telteno.sync.extra.notification", note)));
		assertNull(show(DialogActivity.createDefaultIntent(app)));

		shadow.clearNextStartedActivities();
		// The end date lies 3 × 86,400,000 ms = 259,200,000 ms, three days, from now.
		ExpirationNotifier.show((SyncApplication) app, new Date(), new Date(System.currentTimeMillis() + 3 * 86400000L));
		// The activity intent started by the notifier is fed to show(). The nag is a fragment
		// found by its tag, so the returned message is ignored.
		show(shadow.getNextStartedActivity());
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag(DialogActivity.SUBSCRIPTION_NAG_TAG));
	}
}
