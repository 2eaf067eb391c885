package com.telteno.mobile.sync.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestProviders;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.backup.contact.ContactDbManager;
import com.telteno.mobile.sync.backup.events.SmsDbManager;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private SyncApplication app;
	private StubServer server;

	/** Screens listen to the static backup and scan states; listeners of screens gone are dropped. */
	public static void dropStateListeners() {
		((List<?>) ReflectionHelpers.getField(BackupService.getTransferController(), "listeners")).clear();
		((List<?>) ReflectionHelpers.getField(BackupScannerService.getScanState(), "listeners")).clear();
	}

	@Before
	public void setUp() throws Exception {
		dropStateListeners();
		TestProviders.install();
		app = (SyncApplication) SyncApplication.getAppContext();
		server = TestServer.get();
	}

	/** The backup state is static: none of it is left to later tests. */
	@After
	public void tearDown() {
		BackupService.setQuotaExceeded(false);
		BackupService.paused = false;
		SmsDbManager.setEnabled(false);
		ContactDbManager.setEnabled(false);
		app.stopUeb();
	}

	/**
	 * Runs the services the app started (scanner, backup) with the intents it sent them; a service
	 * that stopped itself is destroyed, and the next intent creates it anew.
	 */
	private void runStartedServices() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				if (name.equals(BackupService.class.getName())) {
					c = Robolectric.buildService(BackupService.class, intent);
				} else if (name.equals(BackupScannerService.class.getName())) {
					c = Robolectric.buildService(BackupScannerService.class, intent);
				} else {
					continue;
				}
				services.put(name, c.create());
			}
			c.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Lets the app run, with the services it starts, until the condition holds (10 s at most). */
	private boolean runUntil(Callable<Boolean> condition) {
		return TestSession.waitFor(() -> {
			runStartedServices();
			return condition.call();
		});
	}

	/** Lets the app and its services run for half a second. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			runUntil(() -> true);
		}
	}

	private static File photo(String dir, String name, byte[] bytes) throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dir);
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	private List<String> messageBodies(String login) {
		List<String> bodies = new ArrayList<>();
		for (JSONObject m : server.messages(login)) {
			assertEquals(ClientPreferences.getDeviceId(), m.optString("device_id"));
			bodies.add(m.optJSONObject("message").optString("content"));
		}
		return bodies;
	}

	private static Intent battery(int level, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	/** A backup run scans DCIM, SMS and contacts and uploads them all to the server. */
	@Test
	public void backupRunUploadsMediaSmsAndContacts() throws Exception {
		String login = "t5-backup";
		// not signed in and no device: no scan starts
		app.getBackupController().startBackup(app);
		runStartedServices();
		assertNull(services.get(BackupScannerService.class.getName()));

		TestSession.signIn(login);
		TestSession.setUpDevice("T5 Phone");
		byte[] bytes = "jpeg bytes of a photo".getBytes();
		for (int i = 0; i < 11; i++) {
			photo("Camera", "IMG_" + i + ".jpg", bytes);
		}
		// videos are off by default, other files are never backed up
		photo("Camera", "VID_1.mp4", bytes);
		photo("Camera", "notes.txt", bytes);
		TestProviders.addSms("inbox", "+100", "hello", 1000L);
		TestProviders.addSms("sent", "+200", "world", 2000L);
		TestProviders.addContact("Ann Smith", "+300");

		app.getBackupController().startBackup(app);
		String dir = "/me/files/devices/T5 Phone/Photos/DCIM/Camera/";
		// media go up ten to a batch: the eleventh photo needs a second batch
		assertTrue(runUntil(() -> server.fileKeys(login).contains(dir + "IMG_10.jpg") && server.messages(login).size() == 2
				&& server.contacts(login).size() == 1 && !BackupService.isRunning()));
		for (int i = 0; i < 11; i++) {
			assertArrayEquals(bytes, server.fileBytes(login, dir + "IMG_" + i + ".jpg"));
		}
		assertFalse(server.fileKeys(login).contains(dir + "VID_1.mp4"));
		assertFalse(server.fileKeys(login).contains(dir + "notes.txt"));
		assertEquals(List.of("hello", "world"), messageBodies(login));
		JSONObject contact = server.contacts(login).get(0);
		assertEquals("Ann Smith", contact.optString("display_name"));
		assertEquals(ClientPreferences.getDeviceId(), contact.optString("device_id"));
		// all sent: nothing is pending any more
		assertFalse(ClientPreferences.isBackupPending(ItemType2.SMS));
		assertFalse(ClientPreferences.isBackupPending(ItemType2.MEDIA_IMAGE));
	}

	/** An upload refused for a full quota ends the backup as failed and marks the quota exceeded. */
	@Test
	public void fullQuotaStopsTheBackup() throws Exception {
		String login = "t5-quota";
		TestSession.signIn(login);
		TestSession.setUpDevice("T5 Phone");
		server.setQuota(login, 10);
		photo("Camera", "IMG_1.jpg", "more than ten bytes".getBytes());
		List<Intent> finished = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("com.telteno.mobile.sync.backup.FINISHED"));

		app.getBackupController().startBackup(app);
		assertTrue(runUntil(() -> !finished.isEmpty() && !BackupService.isRunning()));
		assertTrue(finished.get(0).getBooleanExtra("com.telteno.mobile.sync.backup.extra.FAILED", false));
		assertTrue(BackupService.isQuotaExceeded());
		String key = "/me/files/devices/T5 Phone/Photos/DCIM/Camera/IMG_1.jpg";
		assertFalse(server.fileKeys(login).contains(key));
	}

	/** A received SMS starts a backup that uploads only the messages not yet backed up. */
	@Test
	public void receivedSmsBacksUpTheNewMessage() throws Exception {
		String login = "t5-sms-received";
		TestSession.signIn(login);
		TestSession.setUpDevice("T5 Phone");
		TestProviders.addSms("inbox", "+100", "first", 1000L);
		app.getBackupController().startBackup(app);
		assertTrue(runUntil(() -> server.messages(login).size() == 1 && !BackupService.isRunning()));
		assertFalse(ClientPreferences.isBackupPending(ItemType2.SMS));

		TestProviders.addSms("inbox", "+100", "second", 3000L);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertTrue(runUntil(() -> server.messages(login).size() == 2 && !BackupService.isRunning()));
		assertEquals(List.of("first", "second"), messageBodies(login));
	}

	/** With the battery low and not charging the backup waits; it goes on when the level recovers. */
	@Test
	public void lowBatteryHoldsTheBackupUntilTheLevelRecovers() throws Exception {
		String login = "t5-battery";
		TestSession.signIn(login);
		TestSession.setUpDevice("T5 Phone");
		TestProviders.addSms("inbox", "+100", "hello", 1000L);
		app.sendStickyBroadcast(battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING));

		app.getBackupController().startBackup(app);
		assertTrue(runUntil(() -> BackupService.isPaused2()));
		settle();
		assertTrue(server.messages(login).isEmpty());

		app.sendStickyBroadcast(battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(runUntil(() -> server.messages(login).size() == 1 && !BackupService.isRunning()));
		assertFalse(BackupService.isPaused2());
	}

	/** A photo and a video written into DCIM and a contact added to the address book are backed up unasked. */
	@Test
	public void newPhotoVideoAndContactAreBackedUpByTheObservers() throws Exception {
		String login = "t5-observers";
		TestSession.signIn(login);
		TestSession.setUpDevice("T5 Phone");
		ClientPreferences.setUploadFileType(ItemType2.MEDIA_VIDEO, true);
		ClientPreferences.setBackupPending(ItemType2.CONTACTS, false);
		ClientPreferences.setBackupPending(ItemType2.SMS, false);
		// a first backup finds nothing, and completes
		app.getBackupController().startBackup(app);
		assertTrue(runUntil(() -> !ClientPreferences.isBackupPending(ItemType2.MEDIA_IMAGE) && !BackupService.isRunning()));
		// DCIM is watched once the folder observers are registered (a task the app starts with)
		assertTrue(TestSession.waitFor(() -> ReflectionHelpers.getField(app, "backupFolderObservers") != null));

		photo("", "IMG_2.jpg", "a new photo".getBytes());
		photo("", "VID_2.mp4", "a new video".getBytes());
		String dir = "/me/files/devices/T5 Phone/";
		// the folder observer waits for file events to settle (2 s) before it starts the backup
		assertTrue(runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return server.fileKeys(login).contains(dir + "Videos/DCIM/VID_2.mp4") && !BackupService.isRunning();
		}));
		assertArrayEquals("a new photo".getBytes(), server.fileBytes(login, dir + "Photos/DCIM/IMG_2.jpg"));
		assertArrayEquals("a new video".getBytes(), server.fileBytes(login, dir + "Videos/DCIM/VID_2.mp4"));
		assertTrue(server.contacts(login).isEmpty());

		TestProviders.addContact("Bob Jones", "+400");
		assertTrue(runUntil(() -> server.contacts(login).size() == 1 && !BackupService.isRunning()));
		assertEquals("Bob Jones", server.contacts(login).get(0).optString("display_name"));
	}
}
