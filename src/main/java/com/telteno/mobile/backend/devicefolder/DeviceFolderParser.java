/*
 * Builds a DeviceFolder from one JSON item of a device listing. Key, name, type, data_folder and
 * the metadata object are required, and a missing one throws JSONException. The last_seen value
 * and the files, contacts and messages statistics are optional.
 */
package com.telteno.mobile.backend.devicefolder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceFolderParser {

	public static DeviceFolder parseDeviceFolder(JSONObject jsonObj) throws JSONException {
		String key = jsonObj.getString("key");
		String name = jsonObj.getString("name");
		String type = jsonObj.getString("type");
		String dataFolder = jsonObj.getString("data_folder");
		// optString gives "" rather than null when last_seen is absent.
		String lastSeen = jsonObj.optString("last_seen");
		DeviceFolder device = new DeviceFolder(key, name, type, dataFolder, lastSeen);
		
		// optional per-content statistics
		if(jsonObj.has("files")) {
			JSONObject filesObj = jsonObj.getJSONObject("files");
			device.setFilesVisibleCount(filesObj.optInt("visible_count"));
			device.setFilesUsage(filesObj.optInt("usage"));
			device.setFilesLastSync(filesObj.optString("last_sync"));
		}
		
		if(jsonObj.has("contacts")) {
			JSONObject contactsObj = jsonObj.getJSONObject("contacts");
			device.setContactsVisibleCount(contactsObj.optInt("visible_count"));
			String lastSync = contactsObj.optString("last_sync");
			// An empty string means no date was sent, so the null default is kept; for files, by
			// contrast, the string is always stored, even when empty.
			if(lastSync.length() > 0) {
				device.setContactsLastSync(lastSync);
			}
		}
		
		if(jsonObj.has("messages")) {
			JSONObject messagesObj = jsonObj.getJSONObject("messages");
			device.setMessagesVisibleCount(messagesObj.optInt("visible_count"));
			String lastSync = messagesObj.optString("last_sync");
			if(lastSync.length() > 0) {
				device.setMessagesLastSync(lastSync);
			}
		}		
		
		// A device without a metadata object fails to parse, though each metadata field left out
		// reads as "".
		JSONObject metaDataObj = jsonObj.getJSONObject("metadata");
		
		device.setCategory(metaDataObj.optString("category"));
		device.setPlatform(metaDataObj.optString("platform"));
		device.setModel(metaDataObj.optString("model"));
		
		return device;
	}
	
	
}
