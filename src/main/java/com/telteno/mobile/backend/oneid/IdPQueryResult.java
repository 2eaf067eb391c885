/*
 * Wraps the login methods of one identity provider, reading only the methods array.
 */
package com.telteno.mobile.backend.oneid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One identity provider of the OneID discovery answer: {"name": .., "methods": [..]}.
 */
public final class IdPQueryResult {

    private final ProviderMethod[] methods;

    IdPQueryResult(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("methods");
        // A missing "methods" key gives an empty array, so getMethods never returns null.
        methods = new ProviderMethod[array == null ? 0 : array.length()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new ProviderMethod(array.getJSONObject(i));
        }
    }

    public final ProviderMethod[] getMethods() {
        return methods;
    }
}
