package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend command to list devices and their associated metadata.
 */
public final class ListDevicesByIdRequest extends FsioBackendCommandV2 {

	// private fields
	private ListDevicesByIdResponse response;
	private final int offset;
    
	/** constructor */
	public ListDevicesByIdRequest(int offset) {
		
		// This is a GET on content/me/devices for the page that starts at offset. getResponse
		// stays null until parseObject runs.
		super(HttpMethod.GET, ApiScope.CONTENT, "content", "me", "devices");
		this.offset = offset;
	}

	@Override
	protected final List getQueryParams(RequestUrl url) {
		List params = super.getQueryParams(url);
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		return params;
	}


	public final ListDevicesByIdResponse getResponse() {
		return response;
	}
	
	@Override
	protected final void parseObject(JSONObject jsonObject) throws JSONException {
		this.response = new ListDevicesByIdResponse(jsonObject);
	}

}
