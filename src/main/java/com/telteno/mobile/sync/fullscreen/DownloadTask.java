/*
 * Downloads one URL into a local file through the application's backend session, and reports
 * progress and the outcome to the full screen activity. The same object listens for both progress
 * and completion. startTransfer needs no request to be pending. stopTransfer cancels a pending
 * request and sets the cancelled flag, which stays set until clearCancelled is called. Completion
 * clears the request reference, so another transfer can start afterwards.
 */
package com.telteno.mobile.sync.fullscreen;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.backend.command.FileDownloadRequest;
import com.telteno.mobile.backend.command.ProgressListener;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.SyncApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import junit.framework.Assert;

/**
 * Worker asynchronously downloading file to cache.
 */
public final class DownloadTask implements RequestListener, ProgressListener {

	/**
	 * Activity notified of transfer progress and completion.
	 */
	final private FullScreenActivity activity;

	/**
	 * Source URL.
	 */
	final private String url;

	/**
	 * Destination file.
	 */
	private final File file;

	/**
	 * True when the transfer was cancelled.
	 */
	private boolean cancelled = false;

	/**
	 * Object used by the activity to download contents from backend.
	 */
	private FileDownloadRequest transfer;

	/**
	 * Create a task to download the file from service to the cache.
	 *
	 * @param file Target file to write payload to.
	 */
	public DownloadTask(FullScreenActivity activity, final String url, final File file) {
		this.url = url;
		this.file = file;
		this.activity = activity;
	}

	final void startTransfer() throws FileNotFoundException {
		// Only one request may be pending at a time, so starting again before completion or stop
		// fails here.
		Assert.assertNull(transfer);
		transfer = new FileDownloadRequest(url, file, this);
		((SyncApplication)activity.getApplication()).getBackendSession()
		.sendRequest(transfer, this);
	}

	final void stopTransfer() {
		if (transfer != null) {
			((SyncApplication)activity.getApplication()).getBackendSession().
			cancelRequest(transfer);
			transfer = null;
			// Set only when a request was pending; stopping an idle task leaves the flag as it
			// was.
			cancelled = true;
		}
	}

	public final boolean isCancelled() {
		return this.cancelled;
	}
	
	public final void clearCancelled() {
		this.cancelled = false;
	}

	@Override
	public final void onProgress(long current, long total) {
		if (total > 0) {
			// Multiplying in long arithmetic before dividing keeps large byte counts from
			// overflowing int; e.g. 512 of 2048 bytes gives 25. A total of zero or less skips the
			// update, which avoids dividing by zero.
			int percentage = (int) (current * 100L / total);
			activity.setBufferingProgress(percentage);
		}
	}

	@Override
	public final void onRequestComplete(final BackendRequest request) {
		activity.setBufferingVisible(false);
		Assert.assertEquals(request, transfer);
		transfer = null;
		if (request.isSuccessful()) {
			activity.startPlayback(false);
		}
		else {
			IOException failure = request.getFailure();
			// A null failure, or any other IOException, is reported as a transient network error;
			// only socket and interrupted I/O failures count as a lost connection.
			if (failure != null && (failure instanceof SocketException ||
					failure instanceof InterruptedIOException))
			{
				ErrorReporter.report(ErrorClass.ERROR_CLASS_CONNECTION_LOST, failure);
			}
			else {
				ErrorReporter.report(ErrorClass.ERROR_CLASS_TRANSIENT_NETWORK_ERROR, failure);
			}
			activity.showAlert(
					ErrorMessages.getIoErrorMessage(activity, failure));
		}
	}
	
}
