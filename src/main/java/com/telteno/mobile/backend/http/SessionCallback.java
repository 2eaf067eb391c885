package com.telteno.mobile.backend.http;

/**
 * Empty session callback interface.
 */
public interface SessionCallback {

}
