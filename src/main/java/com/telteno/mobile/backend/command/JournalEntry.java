/*
 * Parses one journal record from JSON into final fields; the attached file, contact, message or
 * device comes from JournalRelatedObject reading the same object.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.backup.contact.Contact;
import com.telteno.mobile.sync.backup.events.SmsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of one item from journal.
 */
public final class JournalEntry
{
    public final ItemType2 type;

    public final Long journalId;

    public final String source;

    public final JournalOperation operation;

    public final String key;
    
    public final int versionId;

    private final JournalRelatedObject related;

    public final String oldKey;

    public JournalEntry(final JSONObject res) throws JSONException
    {
        // mime_type is tried first, and optString gives an empty string when that key is absent;
        // only a null result falls back to the required type field.
        ItemType2 fileType = FileTypes.fileTypeForMimeType(res.optString("mime_type"));

        if (fileType == null)
            fileType = FileTypes.fileTypeForName(res.getString("type"));

        type = fileType;
        // journal_id, operation and key are required and throw JSONException when missing; an
        // absent version_id becomes 0, and an absent source or old_key stays null.
        journalId = res.getLong("journal_id");
        source = res.optString("source",null);
        operation = JournalOperation.fromValue(res.getString("operation"));
        key = res.getString("key");
        versionId = res.optInt("version_id", 0);
        oldKey = res.optString("old_key",null);
        related = new JournalRelatedObject(res);
    }

    public final SmsMessage getRelatedMessage()
    {
        return related.message;
    }

    public final Contact getRelatedContact()
    {
        return related.contact;
    }

    public final MediaItem getRelatedFile()
    {
        return related.file;
    }

    public final DeviceFolder getRelatedDevice()
    {
        return related.device;
    }
}
