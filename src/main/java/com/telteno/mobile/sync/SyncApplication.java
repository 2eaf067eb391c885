/*
 * Builds the process-wide state of the sync client when the application starts and hands it to the
 * rest of the app through getters and static accessors. onCreate creates four SQLite helpers and
 * reads host names and feature flags from resources. It then builds the login manager, session
 * wrapper, journal updater, metadata worker and offline file cache around one shared sync
 * database, and registers receivers plus content and folder observers. Two sets of Pauseable
 * objects let offline and full-screen streaming events pause and resume background work, and each
 * resume path skips items that the other condition still holds. Other methods drive
 * FileTransferService, OfflineService and DeleteService with action intents, and a map of pending
 * star requests reconciles local toggles with server data.
 */
package com.telteno.mobile.sync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.auth.LoginManager;
import com.telteno.mobile.backend.auth.LoginManagerImpl;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.command.TokenRequest2;
import com.telteno.mobile.backend.metadata.StarringRequestBuilder;
import com.telteno.mobile.backend.oneid.OneidBackendSession;
import com.telteno.mobile.sync.backup.BackupController;
import com.telteno.mobile.sync.backup.BackupContentObserver;
import com.telteno.mobile.sync.backup.BackupServicePauseableImpl;
import com.telteno.mobile.sync.backup.ContactsObserver;
import com.telteno.mobile.sync.backup.MediaObserver;
import com.telteno.mobile.sync.backup.cache.BackupDbHelper;
import com.telteno.mobile.sync.backup.cache.BackupFolderObserver;
import com.telteno.mobile.sync.backup.cache.BackupFolderObserversListener;
import com.telteno.mobile.sync.backup.cache.RegisterObserversTask;
import com.telteno.mobile.sync.backup.contact.ContactRestorer;
import com.telteno.mobile.sync.backup.contact.ContactsDbHelper;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.backup.events.EventsDbHelper;
import com.telteno.mobile.sync.backup.events.SmsFetchCoordinator;
import com.telteno.mobile.sync.cache.CacheDbHelper;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.filetransfer.UploadServiceControl;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.journal.JournalUpdater;
import com.telteno.mobile.sync.metadata.MetadataWorkerListener;
import com.telteno.mobile.sync.metadata.MetadataWorker;
import com.telteno.mobile.sync.metadata.PauseableMetadataWorker;
import com.telteno.mobile.sync.nag.NagGate;
import com.telteno.mobile.sync.notification.ExpirationNotifier;
import com.telteno.mobile.sync.notification.NotificationSetup;
import com.telteno.mobile.sync.notification2.UebCallback;
import com.telteno.mobile.sync.notification2.UebSession;
import com.telteno.mobile.sync.notification2.UebSessionPauseable;
import com.telteno.mobile.sync.offline.OfflineFileCache;
import com.telteno.mobile.sync.offline.OfflineFolderRefresher;
import com.telteno.mobile.sync.offline.OfflineService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.search.SearchManager;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.Pauseable;
import com.telteno.mobile.sync.util.QuotaFetcher;
import com.telteno.mobile.sync.util.QuotaListener;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Receives callbacks from the folder-observer registration task, the metadata worker, the
 * notification session and the quota fetcher, each of which is handed this instance when it is
 * built.
 */
public class SyncApplication extends Application implements BackupFolderObserversListener, MetadataWorkerListener, UebCallback, QuotaListener {
   /**
    * Static flags and hosts are filled from resources in onCreate and read through static getters;
    * before onCreate they keep these initial values, and the host getters assert non-null.
    */
   private static boolean purchaseFeatureOn = false;
   /**
    * Built in onCreate from the nagging-gates resource string; onAccountEvent asks it whether an
    * expiration notice is due.
    */
   private static NagGate expirationNagging;
   /**
    * Replaced on every successful initStreamingMonitor call, which cancels the previous fetcher
    * first so only the newest one is kept.
    */
   private static QuotaFetcher bandwidthMonitor;
   private static boolean smsBackupEnabled;
   private static boolean contactsBackupEnabled;
   private static String dataHost = null;
   private static String oneIdHost = null;
   private static String notificationHost = null;
   /**
    * Stored in onCreate so static code can reach the application; initStreamingMonitor casts it
    * back to SyncApplication, relying on getApplicationContext returning this Application object.
    */
   private static Context appContext = null;
   private static String appVersion = "";
   /**
    * Set when a testmenu file exists in the external files directory; while set, logout keeps the
    * operator web view's form data.
    */
   private static boolean testMenuEnabled = false;
   public static boolean enabled = false;
   private static boolean drmSharingPrevented;
   private static String preventSharingContentTypes;
   /**
    * Package-visible static so the static invalidateMetadata helper can pause and resume it;
    * assigned anew in each onCreate.
    */
   static MetadataWorker metadataCache;
   /**
    * Keyed by item type. Null means not registered, which is the test registerBackupObservers and
    * unregisterBackupObservers use so that repeated calls do nothing.
    */
   private HashMap backupObservers;
   /**
    * Background task that builds the folder observers; kept so a new registration or onTerminate
    * can cancel it.
    */
   private RegisterObserversTask folderObserverTask;
   /**
    * Filled by setBackupFolderObservers once the task delivers its map; it stays null while the
    * task runs, so a second register call in that window cancels and restarts the task.
    */
   private HashMap backupFolderObservers;
   private int operatorId;
   private String clientVersion;
   private ThumbnailCache offlineStore;
   private JournalUpdater messageStore;
   private LoginManager backendClient;
   private CacheDbHelper syncDbHelper;
   private SQLiteOpenHelper smsDbHelper;
   private SQLiteOpenHelper contactsDbHelper;
   private SQLiteOpenHelper cacheDbHelper;
   private SmsFetchCoordinator mediaBackupSession;
   private ContactRestorer contactsBackupSession;
   private TokenRequest2 backendConfig = null;
   private OneidBackendSession oneIdClient = null;
   private SessionWrapper backendSession = null;
   private BackupController backupController;
   /**
    * One receiver instance is registered for both the streaming-state and media-mounted filters
    * and unregistered once in onTerminate.
    */
   private final SyncBroadcastReceiver2 networkReceiver = new SyncBroadcastReceiver2(this, (byte)0);
   /**
    * Items paused while offline: backup settings, file transfer and the metadata-worker pauseable.
    */
   final Set pauseableItems = new HashSet();
   /**
    * Items paused while streaming: backup settings, file transfer and the notification-session
    * pauseable. The first two sit in both sets, which is why each resume path checks the other
    * condition before resuming an item.
    */
   final Set streamingPauseableItems = new HashSet();
   private final BackupServicePauseableImpl backupSettingsObserver = new BackupServicePauseableImpl();
   private final UploadServiceControl fileTransferObserver = new UploadServiceControl();
   private final PauseableMetadataWorker contactsObserver = new PauseableMetadataWorker();
   private final UebSessionPauseable offlineObserver = new UebSessionPauseable();
   /**
    * Maps an item's uniqueKey to a StarredState while a star or unstar request is pending;
    * getStarredState drops the entry once the item's own flag shows the requested state.
    */
   final Map starringStates = new HashMap();
   private UebSession uebConnection;
   /**
    * Posted on the main handler by scheduleDelayedTask.
    */
   private final Runnable versionCheckTask = new VersionCheckRunnable(this);
   private Handler mainHandler;

