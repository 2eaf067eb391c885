/*
 * Fetches device entries page by page through ListFilesRequest and appends each page to one list.
 * It requests the next offset until the reported total is reached. Each completion callback
 * decides whether another request is needed, and cancel() marks the instance cancelled and cancels
 * the outstanding request.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.ListFilesRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a paged list of all devices the user has registred.
 * Works asynchronously.
 *
 */
public final class PagedDeviceListDownloader implements RequestListener
{
	private SessionWrapper backend;

	/**
	 * Each page is appended to it.
	 */
	private List devices = new ArrayList();

	private ListFilesRequest currentRequest;

	private DeviceListCallback callback;

	private boolean cancelled;


	private int offset;


	public final void cancel()
	{
		// A second cancel() call is a no-op.
		if (cancelled)
		{
			Logger.logDebug("DeviceListDownloader", "Cancel already called.");
			return;
		}
		cancelled = true;

		if (currentRequest != null)
		{
			backend.cancelRequest(currentRequest);
		}
	}

	/**
	 * Completion of a page request; fetches the next page while more devices remain.
	 */
	@Override
	public final void onRequestComplete(final BackendRequest request)
	{
		Logger.logDebug("DeviceListDownloader", "requestDone");
		ListFilesRequest listDevices = (ListFilesRequest)request;
		if (request.hasFailed())
		{
			FsioBackendCommand command = (FsioBackendCommand)request;
			final ErrorCode ecode = command.getResult();
			if (ecode == null || 115 != ecode.getCode())
			{
				request.getFailure();
			}
		}
		else
		{
			final List currentPage = listDevices.getFiles();
			if (currentPage != null)
			{
				devices.addAll(currentPage);
				// The offset is the count collected so far, so each request starts right after the
				// last entry received; a null page ends the paging.
				if (devices.size() < listDevices.getTotal()) {
					this.offset = devices.size();
					currentRequest = new ListFilesRequest(this.offset);
					backend.sendRequest(currentRequest, this);
				}
			}
		}
	}
}
