/*
 * Refreshable whose refresh does nothing, passed where a callback is required, as for the logout
 * spinner.
 */
package com.telteno.mobile.sync;

final class NoOpCallback implements Refreshable
{
    @Override
    public void refresh()
    {
    }
}