   /**
    * Calls pause on each streaming item even if it is already paused for being offline; an empty
    * set, as after onTerminate, only logs.
    */
   static void pauseServicesWhileStreaming(SyncApplication application) {
      if(application.streamingPauseableItems.isEmpty()) {
         Logger.logVerbose("SyncApplication", "pauseServicesWhileStreaming called but no pauseable items.");
      } else {
         for(Pauseable item : (Set<Pauseable>)application.streamingPauseableItems) {
            item.pause();
         }
      }
   }

   /**
    * Pauses the metadata worker around the database invalidation so it is not updating while these
    * items' rows change; needs onCreate to have assigned metadataCache.
    */
   static void invalidateMetadata(SyncApplication application, Set items) {
      Logger.logDebug("SyncApplication", "Invalidating metadata for " + items.size() + " items.");
      metadataCache.pauseUpdates();
      MediaDatabase.invalidateMetadata(items, application.getSyncDatabase());
      metadataCache.resumeUpdates();
   }

   /**
    * Does nothing while FullScreenActivity still reports streaming. Otherwise each item resumes
    * except those also in pauseableItems while offline: ending a stream offline leaves file
    * transfer and backup settings paused but resumes the notification-session pauseable, which is
    * only in the streaming set.
    */
   static void resumeServicesPausedForStreaming(SyncApplication application) {
      if(application.streamingPauseableItems.isEmpty()) {
         Logger.logDebug("SyncApplication", "resumeServicesPausedForStreaming called but no pauseable items.");
      } else if(!FullScreenActivity.isStreaming()) {
         for(Pauseable item : (Set<Pauseable>)application.streamingPauseableItems) {
            if(OfflineState.isOffline() && application.pauseableItems.contains(item)) {
               Logger.logDebug("SyncApplication", "Not resuming " + item.getClass().getName() + " while offline.");
               continue;
            }

            item.resume();
         }
      }
   }

   /**
    * Re-points the offline cache at the external files directory, which getExternalFilesDir
    * returns as null while storage is unavailable, then resumes offline sync if a login is stored.
    */
   static void onExternalStorageMounted(SyncApplication application) {
      OfflineState.initCacheDirectory(application.getExternalFilesDir(null));
      application.startOfflineServiceIfNeeded();
   }

   public final LoginManager getBackendClient() {
      return this.backendClient;
   }

