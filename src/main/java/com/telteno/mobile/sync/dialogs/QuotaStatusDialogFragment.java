/*
 * A status popup for cloud storage quota. It overrides getLayoutResource and fillViews, which the
 * base class onCreateView calls, to show quota totals instead of a title and text. fillViews reads
 * the stored quota from ClientPreferences and writes total, used, trash and free sizes, the last
 * three with a percentage. It marks the used line and the status text by usage band. It then wires
 * the get-more-space button to a purchase listener, to a link viewer, or hides it.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;

import java.text.DecimalFormat;
import java.util.Formatter;

/**
 * QuotaStatusDialogFragment is a version of {@link StatusDialogFragment} showing cloud storage quota usage with its
 * {@link #fillViews(View)}.
 */
public class QuotaStatusDialogFragment extends StatusDialogFragment {

    /**
     * Two decimals are always printed, e.g. 1.5 becomes "1.50"; it is passed to
     * DeviceIds.formatSize for every size in this dialog.
     */
    public static final DecimalFormat sizeFormat = new DecimalFormat("##0.00");

    // Opens the given link in a viewer activity.
    private static class ViewLinkClickListener implements View.OnClickListener {
        private final String operationLink;
        private final QuotaStatusDialogFragment anchestor;

        public ViewLinkClickListener(final QuotaStatusDialogFragment anchestor, final String operationLink) {
            this.anchestor = anchestor;
            this.operationLink = operationLink;
        }

        @Override
        public void onClick(final View view) {
            // Guard only; fillViews never creates this listener with a null or empty link.
            if (null != operationLink) {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(operationLink));
                anchestor.getActivity().startActivity(viewIntent);
            }
        }
    }

    @Override
    protected final int getLayoutResource() {
        return R.layout.quota_status_dialog;
    }

    @Override
    protected final void fillViews(final View layout) {
        // Percentages are clamped at zero. Free is 100 minus used, so used 120 gives free 0. Trash
        // is truncated, e.g. 250 of 1000 bytes gives 25.
        final StorageUsage quota = ClientPreferences.getQuota();
        /** Total size of reserved quota in bytes. */
        final double quotaBytes = quota.getQuotaBytes();
        /** Total used space in bytes. */
        final double used = quota.getTotalBytes();
        /** Total space in trash in bytes. */
        final double trash = quota.getTrashBytes();
        /** Amount of used space in percents. */
        final int usedPercent = Math.max(0, quota.getUsagePercent());
        /** Amount of free space in percents. */
        final int freePercent = Math.max(0, (int) (100 - usedPercent));
        /** Amount of trash in percents. */
        final int trashPercent = Math.max(0, (int) (100.0 * (trash / quotaBytes)));

        ((TextView) layout.findViewById(R.id.textview_total)).setText(DeviceIds.formatSize(getActivity(), Long.valueOf((long) quotaBytes), sizeFormat));

        // A fresh Formatter per line is needed because format appends to the same buffer, so
        // reusing one would carry earlier text into later lines; e.g. 85 becomes " (85%)".
        Formatter formatter = new Formatter();
        ((TextView) layout.findViewById(R.id.textview_used)).setText(DeviceIds.formatSize(getActivity(), Long.valueOf((long) used), sizeFormat)
                + formatter.format(" (%d%%)", usedPercent));
        formatter.close();

        formatter = new Formatter();
        ((TextView) layout.findViewById(R.id.textview_in_trash)).setText(DeviceIds.formatSize(getActivity(), Long.valueOf((long) trash), sizeFormat)
                + formatter.format(" (%d%%)", trashPercent));
        formatter.close();

        // Free size is quota minus used, so it turns negative when usage is over quota.
        formatter = new Formatter();
        ((TextView) layout.findViewById(R.id.textview_free)).setText(DeviceIds.formatSize(getActivity(), Long.valueOf((long) (quotaBytes - used)), sizeFormat)
                + formatter.format(" (%d%%)", freePercent));
        formatter.close();

        final TextView statusText = (TextView) layout.findViewById(R.id.status_text);
        // Bands: 80 to 100 inclusive shows the warning icon and text and colour C11, e.g. 85.
        // Above 100 shows the error icon and text and colour C10, e.g. 130. Below 80 hides the
        // status text and uses white.
        final TextView usedView = (TextView) layout.findViewById(R.id.textview_used);
        // Visual notification of usage state.
        if (80 <= usedPercent && usedPercent <= 100) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning), null, null, null);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.NOTIFICATION_QUOTA_RUNNING_OUT);
            usedView.setTextColor(getResources().getColor(R.color.C11));
        } else if (100 < usedPercent) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_error), null, null, null);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.ERROR_USING_TOO_MUCH_CLOUD_SPACE);
            usedView.setTextColor(getResources().getColor(R.color.C10));
        } else {
            statusText.setVisibility(View.GONE);
            usedView.setTextColor(getResources().getColor(R.color.White));
        }

        // Link for getting more space
        final String operationLink = getResources().getString(R.string.URL_GET_MORE_SPACE);

        final Button getMoreSpaceButton = (Button) layout.findViewById(R.id.get_more_space_button);
        // With purchasing on, the button always goes to BuyMoreClickListener and the link resource
        // is not used.
        if (SyncApplication.isPurchaseFeatureOn()) {
            getMoreSpaceButton.setOnClickListener(new BuyMoreClickListener(this));
        } else {
            // Without a link the button is hidden
            if (null == operationLink || 0 >= operationLink.length()) {
                // A null or empty link string hides the button.
                getMoreSpaceButton.setVisibility(View.GONE);
            } else {
                getMoreSpaceButton.setOnClickListener(new ViewLinkClickListener(this, operationLink));
            }
        }
    }
}
