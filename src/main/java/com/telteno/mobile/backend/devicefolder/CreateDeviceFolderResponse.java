/*
 * Holds the reply to a device-folder creation: the required key and an optional data folder.
 */
package com.telteno.mobile.backend.devicefolder;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateDeviceFolderResponse {
	
	private String key;
    private String dataFolder;

	public CreateDeviceFolderResponse(JSONObject jsonObject) throws JSONException {
		this.key = jsonObject.getString("key");
		// Null, not empty, when the reply has no "data_folder" field.
		this.dataFolder = jsonObject.optString("data_folder", null);
	}
	
	public final String getDataFolder() {
		return this.dataFolder;
	}

}