   public final BackupController getBackupController() {
      return this.backupController;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Logger.logVerbose("SyncApplication", "onCreate, cachedb");
      // Created on the main thread, where onCreate runs, so runnables posted to it run on the main
      // looper.
      this.mainHandler = new Handler();
      // All four helpers must exist before any get*Database call, because those getters assert the
      // helper is non-null.
      this.syncDbHelper = new CacheDbHelper(this);
      this.smsDbHelper = new BackupDbHelper(this);
      this.contactsDbHelper = new ContactsDbHelper(this);
      this.cacheDbHelper = new EventsDbHelper(this);
      // getExternalFilesDir can return null when shared storage is unavailable; the null check
      // below guards the log setup, and onExternalStorageMounted repeats this call once storage
      // appears.
      OfflineState.initCacheDirectory(this.getExternalFilesDir(null));
      File externalFilesDir = this.getExternalFilesDir(null);
      if(externalFilesDir != null) {
         String logPath = externalFilesDir + "/log";
         File logDir = new File(logPath);
         // File and crash logging are opt-in: they turn on only if a log directory already exists
         // under the external files directory, and nothing here creates it.
         if(logDir.exists()) {
            Logger.enableFileLogging(logDir.getPath());
            Logger.logDebug("SyncApplication", logDir.getPath());
            String crashLogPath = logDir.getPath();
            // The previous default handler is passed to CrashLogHandler so it can be chained
            // behind the crash logger instead of being lost.
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(crashLogPath, defaultHandler));
         } else {
            Logger.logDebug("SyncApplication", "File or crash logger not set.");
         }

         String ipLogPath = externalFilesDir + "/log";
         // IP logging is switched by the same log directory as file logging.
         if(new File(ipLogPath).exists()) {
            Logger.enableIpLogging();
         }

         String testMenuPath = externalFilesDir + "/testmenu";
         if(new File(testMenuPath).exists()) {
            testMenuEnabled = true;
         }
      }

      // Falls back to a question mark if the package cannot be found, so appVersion is never null
      // after this point.
      try {
         appVersion = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         appVersion = "?";
      }

      appContext = this.getApplicationContext();
      // Writes the version only when it differs from the recorded one, so the preference ends up
      // holding the version that last ran.
      String previousVersion = ClientPreferences.getAppVersion(appContext);
      if(!previousVersion.equals(appVersion)) {
         Logger.logVerbose("SyncApplication", "Previous app version was: " + previousVersion);
         ClientPreferences.setAppVersion(appContext, appVersion);
      }

      Logger.logVerbose("SyncApplication", "App version: " + appVersion);
      Logger.logVerbose("SyncApplication", "OS API version: " + Build.VERSION.SDK_INT);
      Resources resources = this.getResources();
      // The four service hosts get a trailing slash for TokenRequest2; dataHost and the
      // notification and one-ID hosts are kept without it.
      String adminHost = resources.getString(R.string.HOST_FSIO_ADMIN) + "/";
      String contentHost = resources.getString(R.string.HOST_FSIO_CONTENT) + "/";
      String dataHostUrl = resources.getString(R.string.HOST_FSIO_DATA) + "/";
      String ticketHost = resources.getString(R.string.HOST_FSIO_TICKET) + "/";
      String dac = resources.getString(R.string.ANDROID_FSIO_DAC);
      notificationHost = resources.getString(R.string.HOST_FSIO_NOTIFICATION);
      oneIdHost = resources.getString(R.string.HOST_ONE_ID);
      dataHost = resources.getString(R.string.HOST_FSIO_DATA);
      smsBackupEnabled = resources.getBoolean(R.bool.BOOL_SMS_BACKUP_FEATURE_ON);
      contactsBackupEnabled = resources.getBoolean(R.bool.BOOL_CONTACTS_BACKUP_FEATURE_ON);
      // Default backup types are written only while no login is stored, leaving a logged-in user's
      // choices untouched; contacts and SMS defaults also need their feature flag to be on.
      if(!ClientPreferences.isLoggedIn()) {
         Logger.logDebug("SyncApplication", "Use configured default backup settings");
         if(resources.getBoolean(R.bool.BOOL_BACKUP_CONTACTS_DEFAULT_SETTING) && contactsBackupEnabled) {
            ClientPreferences.setUploadFileType(ItemType2.CONTACTS, true);
         }

         if(resources.getBoolean(R.bool.BOOL_BACKUP_MESSAGES_DEFAULT_SETTING) && smsBackupEnabled) {
            ClientPreferences.setUploadFileType(ItemType2.SMS, true);
         }

         if(resources.getBoolean(R.bool.BOOL_BACKUP_PHOTOS_DEFAULT_SETTING)) {
            ClientPreferences.setUploadFileType(ItemType2.MEDIA_IMAGE, true);
         }

         if(resources.getBoolean(R.bool.BOOL_BACKUP_VIDEOS_DEFAULT_SETTING)) {
            ClientPreferences.setUploadFileType(ItemType2.MEDIA_VIDEO, true);
         }
      }

      purchaseFeatureOn = resources.getBoolean(R.bool.BOOL_PURCHASE_FEATURE_ON);
      drmSharingPrevented = resources.getBoolean(R.bool.BOOL_PREVENT_DRM_SHARING);
      preventSharingContentTypes = resources.getString(R.string.PREVENT_SHARING_CONTENT_TYPES);
      // Folder mode is the inverse of the show-all-files-flat flag: flat listing on means folder
      // mode off.
      ClientPreferences.setFolderMode(!resources.getBoolean(R.bool.BOOL_SHOW_ALL_FILES_FLAT));
      Logger.logVerbose("SyncApplication", "onCreate, sebe");
      this.backendConfig = new TokenRequest2(adminHost, contentHost, dataHostUrl, ticketHost, dac);
      String oneIdHostValue = oneIdHost;
      this.getResources();
      this.oneIdClient = new OneidBackendSession(oneIdHostValue);
      Logger.logVerbose("SyncApplication", "onCreate, cache");
      String thumbPath = this.getCacheDir().toString() + File.separator + "THUMB";
      File thumbDir = new File(thumbPath);
      // Wi-Fi-only and roaming defaults are written only the first time; the initialized marks
      // keep later starts from overwriting a user's change.
      if(!ClientPreferences.isWifiOnlyInitialized()) {
         ClientPreferences.setWifiOnly(this.getResources().getBoolean(R.bool.BOOL_WIFI_ONLY_DEFAULT));
         ClientPreferences.markWifiOnlyInitialized();
      }

