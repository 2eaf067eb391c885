/*
 * Parses the account endpoint's JSON into a StorageUsage: byte counts come from
 * usage_excluding_history, quota and subscription details come from subscription_info, and the
 * server time comes from the caller. Building an Account also writes the subscription end,
 * customer id, license id and subscription type to ClientPreferences, so it changes stored client
 * settings. A missing required key makes getJSONObject or getLong throw JSONException, and a
 * malformed end date throws ParseException.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** General user account information */
public final class Account {

    private final StorageUsage usage;

    public Account(JSONObject responseObject, long serverTime) throws ParseException, JSONException {
        usage = new StorageUsage();

        JSONObject usageObject = responseObject.getJSONObject("usage_excluding_history");

        long trashBytes = usageObject.getLong("trash");
        usage.setTrashBytes(trashBytes);
        // The stored total includes trash: a total of 900 and trash of 100 give 1000.
        usage.setTotalBytes(usageObject.getLong("total") + trashBytes);
        usage.setVideosBytes(usageObject.getLong("videos"));
        usage.setDocumentsBytes(usageObject.getLong("documents"));
        usage.setImagesBytes(usageObject.getLong("images"));
        usage.setAudioBytes(usageObject.getLong("audio"));

        JSONObject subscriptionObject = responseObject.getJSONObject("subscription_info");
        usage.setQuotaBytes(subscriptionObject.getLong("quota"));

        String subscriptionEndDate = subscriptionObject.optString("subscription_end_date");

        // optString yields an empty string for a missing key, so an absent end date leaves
        // subscriptionEnd null and the stored expiry untouched.
        if (subscriptionEndDate.length() > 0) {
            Date expirationDate = FsioBackendCommand.parseIsoDate(subscriptionEndDate);
            usage.setSubscriptionEnd(expirationDate);
            ClientPreferences.setSubscriptionExpiry(expirationDate);
        }

        usage.setServerTime(serverTime);

        String sebeCustomerId = subscriptionObject.optString("customer_id");
        ClientPreferences.setSebeCustomerId(sebeCustomerId);
        usage.setCustomerId(sebeCustomerId);

        // fall back to the keycode when no license id is given
        String sebeLicenseId = subscriptionObject.optString("license_id");
        // If both license_id and keycode are missing, the license id is stored as an empty string.
        if(sebeLicenseId.length() == 0) {
        	sebeLicenseId = subscriptionObject.optString("keycode");
        }
        ClientPreferences.setFsioLicenseId(sebeLicenseId);
        usage.setLicenseId(sebeLicenseId);

        String subscriptionType = subscriptionObject.optString("subscription_type");
        ClientPreferences.setSubscriptionType(subscriptionType);
        usage.setSubscriptionType(subscriptionType);
        
        Logger.logDebug("FsioRetrieveAccountResponse", "Subscription info: type " + subscriptionType);
    }
    
    public final StorageUsage getUsage(){
    	return usage;
    }
    
}
