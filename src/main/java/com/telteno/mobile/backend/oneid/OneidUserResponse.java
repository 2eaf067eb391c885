package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.sync.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed OneID user response.
 */
public final class OneidUserResponse {
	
    private final String logTag = "OneidUsersResponse";
    private final String oneidId;
    private final String userName;
    private final long   validFrom;
    private final long   validTo;

    /**
     * Constructs a new response.
     *
     * @param json JSON to parse.
     * @throws JSONException if there is invalid or missing data in the JSON.
     */
    public OneidUserResponse(JSONObject json) throws JSONException {
		
    	long validFromValue = 0;
    	long validToValue = 0;
    	String userNameValue = null;

		Logger.logVerbose(logTag, "parsing id..");
		// "id" is required; if it is missing, JSONException ends construction.
		String id = json.getString("id");

    	
    	try {	//userName may not be available
			Logger.logVerbose(logTag, "parsing username..");
	    	// A missing userName is only logged; userName stays null and parsing continues.
	    	userNameValue = json.getString("userName");
    	} catch (JSONException e) {

			Logger.logError(logTag, "No userName provided in OneID Users -response.");
    	}
    	Logger.logVerbose(logTag, "username parsed");
		// The extension object is optional; without it validFrom and validTo stay 0.
		JSONObject fscExt = json.optJSONObject("urn:telteno:scim:schemas:extension:oneid:1.0");
		
    	if (fscExt == null) {
			
    		Logger.logError(logTag, "fscExtension is NULL");
    		
    	} else {

				Logger.logVerbose(logTag, "fscExtension, tokenInfo..");
	    		// Once the extension is present, tokenInfo, validFrom and validTo are all
	    		// required. Any missing one throws JSONException.
	    		fscExt = fscExt.getJSONObject("tokenInfo");

				Logger.logVerbose(logTag, "fscExtension, validFrom..");
	    		validFromValue = fscExt.getLong("validFrom");

				Logger.logVerbose(logTag, "fscExtension, validTo..");
	    		validToValue = fscExt.getLong("validTo");
	    		
    			Logger.logVerbose(logTag, "fscExtension, ok");

    	}
    			
    	// An empty id is stored as null, so getOneidId returns null rather than "".
    	if (id.length() == 0) {
    			
					Logger.logError(logTag, "ONEID-ID is EMPTY!");
					this.oneidId = null;
				}	else {
    			
					Logger.logVerbose(logTag, "oneid id is something");
					this.oneidId = id;
    	}

    	this.userName = userNameValue;
    	this.validFrom = validFromValue;
    	this.validTo = validToValue;
    }

    /**
     * Get OneID ID.
     *
     * @return OneID ID.
     */
    public final String getOneidId() {
        return oneidId;
    }

    /**
     * Get timestamp for the time when access token valid period ends.
     *
     * @return Access token valid to time.
     */
    public final long getValidTo() {
        return validTo;
    }

    /**
     * Get user name.
     *
     * @return User name
     */
    public final String getUserName() {
        return userName;
    }

}
