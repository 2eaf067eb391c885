package com.telteno.mobile.sync.nag;

import com.telteno.mobile.backend.auth.LoginManager;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Checks if nagging gate conditions are currently fulfilled and nag should be shown to user. Manages parsing of configured nag days and
 * their runtime check.
 */
public final class NagGate {

    /** Configured nag days when nagging should be displayed. */
    private final ArrayList gateDays;

    /**
     * Construct gate from app config parameter, containing configured nag days. Parameter content must match regexp
     * "^([1-9]\d*)(,?[1-9]\d*)*$" and represent a amount of days before subscription expire date when nagging should be displayed, or fail.
     * 
     * Example nagGate "1,25,191" would mean that nag would get displayed when 1 days left, 25 days left or 191 days left to subscription
     * expire date, if nag hasn't been shown yet within these time "blocks".
     * 
     * 
     * @param gateDays
     *            String containing parsable nag gate config parameters.
     */
    public NagGate(final String gateDays) {
        // Parsing happens once here, so a badly formatted config fails when the gate is built, not
        // on each check. A null string throws NullPointerException in parseGateDays.
        this.gateDays = parseGateDays(gateDays);
    }

    /**
     * Check if gate condition is fulfilled and nag should be shown. Returns true if a configured nag day before the subscription expire
     * date has been passed since the nag was last shown. If the expiration date is not known, returns false. If the subscription has
     * already expired, the user is logged out and true is returned.
     *
     * @param storage
     *            Subscription storage data containing expiry date and current server time.
     *
     * @return True if the nag should be displayed.
     */
    public final boolean shouldNag(final StorageUsage storage) {
        boolean shouldNag = false;
        final Date expiryDate = storage.getSubscriptionEnd();
        if (null != expiryDate) {
            final Date currentDate = new Date(storage.getServerTime());
            // An expiry exactly equal to the server time is not treated as expired and goes on to
            // the gate day check.
            if (expiryDate.before(currentDate)) {
                Logger.logDebug("Nag", "Subscription has expired at: " + expiryDate.toString());
                /* Subscription has expired: log the user out. */
                final LoginManager login = ((SyncApplication) SyncApplication.getAppContext()).getBackendClient();
                if (null != login) {
                    login.logout();
                }
                /* Return true so the user is shown the expiry. */
                shouldNag = true;
            } else {
                // Each gate day triggers only while the last nag time is still earlier than that
                // gate date.
                final Date nagLastDate = ClientPreferences.getNagLastTime();
                // With an empty gate day list the loop does nothing, and only the expired branch
                // can return true.
                for (final Iterator iterator = gateDays.iterator(); iterator.hasNext();) {
                    // Cancel if match found.
                    if (shouldNag) {
                        break;
                    }
                    final Integer gateDay = (Integer) iterator.next();
                    // Gate date is the given number of days (in milliseconds) before expiry
                    final Date endOfGatePeriodDate = new Date(expiryDate.getTime() - 86400000L * gateDay);
                    // Both comparisons are strict, so a last nag or a current time exactly on the
                    // gate date does not trigger.
                    if (nagLastDate.before(endOfGatePeriodDate) && currentDate.after(endOfGatePeriodDate)) {
                        Logger.logDebug("Nag", "Nag gate date " + gateDay + " triggered, subscription expires at: "
                                + expiryDate.toString() + " last nagged at: " + nagLastDate.toString());
                        shouldNag = true;
                    }
                }
                if (!shouldNag) {
                    Logger.logDebug("Nag", "Nag gate dates checked, no need to nag, subscription expires at: " + expiryDate.toString());
                }
            }
        } else {
            Logger.logDebug("Nag", "Subscription expiration date not currently known.");
        }
        return shouldNag;
    }

    /**
     * Check that the provided string is a comma-separated list of day numbers, each starting with a digit 1-9, and parse them. Values are
     * numbers of days before subscription expiry date when a gate test should trigger. Assertion fails if the string is incorrectly
     * formatted.
     * 
     * @param str
     *            Comma-separated day numbers, or empty if no nagging is wanted.
     * 
     * @return List of parsed day numbers, empty for an empty string.
     */
    private static ArrayList parseGateDays(final String str) {
        boolean isCorrectlyFormatted = true;
        // An empty string skips the pattern and yields an empty list, meaning no gate days.
        if (str.length() > 0) {
            // The comma is optional in the pattern, so "125" is one day value. A leading zero, an
            // empty item as in "1,,2", a space or a trailing comma all fail.
            isCorrectlyFormatted = Pattern.compile("^([1-9]\\d*)(,?[1-9]\\d*)*$").matcher(str).matches();
        }
        Logger.logDebug("Nag", "Nag date pass check result for str: \"" + str + "\" is " + isCorrectlyFormatted);
        ArrayList returnValue = null;
        if (isCorrectlyFormatted) {
            returnValue = new ArrayList();
            for (final StringTokenizer tokens = new StringTokenizer(str, ","); tokens.hasMoreTokens();) {
                final String token = tokens.nextToken();
                if (null != token) {
                    returnValue.add(Integer.valueOf(token));
                }
            }
        } else {
            // Assert.fail throws AssertionFailedError, so a null list never reaches the
            // constructor.
            Assert.fail("Invalid nag gate day config: " + str + " has to be in format \"%d,%d,%d\" or empty if no nagging wanted.");
        }
        return returnValue;
    }
}
