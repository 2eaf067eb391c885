/*
 * Opens the contacts hash database and builds its table through ContactDbManager, so the schema is
 * defined in one place.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

/**
 * Opens "ContactsDB", which holds the hashes of backed-up contacts.
 */
public final class ContactsDbHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "ContactsDB";
  private static final int VERSION = 1;

  public ContactsDbHelper(Context context) {
    super(context, DATABASE_NAME, null, VERSION);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    Logger.logDebug("ContactsDbHelper", "creating tables");
    ContactDbManager.createSchema(db);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade drops the stored hashes, so every contact counts as not backed up on the next
    // scan.
    db.execSQL("DROP TABLE IF EXISTS contacts");
    ContactDbManager.createSchema(db);
  }
}
