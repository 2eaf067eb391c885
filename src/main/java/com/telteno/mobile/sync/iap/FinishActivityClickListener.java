/*
 * Closes the activity held by IapBillingObserver when any button of its error dialogs is pressed;
 * showDialog stores that activity before showing them.
 */
package com.telteno.mobile.sync.iap;

import android.content.DialogInterface;
import android.util.Log;

final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    final IapBillingObserver observer;

    FinishActivityClickListener(IapBillingObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Log.d("IapBillingObserver", "onClick, finish activity");
        observer.activity.finish();
    }
}
