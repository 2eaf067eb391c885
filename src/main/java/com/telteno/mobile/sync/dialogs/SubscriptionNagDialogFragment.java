package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Dialog to display nag message about subscription running out or already passed. Uses given arguments to construct the view, with only
 * one button closing the window.
 */
public class SubscriptionNagDialogFragment extends DialogFragment {

    /** Argument key for message text. */
    public static final String messageKey;
    /** Argument key for server date. */
    public static final String serverDateKey;
    /** Argument key for expiry date. */
    public static final String expirationDateKey;
    /** Argument key for nag action. */
    public static final String nagActionKey;
    /** Argument key for show nag status. */
    public static final String showNagKey;

    /** Prefix for all argument keys. */
    private final static String keyPrefix;

    static {
        // Keys are prefixed with the class name so they do not collide with other bundle keys.
        keyPrefix = SubscriptionNagDialogFragment.class.getName();
        // Prepare keys for keypair packing
        messageKey = keyPrefix + ".message";
        serverDateKey = keyPrefix + ".serverDate";
        expirationDateKey = keyPrefix + ".expirationDate";
        nagActionKey = keyPrefix + ".nagaction";
        showNagKey = keyPrefix + ".shownag";
    }

    /** Callback object to notify listener when user has dismissed dialog. */
    static DismissCallback listener;

    /** Setter for callback object. */
    public static void setListener(final DismissCallback listener) {
        // The listener is static and shared by all instances.
        SubscriptionNagDialogFragment.listener = listener;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        /* Get user-displayed strings from arguments */
        final Bundle data = getArguments();
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.subscription_status_dialog, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        /* Calculate days remaining to expiry, zero if expiry has already passed. */
        long daysToExpiry;
        // A missing key reads as 0 through Bundle.getLong, which gives the epoch.
        final Date serverTime = new Date(data.getLong(SubscriptionNagDialogFragment.serverDateKey));
        final Date expirationTime = new Date(data.getLong(SubscriptionNagDialogFragment.expirationDateKey));
        /* Days are counted between the starts of both days. */
        if (expirationTime.before(serverTime)) {
            /* Subscription has already expired. */
            daysToExpiry = 0;
        } else {
            Assert.assertTrue("Left value time is after right value - would mean negative return value.", expirationTime.after(serverTime));
            // The day count compares local midnights. A server time of 23:00 on day 10 and an
            // expiry of 01:00 on day 11 gives 1, although they are only two hours apart.
            final Date expiryDateNoTime = SubscriptionNagDialogFragment.startOfDay(expirationTime);
            final Date serverDateNoTime = SubscriptionNagDialogFragment.startOfDay(serverTime);
            // Difference in milliseconds divided by one day
            daysToExpiry = (expiryDateNoTime.getTime() - serverDateNoTime.getTime()) / 86400000L;
        }
        /* Decide what to show depending on expiration. */
        final String popupTitle;
        final String message;
        // This branch is the expired case. A non-expired count of 0 or 1 falls through to the
        // expires-today text.
        if (0 == daysToExpiry && expirationTime.before(serverTime)) {
            popupTitle = getString(R.string.RENEW_YOUR_SUBSCRIPTION);
            message = getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION);
        } else if (1 >= daysToExpiry) {
            popupTitle = getString(R.string.RENEW_YOUR_SUBSCRIPTION);
            message = getString(R.string.SUBSCRIPTION_EXPIRES_TODAY_NOTIFICATION);
        } else {
            popupTitle = getString(R.string.SUBSCRIPTION_ENDING);
            // daysToExpiry is a long and is at least 2 here.
            message = String.format(getString(R.string.SUBSCRIPTION_EXPIRE_NOTIFICATION), daysToExpiry);
        }
        final String actionText = getString(R.string.ACTION_CLOSE_TITLE);
        final NagClickListener okClickListener = new NagClickListener(this);
        final TextView messageView = (TextView) v.findViewById(R.id.subcriptionStatusMessage);
        messageView.setText(message);
        // Only a negative button is shown, and NagClickListener receives this fragment.
        return dialogBuilder.setTitle(popupTitle).setView(v).setNegativeButton(actionText, okClickListener).create();
    }

    /**
     * Create a new date with time of day reset to the start of the day in user's local timezone. Is used to calculate offset between times
     * in days.
     * 
     * @param time
     *            Date object whose day is used.
     * @return Date object at the start of the given day.
     */
    private static Date startOfDay(final Date time) {
        // Uses the default time zone. Setting AM_PM to AM with HOUR 0 gives midnight.
        final Calendar timecal = Calendar.getInstance(Locale.getDefault());
        timecal.setTime(time);
        timecal.set(Calendar.AM_PM, Calendar.AM);
        timecal.set(Calendar.HOUR, 0);
        timecal.set(Calendar.MINUTE, 0);
        timecal.set(Calendar.SECOND, 0);
        timecal.set(Calendar.MILLISECOND, 0);
        return timecal.getTime();
    }

}
