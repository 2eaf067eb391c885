package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.command.ApiScope;
import com.telteno.mobile.backend.command.FsioBackendCommandV2;
import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend command to create a new folder for the device.
 */
public final class CreateDeviceFolderRequest extends FsioBackendCommandV2 {

	// private fields
    private final String body;
    private CreateDeviceFolderResponse response;
    
    
	/**
	 * constructor - passes all parameters as-is unless null is passed
	 * @param deviceId optional device id
	 * @param name mandatory device name
	 * @param type device folder type, physical if null
	 * @param dataFolder optional data folder 
	 * @param meta device folder metadata, the default metadata if null
	 */
	public CreateDeviceFolderRequest(String deviceId, String name,
			DeviceFolderCategory type, String dataFolder,
			DeviceFolderMetadata meta) {
		
		// getUrl builds the path from these values under "v2/" on the configured host.
		super(HttpMethod.POST, ApiScope.CONTENT, "content", "me", "devices");
		
		JSONObject jsonObject = new JSONObject();
		
		JSONObject metadataObject;
		
		// A null meta means the default metadata, which reads the app context and Build.MODEL when
		// the request is constructed.
		if(meta == null) {
			metadataObject = new DeviceFolderMetadata().getMetadata();
		}
		else {
			metadataObject = meta.getMetadata();
		}

		try {
			jsonObject.put("name", name);
			if(deviceId != null) {
				// id is allowed to be omitted - the server will generate a key for the device
				jsonObject.put("id", deviceId);
			}
			if(type == null) {
				type = DeviceFolderCategory.PHYSICAL;
			}
			// Lower-casing uses Locale.US so that locale rules cannot change the sent "physical"
			// or "sync".
			jsonObject.put("type", type.name().toLowerCase(Locale.US));
			jsonObject.put("metadata", metadataObject);
			// Null and empty dataFolder are both left out of the body.
			if(dataFolder != null && dataFolder.length() > 0) {
				// allow to pass empty data folder - the server may create a data folder for a device
				// if it is missing.
				jsonObject.put("data_folder", dataFolder);
			}
		}
		catch (JSONException err) {
			err.printStackTrace();
		}

		// The body is serialized once here. Later changes to meta's JSON object do not reach this
		// request.
		this.body = jsonObject.toString();

	}


	@Override
	protected final List getQueryParams(RequestUrl url) {
		List parameters = super.getQueryParams(url);
		parameters.add(new BasicNameValuePair("create_dir", "True"));
		// Only key and data_folder are requested, the two fields CreateDeviceFolderResponse reads.
		parameters.add(new BasicNameValuePair("fields", "key,data_folder"));
		return parameters;
	}
	
	
	@Override
	protected final String getRequestBody(RequestUrl url) {
		return this.body;
	}
	
	@Override
	protected final String resolveUrl(RequestUrl url) {
		int host = config.getValue();
		return url.getUrlPart(host) + "v2/" + 
				serviceName + "/" + resource + "/" + endpoint;
	}


	@Override
	protected final void parseObject(JSONObject jsonObject) throws JSONException {
		this.response = new CreateDeviceFolderResponse(jsonObject);
	}
	
	/**
	 * This is null until parseObject has run.
	 */
	public final CreateDeviceFolderResponse getResponse() {
		return this.response;
	}


}
