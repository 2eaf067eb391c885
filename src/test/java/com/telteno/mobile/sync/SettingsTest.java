/*
 * Tests the settings screens. The settings hub opens each sub-screen, passes result 1 up from the
 * backup settings and goes up to MainActivity. The backup checkboxes store the upload types, set
 * or clear the stored automatic-upload flag, and show a count of DCIM photos. The network
 * checkboxes store the roaming and Wi-Fi-only prefs and change what
 * SyncApplication.getNetworkRestriction returns for a roaming mobile network.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Each entry of the settings hub opens its screen; a backup-settings result 1 is passed up. */
	@Test
	public void settingsHubOpensEachScreen() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.settingsNetwork).performClick();
		assertEquals(NetworkSettingsActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.settingsTracking).performClick();
		assertEquals(TrackingSettingsActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.settingsBackup).performClick();
		ShadowActivity.IntentForResult backup = shadow.getNextStartedActivityForResult();
		assertEquals(AutoBackupSettingsActivity.class.getName(), backup.intent.getComponent().getClassName());
		// Result code 1 from backup settings makes the hub set its own result to 1.
		shadow.receiveResult(backup.intent, 1, null);
		assertEquals(1, shadow.getResultCode());

		activity.findViewById(R.id.settingsUpButton).performClick();
		Intent up = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Up starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the hub.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	/** The backup checkboxes store the backed-up types; the DCIM scan counts the photos. */
	@Test
	public void autoBackupSettingsStoreTypesAndCountPhotos() throws Exception {
		// One 2048-byte JPEG in DCIM/Camera gives the scan exactly one photo, shown as "1 file
		// (...".
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(camera, "IMG_1.jpg"));
		out.write(new byte[2048]);
		out.close();
		ClientPreferences.setDeviceId("dev-c3");
		ClientPreferences.setAutomaticUploadEnabled(true);
		ClientPreferences.setUploadFileType(ItemType2.MEDIA_IMAGE, true);
		ClientPreferences.setUploadFileType(ItemType2.MEDIA_VIDEO, false);
		ClientPreferences.setUploadFileType(ItemType2.SMS, false);

		AutoBackupSettingsActivity activity = Robolectric.buildActivity(AutoBackupSettingsActivity.class).setup().get();
		// no device row yet: the raw device id names the destination
		assertEquals("dev-c3", ((TextView) activity.findViewById(R.id.settingsAutoUploadDestDirText)).getText().toString());
		assertTrue(activity.photosAutoSyncCheckbox.isChecked());
		assertFalse(activity.videosAutoSyncCheckbox.isChecked());

		TextView photos = (TextView) activity.findViewById(R.id.settingsPhotoFilesText);
		// Polls up to 500 times, idling the looper and sleeping 20 ms, about 10 s, while the text
		// still starts with "Scanning".
		for (int i = 0; i < 500 && photos.getText().toString().startsWith("Scanning"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(photos.getText().toString(), photos.getText().toString().startsWith("1 file ("));

		// photos off with videos off: automatic upload goes off too
		activity.photosAutoSyncCheckbox.performClick();
		assertFalse(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_IMAGE));
		// The read defaults to true, so the assert passes only if false was actually stored under
		// "automatic.upload.enabled".
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE)
				.getBoolean("automatic.upload.enabled", true));
		// videos and SMS on: each type is stored and marked pending
		activity.videosAutoSyncCheckbox.performClick();
		activity.smsAutoSyncCheckbox.performClick();
		assertTrue(ClientPreferences.isUploadFileTypeEnabled(ItemType2.MEDIA_VIDEO));
		assertTrue(ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS));
		assertTrue(ClientPreferences.isBackupPending(ItemType2.SMS));
		// SMS off while contacts stays on: automatic upload stays on
		activity.contactsAutoSyncCheckbox.setChecked(true);
		activity.smsAutoSyncCheckbox.performClick();
		assertFalse(ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS));
		// Here the read defaults to false, so true must have been stored.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE)
				.getBoolean("automatic.upload.enabled", false));
	}

	/** The inverted roaming box and the Wi-Fi-only box store the prefs the network check reads. */
	@Test
	public void networkSettingsRestrictConnections() {
		ClientPreferences.setRoamingEnabled(true);
		ClientPreferences.setWifiOnly(false);
		ActivityController<NetworkSettingsActivity> controller = Robolectric.buildActivity(NetworkSettingsActivity.class).setup();
		NetworkSettingsActivity activity = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		mobile.setRoaming(true);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// With roaming allowed and Wi-Fi only off, a roaming mobile network gives ALLOW.
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());

		// The roaming box is inverted: clicking it stores roaming as disabled, which gives
		// ROAMING_DISABLED.
		activity.findViewById(R.id.networkSettingsRoamingCheckbox).performClick();
		assertFalse(ClientPreferences.isRoamingEnabled());
		assertEquals(NetworkRestriction.ROAMING_DISABLED, SyncApplication.getNetworkRestriction());

		// Wi-Fi only on a mobile network gives RADIO_DISABLED.
		activity.findViewById(R.id.networkSettingsWifiCheckbox).performClick();
		assertTrue(ClientPreferences.isWifiOnly());
		assertEquals(NetworkRestriction.RADIO_DISABLED, SyncApplication.getNetworkRestriction());

		// reopened, the boxes show the stored values
		NetworkSettingsActivity again = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
		// A new activity reads the stored prefs, so both boxes show checked, the roaming box
		// because roaming is now off.
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.networkSettingsRoamingCheckbox)).isChecked());
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.networkSettingsWifiCheckbox)).isChecked());
		activity.findViewById(R.id.networkSettingsUpButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
