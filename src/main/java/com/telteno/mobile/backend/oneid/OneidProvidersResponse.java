/*
 * Parses the provider list of a OneID discovery answer, one IdPQueryResult for each element, in
 * order.
 */
package com.telteno.mobile.backend.oneid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneID discovery answer: {"providers": [{"name": .., "methods": [{"type", "uri", "key"}]}]}.
 */
public final class OneidProvidersResponse {

    private final IdPQueryResult[] providers;

    public OneidProvidersResponse(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "providers" is missing, whereas a provider may
        // leave out its methods.
        JSONArray array = json.getJSONArray("providers");
        providers = new IdPQueryResult[array.length()];
        for (int i = 0; i < providers.length; i++) {
            providers[i] = new IdPQueryResult(array.getJSONObject(i));
        }
    }

    public final IdPQueryResult[] getProviders() {
        return providers;
    }
}
