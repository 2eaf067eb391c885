package com.telteno.mobile.sync.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.messages.BatchJobRequest;
import com.telteno.mobile.backend.messages.MessageBatch;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestProviders;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.backup.AutoBackupTest;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.events.SmsDirection;
import com.telteno.mobile.sync.backup.events.SmsMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private SyncApplication app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		TestProviders.install();
		app = (SyncApplication) SyncApplication.getAppContext();
		server = TestServer.get();
	}

	/** What the screen started must not outlive the test: the long poll, the list download, its listeners. */
	@After
	public void tearDown() {
		app.stopUeb();
		MessagesFragment.stopDeviceListLoading();
		AutoBackupTest.dropStateListeners();
	}

	static SmsMessage sms(SmsDirection direction, String address, String body, long date) {
		SmsMessage m = new SmsMessage(direction, address, body, date);
		m.setDeviceId("t5-old-phone");
		m.setId(date);
		return m;
	}

	/** A signed-in user with this phone set up and an old phone ("t5-old-phone") listed on the server. */
	public static void withOldPhone(String login) throws Exception {
		TestSession.signIn(login);
		TestSession.setUpDevice("New Phone");
		TestSession.app().getBackendSession().sendRequest(new CreateDeviceFolderRequest("t5-old-phone", "Old Phone", null, null, null), r -> {});
		assertTrue(TestSession.waitFor(() -> TestServer.get().devices(login).size() == 3));
	}

	/** A signed-in user with this phone set up and an old phone whose two messages are backed up. */
	private void userWithOldPhone(String login) throws Exception {
		withOldPhone(login);
		app.getBackendSession().sendRequest(new BatchJobRequest(new MessageBatch(Arrays.asList(
				sms(SmsDirection.INBOX, "+100", "hi", 1000L), sms(SmsDirection.SENT, "+200", "yo", 2000L)))), r -> {});
		assertTrue(TestSession.waitFor(() -> server.messages(login).size() == 2));
	}

	/** Opens a drawer section and returns the row showing rowText in the list once it is there. */
	public static View openDeviceRow(MainActivity activity, int title, int list, String rowText) {
		openSection(activity, title);
		View[] row = new View[1];
		assertTrue(TestSession.waitFor(() -> (row[0] = find(activity.findViewById(list), rowText)) != null));
		return row[0];
	}

	/** Taps the drawer section's title. */
	public static void openSection(MainActivity activity, int title) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (adapter.getGroupId(g) == title) {
				drawer.performItemClick(adapter.getGroupView(g, false, null, drawer),
						drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), title);
			}
		}
	}

	/** The view showing the text, or the nearest clickable parent of it. */
	public static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found.isClickable() || !v.isClickable() ? found : v;
				}
			}
		}
		return null;
	}

	/** Taps an operation in the selection dialog, then the positive button of the confirmation. */
	public static void chooseAndConfirm(MainActivity activity, int operation, String confirmTag) {
		TestSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("operation_selection_dlg") != null);
		DialogFragment select = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("operation_selection_dlg");
		find(select.getDialog().getWindow().getDecorView(), activity.getString(operation)).performClick();
		TestSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(confirmTag) != null);
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(confirmTag);
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** True when the server marks every one of the items deleted. */
	public static boolean allDeleted(List<JSONObject> items) {
		for (JSONObject item : items) {
			if (!item.optString("visibility").equals("deleted")) {
				return false;
			}
		}
		return true;
	}

	static List<String> rows(Uri uri) {
		List<String> rows = new ArrayList<>();
		Cursor c = SyncApplication.getAppContext().getContentResolver().query(uri, null, null, null, "_id");
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("address")) + " " + c.getString(c.getColumnIndex("body")));
		}
		c.close();
		return rows;
	}

	/** The old phone is listed with its count; restoring writes the message the phone lacks. */
	@Test
	public void restoresOldPhoneMessagesToThePhone() throws Exception {
		userWithOldPhone("t5-sms-restore");
		TestProviders.addSms("inbox", "+100", "hi", 1000L);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = openDeviceRow(activity, R.string.SIDEBAR_MESSAGES_TITLE, R.id.messagesDevicesLayout, "Old Phone (2)");
		row.performClick();
		chooseAndConfirm(activity, R.string.ACTION_DOWNLOAD_TITLE, "restore_confirmation_dlg");
		assertTrue(TestSession.waitFor(() -> rows(Uri.parse("content://sms/sent")).size() == 1));
		assertEquals(Arrays.asList("+100 hi"), rows(Uri.parse("content://sms/inbox")));
		assertEquals(Arrays.asList("+200 yo"), rows(Uri.parse("content://sms/sent")));
	}

	/** An old phone that the server lists on its second page of devices is listed too. */
	@Test
	public void listsOldPhoneFromSecondPageOfDevices() throws Exception {
		TestSession.signIn("t5-sms-pages");
		TestSession.setUpDevice("New Phone");
		for (int i = 0; i < 98; i++) {
			app.getBackendSession().sendRequest(new CreateDeviceFolderRequest("t5-spare-" + i, "Spare " + i, null, null, null), r -> {});
		}
		assertTrue(TestSession.waitFor(() -> server.devices("t5-sms-pages").size() == 100));
		app.getBackendSession().sendRequest(new CreateDeviceFolderRequest("t5-old-phone", "Old Phone", null, null, null), r -> {});
		assertTrue(TestSession.waitFor(() -> server.devices("t5-sms-pages").size() == 101));
		app.getBackendSession().sendRequest(new BatchJobRequest(new MessageBatch(Arrays.asList(sms(SmsDirection.INBOX, "+100", "hi", 1000L)))), r -> {});
		assertTrue(TestSession.waitFor(() -> server.messages("t5-sms-pages").size() == 1));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openDeviceRow(activity, R.string.SIDEBAR_MESSAGES_TITLE, R.id.messagesDevicesLayout, "Old Phone (1)");
	}

	/** How many listeners of the given class follow the backup state. */
	private static int listening(String listenerClass) {
		int n = 0;
		for (Object l : (List<?>) ReflectionHelpers.getField(BackupService.getTransferController(), "listeners")) {
			n += l.getClass().getSimpleName().equals(listenerClass) ? 1 : 0;
		}
		return n;
	}

	/** The messages and contacts screens follow the backup state only while started, and once. */
	@Test
	public void screensFollowBackupStateOnlyWhileStarted() throws Exception {
		withOldPhone("t5-sms-listen");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		int[] sections = {R.string.SIDEBAR_MESSAGES_TITLE, R.string.SIDEBAR_CONTACTS_TITLE};
		String[] listeners = {"OwnBackupListener", "ContactsBackupListener"};
		for (int i = 0; i < sections.length; i++) {
			String listener = listeners[i];
			openSection(controller.get(), sections[i]);
			assertTrue(TestSession.waitFor(() -> listening(listener) == 1));
			controller.pause().stop();
			assertEquals(0, listening(listener));
			controller.restart().resume();
			assertEquals(1, listening(listener));
		}
	}

	/** Deleting the old phone's backup removes its messages on the server and its row. */
	@Test
	public void deletesOldPhoneMessageBackup() throws Exception {
		userWithOldPhone("t5-sms-delete");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = openDeviceRow(activity, R.string.SIDEBAR_MESSAGES_TITLE, R.id.messagesDevicesLayout, "Old Phone (2)");
		row.performClick();
		chooseAndConfirm(activity, R.string.ACTION_DELETE_TITLE, "restore_confirmation_dlg");
		assertTrue(TestSession.waitFor(() -> allDeleted(server.messages("t5-sms-delete"))));
		assertTrue(TestSession.waitFor(() -> find(activity.findViewById(R.id.messagesDevicesLayout), "Old Phone (2)") == null));
	}
}
