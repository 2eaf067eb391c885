/*
 * Dismisses the clicked dialog, then forwards the click, with the same dialog and button index, to
 * the delegate if one was given.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class DismissingClickListener implements DialogInterface.OnClickListener {
    final DialogInterface.OnClickListener delegate;

    DismissingClickListener(DialogInterface.OnClickListener onClickListener) {
        delegate = onClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (delegate != null) {
            delegate.onClick(dialogInterface, which);
        }
    }
}
