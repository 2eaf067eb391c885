/*
 * Runs one command posted by BackupScannerService.onStartCommand. Cancel stops the current
 * scanner. Start builds a queue of three scanners, in the order media cache, SMS, contacts, then
 * starts the first one; the rest follow through onStop callbacks.
 */
package com.telteno.mobile.sync.backup;

import android.content.Intent;

import com.telteno.mobile.sync.backup.contact.ContactScanner;
import com.telteno.mobile.sync.backup.events.SmsScanner;
import com.telteno.mobile.sync.notification.NotificationUtils;
import com.telteno.mobile.sync.util.Logger;

import java.util.LinkedList;

import junit.framework.Assert;

final class ScannerStartTask implements Runnable {
	final Intent intent;
	final BackupScannerService service;
	
	ScannerStartTask(BackupScannerService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}
	
	@Override
	public final void run() {
		if (intent.getAction().equals(BackupScannerService.ACTION_CANCEL)) {
			service.stopCurrentScanner();
		} else if (intent.getAction().equals(BackupScannerService.ACTION_START)) {
			// A non-null queue means a scan is in progress; finishScan and stopCurrentScanner
			// reset it to null.
			if (service.scannerQueue == null) {
				service.scannerQueue = new LinkedList();
				
				BackupScannerService.getScanState().reset();
				
				NotificationUtils.onScanStarted(service);
				
				service.scannerQueue.add(new com.telteno.mobile.sync.backup.cache.BackupScanner());
				service.scannerQueue.add(new SmsScanner());
				service.scannerQueue.add(new ContactScanner());
				
				service.startNextScanner();
			} else {
				Logger.logDebug("BackupScannerService", "Service already running");
			}
		} else {
			// Any action other than start or cancel fails an assertion.
			Assert.fail("Unknown action.");
		}
	}
	
}
