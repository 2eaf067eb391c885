/*
 * Collects every registered device across paged backend requests, one request at a time, and
 * reports the result to a DeviceListObserver. start() resets the collected list and offset and
 * sends the first page. Each completion appends its page and then either requests the next offset
 * or notifies the observer. cancel() aborts the outstanding request and any paged downloader.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.devicefolder.ListDevicesByIdRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Downloads a list of all devices the user has registred, page by page.
 * Works asynchronously and reports the result to an observer.
 *
 */
public final class DeviceListDownloader implements RequestListener
{
	private final SessionWrapper backend;

	/**
	 * Shared by all pages and handed to the observer as is; start() clears this same list.
	 */
	private final List devices = new ArrayList();

	private ListDevicesByIdRequest currentRequest;

	private int offset = 0;

	private PagedDeviceListDownloader pagedDownloader;

	/**
	 * Starts true, so cancel() called before start() returns without touching the backend.
	 */
	private boolean cancelled = true;

	private DeviceListObserver observer;


	public DeviceListDownloader(final SessionWrapper backend, final DeviceListObserver observer)
	{
		// Both backend and observer must be non-null at construction.
		Assert.assertFalse(backend == null || observer == null);
		this.backend = backend;
		this.observer = observer;
	}

	/**
	 * Starts devicelist fetch for current user.
	 */
	public final void start() {
		devices.clear();
		offset = 0;
		cancelled = false;

		fetchPage();
	}

	public final void cancel()
	{
		if (cancelled)
		{
			Logger.logDebug("DeviceListDownloader", "Cancel already called.");
			return;
		}
		cancelled = true;

		if (currentRequest != null)
		{
			backend.cancelRequest(currentRequest);
			currentRequest = null;
		}
		if (pagedDownloader != null)
		{
			pagedDownloader.cancel();
		}
	}
	
	private void fetchPage()
	{
		currentRequest = new ListDevicesByIdRequest(offset);
		backend.sendRequest(currentRequest, this);
	}

	/**
	 * Completion of a page request; fetches the next page or informs the observer about success or failure.
	 */
	@Override
	public final void onRequestComplete(final BackendRequest request)
	{
		Logger.logDebug("DeviceListDownloader", "requestDone");
		this.currentRequest = null;
		final ListDevicesByIdRequest listDevices = (ListDevicesByIdRequest) request;

		if (request.isSuccessful())
		{
			List currentPage = listDevices.getResponse().getDevices();
			if (currentPage != null)
			{
				devices.addAll(currentPage);
			}
			// Paging continues until the collected count reaches the server's total. With a total
			// of 25 and pages of 10, requests go out at offsets 0, 10 and 20, and then the
			// observer gets all 25.
			if (devices.size() < listDevices.getResponse().getTotalCount())
			{
				// The next offset is the number of devices already collected.
				offset = devices.size();
				fetchPage();
				return;
			}
			if (observer == null) {
				Logger.logWarning("DeviceListDownloader", "observer is null");
			} else {
				observer.onDevicesLoaded(devices);
			}
		}
		else
		{
			if (observer == null) {
				Logger.logWarning("DeviceListDownloader", "observer is null");
			} else {
				// On failure the observer receives the devices gathered from earlier pages along
				// with the failure.
				observer.onDevicesFailed(devices, request.getFailure());
			}
		}
	}

	public final void setObserver(final DeviceListObserver observer)
	{
		this.observer = observer;
	}

	/**
	 * Returns true if device list process has finished.
	 */
	public final boolean isFinished()
	{
		// Also true before start() and after cancel(), since no request is outstanding then.
		return (this.currentRequest == null);
	}
}
