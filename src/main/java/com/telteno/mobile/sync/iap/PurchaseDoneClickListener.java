/*
 * Finishes the activity that showPurchaseCompleted stored in the observer when any button of the
 * purchase-complete dialog is pressed.
 */
package com.telteno.mobile.sync.iap;

import android.content.DialogInterface;

final class PurchaseDoneClickListener implements DialogInterface.OnClickListener {
    final IapBillingObserver observer;

    PurchaseDoneClickListener(IapBillingObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        observer.activity.finish();
    }
}
