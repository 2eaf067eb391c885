package com.telteno.mobile.backend.auth;

import com.telteno.mobile.backend.oneid.IdPQueryResult;

/**
 * Receives the identity providers found by the OneID discovery query.
 */
public interface IdPQueryListener {

    void onIdPQueryResponse(IdPQueryResult[] results);
}
