/*
 * Supplies the HttpClient that UebSession sends its POST requests through.
 */
package com.telteno.mobile.sync.notification2;

import org.apache.http.client.HttpClient;

public interface ClientFactory {

    HttpClient createClient();

}
