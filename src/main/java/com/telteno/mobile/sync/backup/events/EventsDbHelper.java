/*
 * Opens the message hash database, building its table through SmsDbManager both on first creation
 * and after an upgrade.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

/**
 * Opens "EventsDB", which holds the hashes of backed-up messages.
 */
public final class EventsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "EventsDB";
    private static final int VERSION = 1;

    public EventsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Logger.logDebug("EventsDbHelper", "creating tables");
        SmsDbManager.createSchema(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table loses every stored hash, so the next backup treats all messages as
        // not yet backed up.
        db.execSQL("DROP TABLE IF EXISTS sms");
        SmsDbManager.createSchema(db);
    }
}
