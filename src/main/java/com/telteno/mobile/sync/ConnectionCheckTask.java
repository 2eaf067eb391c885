/*
 * Tests in the background whether a URL answers with HTTP 200 and hands back the answer as a
 * Boolean. Any other status is logged at debug level, and a malformed URL or an I/O error only
 * prints a stack trace, so every failure yields false rather than an exception.
 */
package com.telteno.mobile.sync;

import android.os.AsyncTask;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class ConnectionCheckTask extends AsyncTask {
    final EulaActivity activity;

    public ConnectionCheckTask(EulaActivity activity) {
        this.activity = activity;
    }

    /**
     * Check connection availability synchronously (blocking)
     * @param params first element is the URL used for connection checking
     * @return true if the address answered with HTTP 200
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return checkConnection((String[]) params);
    }

    /**
     * Only args[0] is read; any further elements are ignored.
     */
    private static Boolean checkConnection(String... args) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(args[0]);
            conn = (HttpURLConnection) url.openConnection();
            int respCode = conn.getResponseCode();
            if (respCode == 200) {
                return Boolean.valueOf(true);
            }
            String errorMsg = "isConnectionOk: error response received: " + conn.getResponseCode();
            Logger.logDebug("EulaActivity", errorMsg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early return on status
                // 200.
                conn.disconnect();
            }
        }
        return Boolean.valueOf(false);
    }
}
