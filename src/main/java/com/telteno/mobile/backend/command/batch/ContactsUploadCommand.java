/*
 * Builds one batch sub-request per contact, in list order, each with its JSON body and a
 * content-length header.
 */
package com.telteno.mobile.backend.command.batch;

import com.telteno.mobile.backend.command.contacts.ContactParser;
import com.telteno.mobile.sync.backup.contact.Contact;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * One POST /v2/content/me/contacts sub-request per contact; each request carries its contact.
 */
public final class ContactsUploadCommand extends Operation {

    public ContactsUploadCommand(List contacts) throws JSONException {
        Iterator i = contacts.iterator();
        while (i.hasNext()) {
            Contact contact = (Contact) i.next();
            String body = ContactParser.toJson(contact).toString();

            HashMap headers = new HashMap();
            // The length is counted in UTF-8 bytes, not chars: a body of "é" is 1 char but 2
            // bytes.
            headers.put("content-length", Integer.toString(body.getBytes(Charset.forName("UTF-8")).length));

            Request request = new Request(body, headers, "POST", "ca", "/v2/content/me/contacts");
            // Attaching the contact lets each sub-response be matched back to it.
            request.setItem(contact);
            requests.add(request);
        }
    }
}
