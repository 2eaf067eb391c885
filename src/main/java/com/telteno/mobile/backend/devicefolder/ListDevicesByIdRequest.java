package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend command to list devices and their associated metadata.
 */
public final class ListDevicesByIdRequest extends FsioBackendCommandV2 {

	// private fields
	private ListDevicesByIdResponse response;
    
	/** constructor */
	public ListDevicesByIdRequest() {
		
		// This is a plain GET on content/me/devices with no extra parameters. getResponse stays
		// null until parseObject runs.
		super(HttpMethod.GET, ApiScope.CONTENT, "content", "me", "devices");
		
	}


	public final ListDevicesByIdResponse getResponse() {
		return response;
	}
	
	@Override
	protected final void parseObject(JSONObject jsonObject) throws JSONException {
		this.response = new ListDevicesByIdResponse(jsonObject);
	}

}
