package com.telteno.mobile.sync.backup.events;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.backup.BackupDbManager;

/**
 * Resets the SMS backup state, so that the next backup sends every message again.
 */
public final class BackupEventsManager extends BackupDbManager {

    /** The database holding the SMS backup state. */
    public static SQLiteDatabase loadPending() {
        return SmsDbManager.getDatabase();
    }

    public static void resetPending(SQLiteDatabase pDatabase) {
        clearTable("sms", pDatabase);
        SmsDbManager.setEnabled(false);
    }
}
