/*
 * Server client fixed to app name FSMS with no API key. It fetches product identifiers and asks
 * the server to verify purchases. Both methods build a JSON body and send it through
 * requestWithRetry, so connection failures are retried before a result or an error comes back.
 */
package com.telteno.billing.v3;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeltenoPurchaseClient extends PurchaseServerClient {	
	TeltenoPurchaseClient(String baseUrl)
	{
		super(baseUrl,"FSMS",null);
	}
	
	@Override
	protected final List<String> getProductIds()
        throws PurchaseException
    {
        JSONObject data = new JSONObject();
        try {
            data.put("provider", "Telteno");
            data.put("category", "Security");
            data.put("osType",   "Android");
        } catch (JSONException e1) {
             throw new PurchaseException(-1008, e1.toString());
        }
        JSONObject response = requestWithRetry("getProducts", data);
        try {
            // Expects a meta array whose entries each carry productIdentifier; a missing field
            // becomes -2002 and an empty array becomes -2003.
            JSONArray products = response.getJSONArray("meta");
            if(products.length() == 0) {
            	Logger.error("PurchaseServer", "Purchase server response returned empty product list");
                throw new PurchaseException(-2003, "Purchase server response returned empty product list");
            }
            List<String> result = new LinkedList<String>();
           
            for(int i = 0; i < products.length(); i++)
                result.add(products.getJSONObject(i).getString("productIdentifier"));

           
            return result;
        } catch (JSONException ex) {
        	throw new PurchaseException(-2002, ex.toString());
        }
    }

	@Override
	protected final boolean verifyPurchase(String signedData, String signature) {
		try { 
		    JSONObject purchaseData = new JSONObject(signedData);
			JSONObject data = new JSONObject();
			data.put("signed_data", signedData);
			data.put("signature_base64", signature);
			// The license value is read from the developerPayload field inside signedData itself,
			// so signedData must be a JSON object with that field or the method returns false.
			data.put("license", purchaseData.getString("developerPayload"));
			JSONObject result = requestWithRetry("purchase", data);
			return result.getBoolean("verified");
		} catch (JSONException e) {
    	        Logger.error("PurchaseServer", e.toString()); 
		} catch(PurchaseException e) { 
    	        Logger.error("PurchaseServer", e.toString()); 
		}
		return false;
	}
}
