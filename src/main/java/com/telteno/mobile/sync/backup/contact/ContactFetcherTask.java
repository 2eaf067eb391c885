/*
 * Reads contact data rows from the device contacts provider on a background thread and groups them
 * into Contact objects, one per run of equal row ids in the id-sorted query. The constructor flag
 * decides what is kept: whole Contact objects, or only each Contact's computeHash() string.
 * Exactly one of the two lists exists. fetchContacts runs from doInBackground and publishes counts
 * that onProgressUpdate forwards to the listener. onPostExecute then hands the lists or the
 * recorded error to the listener unless the task was cancelled. Name, e-mail, phone, postal and
 * organization rows are each mapped onto their own holder type before being attached to the
 * current Contact.
 */
package com.telteno.mobile.sync.backup.contact;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.CancellableTask;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task for fetching contact data from the local contacts DB.
 * If 'localOnly' is used, full contacts are collected,
 * otherwise only their key strings are collected.
 *
 */
public final class ContactFetcherTask extends CancellableTask
{
    /**
     * Written into every Contact built here through setId.
     */
    private final String accountName;
    /**
     * May be null; every callback checks it before use.
     */
    private final ContactFetchListener listener;
    /**
     * Selects whether contacts or keys is filled.
     */
    private final boolean localOnly;
    /**
     * Exactly one of contacts and keys is non-null for the task's whole life, decided in the
     * constructor.
     */
    private final List contacts;
    private final List keys;

    /**
     * Set only by the outer catch in fetchContacts. When non-null, onPostExecute calls onError
     * instead of onComplete, even if some Contacts were already collected.
     */
    private RestoreException error = null;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        // The params are ignored; the result is always null, and the outcome travels through the
        // fields instead.
        return fetchContacts();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The result is always null, so the cast to Void cannot fail.
        super.onPostExecute((Void)result);
        // When the task was cancelled or no listener was given, neither onComplete nor onError is
        // called.
        if (!cancelled && listener != null)
        {
            if (error == null)
            {
                // One of the two arguments is null, depending on localOnly.
                listener.onComplete(contacts, keys);
            }
            else
            {
                listener.onError(error);
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] array)
    {
        // Every publishProgress call in this class passes an Integer[] with one element, so the
        // cast holds and only index 0 is read.
        Integer[] array2 = (Integer[]) array;
        super.onProgressUpdate(array2);
        if(!isCancelled() && listener != null)
        {
            listener.onProgress(array2[0].intValue());
        }
    }

    /**
     * flag selects the full-contact mode. listen may be null, in which case progress and results
     * go nowhere.
     */
    public ContactFetcherTask(String name, boolean flag, ContactFetchListener listen)
    {
        accountName = name;
        localOnly = flag;
        listener = listen;

        // Only the list for the chosen mode is allocated; countItems and both commit points depend
        // on this choice.
        if (localOnly)
        {
            contacts = new ArrayList();
            keys = null;
        }
        else
        {
            contacts = null;
            keys = new ArrayList();
        }
    }

