package com.telteno.mobile.sync.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.offline.OfflineState;

/**
 * StatusDialogFragment displays a status popup. It uses the following resource identifiers: <ul>
 * <li>{@link com.telteno.mobile.sync.R.layout#status_dialog}</li>
 * <li>{@link com.telteno.mobile.sync.R.id#status_title} - for displaying title, pre-filled with {@link #title} string</li>
 * <li>{@link com.telteno.mobile.sync.R.id#status_text} - for displaying text, pre-filled with {@link #text} string</li>
 * <li>{@link com.telteno.mobile.sync.R.id#status_triangle} - for adjusting triangle color according to color {@code C4}</li>
 * <li>{@link com.telteno.mobile.sync.R.anim#status_dialog_anim} - animation to be applied upon actual dialog view</li> </ul>
 */
public class StatusDialogFragment extends DialogFragment {

    /**
     * The last popup created by the static show methods.
     */
    private static StatusDialogFragment current;

    /**
     * The public no-argument constructor leaves the static title and text untouched.
     * QuotaStatusDialogFragment is created this way.
     */
    public StatusDialogFragment() {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Creates view for dialog. Loads view from layout resource and adjusts colors. Loads animation R.anim.status_dialog_anim and applies
     * it. Sets click listener to dismiss the dialog when it is clicked.
     * 
     * @param inflater
     *            Layout inflater
     * @param container
     *            View group to place inflated view
     * @param savedInstanceState
     *            Unused
     * 
     * @return View created for this dialog
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout comes from getLayoutResource, so subclasses can supply their own.
        final View v = inflater.inflate(getLayoutResource(), container);

        final ImageView i = (ImageView) v.findViewById(R.id.status_triangle);
        // Null checks let a subclass layout omit the triangle, title or text views.
        if (i != null) {
            i.setColorFilter(getResources().getColor(R.color.C4));
        }
        fillViews(v);
        // The popup is anchored to the bottom-left of the screen.
        getDialog().getWindow().setGravity(Gravity.LEFT | Gravity.BOTTOM);

        final Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.status_dialog_anim);
        v.startAnimation(animation);

        // Touching outside cancels the popup, and tapping the popup itself goes to
        // DismissClickListener.
        getDialog().setCanceledOnTouchOutside(true);
        v.setOnClickListener(new DismissClickListener(this));
        return v;
    }

    /** Fill the views with title and text. */
    protected void fillViews(final View v) {
        final TextView textView0 = (TextView) v.findViewById(R.id.status_title);
        if (textView0 != null) {
            textView0.setText(title);
        }
        final TextView textView1 = (TextView) v.findViewById(R.id.status_text);
        if (textView1 != null) {
            textView1.setText(text);
        }
    }

    protected int getLayoutResource() {
        return R.layout.status_dialog;
    }

    /** Show offline status popup for given activity, removing existing status dialog. */
    public static void showOfflineStatus(final FragmentActivity activity) {
        // Both show methods use the tag "SyncStatusDialog", so any earlier status popup, offline
        // or quota, is removed first.
        dismissExisting(activity);
        final String text = activity.getString(R.string.OFFLINE_NOTIFICATION_MESSAGE);
        final String title = OfflineState.getNotificationTitle(activity.getApplicationContext());
        current = new StatusDialogFragment(title, text);
        // A failed show is ignored, which leaves current set to a fragment that was never shown.
        try {
            current.show(activity.getSupportFragmentManager(), "SyncStatusDialog");
        } catch (final IllegalStateException e) {
            // Showing may fail with IllegalStateException, ignored
        }
    }

    /** Show quota status popup for given activity, removing existing status dialog. */
    public static void showQuotaStatus(final FragmentActivity activity) {
        dismissExisting(activity);
        current = new QuotaStatusDialogFragment();
        try {
            current.show(activity.getSupportFragmentManager(), "SyncStatusDialog");
        } catch (final IllegalStateException e) {
            // Showing may fail with IllegalStateException, ignored
        }
    }

    private static void dismissExisting(final FragmentActivity activity) {
        // Only the fragment under the status tag is looked up; current is not consulted.
        final DialogFragment previous = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog");
        if (previous != null) {
            previous.dismiss();
        }
    }

    /**
     * Constructor to be used internally from static methods. Sets {@link #title} and {@link #text}.
     * 
     * @param title
     *            Title for the dialog
     * @param text
     *            Text for the dialog
     */
    private StatusDialogFragment(final String title, final String text) {
        // Title and text are static, so building a new popup changes what any existing
        // StatusDialogFragment shows on its next fillViews.
        StatusDialogFragment.title = title;
        StatusDialogFragment.text = text;
    }

    /** Title and text shown by the dialog. */
    private static String title = "?";
    private static String text = "?";

}
