/*
 * Converts a Contact to a JSON object and back: toJson writes each part of the contact under a
 * fixed key, and parseContact reads the same keys to build a new Contact. Both methods depend on
 * the same key names and nesting, so a key renamed on one side must be renamed on the other, or
 * that part is silently dropped when read back. Lists of strings become JSON arrays through
 * toArray. The optString helper turns absent or JSON null values back into Java null.
 */
package com.telteno.mobile.backend.command.contacts;

import com.telteno.mobile.sync.backup.contact.CompositeKey;
import com.telteno.mobile.sync.backup.contact.Contact;
import com.telteno.mobile.sync.backup.contact.Email;
import com.telteno.mobile.sync.backup.contact.Fingerprint;
import com.telteno.mobile.sync.backup.contact.ListKey;
import com.telteno.mobile.sync.backup.contact.PairKey;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts contacts to and from the JSON stored on the backend (the body of a contact upload and
 * the "related_contact" of a journal entry). The contact id is the id of the owning device.
 */
public final class ContactParser {

    private ContactParser() {
    }

    /**
     * Builds a new object on each call. The phones, emails, addresses and websites arrays keep the
     * iteration order of the contact's lists, and an empty list gives an empty array rather than
     * an absent key.
     */
    public static JSONObject toJson(Contact contact) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("object_type", "contact");
        // The contact id is written under device_id, the one key parseContact requires.
        json.put("device_id", contact.getId());
        json.put("version", contact.getVersion());
        json.put("display_name", contact.getDisplayName());
        // A null photo is written as JSON null, which parseContact reads back as null.
        json.put("photo", contact.getPhoto() == null ? JSONObject.NULL : contact.getPhoto());

        Fingerprint name = contact.getName();
        JSONObject nameJson = new JSONObject();
        // The name parts go into a nested "name" object, which parseContact reads only when it is
        // present.
        nameJson.put("prefix", name.getPrefix());
        nameJson.put("suffix", name.getSuffix());
        nameJson.put("tags", toArray(name.getTags()));
        nameJson.put("labels", toArray(name.getLabels()));
        nameJson.put("notes", toArray(name.getNotes()));
        json.put("name", nameJson);

        JSONArray phones = new JSONArray();
        for (Iterator i = contact.getPhones().iterator(); i.hasNext();) {
            // Each phone is a CompositeKey whose five string fields and item list are written
            // under keys named after its getters.
            CompositeKey phone = (CompositeKey) i.next();
            JSONObject o = new JSONObject();
            o.put("title", phone.getTitle());
            o.put("author", phone.getAuthor());
            o.put("publisher", phone.getPublisher());
            o.put("year", phone.getYear());
            o.put("edition", phone.getEdition());
            o.put("items", toArray(phone.getItems()));
            phones.put(o);
        }
        json.put("phones", phones);

        JSONArray emails = new JSONArray();
        for (Iterator i = contact.getEmails().iterator(); i.hasNext();) {
            ListKey email = (ListKey) i.next();
            JSONObject o = new JSONObject();
            o.put("prefix", email.getPrefix());
            o.put("parts", toArray(email.getParts()));
            emails.put(o);
        }
        json.put("emails", emails);

        JSONArray addresses = new JSONArray();
        for (Iterator i = contact.getAddresses().iterator(); i.hasNext();) {
            Email address = (Email) i.next();
            JSONObject o = new JSONObject();
            o.put("address", address.getAddress());
            o.put("labels", toArray(address.getLabels()));
            addresses.put(o);
        }
        json.put("addresses", addresses);

