package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.command.contacts.ContactParser;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DeviceFolderParser;
import com.telteno.mobile.backend.messages.MessageJsonConverter;
import com.telteno.mobile.backend.metadata.MetadataUtil;
import com.telteno.mobile.sync.backup.contact.Contact;
import com.telteno.mobile.sync.backup.events.SmsMessage;
import com.telteno.mobile.sync.util.Logger;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object related to journal entry.
 * Possible object types are:
 * @see MediaItem
 * @see Contact
 * @see DeviceFolder
 * @see SmsMessage
 */
public final class JournalRelatedObject
{
    /**
     * Related file or folder.
     */
    MediaItem file;

    /**
     * Related contact.
     */
    Contact contact;

    /**
     * Related message.
     */
    SmsMessage message;

    /**
     * Related device.
     */
    DeviceFolder device;

    /**
     * Parses JSON object.
     *
     * @param obj JSON object to parse.
     */
    public JournalRelatedObject(final JSONObject obj)
    {
        // JSON and date parse failures are printed and swallowed, so the constructor never throws
        // them and the fields stay null.
        try
        {
            // A null object leaves all four fields null without logging.
            if(obj != null)
            {
                // At most one field is set, chosen by the first key present in the order file,
                // folder, contact, message, device.
                if (obj.has("related_file"))
                {
                    parseFile(obj.getJSONObject("related_file"));
                }
                else if (obj.has("related_folder"))
                {
                    // Folders use the same parser and land in the same file field.
                    parseFile(obj.getJSONObject("related_folder"));
                }
                else if(obj.has("related_contact"))
                {
                    contact = ContactParser.parseContact(obj.getJSONObject("related_contact"));
                }
                else if(obj.has("related_message"))
                {
                    message = MessageJsonConverter.fromJson(obj.getJSONObject("related_message"));
                }
                else if(obj.has("related_device"))
                {
                    device = DeviceFolderParser.parseDeviceFolder(obj.getJSONObject("related_device"));
                }
                else
                {
                    // With no recognised key, all fields stay null.
                    Logger.logError("JournalRelatedObject", "Could not parse related object: " + obj.toString());
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parse file or folder.
     *
     * @param obj folder or file JSON to parse.
     * @throws JSONException if JSON has invalid format.
     */
    private void parseFile(JSONObject obj) throws JSONException
    {
        file = MetadataUtil.parseItem(obj);
    }

}
