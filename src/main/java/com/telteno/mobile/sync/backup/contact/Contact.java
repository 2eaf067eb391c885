/*
 * Holds one contact's fields and reduces them to comparable forms. Equality and hashCode use the
 * display name, the structured name and the four entry lists, but not id, version or photo.
 * computeHash turns the same data into an MD5 string, which ContactsRestoreTask uses to detect
 * contacts that already exist locally.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.http.CodecUtil;
import com.telteno.mobile.sync.util.FileHashUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class Contact {
  
  private String id;

  private long version;
  
  private String photo;
  
  private final ArrayList phones = new ArrayList();
  
  private final ArrayList addresses = new ArrayList();
  
  /**
   * Defaults to empty so that equals, hashCode and computeHash do not meet a null unless a caller
   * sets one.
   */
  private String displayName = "";
  
  private Fingerprint name = new Fingerprint();
  
  private final ArrayList emails = new ArrayList();

  private final ArrayList websites = new ArrayList();
  
  public final void setId(String pId) {
    id = pId;
  }
  
  public final String getId() {
    return id;
  }
  
  /**
   * Compares the stored id with the given one through the codec helper; ContactBackupTask uses it
   * to keep only entries that match the owner id.
   */
  public final boolean matches(String id) {
    return CodecUtil.stringsEqual(this.id, id);
  }
  
  public final long getVersion() {
    return version;
  }

  public final void setVersion(long pVersion) {
    version = pVersion;
  }

  public final String getPhoto() {
    return photo;
  }

  public final void setPhoto(String pPhoto) {
    photo = pPhoto;
  }

  /**
   * The live lists are returned, so callers that change them also change this contact and its
   * hash.
   */
  public final ArrayList getPhones() {
    return phones;
  }

  public final void addPhone(CompositeKey pPhone) {
    phones.add(pPhone);
  }

  public final String getDisplayName() {
    return displayName;
  }

  public final void setDisplayName(String pDisplayName) {
    displayName = pDisplayName;
  }
  
  public final Fingerprint getName() {
    return name;
  }

  public final void setName(Fingerprint pName) {
    name = pName;
  }

  public final ArrayList getEmails() {
    return emails;
  }

  public final void addEmail(ListKey pEmail) {
    emails.add(pEmail);
  }

  public final ArrayList getAddresses() {
    return addresses;
  }

  public final void addAddress(Email pAddress) {
    addresses.add(pAddress);
  }

  public final ArrayList getWebsites() {
    return websites;
  }

  public final void addWebsite(PairKey pWebsite) {
    websites.add(pWebsite);
  }
  
  @Override
  public final boolean equals(Object pContact) {
    Contact c = (Contact) pContact;
    
    // Lists are compared in order, so the same entries in a different order make two contacts
    // unequal.
    return 
      c.displayName.equals(displayName) &&
      c.phones.equals(phones) &&
      c.name.equals(name) &&
      c.emails.equals(emails) &&
      c.addresses.equals(addresses) &&
      c.websites.equals(websites);
  }
  
  @Override
  public final int hashCode() {
    // Hashes a string built from the display name and the parts' hash codes, so it follows the
    // same fields that equals compares.
    String str = 
      displayName+
      phones.hashCode()+
      name.hashCode()+
      emails.hashCode()+
      addresses.hashCode()+
      websites.hashCode();

    return str.hashCode();
  }

  /**
   * Computes the contact hash from the display name, the name and all
   * phone, address, email and website entries.
   */
  public final String computeHash() {
    // Parts are appended in a fixed order: display name, name digest, then the digests of phones,
    // addresses, emails and websites. With no entries the hash covers only the display name and
    // the name digest, and reordering any list changes the result.
    String str = displayName+name.digest();
    Iterator iterator = phones.iterator();
    while (iterator.hasNext())
    {
      str += ((CompositeKey) iterator.next()).digest();
    }
    
    for (iterator = addresses.iterator(); iterator.hasNext();)
    {
      str += ((Email) iterator.next()).digest(); 
    }
    
    for (iterator = emails.iterator(); iterator.hasNext();)
    {
      str += ((ListKey) iterator.next()).digest(); 
    }
    
    for (iterator = websites.iterator(); iterator.hasNext();)
    {
      str += ((PairKey) iterator.next()).digest(); 
    }
    
    return FileHashUtil.md5String(str);
  }

}
