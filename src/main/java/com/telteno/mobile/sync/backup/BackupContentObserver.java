package com.telteno.mobile.sync.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Observes content changes of a backup data type.
 */
public abstract class BackupContentObserver extends ContentObserver {
	/**
	 * Map of URIs used to register to content provider.
	 * Maps content types to their URIs. 
	 */
	protected static Map<ItemType2, Uri> typeUris;
	
	static {
		// Only images, video and contacts have URIs; getUri returns null for any other type, SMS
		// included.
		typeUris = new HashMap<ItemType2, Uri>();
		typeUris.put(ItemType2.MEDIA_IMAGE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		typeUris.put(ItemType2.MEDIA_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		typeUris.put(ItemType2.CONTACTS, ContactsContract.Contacts.CONTENT_VCARD_URI);
	}
	
	protected final Context context;
	protected final ItemType2 dataType;

	/**
	 * Creates observer for the given data type, using a handler of the current thread.
	 */
	public BackupContentObserver(final ItemType2 dataType, final Context context) {
		// new Handler() needs a looper on the calling thread, and onChange callbacks are delivered
		// on that thread.
		this(dataType, context, new Handler());
	}
	
	private BackupContentObserver(final ItemType2 dataType, final Context context, final Handler handler) {
		super(handler);
		
		this.context = context;
		this.dataType = dataType;
	}
	
	/**
	 * No-op by default; subclasses override it to react to changes.
	 */
	@Override
	public void onChange(boolean selfChange) {}
	
	/** Starts observing; subclasses register for their URI. */
	public void register() {}
	
	public final void unregister() {
		ContentResolver cr = context.getContentResolver();
		// This uses the context stored at construction, so it must be the same resolver the
		// observer was registered with.
		cr.unregisterContentObserver(this);
	}
	
	/** Notify changes to automatic upload service. */
	protected static void notifySyncChanged() {
		// This takes the same path as the SMS receiver: startBackup on the shared controller,
		// which may resume or start a scan.
		SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
		BackupController backupController = application.getBackupController();
		backupController.startBackup(SyncApplication.getAppContext());
	}
	
	/** Automatic backup is enabled for a type. */
	protected final boolean isEnabled() {
		return ClientPreferences.isUploadFileTypeEnabled(dataType);
	}

	protected final Uri getUri() {
		return typeUris.get(dataType);
	}
}
