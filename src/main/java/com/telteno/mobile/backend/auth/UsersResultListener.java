/*
 * Receives the result of a OneID users query, where a null userId means the query failed.
 */
package com.telteno.mobile.backend.auth;

public interface UsersResultListener {
	void onUsersResult(String userId, long validTo, String username);
}
