/*
 * Closes the fragment's host activity when any button is pressed on the dialog ProductListFragment
 * shows after filtering leaves no products.
 */
package com.telteno.mobile.sync.iap;

import android.content.DialogInterface;

final class EmptyListClickListener implements DialogInterface.OnClickListener {
    final IapBillingObserver.ProductListFragment fragment;

    EmptyListClickListener(IapBillingObserver.ProductListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.fragment.getActivity().finish();
    }
}
