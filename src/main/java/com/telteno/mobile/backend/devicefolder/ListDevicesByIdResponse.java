package com.telteno.mobile.backend.devicefolder;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class for the device folder listing. It contains accessor methods
 * and handles the JSON parsing of the server response.
 */
public final class ListDevicesByIdResponse {
	
	/** the total number of items on server */
	private int total;
	
	/** the device folders in this response */
	private List items;
	
	/** the number of items on this response */
	private int itemCount;

	/**
	 * constructor
	 * @param responseObject the response object to parse
	 * @throws JSONException
	 */
	public ListDevicesByIdResponse(JSONObject responseObject) throws JSONException {
		// the value of the mandatory count variable
		final int count = responseObject.getInt("count");
		// count is required even when items is absent. total defaults to 0.
		this.total = responseObject.optInt("total");
		
		// Without an items array, items stays null and itemCount 0, so callers of getDevices must
		// handle null.
		JSONArray jsonDeviceFolders = responseObject.optJSONArray("items");
		
		// the response might not contain the item set
		if(jsonDeviceFolders != null) {
			
			this.itemCount = jsonDeviceFolders.length();
			
			try { 
				this.items = parseItems(jsonDeviceFolders, count);
			} 
			catch (Exception e) {
				Log.e("FsioListDevicesByIdResponse", "ERR: " + e.getMessage());
				throw new JSONException(e.getMessage());
			}
	
		}
		
	}
	
	/**
	 * @return the items mapped in the response (List<DeviceFolder>)
	 */
	public final List getDevices() {
		return this.items;
	}


	public final int getTotalCount() {
		return this.total;
	}
	
	
	// private methods
	
	/**
	 * parse the device folder elements JSON
	 * @param jsonItems items to parse
	 * @param c initial capacity of the result list
	 * @return parsed devices (List<DeviceFolder>)
	 * @throws JSONException
	 */
	private static List parseItems(JSONArray jsonItems, int c) throws JSONException {
		
		// count only sizes the list. The loop follows the array's real length, so a mismatched
		// count neither drops nor pads items. A negative count makes ArrayList throw, which the
		// constructor turns into a JSONException.
		List items = new ArrayList(c);

		for (int n = 0, count = jsonItems.length(); n < count; ++n) {
			items.add(DeviceFolderParser.parseDeviceFolder(jsonItems.getJSONObject(n)));
		}
		
		return items;
		
	}
	
}