    /**
     * Runs on the background thread. The query sorts data rows by _ID ascending, and the loop
     * relies on that order to treat each run of equal ids as one Contact. Results go into the
     * fields, not the return value.
     */
    private Void fetchContacts()
    {
        Logger.logDebug("ContactFetcherTask", "Contact local DB fetch started");
        // Publishes 0 before querying, so the listener hears that the fetch has started even when
        // the query returns nothing.
        publishProgress(new Integer[]{0});

        String accountContactID;
        Cursor cursor;
        // -1 marks that no Contact has been opened yet; the first row with any other id opens one.
        long i = -1L;
        // The Contact being built from the current run of rows; it is committed when the id
        // changes or after the last row.
        Contact fsContact = null;

        /* Projection columns */
        String projection[] =
        {
        ContactsContract.RawContactsEntity._ID,
        ContactsContract.RawContactsEntity.MIMETYPE,
        ContactsContract.RawContactsEntity.DATA1,
        ContactsContract.RawContactsEntity.DATA2,
        ContactsContract.RawContactsEntity.DATA3,
        ContactsContract.RawContactsEntity.DATA4,
        ContactsContract.RawContactsEntity.DATA7,   /* Locality (city) */
        ContactsContract.RawContactsEntity.DATA8,   /* Region */
        ContactsContract.RawContactsEntity.DATA9,   /* Post code */
        ContactsContract.RawContactsEntity.DATA10   /* Country */
        };
        // Returns only rows whose raw contact is not flagged deleted, and only of the five mime
        // types handled below, so other kinds of data never reach the loop.
        String selection = "deleted<>1 AND mimetype IN ('"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "','"
            + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "','"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "','"
            + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "','"
            + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "')";

        /* Get all contact data from local DB sorted by ID */
        cursor = SyncApplication.getAppContext().getContentResolver().query(
            ContactsContract.RawContactsEntity.CONTENT_URI,
            projection,
            selection,
            null,
            ContactsContract.RawContactsEntity._ID + " ASC"
            );
        // moveToFirst also returns false when the query matched nothing, so a null cursor and an
        // empty result both take the else branch.
        if (cursor != null && cursor.moveToFirst())
        {
            Logger.logDebug("ContactFetcherTask", String.format("Local Contact DB query executed, found %d rows of data.", cursor.getCount()));

            /*
             * Read for each contact columns from cursor
             *
             * Presumption is that the cursor is sorted by ID column so each
             * new ID means a new different contact.
             *
             * When we read the mimetype column and know which contact data
             * is in question we can fetch certain column value
             */
            while (!isCancelled())
            {
                // Each pass handles exactly one cursor row. An IllegalStateException that no
                // per-column handler catches ends the whole fetch through the catch at the bottom.
                try
                {
                    /* Cursor closed -> abort loop */
                    if (cursor.isClosed())
                    {
                        // A closed cursor ends the loop; close() below is still called.
                        break;
                    }

                    /* There is no item on this position -> abort loop */
                    if (cursor.isAfterLast())
                    {
                        // By the time this is reached, the moveToNext at the bottom has already
                        // committed the final Contact, so stopping here loses nothing.
                        break;
                    }
                    else
                    {
                        /*
                        * For all communication data of current contact
                        * use same ID
                        * When ID changes we know next contact's data follows
                        */
                        long fsContactID = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity._ID));

                        /* Is it a new contact? */
                        if (i != fsContactID)
                        {
                            /* Commit current contact */
                            if (fsContact != null)
                            {
                                // A change of id commits the Contact built from the preceding
                                // rows; for the very first row fsContact is null and nothing is
                                // committed. Example: ids 5, 5, 7 give one Contact from the two
                                // rows with id 5, which the row with id 7 commits before opening
                                // the next.
                                if (localOnly)
                                {
                                    /* Add contact to list */
                                    contacts.add(fsContact);
                                }
                                else
                                {
                                    /* Add only contact key string */
                                    accountContactID = fsContact.computeHash();
                                    // Only the hash of the finished Contact is kept. It is
                                    // computed after all of that Contact's rows have been read, so
                                    // the key covers every field collected for it.
                                    keys.add(accountContactID);
                                }
                            }

                            /* Get account contact completely new representation */
                            fsContact = new Contact();

                            /* Set item version from contact entity row id */
                            fsContact.setVersion(fsContactID);

                            /* Set contact account name */
                            fsContact.setId(accountName);

                            /* Update current contact id */
                            i = fsContactID;
                        }

                        /* Add special key type data to Contact item obtained from cursor */
                        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.MIMETYPE));
                        /* Skipped rows leave this block and continue with the progress update below */
                        contactData:
                        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
                        {
                            // Name rows: DATA1 feeds the display name, and DATA2 and DATA3 go into
                            // a Fingerprint. Each column is read in its own try, so a failure on
                            // one column leaves the others intact and never ends the fetch.
                            String formattedName = null;
                            try
                            {
                                formattedName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA1));
                                if (formattedName != null)
                                {
                                    fsContact.setDisplayName(formattedName);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Formatted name column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA1,
                                        ise1.getMessage())
                                    );
                                /* Workaround: not cancelling the progress just because of name. */
                            }

                            // Created lazily, so it stays null and setName is skipped when both
                            // DATA2 and DATA3 are null or empty.
                            Fingerprint name = null;
                            try
                            {
                                String givenPart = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA2));
                                if (givenPart != null && givenPart.length() > 0)
                                {
                                    name = new Fingerprint();
                                    // The non-empty DATA2 value is stored with setSuffix.
                                    name.setSuffix(givenPart);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                        String.format("Given name column (%s) access failed: %s",
                                            ContactsContract.RawContactsEntity.DATA2,
                                            ise1.getMessage())
                                    );
                                 /* Workaround: not cancelling the progress just because of name. */
                            }

                            try
                            {
                                String familyPart = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA3));
                                if (familyPart != null && familyPart.length() > 0)
                                {
                                    if (name == null)
                                    {
                                        name = new Fingerprint();
                                    }
                                    // DATA3 goes to setPrefix on the same Fingerprint, which is
                                    // created here only when DATA2 left it null. Example: a row
                                    // with DATA2 empty and DATA3 set yields a Fingerprint holding
                                    // only the prefix.
                                    name.setPrefix(familyPart);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Family name column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA3,
                                        ise1.getMessage())
                                );
                                /* Workaround: not cancelling the progress just because of name. */
                            }

                            if (name != null)
                            {
                                fsContact.setName(name);
                            }
                        }
                        else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype))
                        {
                            // The Email holder is prepared first but attached only at the end. A
                            // missing or empty DATA1, or a failing read of it, breaks out of
                            // contactData, and the holder is dropped.
                            Email contactEmail = new Email();
                            try
                            {
                                String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA1));
                                if (email != null && email.length() > 0)
                                {
                                    contactEmail.setAddress(email);
                                }
                                else
                                {
                                    Logger.logWarning("ContactFetcherTask", "email is null or empty");
                                    break contactData;
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Email column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA1,
                                        ise1.getMessage())
                                );
                                /* Workaround: not cancelling the progress just because of email ID. */
                                break contactData;
                            }

                            try
                            {
                                // DATA2 holds the integer type code. A failure reading it costs
                                // only the label: the catch below swallows it, and the Email is
                                // still attached.
                                int emailTypeInt = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA2));
                                String emailTypeString;
                                // Mapping: 1 gives HOME, 2 WORK, 4 MOBILE, 3 and any unlisted code
                                // OTHER, and 0 reads free text from DATA3. Example: code 4 adds
                                // MOBILE, and code 9 adds OTHER.
                                switch (emailTypeInt)
                                {
                                    case 1:
                                    {
                                        emailTypeString = "HOME";
                                        break;
                                    }
                                    case 2:
                                    {
                                        emailTypeString = "WORK";
                                        break;
                                    }
                                    case 4:
                                    {
                                        emailTypeString = "MOBILE";
                                        break;
                                    }
                                    // A switch matches by value, so case 0 written after default
                                    // still gets its own branch, and default only catches the
                                    // codes that have no case.
                                    case 3:
                                    default:
                                    {
                                        emailTypeString = "OTHER";
                                        break;
                                    }
                                    case 0:
                                    {
                                        try
                                        {
                                            // Custom type: the label is whatever text DATA3 holds,
                                            // possibly null or empty; the check after the switch
                                            // filters both out.
                                            emailTypeString = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA3));
                                        }
                                        catch (IllegalStateException ise2)
                                        {
                                            Logger.logDebug(
                                                "ContactFetcherTask",
                                                String.format("Email Label column (%s) access failed: %s",
                                                    ContactsContract.RawContactsEntity.DATA3,
                                                    ise2.getMessage())
                                            );
                                            // An empty string makes the check below skip the
                                            // label, so the address is kept with no label.
                                            emailTypeString = "";
                                        }
                                        break;
                                    }
                                }

                                /* Add the the label into the contact e-mail item */
                                if (emailTypeString != null && emailTypeString.length() > 0)
                                {
                                    contactEmail.addLabel(emailTypeString);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Email Type column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA2,
                                        ise1.getMessage())
                                );
                                 /*
                                 * Workaround: Label value is not mandatory and should not
                                 * stop backup operation.
                                 */
                            }

                            // The Email is attached with addAddress whether or not a label was
                            // added.
                            fsContact.addAddress(contactEmail);
                       }
                        else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
                        {
                            // Phone rows follow the e-mail pattern. The number from DATA1 goes
                            // into a ListKey via setPrefix, a missing number drops the row, and a
                            // failing type read loses only the label.
                            ListKey phoneNumber = new ListKey();
                            try
                            {
                                String phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA1));
                                if (phone != null && phone.length() > 0)
                                {
                                    phoneNumber.setPrefix(phone);
                                }
                                else
                                {
                                    Logger.logWarning("ContactFetcherTask", "phone number is null or empty");
                                    // Breaking out of contactData here means no ListKey is
                                    // attached for this row.
                                    break contactData;
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Phone number column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA1,
                                        ise1.getMessage())
                                );
                                /* Workaround: not cancelling the progress just because of phone ID. */
                                break contactData;
                            }

                            try
                            {
                                String phoneType;
                                int phoneTypeInt = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA2));
                                // Type codes become fixed strings: 1 HOME, 2 CELL, 3 WORK, 4 FAX
                                // WORK, 5 FAX HOME, 6 PAGER, and 8 through 20 as listed below,
                                // while 0 reads the custom label from DATA3.
                                switch (phoneTypeInt)
                                {
                                    case 1:
                                    {
                                        phoneType = "HOME";
                                        break;
                                    }
                                    case 2:
                                    {
                                        phoneType = "CELL";
                                        break;
                                    }
                                    case 3:
                                    {
                                        phoneType = "WORK";
                                        break;
                                    }
                                    case 4:
                                    {
                                        phoneType = "FAX WORK";
                                        break;
                                    }
                                    case 5:
                                    {
                                        phoneType = "FAX HOME";
                                        break;
                                    }
                                    case 6:
                                    {
                                        phoneType = "PAGER";
                                        break;
                                    }
                                    // Any code without its own case, including 7, becomes OTHER.
                                    // The cases written after default are still matched by value
                                    // first.
                                    default:
                                    {
                                        phoneType = "OTHER";
                                        break;
                                    }
                                    case 0:
                                    {
                                        try
                                        {
                                            // Custom type: the label text comes straight from
                                            // DATA3.
                                            phoneType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA3));
                                        }
                                        catch (IllegalStateException ise2)
                                        {
                                            Logger.logDebug(
                                                "ContactFetcherTask",
                                                String.format("Phone Label column (%s) access failed: %s",
                                                    ContactsContract.RawContactsEntity.DATA3,
                                                    ise2.getMessage())
                                            );
                                            phoneType = "";
                                        }
                                        break;
                                    }
                                    case 8:
                                    {
                                        phoneType = "CALLBACK";
                                        break;
                                    }
                                    case 9:
                                    {
                                        phoneType = "CAR";
                                        break;
                                    }
                                    case 10:
                                    {
                                        phoneType = "COMPANY MAIN";
                                        break;
                                    }
                                    case 11:
                                    {
                                        phoneType = "ISDN";
                                        break;
                                    }
                                    case 12:
                                    {
                                        phoneType = "MAIN";
                                        break;
                                    }
                                    case 13:
                                    {
                                        phoneType = "OTHER FAX";
                                        break;
                                    }
                                    case 14:
                                    {
                                        phoneType = "RADIO";
                                        break;
                                    }
                                    case 15:
                                    {
                                        phoneType = "TELEX";
                                        break;
                                    }
                                    case 16:
                                    {
                                        phoneType = "TTY TDD";
                                        break;
                                    }
                                    case 17:
                                    {
                                        phoneType = "WORK MOBILE";
                                        break;
                                    }
                                    case 18:
                                    {
                                        phoneType = "WORK PAGER";
                                        break;
                                    }
                                    case 19:
                                    {
                                        phoneType = "ASSISTANT";
                                        break;
                                    }
                                    case 20:
                                    {
                                        phoneType = "MMS";
                                        break;
                                    }
                                }
                                // Every switch branch assigns phoneType, so addPart gets a value
                                // for every code. For a custom type that value is whatever DATA3
                                // held, and unlike the e-mail branch there is no null or empty
                                // check.
                                phoneNumber.addPart(phoneType);
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Phone Type column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA2,
                                        ise1.getMessage())
                                );
                                /*
                                * Workaround: Label value is not mandatory and should not
                                * stop backup operation.
                                */
                            }

                            // The phone ListKey is attached through addEmail.
                            fsContact.addEmail(phoneNumber);
                        }
                        else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype))
                        {
                            // Postal rows: the first non-empty field creates the CompositeKey and
                            // later fields reuse it. The fields are stored as DATA10 to setTitle,
                            // DATA8 to setYear, DATA7 to setAuthor, DATA4 to setEdition and DATA9
                            // to setPublisher.
                            CompositeKey address = null;
                            String cityName = null;
                            String street = null;
                            String postCode = null;
                            String countryName = null;
                            String regionName = null;

                            try
                            {
                                // These postal reads catch IllegalArgumentException, which
                                // getColumnIndexOrThrow throws for a column absent from the
                                // projection. An IllegalStateException from here would instead
                                // reach the outer catch and end the fetch.
                                countryName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA10));
                                if (countryName != null && countryName.length() > 0)
                                {
                                    address = new CompositeKey();
                                    address.setTitle(countryName);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Country column (%s) access failed: %s",
                                    ContactsContract.RawContactsEntity.DATA10,
                                    iae.getMessage())
                                );
                            }

                            /* Region name is optional */
                            try
                            {
                                regionName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA8));
                                if (regionName != null && regionName.length() > 0)
                                {
                                    if (address == null)
                                    {
                                        address = new CompositeKey();
                                    }
                                    address.setYear(regionName);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Region column (%s) access failed: %s",
                                    ContactsContract.RawContactsEntity.DATA8,
                                    iae.getMessage())
                                );
                            }

                            /* Locality name is optional */
                            try
                            {
                                cityName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA7));
                                if (cityName != null && cityName.length() > 0)
                                {
                                    if (address == null)
                                    {
                                        address = new CompositeKey();
                                    }
                                    address.setAuthor(cityName);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Locality (City) column (%s) access failed: %s",
                                    ContactsContract.RawContactsEntity.DATA7,
                                    iae.getMessage())
                                );
                            }

                            /* Street is optional */
                            try
                            {
                                street = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA4));
                                if (street != null && street.length() > 0)
                                {
                                    if (address == null)
                                    {
                                        address = new CompositeKey();
                                    }
                                    address.setEdition(street);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Street column (%s) access failed: %s",
                                    ContactsContract.RawContactsEntity.DATA4,
                                    iae.getMessage())
                                );
                            }

                            /* Postal code is optional */
                            try
                            {
                                postCode = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA9));
                                if (postCode != null && postCode.length() > 0)
                                {
                                    if (address == null)
                                    {
                                        address = new CompositeKey();
                                    }
                                    address.setPublisher(postCode);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                Logger.logDebug(
                                        "ContactFetcherTask",
                                        String.format("Post code column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA9,
                                        iae.getMessage())
                                );
                            }

                            /* Address type label */
                            try
                            {
                                // The type code in DATA2 maps as follows: 1 gives HOME, 2 WORK, 0
                                // a custom label from DATA3, and 3 or any other code OTHER.
                                int addressLabelInt = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA2));
                                String addressLabelString;
                                switch (addressLabelInt)
                                {
                                    case 1:
                                    {
                                        addressLabelString = "HOME";
                                        break;
                                    }
                                    case 2:
                                    {
                                        addressLabelString = "WORK";
                                        break;
                                    }
                                    case 3:
                                    default:
                                    {
                                        // OTHER is added only when some field has already created
                                        // the address. Example: all fields empty with type 3
                                        // leaves address null, and nothing is attached. All fields
                                        // empty with type 1 attaches a CompositeKey holding only
                                        // HOME.
                                        if (address != null)
                                        {
                                            addressLabelString = "OTHER";
                                            break;
                                        }
                                        addressLabelString = null;
                                        break;
                                    }
                                    case 0:
                                    {
                                        /* Custom type: the label is in its own column */
                                        try
                                        {
                                            // The custom label text sits in DATA3; a null or empty
                                            // value is dropped by the check after the switch.
                                            addressLabelString = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA3));
                                        }
                                        catch (IllegalArgumentException iae2)
                                        {
                                            Logger.logDebug(
                                                "ContactFetcherTask",
                                                String.format("Address Type Label column (%s) access failed: %s",
                                                ContactsContract.RawContactsEntity.DATA3,
                                                iae2.getMessage())
                                            );
                                            addressLabelString = null;
                                        }
                                        break;
                                    }
                                 }

                                if (addressLabelString != null && addressLabelString.length() > 0)
                                {
                                    if (address == null)
                                    {
                                        address = new CompositeKey();
                                    }
                                    // A label alone is enough to create the CompositeKey, so HOME,
                                    // WORK or a non-empty custom label keeps a row that has no
                                    // address field at all.
                                    address.addItem(addressLabelString);
                                }
                            }
                            catch (IllegalArgumentException iae)
                            {
                                /*
                                 * Workaround: Postal Label value is not mandatory and should not
                                 * stop backup operation.
                                 */
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Address Type column (%s) access failed: %s",
                                    ContactsContract.RawContactsEntity.DATA2,
                                    iae.getMessage())
                                );
                            }

                            /* Filter out the case where no valid fields/labels were found */
                            if (address != null)
                            {
                                // The postal CompositeKey is attached through addPhone.
                                fsContact.addPhone(address);
                            }

                       }
                        else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype))
                        {
                            // Organization rows: the company name from DATA1 goes to setFirst and
                            // the title from DATA4 to setSecond. The PairKey is created by the
                            // first non-empty value.
                            PairKey organization = null;
                            String companyName = null;
                            String postTitle = null;

                            /* Organization company is optional */
                            try
                            {
                                companyName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA1));
                                if (companyName != null && companyName.length() > 0)
                                {
                                    organization = new PairKey();
                                    organization.setFirst(companyName);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Organization Company column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA1,
                                        ise1.getMessage())
                                );
                            }

                            /* Post title is optional */
                            try
                            {
                                postTitle = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContactsEntity.DATA4));
                                if (postTitle != null && postTitle.length() > 0)
                                {
                                    if (organization == null)
                                    {
                                        organization = new PairKey();
                                    }
                                    organization.setSecond(postTitle);
                                }
                            }
                            catch (IllegalStateException ise1)
                            {
                                Logger.logDebug(
                                    "ContactFetcherTask",
                                    String.format("Organization Title column (%s) access failed: %s",
                                        ContactsContract.RawContactsEntity.DATA4,
                                        ise1.getMessage())
                                );
                            }

                            /* Add organization to contact, if we got at least one value */
                            if (organization != null)
                            {
                                // Attached with addWebsite only when at least one of the two
                                // values was present.
                                fsContact.addWebsite(organization);
                            }
                        }
                    }

                    /* Report progress every 10 items */
                    int itemCount = countItems();
                    // itemCount counts committed Contacts or keys, not cursor rows, so the same
                    // value is published again on every row while it sits at a multiple of 10.
                    // Example: before the first commit the count is 0, and each row of the first
                    // contact publishes 0.
                    if (itemCount % 10 == 0)
                    {
                        publishProgress(new Integer[]{itemCount});
                        Logger.logDebug("ContactFetcherTask", String.format("Local contact data parsing progress %d", itemCount));
                    }

                    // When moveToNext returns false after the last row, the final Contact is
                    // committed here, since no later id change exists to commit it. The next pass
                    // then stops on isAfterLast.
                    if(!cursor.moveToNext() && fsContact != null)
                    {
                        if (localOnly)
                        {
                            /* Add contact to list as it is last and not yet added */
                            contacts.add(fsContact);
                        }
                        else
                        {
                            /* Add only contact key string */
                            accountContactID = fsContact.computeHash();
                            keys.add(accountContactID);
                        }
                    }
                }
                catch (IllegalStateException ise)
                {
                    /* Should not normally happen as we use specific columns */
                    String errorMessage = String.format("Column (%s) access failed: %s, cannot read contacts.",
                        ContactsContract.RawContactsEntity._ID,
                        ise.getMessage());
                    // This catch receives an IllegalStateException that no per-column handler
                    // caught, such as one from the _ID or MIMETYPE reads, which have none. Storing
                    // it makes onPostExecute call onError.
                    error = new RestoreException(errorMessage);
                    Logger.logDebug("ContactFetcherTask", errorMessage);
                    // Leaving the loop still runs the close and the final progress publish below.
                    // Contacts gathered before the failure stay in the list but are not delivered.
                    break;
                }
            }

            /* Close cursor */
            cursor.close();

            /* Last progress check */
            publishProgress(new Integer[]{countItems()});
        }
        else
        {
            // Nothing is collected and error stays null, so unless the task is cancelled the
            // listener later receives onComplete with an empty list.
            Logger.logDebug("ContactFetcherTask", "Empty cursor from contact database query.");
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // The task result is always null; doInBackground passes it on, and onPostExecute uses the
        // fields instead.
        return null;
    }

    /**
     * Counts whichever list the constructor allocated for the chosen mode; the other list is null
     * and is never touched.
     */
    private int countItems()
    {
        int i = localOnly ? contacts.size() : keys.size();
        return i;
    }
}
