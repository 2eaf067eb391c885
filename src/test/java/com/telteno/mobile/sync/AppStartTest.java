/*
 * Checks the state SyncApplication sets up when Robolectric starts the application for the test.
 * It then calls the service API and reads the resulting service intents off the ShadowApplication
 * queue in the order they were started.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.offline.OfflineService;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * JUnit makes a new instance for each test method, so these fields are read afresh per test
	 * from the one application context.
	 */
	private final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
	private final ShadowApplication shadow = shadowOf(app);

	/**
	 * True when any receiver registered on the application has a filter with the action; only
	 * actions are checked, not which receiver handles them.
	 */
	private boolean registeredFor(String action) {
		return shadow.getRegisteredReceivers().stream().anyMatch(w -> w.getIntentFilter().hasAction(action));
	}

	/** Process start opens the databases, the offline cache, prefs, the transfer service and the receivers. */
	@Test
	public void applicationStartSetsUpStoresServicesAndReceivers() {
		assertTrue(app.getDatabasePath("SyncCacheDB").exists());
		assertTrue(new File(app.getExternalFilesDir(null), "offline").isDirectory());
		assertEquals("1.2", ClientPreferences.getAppVersion(app));
		assertFalse(ClientPreferences.isRoamingEnabled());
		// The first queued service is the transfer service started at process start, with no
		// action.
		Intent service = shadow.getNextStartedService();
		assertEquals(FileTransferService.class.getName(), service.getComponent().getClassName());
		assertNull(service.getAction());
		assertTrue(registeredFor("com.telteno.mobile.sync.FullScreenActivity.STREAMING_STATE_CHANGED"));
		assertTrue(registeredFor(Intent.ACTION_MEDIA_MOUNTED));
		assertTrue(registeredFor("com.telteno.mobile.sync.scan.FINISHED"));
		assertTrue(registeredFor("com.telteno.mobile.sync.backup.FINISHED"));
	}

	/** The services API hands uploads, deletions and the after-login restart to their services. */
	@Test
	public void servicesApiStartsTheTransferServices() {
		// Drops the services queued at startup, so each getNextStartedService below returns the
		// one started by the call just before it.
		shadow.clearStartedServices();
		app.startFileTransfer(Uri.parse("file:///sdcard/a.jpg"), "/Photos");
		Intent upload = shadow.getNextStartedService();
		assertEquals(FileTransferService.UPLOAD_ACTION, upload.getAction());
		assertEquals("file:///sdcard/a.jpg", upload.getDataString());
		assertEquals("/Photos", upload.getStringExtra(FileTransferService.TARGET_FOLDER_EXTRA));
		app.deleteItems(new String[] {"/Photos/a.jpg"});
		assertEquals(DeleteService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		app.startOfflineServiceIfNeeded(); // not signed in: nothing resumed
		assertNull(shadow.getNextStartedService());
		// Restarting after login queues three cancel intents, read in order: uploads, then
		// downloads, then the offline service.
		app.restartServicesAfterLogin();
		assertEquals(FileTransferService.CANCEL_UPLOAD_ACTION, shadow.getNextStartedService().getAction());
		assertEquals(FileTransferService.CANCEL_DOWNLOAD_ACTION, shadow.getNextStartedService().getAction());
		assertEquals(OfflineService.CANCEL_ACTION, shadow.getNextStartedService().getAction());
	}
}
