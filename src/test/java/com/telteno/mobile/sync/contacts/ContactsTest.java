package com.telteno.mobile.sync.contacts;

import static com.telteno.mobile.sync.messages.MessagesTest.allDeleted;
import static com.telteno.mobile.sync.messages.MessagesTest.chooseAndConfirm;
import static com.telteno.mobile.sync.messages.MessagesTest.find;
import static com.telteno.mobile.sync.messages.MessagesTest.openDeviceRow;
import static com.telteno.mobile.sync.messages.MessagesTest.openSection;
import static com.telteno.mobile.sync.messages.MessagesTest.withOldPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import com.telteno.mobile.backend.command.batch.ContactsUploadCommand;
import com.telteno.mobile.backend.command.batch.ContactsUploadRequest;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestProviders;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.backup.AutoBackupTest;
import com.telteno.mobile.sync.backup.contact.Contact;
import com.telteno.mobile.sync.backup.contact.ListKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Before
	public void setUp() throws Exception {
		TestProviders.install();
	}

	/** What the screen started must not outlive the test: the long poll, the list download, its listeners. */
	@After
	public void tearDown() {
		TestSession.app().stopUeb();
		ContactsFragment.releaseContactsLoader();
		AutoBackupTest.dropStateListeners();
	}

	static Contact contact(String name, String phone) {
		Contact c = new Contact();
		c.setId("t5-old-phone");
		c.setDisplayName(name);
		ListKey number = new ListKey();
		number.setPrefix(phone);
		number.addPart("CELL");
		c.addEmail(number);
		return c;
	}

	/** A signed-in user with this phone set up and an old phone whose two contacts are backed up. */
	private void userWithOldPhone(String login) throws Exception {
		withOldPhone(login);
		TestSession.app().getBackendSession().sendRequest(new ContactsUploadRequest(new ContactsUploadCommand(Arrays.asList(
				contact("Ann Smith", "+300"), contact("Bob Jones", "+400")))), r -> {});
		assertTrue(TestSession.waitFor(() -> TestServer.get().contacts(login).size() == 2));
	}

	/** Names and numbers in the phone's address book. */
	static List<String> addressBook() {
		List<String> rows = new ArrayList<>();
		Cursor c = SyncApplication.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.Data.DATA1}, null, null, "_id");
		while (c.moveToNext()) {
			rows.add(c.getString(0));
		}
		c.close();
		return rows;
	}

	/** The old phone is listed with its count; restoring adds the contact the phone lacks. */
	@Test
	public void restoresOldPhoneContactsToThePhone() throws Exception {
		userWithOldPhone("t5-contacts-restore");
		TestProviders.addContact("Ann Smith", "+300");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openDeviceRow(activity, R.string.SIDEBAR_CONTACTS_TITLE, R.id.contactsDevicesLayout, "Old Phone (2)").performClick();
		chooseAndConfirm(activity, R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE, "restore_confirmation_dlg");
		assertTrue(TestSession.waitFor(() -> addressBook().size() == 4));
		assertEquals(Arrays.asList("Ann Smith", "+300", "Bob Jones", "+400"), addressBook());
	}

	/** Deleting the old phone's backup removes its contacts on the server and its row. */
	@Test
	public void deletesOldPhoneContactBackup() throws Exception {
		userWithOldPhone("t5-contacts-delete");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A device list that the server fails to give ends the spinner; the section loads it again.
		TestServer.get().setUnavailable("/me/devices");
		openSection(activity, R.string.SIDEBAR_CONTACTS_TITLE);
		assertTrue(TestSession.waitFor(() -> activity.findViewById(R.id.contactsProgressBar).getVisibility() != View.VISIBLE));
		TestServer.get().setUnavailable(null);
		openDeviceRow(activity, R.string.SIDEBAR_CONTACTS_TITLE, R.id.contactsDevicesLayout, "Old Phone (2)").performClick();
		chooseAndConfirm(activity, R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE, "restore_confirmation_dlg");
		assertTrue(TestSession.waitFor(() -> allDeleted(TestServer.get().contacts("t5-contacts-delete"))));
		assertTrue(TestSession.waitFor(() -> find(activity.findViewById(R.id.contactsDevicesLayout), "Old Phone (2)") == null));
	}
}
