/*
 * Fetches the client version list from the data scope without authentication and passes the JSON
 * array reply to ClientVersions. Callers read the result through getClientVersions once parseArray
 * has run.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;

import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONArray;
import org.json.JSONException;

public final class ClientVersionRequest extends FsioBackendCommandV2 {
    private ClientVersions clientVersions;

    public ClientVersionRequest() {
        // The public constructor fixes the path to the version file, which the private one passes
        // on as the last superclass argument.
        this("files/client_versions.json");
    }

    private ClientVersionRequest(final String apiVersion) {
        // The fourth argument joins "app:can:" with the operator id string resource, read through
        // the application context, so that context must exist before construction.
        super(HttpMethod.GET, ApiScope.DATA, "data", "app:can:" + SyncApplication.getAppContext().getString(R.string.OPERATOR_ID),
                apiVersion);
    }

    @Override
    public void applyHeaders(RequestUrl requestUrl, AbstractHttpMessage message) {
        super.applyHeaders(requestUrl, message);
        // Set after the base headers, so this value replaces any User-Agent the base may have set.
        message.setHeader("User-Agent", "Sync Android");
    }

    @Override
    protected final boolean requiresAuth() {
        // The version file is read before sign-in, so no ticket is sent.
        return false;
    }

    @Override
    protected final boolean shouldRetry() {
        return false;
    }

    @Override
    protected void parseArray(final JSONArray array) throws JSONException {
        // Stays null until parseArray runs, so getClientVersions returns null before that.
        clientVersions = new ClientVersions(array);
    }

    public ClientVersions getClientVersions() {
        return clientVersions;
    }
}
