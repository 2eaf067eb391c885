package com.telteno.mobile.sync;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: Robolectric has no SMS or contacts provider, so the device gets these two small
 * ones, an in-memory SQLite table per first path segment (content://sms/inbox|sent,
 * content://com.android.contacts/raw_contacts|data, raw_contact_entities as a join).
 */
public final class TestProviders {
	private TestProviders() {}

	/** Registers both providers on the shadow device (call once per test). */
	public static void install() {
		Robolectric.setupContentProvider(Sms.class, "sms");
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	/** A message in content://sms/inbox or /sent, as the phone's messaging app writes it. */
	public static void addSms(String box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
	}

	/** A contact with a name and a mobile number, as the phone's address book writes it. */
	public static void addContact(String name, String phone) {
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		long id = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		r.insert(ContactsContract.Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		v.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
		r.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** One table, as on a device: content://sms/inbox is type 1, content://sms/sent type 2. */
	public static class Sms extends Table {
		public Sms() {
			super("CREATE TABLE %s (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER,"
					+ " subject TEXT, type INTEGER, read INTEGER, seen INTEGER)", "sms");
			views = "CREATE VIEW inbox AS SELECT * FROM sms WHERE type = 1;"
					+ "CREATE VIEW sent AS SELECT * FROM sms WHERE type = 2";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("type", uri.getPath().equals("/sent") ? 2 : 1);
			return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
		}
	}

	public static class Contacts extends Table {
		public Contacts() {
			super("CREATE TABLE %s (_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, account_type TEXT,"
					+ " account_name TEXT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
					+ " data4 TEXT, data5 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)", "raw_contacts", "data");
			views = "CREATE VIEW raw_contact_entities AS SELECT r._id AS _id, r.deleted AS deleted, d.mimetype,"
					+ " d.data1, d.data2, d.data3, d.data4, d.data7, d.data8, d.data9, d.data10"
					+ " FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id";
		}

		/**
		 * The device's provider notifies its whole authority, which reaches the observers of every
		 * contacts URI; Robolectric passes a notice only to observers of that URI, so it names the
		 * one the app observes.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = super.insert(uri, values);
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_VCARD_URI, null);
			return row;
		}
	}

	abstract static class Table extends ContentProvider {
		private final String create;
		private final String[] tables;
		String views;
		SQLiteDatabase db;

		Table(String create, String... tables) {
			this.create = create;
			this.tables = tables;
		}

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (String t : tables) {
				db.execSQL(String.format(create, t));
			}
			for (String v : views.split(";")) {
				db.execSQL(v);
			}
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), "_id", values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(uri.getPathSegments().get(0), values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