      if(!ClientPreferences.isRoamingInitialized()) {
         ClientPreferences.setRoamingEnabled(this.getResources().getBoolean(R.bool.BOOL_ROAMING_ENABLED_DEFAULT));
         ClientPreferences.markRoamingInitialized();
      }

      // Read before the backend objects are built. When false, the stored login and cached content
      // are wiped below, which must happen after offlineStore exists because resetCachedContent
      // clears it.
      boolean oneId3UsedBefore = ClientPreferences.isOneId3InUse(this);
      // Construction order matters: the session wraps the login manager, and the journal updater,
      // metadata worker and offline cache all share that session and the sync database.
      this.backendClient = new LoginManagerImpl(appContext, this.oneIdClient, this.backendConfig);
      this.backendSession = new SessionWrapper(this.backendConfig, this.backendClient);
      this.messageStore = new JournalUpdater(this.backendSession, appContext, this.getSyncDatabase());
      metadataCache = new MetadataWorker(this.getSyncDatabase(), this.backendSession, this);
      // offlineStore is typed as ThumbnailCache but holds an OfflineFileCache over the THUMB
      // folder inside the app cache directory.
      this.offlineStore = new OfflineFileCache(thumbDir, this.backendSession, this.getSyncDatabase());
      if(!oneId3UsedBefore) {
         Logger.logDebug("SyncApplication", "Resetting cached content due to migration to OneID3 implementation.");
         ClientPreferences.clearLogin(appContext);
         ClientPreferences.setLoginEmail(appContext, "");
         this.resetCachedContent();
      }

