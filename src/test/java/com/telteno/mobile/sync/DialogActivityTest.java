package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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

	private static Context app() {
		return SyncApplication.getAppContext();
	}

	/** Opens the dialog host with the intent and returns the dialog it shows (null: none). */
	private static AlertDialog show(Intent intent, DialogActivity[] host) {
		ShadowDialog.reset();
		host[0] = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** K3: a notification's cancel-download intent asks to confirm; yes cancels the downloads and closes. */
	@Test
	public void cancelDownloadConfirmedCancelsTransfers() {
		ShadowApplication shadow = shadowOf((android.app.Application) app());
		DialogActivity[] host = new DialogActivity[1];
		AlertDialog dialog = show(DialogActivity.createCancelDownloadIntent(app()), host);
		assertEquals(app().getString(R.string.CONFIRM_DOWNLOAD_CANCEL), message(dialog));
		shadow.clearStartedServices();
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FileTransferService.CANCEL_DOWNLOAD_ACTION, shadow.getNextStartedService().getAction());
		assertTrue(host[0].isFinishing());
	}

	/** K3: each extra picks its dialog and its buttons' effect. */
	@Test
	public void eachExtraShowsItsDialog() {
		ShadowApplication shadow = shadowOf((android.app.Application) app());
		DialogActivity[] host = new DialogActivity[1];

		AlertDialog offline = show(DialogActivity.createCancelOfflineIntent(app()), host);
		assertEquals(app().getString(R.string.CONFIRM_UPLOAD_CANCEL), message(offline));
		shadow.clearStartedServices();
		tap(offline, DialogInterface.BUTTON_POSITIVE);
		assertEquals(OfflineService.CANCEL_ACTION, shadow.getNextStartedService().getAction());

		AlertDialog upload = show(DialogActivity.createCancelUploadIntent(app()), host);
		tap(upload, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadow.getNextStartedService());
		assertTrue(host[0].isFinishing());

		Intent error = DialogActivity.createErrorIntent(app(), "Delete failed")
				.putExtra("com.telteno.sync.MainActivity.extra.showlicenseinfo", true);
		AlertDialog errorDialog = show(error, host);
		assertEquals("Delete failed", message(errorDialog));
		tapOnlyButton(errorDialog);
		assertEquals(MainActivity.class.getName(), shadowOf(host[0]).getNextStartedActivity().getComponent().getClassName());
		assertTrue(host[0].isFinishing());

		AlertDialog results = show(DialogActivity.createBackupResultsIntent(app(), "12 photos backed up"), host);
		assertEquals("12 photos backed up", message(results));
		tapOnlyButton(results);
		assertTrue(host[0].isFinishing());

		Bundle note = new Bundle();
		note.putString("com.telteno.sync.extra.notification.title", "Storage");
		note.putString("com.telteno.sync.extra.notification.message", "Purchase complete");
		AlertDialog noteDialog = show(DialogActivity.createDefaultIntent(app()).putExtra("com.telteno.sync.extra.notification", note), host);
		assertEquals("Purchase complete", message(noteDialog));
		assertTrue(!host[0].getIntent().hasExtra("com.telteno.sync.extra.notification"));
		note.putString("com.telteno.sync.extra.notification.title", "");
		assertNull(show(DialogActivity.createDefaultIntent(app()).putExtra("com.telteno.sync.extra.notification", note), host));
		assertNull(show(DialogActivity.createDefaultIntent(app()), host));

		shadow.clearNextStartedActivities();
		ExpirationNotifier.show((SyncApplication) app(), new Date(), new Date(System.currentTimeMillis() + 3 * 86400000L));
		show(shadow.getNextStartedActivity(), host);
		assertNotNull(host[0].getSupportFragmentManager().findFragmentByTag(DialogActivity.SUBSCRIPTION_NAG_TAG));
	}

	private static void tapOnlyButton(AlertDialog dialog) {
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE) {
				tap(dialog, which);
				return;
			}
		}
		throw new AssertionError("no button");
	}
}
