/*
 * Robolectric test of the auto-backup wizard against the stub server. A first run through
 * TestSession names the device "Tablet". The test then checks that the stored preferences match
 * the device record the server made, and that the server lists the Web device before it. A second
 * wizard, built after the name is reset, tests the name checks: a taken name in another case, an
 * empty name, an illegal name, and then an accepted one. names() turns the server's device objects
 * into their names, in order.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The auto-backup wizard names this device and registers it (and the Web device) on the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

	@Test
	public void wizardRegistersDeviceAndWebDevice() throws Exception {
		StubServer server = TestServer.get();
		TestSession.signIn("t1-wizard");
		AutoBackupWizardActivity wizard = TestSession.setUpDevice("Tablet");
		assertEquals("Tablet", ClientPreferences.getUnformattedDeviceName());
		// List.equals compares in order, so the Web device must come first and be the only other
		// device.
		assertEquals(List.of("Web", "Tablet"), names(server.devices("t1-wizard")));
		JSONObject tablet = server.devices("t1-wizard").get(1);
		// The server record's key ends in the device id stored locally, which ties the two
		// together.
		assertEquals("/me/devices/" + ClientPreferences.getDeviceId(), tablet.getString("key"));
		assertEquals("physical", tablet.getString("type"));
		assertEquals(tablet.getString("data_folder"), ClientPreferences.getDeviceDataFolder());
		assertTrue(wizard.isFinishing());
		// A finished wizard hands over to StartupActivity.
		Intent next = shadowOf(wizard).getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());

		// a second device: the Web device exists now; a name in use (any case) is refused
		ClientPreferences.resetDeviceName(false);
		// A fresh wizard is built after the reset, so the same session can register a second
		// device.
		AutoBackupWizardActivity again = Robolectric.buildActivity(AutoBackupWizardActivity.class).setup().get();
		EditText name = (EditText) again.findViewById(R.id.autoBackupWizardDeviceNameField);
		name.setText("tablet");
		again.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		// The server refuses the name asynchronously, so waitFor polls the dialog texts. "tablet"
		// against the stored "Tablet" shows that the match ignores case.
		assertTrue(TestSession.waitFor(() -> SignInTest.dialogTexts(again)
				.contains(again.getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN))));
		// A refused name leaves automatic upload unconfigured.
		assertFalse(ClientPreferences.isAutomaticUploadConfigured());
		// empty and illegal names never reach the server
		name.setText("");
		again.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		// These errors are set on the field right away, with no wait. If there is no error,
		// String.valueOf turns the null into "null", so the assert fails instead of throwing.
		assertEquals(again.getString(R.string.ERROR_DEVICE_NAME_EMPTY), String.valueOf(name.getError()));
		name.setText("a/b");
		again.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		assertEquals(again.getString(R.string.ERROR_ILLEGAL_DEVICE_NAME), String.valueOf(name.getError()));
		name.setText("Phone");
		again.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		// The accepted name configures upload asynchronously, so the test polls for it.
		assertTrue(TestSession.waitFor(() -> ClientPreferences.isAutomaticUploadConfigured()));
		assertEquals(List.of("Web", "Tablet", "Phone"), names(server.devices("t1-wizard")));
	}

	/**
	 * optString gives "" for a device without a name, so every device still adds one entry.
	 */
	static List<String> names(List<JSONObject> devices) {
		List<String> out = new ArrayList<>();
		for (JSONObject d : devices) {
			out.add(d.optString("name"));
		}
		return out;
	}
}
