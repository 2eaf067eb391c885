package com.telteno.mobile.sync.backup.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.batch.BatchCommand;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;

import java.util.List;

/**
 * Sends batch commands that delete backed-up contacts, one after the other, and counts the
 * contacts deleted and failed in the backup state.
 */
public final class ContactDeleteTask extends FileTransferTask {

  final BackupState dataType = BackupState.BACKING_UP_CONTACTS;

  /** Counts of this task; it hides the queue field of FileTransferTask. */
  final BackupStateEvent progressTracker = BackupService.getTransferController();

  /** Sends the next command; the task schedules itself. */
  final ContactDeleteTask scheduler = this;

  private final List commands;
  private int nextCommand;
  private SessionWrapper session;

  public ContactDeleteTask(List pCommands) {
    super(ContactsContract.RawContacts.CONTENT_URI, null);
    commands = pCommands;
  }

  @Override
  public final void execute(SessionWrapper pSession, Context context) {
    if (active) {
      session = pSession;
      nextCommand = 0;
      scheduleNext(this);
    }
  }

  /** Sends the next command; false when none is left. */
  final boolean scheduleNext(ContactDeleteTask pTask) {
    if (nextCommand >= commands.size()) {
      return false;
    }
    BatchCommand command = (BatchCommand) commands.get(nextCommand++);
    session.sendRequest(command, new ContactDeleteCallback(this));
    return true;
  }

  final void onContactDeleted(Contact pContact) {
    progressTracker.update(dataType, 1, 0);
  }

  final void onContactDeleteFailed(Contact pContact) {
    progressTracker.update(dataType, 0, 1);
  }

  @Override
  protected final BackupStateEvent getServiceStatus() {
    return BackupService.getTransferController();
  }

  @Override
  protected final BackupState getCategory() {
    return dataType;
  }
}
