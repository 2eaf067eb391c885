/*
 * Keeps one queue entry per backup kind (files, SMS, contacts), seeded and refreshed from the
 * pending counts the backup managers report, and averages their progress into a percentage.
 * reset() must run before getProgressPercent, which reads all three entries.
 */
package com.telteno.mobile.sync.notification;

import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contact.ContactsBackupManager;
import com.telteno.mobile.sync.backup.events.SmsBackupManager;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains status of the backup queues, taking pending counts from the backup managers.
 */
public final class BackupQueueStatus extends QueueStatus
{
	// Update pending count
	public final void updateCounts()
	{
		// Only entries that already exist are refreshed; a missing kind is skipped rather than
		// created.
		QueueEntry pending = queues.get(BackupState.BACKING_UP_FILES);
		if (pending != null)
		{
			pending.count = (int) BackupCacheManager.getPendingFileCount();
		}

		pending = queues.get(BackupState.BACKING_UP_SMS);
		if (pending != null)
		{
			pending.count = (int) SmsBackupManager.getPendingCount();
		}

		pending = queues.get(BackupState.BACKING_UP_CONTACTS);
		if (pending != null)
		{
			pending.count = (int) ContactsBackupManager.getPendingCount();
		}
	}

	// Recreate queues and retrieve pending queue size
	@Override
	final public void reset()
	{
		super.reset();

		// Each manager's count is narrowed to int.
		QueueEntry fileQ = new QueueEntry(this, (int) BackupCacheManager.getPendingFileCount());
		QueueEntry smsQ = new QueueEntry(this, (int) SmsBackupManager.getPendingCount());
		QueueEntry contactsQ = new QueueEntry(this, (int) ContactsBackupManager.getPendingCount());

		queues.put(BackupState.BACKING_UP_FILES, fileQ);
		queues.put(BackupState.BACKING_UP_SMS, smsQ);
		queues.put(BackupState.BACKING_UP_CONTACTS, contactsQ);

		Logger.logDebug("BackupStatus", "Files queue: " + fileQ.count + ", SMS queue: " + smsQ.count + ", Contacts queue: " + contactsQ.count);
	}

	/**
	 * Return average progress of current queues.
	 */
	final public int getProgressPercent()
	{
		// Collect current queues
		List<QueueEntry> queueList = new ArrayList<QueueEntry>();
		queueList.add(queues.get(BackupState.BACKING_UP_SMS));
		queueList.add(queues.get(BackupState.BACKING_UP_CONTACTS));
		queueList.add(queues.get(BackupState.BACKING_UP_FILES));

		int queueCount = 0;
		float progress = 0f;
		for (QueueEntry queue : queueList)
		{
			// Queues with a count of zero are left out of the average.
			if (queue.count > 0)
			{
				++queueCount;
				progress += queue.getFraction();
			}
		}

		// For example, fractions 0.5 and 1.0 from two non-empty queues give 1.5 / 2 * 100 = 75.
		// With no non-empty queue, 0f / 0 is NaN, which casts to 0.
		return Math.min(100, (int) (progress / queueCount * 100));
	}
}
