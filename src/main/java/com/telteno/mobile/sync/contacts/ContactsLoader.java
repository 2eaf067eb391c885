/*
 * Downloads the device list through DeviceListDownloader and holds it for ContactsFragment.
 * startLoading begins the download, and onDevicesLoaded or onDevicesFailed ends it and notifies
 * the listener. The listener can be swapped or set to null at any time.
 */
package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.DeviceListDownloader;
import com.telteno.mobile.sync.util.DeviceListObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ContactsLoader implements DeviceListObserver {
    private ContactsLoadListener listener;
    private final SessionWrapper backendClient;
    private DeviceListDownloader loader;
    /**
     * Insertion-ordered set: devices keep the order they arrived in, and one equal to a device
     * already held is not added again.
     */
    private final Set loadedContacts;
    private boolean isLoaded;

    public ContactsLoader(ContactsLoadListener contactsloadlistener) {
        loadedContacts = new LinkedHashSet();
        isLoaded = false;
        listener = contactsloadlistener;
        backendClient = ((SyncApplication) SyncApplication.getAppContext()
                .getApplicationContext()).getBackendSession();
    }

    public final void setListener(ContactsLoadListener contactsloadlistener) {
        listener = contactsloadlistener;
    }

    public final void startLoading() {
        loader = new DeviceListDownloader(backendClient, this);
        loader.start();
        // Reset after start, so isLoadedState reads false until onDevicesLoaded runs.
        isLoaded = false;
    }

    public final ArrayList getContacts() {
        // A new list on each call, so callers iterate a copy of the set.
        return new ArrayList(loadedContacts);
    }

    public final boolean isLoadedState() {
        return isLoaded;
    }

    @Override
    public final void onDevicesLoaded(List list) {
        loader = null;
        loadedContacts.addAll(list);
        isLoaded = true;

        if (listener != null) {
            listener.onContactsChanged();
        }
    }

    @Override
    public final void onDevicesFailed(List list, IOException ioexception) {
        // A failed load adds nothing and leaves isLoaded false, but the listener is still notified
        // so it can hide its progress bar.
        loader = null;

        if (listener != null) {
            listener.onContactsChanged();
        }
    }

    public final void cancelLoading() {
        if (loader != null) {
            loader.cancel();
        }
    }
}
