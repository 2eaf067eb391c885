package com.telteno.mobile.backend.devicefolder;

import android.os.Build;
import android.util.Log;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.DeviceCategory;
import com.telteno.mobile.sync.util.DevicePlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class for the metadata of a device folder
 */
public final class DeviceFolderMetadata {
	
	// private fields

    private final JSONObject metadata;

	
	/**
	 * Null arguments are left out of the JSON, so the server sees no key at all rather than a null
	 * value.
	 */
	public DeviceFolderMetadata(DevicePlatform platform, DeviceCategory category, String model) {
		
		metadata = new JSONObject();
		
		try {		
			if(platform != null) {
				metadata.put("platform", platform);
			}
			
			if(category != null) {
				metadata.put("category", category);
			}
			
			if(model != null) {
				metadata.put("model", model);
			}

		} catch (JSONException e) {
			// should not happen
			Log.e("DeviceFolderMetadata", "couldn't create metadata");
		}
		
	}

	
	/** default constructor: uses android platform and default model */
	public DeviceFolderMetadata() {
		// The category follows the app's current layout: tablet layout gives tablet, otherwise
		// mobile. The model is Build.MODEL of the running device.
		this(DevicePlatform.android, 
				((SyncApplication) SyncApplication.getAppContext()).isTabletLayout() ?
						DeviceCategory.tablet : DeviceCategory.mobile,
				Build.MODEL);
	}
	
	/** @return metadata JSON object */
	public final JSONObject getMetadata() {
		// This returns the internal object itself, so changes made by callers show up in requests
		// built afterwards.
		return metadata;
	}
	
}
