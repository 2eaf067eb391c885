/*
 * Models one device folder as read from the backend. The constructor fixes its key, name, type,
 * data folder and last-seen time, and derives the safe key once. The per-content counts, sync
 * dates and metadata are filled in later through setters. Contact and message sync dates start
 * null and stay null unless a setter supplies one.
 */
package com.telteno.mobile.backend.devicefolder;

import android.content.Context;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.DeviceIds;

/**
 * The model class for a device folder. Only basic set of the members of
 * device folder are added. Adding additional members requires just exposing
 * the JSON fields to and from.
 */
public final class DeviceFolder {

	// private fields
	private String dataFolder;
	private String name;
	private String key;
	/**
	 * Computed once from the key in the constructor, so it always matches the key given there,
	 * which has no setter.
	 */
	private final String safeKey;
	private String lastSeen;
	private String type;
	
	private String category;
	private String platform;
	private String model;
	
	private int filesVisibleCount;
	private String filesLastSync;
	private int contactsVisibleCount;
	/**
	 * Null means no sync date was reported; the parser only sets it from a non-empty string.
	 */
	private String contactsLastSync = null;
	private int messagesVisibleCount;
	private String messagesLastSync = null;
	private int filesUsage;

	// constructor
	
	public DeviceFolder(String key, String name, String type, String dataFolder, String lastSeen) {
		this.dataFolder = dataFolder;
		this.name = name;
		this.key = key;
		this.lastSeen = lastSeen;
		this.type = type;
		this.safeKey = DeviceIds.toSafeKey(key);
	}

	
	public final String getSafeKey() {
		return this.safeKey;
	}
	
	public final void setFilesVisibleCount(int c) {
		this.filesVisibleCount = c;
	}
	
	public final void setFilesUsage(int usage) {
		this.filesUsage = usage;
	}


	public final void setFilesLastSync(String date) {
		this.filesLastSync = date;
	}

	
	public final int getContactsVisibleCount() {
		return this.contactsVisibleCount;
	}
	
	public final void setContactsVisibleCount(int c) {
		this.contactsVisibleCount = c;
	}


	public final String getContactsLastSync() {
		return this.contactsLastSync;
	}

	
	public final void setContactsLastSync(String date) {
		this.contactsLastSync = date;
	}
	

	public final int getMessagesVisibleCount() {
		return this.messagesVisibleCount;
	}
	
	
	public final void setMessagesVisibleCount(int c) {
		this.messagesVisibleCount = c;
	}


	public final String getMessagesLastSync() {
		return this.messagesLastSync;
	}

	
	public final void setMessagesLastSync(String date) {
		this.messagesLastSync = date;
	}

	
	public final String getCategory() {
		return this.category;
	}

	
	public final void setCategory(String category) {
		this.category = category;
	}

	
	public final String getPlatform() {
		return this.platform;
	}
	

	public final void setPlatform(String platform) {
		this.platform = platform;
	}

	
	public final String getModel() {
		return this.model;
	}
	
	
	public final void setModel(String model) {
		this.model = model;
	}
	
	
	public final String getDataFolder() {
		return this.dataFolder;
	}

	
	public final String getName() {
		return this.name;
	}
	
	
	public final String getKey() {
		return this.key;
	}
	
	
	/**
	 * Returns the stored name, except that a folder named exactly "Web" gets the localized title
	 * from string resources instead. The comparison is case-sensitive and needs a non-null name.
	 */
	public final String getDisplayName(Context context) {

		String name = this.name;
		if(this.name.equals("Web")) {
			name = context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
		}
		
		return name;
		
	}
	
	
}
