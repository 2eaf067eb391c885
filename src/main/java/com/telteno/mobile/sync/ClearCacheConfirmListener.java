/*
 * Confirm handler for clearing the cache: whichever button it is attached to calls
 * MainActivity.clearCache.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class ClearCacheConfirmListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        MainActivity.clearCache();
    }
}