        JSONArray websites = new JSONArray();
        for (Iterator i = contact.getWebsites().iterator(); i.hasNext();) {
            PairKey website = (PairKey) i.next();
            JSONObject o = new JSONObject();
            o.put("first", website.getFirst());
            o.put("second", website.getSecond());
            websites.put(o);
        }
        json.put("websites", websites);
        return json;
    }

    /**
     * Reads a contact record. ParseException belongs to the journal parsers' contract
     * (JournalRelatedObject catches it); no date is parsed here.
     */
    public static Contact parseContact(JSONObject json) throws JSONException, ParseException {
        Contact contact = new Contact();
        // device_id is the only required top-level key: getString throws JSONException when it is
        // missing, while every other top-level key may be absent.
        contact.setId(json.getString("device_id"));
        // A missing version reads as 0.
        contact.setVersion(json.optLong("version"));
        // A missing display_name reads as an empty string, not null.
        contact.setDisplayName(json.optString("display_name"));
        // isNull is true both for an absent key and for JSON null, so either case gives a null
        // photo.
        contact.setPhoto(json.isNull("photo") ? null : json.optString("photo", null));

        // Without a name object, setName is never called and the contact keeps the name its
        // constructor gave it.
        JSONObject nameJson = json.optJSONObject("name");
        if (nameJson != null) {
            Fingerprint name = new Fingerprint();
            name.setPrefix(optString(nameJson, "prefix"));
            name.setSuffix(optString(nameJson, "suffix"));
            JSONArray a = nameJson.optJSONArray("tags");
            // Putting the null check in the loop condition makes an absent array add nothing,
            // without a separate if; the later loops use the same pattern.
            for (int i = 0; a != null && i < a.length(); i++) {
                name.addTag(a.getString(i));
            }
            a = nameJson.optJSONArray("labels");
            for (int i = 0; a != null && i < a.length(); i++) {
                name.addLabel(a.getString(i));
            }
            a = nameJson.optJSONArray("notes");
            for (int i = 0; a != null && i < a.length(); i++) {
                name.addNote(a.getString(i));
            }
            contact.setName(name);
        }

        JSONArray phones = json.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, and that aborts
            // the whole parse.
            JSONObject o = phones.getJSONObject(i);
            CompositeKey phone = new CompositeKey();
            phone.setTitle(optString(o, "title"));
            phone.setAuthor(optString(o, "author"));
            phone.setPublisher(optString(o, "publisher"));
            phone.setYear(optString(o, "year"));
            phone.setEdition(optString(o, "edition"));
            JSONArray items = o.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                phone.addItem(items.getString(j));
            }
            contact.addPhone(phone);
        }

        JSONArray emails = json.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject o = emails.getJSONObject(i);
            ListKey email = new ListKey();
            email.setPrefix(optString(o, "prefix"));
            JSONArray parts = o.optJSONArray("parts");
            for (int j = 0; parts != null && j < parts.length(); j++) {
                email.addPart(parts.getString(j));
            }
            contact.addEmail(email);
        }

        JSONArray addresses = json.optJSONArray("addresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            JSONObject o = addresses.getJSONObject(i);
            Email address = new Email();
            // Unlike the other string fields, the address is read with plain optString, so a
            // missing address becomes an empty string rather than null.
            address.setAddress(o.optString("address"));
            JSONArray labels = o.optJSONArray("labels");
            for (int j = 0; labels != null && j < labels.length(); j++) {
                address.addLabel(labels.getString(j));
            }
            contact.addAddress(address);
        }

        JSONArray websites = json.optJSONArray("websites");
        for (int i = 0; websites != null && i < websites.length(); i++) {
            JSONObject o = websites.getJSONObject(i);
            PairKey website = new PairKey();
            website.setFirst(optString(o, "first"));
            website.setSecond(optString(o, "second"));
            contact.addWebsite(website);
        }
        return contact;
    }

    /**
     * Copies the list into a new JSON array in iteration order, adding each element unchanged.
     */
    private static JSONArray toArray(List values) {
        JSONArray array = new JSONArray();
        for (Iterator i = values.iterator(); i.hasNext();) {
            array.put(i.next());
        }
        return array;
    }

    /** A missing or null value reads as null, as the model keeps it. */
    private static String optString(JSONObject o, String name) {
        // For example, {"prefix": null} and {} both give null, while {"prefix": "Dr"} gives "Dr".
        return o.isNull(name) ? null : o.optString(name, null);
    }
}
