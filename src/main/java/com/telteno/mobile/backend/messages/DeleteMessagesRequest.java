package com.telteno.mobile.backend.messages;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Soft-deletes the SMS messages of one device from the FSIO backend. Uses
 * service/resource API under content/me/messages with the device_id
 * parameter.
 */
public final class DeleteMessagesRequest extends FsioBackendCommandV2 {
	
	// private fields

	private final String deviceId;
	
	/**
	 * Constructor
	 * @param deviceId the device id to delete
	 */
	public DeleteMessagesRequest(String deviceId) {
		
		super(HttpMethod.DELETE, ApiScope.CONTENT, "content", "me", "messages");
		
		this.deviceId = deviceId;
		
	}
	
	
	@Override
	protected final List getQueryParams(RequestUrl url) {
		List parameters = super.getQueryParams(url);
		parameters.add(new BasicNameValuePair("device_id", this.deviceId));
		// Only device_id varies. soft_delete and visibility are fixed, so every call soft-deletes
		// all of that device's messages.
		parameters.add(new BasicNameValuePair("soft_delete", "true"));
		parameters.add(new BasicNameValuePair("visibility", "any"));
		return parameters;
	}
	/**
	 * The response body is ignored, so this command exposes no result.
	 */
	@Override
	public final void parseResponse(HttpResponse response) {
		// the response is not parsed
	}
}
