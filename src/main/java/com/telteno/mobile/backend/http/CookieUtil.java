package com.telteno.mobile.backend.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telteno.mobile.sync.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common cookie utilities to reduce code duplication.
 */
public abstract class CookieUtil {

    /**
     * Parses the specific cookie. The regular expression given as parameter
     * should have a group whose match is returned.
     *
     * @param cookieHeaderValue
     *            The whole list of cookies.
     * @param cookieRegex
     *            The regular expression (with one group) which we want to
     *            extract.
     * @return The substring matched by the group of the first match, cut at
     *         the first semicolon, or <code>null</code> if there is no match.
     */
    public static String extractCookie(String cookieHeaderValue, String cookieRegex) {
        // The pattern is compiled on every call. The regex must define group 1, and group 1 must
        // take part in the match, or group or indexOf fails.
        Pattern pattern = Pattern.compile(cookieRegex);
        Matcher matcher = pattern.matcher(cookieHeaderValue);
        String cookie = null;

        if (matcher.find()) {
            cookie = matcher.group(1);

            final int semiColonIndex = cookie.indexOf(";");
            // Only a semicolon after the first char cuts the value: "abc;def" gives "abc", while
            // ";x" is kept whole.
            if (semiColonIndex > 0) {
                cookie = cookie.substring(0, semiColonIndex);
            }
        }

        return cookie;
    }

    /**
     * Clears all cookies.
     */
    public static void clearCookies(Context context) {
        Logger.logDebug("CookieUtil", "clearCookies");
        try {
            // getInstance throws IllegalStateException until createInstance has been called once.
            CookieSyncManager.getInstance();
        }
        catch (IllegalStateException e) {
            // the sync manager has not been created yet
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance();
        }
        finally {
            // In a finally block, so cookies are removed even if creating the sync manager throws;
            // that exception still propagates afterwards.
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
