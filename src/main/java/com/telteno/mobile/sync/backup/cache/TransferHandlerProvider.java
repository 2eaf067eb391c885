package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.sync.filetransfer.FileTransferTask;

/**
 * Interface for file transfer handler.
 */
public interface TransferHandlerProvider {
	/**
	 * Supplies the task that performs file transfers.
	 */
	public FileTransferTask getTransferHandler();
}