      Logger.logDebug("SyncApplication", "OneID3 used before: " + oneId3UsedBefore);
      // FileTransferService is started on every process start, before the pauseable sets are
      // filled.
      this.startService(new Intent(this, FileTransferService.class));
      // Set membership decides who pauses: backup settings and file transfer go in both sets, the
      // metadata-worker pauseable only in the offline set, the notification-session pauseable only
      // in the streaming set.
      this.pauseableItems.add(this.backupSettingsObserver);
      this.pauseableItems.add(this.fileTransferObserver);
      this.pauseableItems.add(this.contactsObserver);
      this.streamingPauseableItems.add(this.backupSettingsObserver);
      this.streamingPauseableItems.add(this.fileTransferObserver);
      this.streamingPauseableItems.add(this.offlineObserver);
      Logger.logVerbose("SyncApplication", "onCreate, logs");
      // Integer.valueOf throws NumberFormatException if the operator ID resource is not a decimal
      // integer, which aborts onCreate here.
      this.operatorId = Integer.valueOf(this.getString(R.string.OPERATOR_ID));
      this.clientVersion = "12";
      // Updates network state once at start; the receiver registered next listens only for
      // streaming-state and media-mounted broadcasts.
      ConnectivityBroadcastReceiver.updateNetworkState(this.getApplicationContext());
      this.registerReceiver(this.networkReceiver, SyncBroadcastReceiver2.createStreamingStateFilter());
      this.registerReceiver(this.networkReceiver, SyncBroadcastReceiver2.createMediaMountedFilter());
      this.backupController = new BackupController(this.getApplicationContext());
      // Registered here and again in restartServicesAfterLogin; onTerminate unregisters it.
      this.backupController.registerBackupReceiver(this);
      expirationNagging = new NagGate(this.getString(R.string.EXPIRATION_NAGGING_GATES));
      // Cache init, observer registration and notification setup come last, after the sync
      // database and session exist.
      MediaDatabase.initCache(this.getSyncDatabase());
      // Content observers register synchronously here, while folder observers are built by a
      // background task and arrive later through setBackupFolderObservers.
      this.registerBackupObservers();
      this.registerBackupFolderObservers();
      NotificationSetup.init(this.getApplicationContext());
      Logger.logVerbose("SyncApplication", "onCreate, done");
   }

   public final Handler getMainHandler() {
      return this.mainHandler;
   }

   /**
    * Synchronized and guarded by the null check, so repeated calls, such as each
    * resumeServicesPausedForOffline, register the image, video and contacts observers only once
    * until unregisterBackupObservers resets the map.
    */
   private synchronized void registerBackupObservers() {
      if(this.backupObservers == null) {
         Logger.logDebug("SyncApplication", "registering backupObservers...");
         this.backupObservers = new HashMap();
         MediaObserver imageObserver = new MediaObserver(ItemType2.MEDIA_IMAGE, this);
         MediaObserver videoObserver = new MediaObserver(ItemType2.MEDIA_VIDEO, this);
         ContactsObserver contactsObserver = new ContactsObserver(this);
         this.backupObservers.put(ItemType2.MEDIA_IMAGE, imageObserver);
         this.backupObservers.put(ItemType2.MEDIA_VIDEO, videoObserver);
         this.backupObservers.put(ItemType2.CONTACTS, contactsObserver);

         for(BackupContentObserver observer : (Collection<BackupContentObserver>)this.backupObservers.values()) {
            observer.register();
         }

         Logger.logDebug("SyncApplication", "backupObservers registered.");
      }

   }

   /**
    * Unregisters each observer, then clears and nulls the map so the next registerBackupObservers
    * call builds fresh observers.
    */
   private synchronized void unregisterBackupObservers() {
      if(this.backupObservers != null) {
         Logger.logDebug("SyncApplication", "unregistering backupObservers");

         for(BackupContentObserver observer : (Collection<BackupContentObserver>)this.backupObservers.values()) {
            observer.unregister();
         }

         this.backupObservers.clear();
         this.backupObservers = null;
      }

   }

   /**
    * Runs only while no folder observers are stored. A task left from an earlier call is cancelled
    * and unregisterBackupFolderObservers is called before a new RegisterObserversTask starts with
    * this application as its listener.
    */
   private void registerBackupFolderObservers() {
      if(this.backupFolderObservers == null) {
         Logger.logDebug("SyncApplication", "registering backupFolderObservers");
         if(this.folderObserverTask != null) {
            this.folderObserverTask.cancel(true);
            this.unregisterBackupFolderObservers();
         }

         this.folderObserverTask = new RegisterObserversTask(this);
         // The two null Void arguments carry no data into the task.
         this.folderObserverTask.execute(new Void[]{null, null});
      }

   }

   @Override
   public final void setBackupFolderObservers(HashMap observers) {
      this.backupFolderObservers = observers;
   }

   /**
    * Stops every folder watcher and nulls the map, so the next registerBackupFolderObservers call
    * starts a new task.
    */
   private void unregisterBackupFolderObservers() {
      if(this.backupFolderObservers != null) {
         Logger.logDebug("SyncApplication", "unregistering backupFolderObservers");

         for(BackupFolderObserver observer : (Collection<BackupFolderObserver>)this.backupFolderObservers.values()) {
            observer.stopWatching();
         }

         this.backupFolderObservers.clear();
         this.backupFolderObservers = null;
      }

   }

   @Override
   public void onTerminate() {
      // Tears down roughly in reverse of onCreate: receivers, the pauseable sets, the pending
      // folder task, the token request and database helpers, then records the close event.
      super.onTerminate();
      Logger.logVerbose("SyncApplication", "onTerminate");
      this.backupController.unregisterBackupReceiver(this);
      this.unregisterReceiver(this.networkReceiver);
      // With both sets empty, later pause and resume calls take their empty branch and only log.
      this.pauseableItems.clear();
      this.streamingPauseableItems.clear();
      if(this.folderObserverTask != null) {
         this.folderObserverTask.cancel(true);
      }

      // Each null check lets teardown tolerate a field that was never set or was already released.
      if(this.backendConfig != null) {
         this.backendConfig.release();
         this.backendConfig = null;
      }

      if(this.syncDbHelper != null) {
         this.syncDbHelper.close();
         this.syncDbHelper = null;
      }

      if(this.smsDbHelper != null) {
         this.smsDbHelper.close();
         this.smsDbHelper = null;
      }

      if(this.cacheDbHelper != null) {
         this.cacheDbHelper.close();
         this.cacheDbHelper = null;
      }

      OmnitureWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_USER);
      Logger.logVerbose("SyncApplication", "onTerminate, done");
   }

   public final SQLiteDatabase getSyncDatabase() {
      // Each getter asserts its helper exists, so a call after onTerminate nulls it fails with an
      // AssertionFailedError; getWritableDatabase opens the database or reuses the open one.
      Assert.assertNotNull(this.syncDbHelper);
      return this.syncDbHelper.getWritableDatabase();
   }

   public final SQLiteDatabase getSmsDatabase() {
      Assert.assertNotNull(this.smsDbHelper);
      return this.smsDbHelper.getWritableDatabase();
   }

   public final SQLiteDatabase getContactsDatabase() {
      Assert.assertNotNull(this.contactsDbHelper);
      return this.contactsDbHelper.getWritableDatabase();
   }

   public final SQLiteDatabase getCacheDatabase() {
      Assert.assertNotNull(this.cacheDbHelper);
      return this.cacheDbHelper.getWritableDatabase();
   }

   public static String getAppVersion() {
      return appVersion;
   }

   public static MetadataWorker getMetadataCache() {
      return metadataCache;
   }

   public final void startOfflineServiceIfNeeded() {
      // OfflineService is resumed only when both a one-ID token and a user UUID are stored; an
      // empty string for either skips the start.
      if(ClientPreferences.getOneIdToken(this).length() != 0 && ClientPreferences.getOneIdUserUuid().length() != 0) {
         Intent intent = new Intent(this, OfflineService.class);
         intent.setAction(OfflineService.RESUME_ACTION);
         this.startService(intent);
      }
   }

   public static String getDataHost() {
      // Fails the assertion if called before onCreate has read the host.
      Assert.assertNotNull(dataHost);
      return dataHost;
   }

   public static String getNotificationHost() {
      Assert.assertNotNull(notificationHost);
      return notificationHost;
   }

   public final SessionWrapper getBackendSession() {
      Assert.assertNotNull(this.backendSession);
      return this.backendSession;
   }

   public final void startFileTransfer(Uri uri, String targetFolder) {
      Intent intent = new Intent(FileTransferService.UPLOAD_ACTION, uri, this, FileTransferService.class);
      // A null targetFolder leaves the extra out of the intent.
      if(targetFolder != null) {
         intent.putExtra(FileTransferService.TARGET_FOLDER_EXTRA, targetFolder);
      }

      this.startService(intent);
   }

   public final void startFileTransferScan() {
      // Sends CANCEL_UPLOAD_ACTION with no data URI.
      this.startService(new Intent(FileTransferService.CANCEL_UPLOAD_ACTION, (Uri)null, this, FileTransferService.class));
   }

   public final void startOfflineSync() {
      // Sends OfflineService.CANCEL_ACTION, the same intent restartServicesAfterLogin builds.
      Intent intent = new Intent(this, OfflineService.class);
      intent.setAction(OfflineService.CANCEL_ACTION);
      this.startService(intent);
   }

   public final void startFileDownload(MediaItem item) {
      Uri uri = Uri.parse(item.getDataUrl());
      Intent intent = new Intent(FileTransferService.DOWNLOAD_ACTION, uri, this, FileTransferService.class);
      intent.putExtra(MediaItem.class.getName(), item);
      // Downloads target the public Downloads folder on external storage; mkdirs creates it if
      // absent and its result is not checked, and the media-scan extra is set to true.
      String downloadDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
      new File(downloadDir).mkdirs();
      intent.putExtra(FileTransferService.TARGET_FOLDER_EXTRA, downloadDir);
      intent.putExtra(FileTransferService.MEDIA_SCAN_EXTRA, true);
      this.startService(intent);
   }

   public final void startFileTransferIdle() {
      // Sends CANCEL_DOWNLOAD_ACTION with no data URI.
      this.startService(new Intent(FileTransferService.CANCEL_DOWNLOAD_ACTION, (Uri)null, this, FileTransferService.class));
   }

   public final ThumbnailCache getOfflineStore() {
      return this.offlineStore;
   }

   public final JournalUpdater getMessageStore() {
      return this.messageStore;
   }

   public static Context getAppContext() {
      return appContext;
   }

   /**
    * Returns the same context as getAppContext; both are null before onCreate.
    */
   public static Context getInstance() {
      return appContext;
   }

   public final void startUeb() {
      // The session is created once and reused; start is skipped when the notification host
      // resource is empty, though the session object is still created.
      if(this.uebConnection == null) {
         this.uebConnection = new UebSession(this.backendConfig, this);
      }

      if(getNotificationHost().length() > 0) {
         this.uebConnection.start();
      } else {
         Logger.logDebug("SyncApplication", "UEB host not defined. UEB service not started.");
      }
   }

   /**
    * Stops without discarding the session, so a later startUeb reuses it; only
    * stopServicesForLogout sets it to null.
    */
   public final void stopUeb() {
      if(this.uebConnection == null) {
         Logger.logDebug("SyncApplication", "Not stopping UEB since it is not even started.");
      } else {
         this.uebConnection.stop();
      }
   }

   public final void restartUebIfNotFullscreen() {
      // Leaves notifications stopped while full-screen streaming is active.
      if(!FullScreenActivity.isStreaming()) {
         this.startUeb();
      }
   }

   public final void resetCachedContent() {
      // Clears the offline store, the sync tables, the sync preferences and the in-memory media
      // cache. onCreate calls this during the one-ID migration, so offlineStore must already be
      // assigned.
      this.offlineStore.clear();
      MediaDatabase.clearTables(this.getSyncDatabase());
      ClientPreferences.resetSyncState();
      MediaDatabase.flushCache();
   }

   public final void stopServicesForLogout() {
      // The journal is cleared and observers removed before the backend logout; the notification
      // session is set to null so the next startUeb builds a new one.
      this.messageStore.clear();
      this.unregisterBackupObservers();
      this.unregisterBackupFolderObservers();
      this.backendSession.logout();
      if(this.uebConnection != null) {
         this.uebConnection.stop();
         this.uebConnection = null;
      }

      // Form data is kept while the test menu is enabled.
      if(!testMenuEnabled) {
         OperatorWebViewClient.clearFormData(this);
      }

   }

   public final void restartServicesAfterLogin() {
      // Stops the notification session without discarding it, re-registers the backup receiver,
      // then sends both cancel actions to FileTransferService and the cancel action to
      // OfflineService.
      this.stopUeb();
      this.messageStore.clear();
      this.backupController.registerBackupReceiver(this);
      this.startFileTransferScan();
      this.startFileTransferIdle();
      Context applicationContext = this.getApplicationContext();
      Intent intent = new Intent(applicationContext, OfflineService.class);
      intent.setAction(OfflineService.CANCEL_ACTION);
      this.startService(intent);
   }

   public static boolean isTestMenuEnabled() {
      return testMenuEnabled;
   }

   public static void stopFileTransferService() {
      // Does not call stopService; it only clears the service's pending tasks.
      FileTransferService.clearPendingTasks();
   }

   public static NetworkRestriction getNetworkRestriction() {
      // Uses appContext, so onCreate must have run. Type 1 is ConnectivityManager.TYPE_WIFI, and
      // no active network gives ALLOW. Example: Wi-Fi-only on with a mobile connection gives
      // RADIO_DISABLED before roaming is checked; Wi-Fi-only off, a roaming connection and roaming
      // disabled gives ROAMING_DISABLED.
      NetworkInfo activeNetworkInfo = ((ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if(activeNetworkInfo == null) {
         return NetworkRestriction.ALLOW;
      } else if(ClientPreferences.isWifiOnly() && activeNetworkInfo.getType() != 1) {
         return NetworkRestriction.RADIO_DISABLED;
      } else if(activeNetworkInfo.isRoaming() && !ClientPreferences.isRoamingEnabled()) {
         return NetworkRestriction.ROAMING_DISABLED;
      } else {
         return NetworkRestriction.ALLOW;
      }
   }

   public final void updateItemStatus(MediaItem item) {
      // Only a child count of 0 sets offline state 1. Any other count, 2 included, sets 0 and
      // deletes the item's offline folder first; for example childCount 3 stores 0 after deleting
      // the folder.
      int childCount = item.getChildCount();
      int offlineState;
      if(childCount != 2 && childCount == 0) {
         offlineState = 1;
      } else {
         offlineState = 0;
         OfflineFolderRefresher.deleteOfflineFolder(item.uniqueKey);
      }

      MediaDatabase.setOfflineState(item.uniqueKey, offlineState, this.getSyncDatabase());
   }

   public final StarredState getStarredState(MediaItem item) {
      // Merges the pending map with the item's own flag. Example: pending StarringPending and
      // item.isStarred() true removes the entry and returns Starred, while StarringPending with
      // the item not yet starred is returned unchanged. With no entry the result is Starred or
      // NotStarred straight from the item.
      StarredState state = (StarredState)this.starringStates.get(item.uniqueKey);
      if(state != null) {
         if(state == StarredState.UnStarringPending && !item.isStarred()) {
            this.starringStates.remove(item.uniqueKey);
            state = StarredState.NotStarred;
         } else if(state == StarredState.StarringPending && item.isStarred()) {
            this.starringStates.remove(item.uniqueKey);
            state = StarredState.Starred;
         }
      } else if(item.isStarred()) {
         state = StarredState.Starred;
      } else {
         state = StarredState.NotStarred;
      }

      return state;
   }

   public final void setStarred(Set items) {
      // Folders are skipped. The pending state is recorded before the batch is sent, so
      // getStarredState reports it until the item's flag catches up.
      Map requested = new HashMap();

      for(MediaItem item : (Set<MediaItem>)items) {
         if(!item.isFolder()) {
            // Toggles the star: items that are not starred (or being unstarred) get starred
            boolean star;
            // The first getStarredState call may already drop a settled entry from the map, so the
            // second call sees the updated state.
            if(!this.getStarredState(item).equals(StarredState.UnStarringPending) && !this.getStarredState(item).equals(StarredState.NotStarred)) {
               star = false;
            } else {
               star = true;
            }

            requested.put(item, star);
            if(star) {
               this.starringStates.put(item.uniqueKey, StarredState.StarringPending);
               continue;
            }

            this.starringStates.put(item.uniqueKey, StarredState.UnStarringPending);
         }
      }

      // Nothing is sent when every item was a folder; the listener receives the full input set,
      // folders included.
      if(!requested.isEmpty()) {
         this.getBackendSession().sendRequest(new StarringRequestBuilder(requested).getBatch(), new RemovedItemsListener(this, items));
      }
   }

   public final void deleteItems(String[] keys) {
      // Rows are marked in the sync database before DeleteService is started.
      MediaDatabase.markForDeletion(keys, this.getSyncDatabase());
      this.startDeleteService();
   }

   public final void startDeleteService() {
      this.startService(new Intent(this, DeleteService.class));
   }

   @Override
   public final void onFilesChanged() {
      // File changes are broadcast only after the initial sync, as a sticky broadcast carrying the
      // file content type; onAccountChanged sends the same action with the account type
      // unconditionally.
      if(ClientPreferences.isInitialSyncCompleted()) {
         Intent intent = new Intent("com.telteno.mobile.sync.UEB_NOTIFICATION");
         intent.putExtra("com.telteno.mobile.sync.UEB_NOTIFICATION_CONTENT_TYPE_EXTRA", "fsio:file");
         this.sendStickyBroadcast(intent);
      }
   }

   @Override
   public final void onMetadataChanged() {
      // After the initial sync, a metadata change starts a search through the backend session with
      // a NonEmptySetListener bound to this application.
      if(ClientPreferences.isInitialSyncCompleted()) {
         SearchManager.startSearch(this.getBackendSession(), new NonEmptySetListener(this));
      }
   }

   @Override
   public final void onAccountChanged() {
      Intent intent = new Intent("com.telteno.mobile.sync.UEB_NOTIFICATION");
      intent.putExtra("com.telteno.mobile.sync.UEB_NOTIFICATION_CONTENT_TYPE_EXTRA", "fsio:account");
      this.sendStickyBroadcast(intent);
   }

   @Override
   public final void onMetadataUpdated() {
      // Broadcasts progress, then resumes offline sync if a login is stored.
      Logger.logDebug("SyncApplication", "onMetadataUpdated");
      this.sendBroadcast(new Intent("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS"));
      this.startOfflineServiceIfNeeded();
   }

   @Override
   public final void onMetadataFailed(int errorCode) {
      Logger.logError("SyncApplication", "onMetadataUpdateError: " + errorCode);
      Intent intent = new Intent("com.telteno.mobile.sync.METADATA_UPDATE_ERROR");
      intent.putExtra("com.telteno.mobile.sync.METADATA_UPDATE_ERROR_CODE", errorCode);
      this.sendBroadcast(intent);
   }

   public final void pauseServicesWhileOffline() {
      // Pauses every offline item; those also in the streaming set may already be paused and are
      // paused again.
      if(this.pauseableItems.isEmpty()) {
         Logger.logVerbose("SyncApplication", "pauseServicesWhileOffline called but no pauseable items.");
      } else {
         for(Pauseable item : (Set<Pauseable>)this.pauseableItems) {
            item.pause();
         }
      }

   }

   public final void resumeServicesPausedForOffline() {
      // Example: while streaming, file transfer and backup settings stay paused and only the
      // metadata-worker pauseable resumes.
      if(this.pauseableItems.isEmpty()) {
         Logger.logDebug("SyncApplication", "resumeServicesPausedForOffline called but no pauseable items.");
      } else {
         for(Pauseable item : (Set<Pauseable>)this.pauseableItems) {
            if(FullScreenActivity.isStreaming() && this.streamingPauseableItems.contains(item)) {
               Logger.logDebug("SyncApplication", "Not resuming " + item.getClass().getName() + " while streaming.");
               continue;
            }

            item.resume();
         }
      }

      // Runs whether or not the set was empty; both register calls do nothing if observers are
      // already in place.
      this.registerBackupObservers();
      this.registerBackupFolderObservers();
   }

   public final boolean isTabletLayout() {
      // 15 is the screen-layout size mask; size values 1 to 4 run from small to extra large, so
      // only extra-large screens count as tablet layout.
      int layoutSize = this.getResources().getConfiguration().screenLayout & 15;
      Logger.logDebug("SyncApplication", "Screen layoutsize: " + layoutSize + " tablets start from 4");
      return layoutSize >= 4;
   }

   public static boolean isSmsBackupEnabled() {
      return smsBackupEnabled;
   }

   public static boolean isContactsBackupEnabled() {
      return contactsBackupEnabled;
   }

   public static boolean isPurchaseFeatureOn() {
      return purchaseFeatureOn;
   }

   public static boolean isDrmSharingPrevented() {
      return drmSharingPrevented;
   }

   public static boolean isDrmFilterEnabled() {
      // Returns the same flag as isDrmSharingPrevented.
      return drmSharingPrevented;
   }

   public static String getPreventSharingContentTypes() {
      return preventSharingContentTypes;
   }

   public static String getShareExcludedContentTypes() {
      // Returns the same string as getPreventSharingContentTypes.
      return preventSharingContentTypes;
   }

   public final void pauseBackupForStreaming() {
      pauseServicesWhileStreaming(this);
   }

   public final void resumeBackupAfterStreaming() {
      resumeServicesPausedForStreaming(this);
   }

   public static void initStreamingMonitor() {
      // Needs onCreate to have run, the purchase feature on and the app online; otherwise any
      // existing fetcher is left as it is.
      if(purchaseFeatureOn && !OfflineState.isOffline()) {
         SyncApplication application = (SyncApplication)appContext;
         if(bandwidthMonitor != null) {
            bandwidthMonitor.cancel();
         }

         bandwidthMonitor = new QuotaFetcher(application, application.getBackendSession());
      }

   }

   @Override
   public final void onAccountEvent(StorageUsage usage) {
      // Shows the expiration notice only with the purchase feature on, a known subscription end
      // and NagGate agreeing; the server time, not the device clock, is stored as the last nag
      // time.
      if(purchaseFeatureOn) {
         NagGate nagGate = expirationNagging;
         Date subscriptionEnd = usage.getSubscriptionEnd();
         if(subscriptionEnd != null) {
            Date serverTime = new Date(usage.getServerTime());
            if(nagGate.shouldNag(usage)) {
               ExpirationNotifier.show(this, serverTime, subscriptionEnd);
               ClientPreferences.setNagLastTime(serverTime);
            }
         }
      }

   }

   public final SmsFetchCoordinator startMediaBackup(String deviceId, ProgressListener listener) {
      // Builds an SmsFetchCoordinator and starts its fetch; each call replaces the stored session,
      // which both getMediaBackupSession and getSmsRestoreOperation return.
      this.mediaBackupSession = new SmsFetchCoordinator(this.getApplicationContext(), deviceId, listener, this.getBackendSession());
      this.mediaBackupSession.startFetch();
      return this.mediaBackupSession;
   }

   public final SmsFetchCoordinator getMediaBackupSession() {
      return this.mediaBackupSession;
   }

   /**
    * startMediaBackup under the name the messages screen uses: it restores the device's SMS.
    */
   public final SmsFetchCoordinator startSmsRestore(String deviceId, ProgressListener listener) {
      return this.startMediaBackup(deviceId, listener);
   }

   public final SmsFetchCoordinator getSmsRestoreOperation() {
      return this.mediaBackupSession;
   }

   public final ContactRestorer startContactsBackup(String deviceId, ProgressListener listener) {
      // Builds a ContactRestorer and starts its fetch; getContactsBackupSession returns the latest
      // one, or null if none was started.
      this.contactsBackupSession = new ContactRestorer(this.getApplicationContext(), deviceId, listener, this.getBackendSession());
      this.contactsBackupSession.startFetch();
      return this.contactsBackupSession;
   }

   public final ContactRestorer getContactsBackupSession() {
      return this.contactsBackupSession;
   }

   public final void scheduleDelayedTask() {
      // Posts the version check on the main thread after 5000 ms; calling twice queues it twice.
      this.mainHandler.postDelayed(this.versionCheckTask, 5000L);
   }
}
