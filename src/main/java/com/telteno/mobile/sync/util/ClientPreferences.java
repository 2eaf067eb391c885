package com.telteno.mobile.sync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.iap.QuotaInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every setting here lives in one private SharedPreferences file named by R.string.PRODUCT_NAME,
 * whether it is reached through the app context or a passed-in one. All keys therefore share one
 * namespace. Writes use commit(), which writes synchronously and returns whether it succeeded.
 */
final public class ClientPreferences
{
	/** Caches the current folder */
	private static MediaItem cachedCurrentFolder;
	/**
	 * Key for the flag read by isTrackingOptedIn2. It is independent of
	 * "tracking.optin.acceptance", which isTrackingOptedIn reads.
	 */
	private static String trackingKey = "tracking.active";

	/**
	 * Store string to default preferences.
	 */
	private static void storeString( final String key, final String value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		// Android treats putString with null as removing the key, so later loads return the
		// caller's default.
		editor.putString(key, value);
		// Only this helper logs the commit result; the other writers ignore it.
		final boolean success = editor.commit();
		Logger.logVerbose("ClientPreferences", "ClientPreferences commit succeeded:" + success);
	}

	/**
	 * Load string from default preferences.
	 * @param key
	 * @param value default value, returned if nothing stored
	 */
	private static String loadString( final String key, final String value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		// Throws ClassCastException if the key holds a value of another type.
		return preference.getString(key, value);
	}

	/**
	 * Store long value to default preferences.
	 */
	private static void storeLong( final String key, final long value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Load long value from default preferences.
	 * @param key
	 * @param value default value, returned if nothing stored
	 */
	private static long loadLong( final String key, final long value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		// An int stored under the key makes getLong throw ClassCastException;
		// getLastJournalRevision catches that case.
		return preference.getLong(key, value);
	}

	/**
	 * Stores a boolean value into default preferences
	 */
	private static void storeBoolean( final String key, final boolean value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Loads a boolean value from default preferences
	 * @param key
	 * @param value value returned if nothing stored
	 */
	private static boolean loadBoolean( final String key, final boolean value )
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getBoolean(key, value);
	}

	/**
	 * Tells if current session is valid.
	 * @return true in case logged-in (uuid exists).
	 */
	public static boolean isLoggedIn()
	{
		// Login is judged by the stored uuid, not the token. clearLogin empties the token but
		// leaves the uuid, so this stays true after it.
		final String uuid = loadString("oneid.user.uuid", "");
		return (uuid.length() > 0);
	}
	/**
	 * Returns the stored login email address.
	 * @param context
	 * @return Email, empty if not set
	 */
	public static String getLoginEmail( final Context context )
	{
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getString("login.email", "");
	}
	/**
	 * Set an email address.
	 * @param context
	 * @param email
	 */
	public static void setLoginEmail( final Context context ,final String email)
	{
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putString("login.email", email);
		editor.commit();
	}


	/**
	 * Delete oneid token and reset its expiry dates.
	 */
	public static void clearLogin(final Context context)
	{
		setOneIdToken(context, "");
		// An expiry at the epoch gives a refresh date of about now/2 ms after the epoch, far in
		// the past, so the token counts as due for refresh at once.
		setTokenExpiryDates(context, new Date(0));
	}

	/**
	 * Retrieve oneid token.
	 * @param context
	 */
	public static String getOneIdToken(final Context context)
	{
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getString("oneid.token", "");
	}

	/**
	 * Store oneid token.
	 * @param context
	 * @param token
	 */
	public static void setOneIdToken(final Context context, final String token)
	{
		// Created only to capture the caller's stack for the debug log; it is never thrown.
		Throwable t = new Throwable();
		Logger.logDebug("ClientPreferences", "setOneIDToken called, stack trace (ignore fake exception):\n" + Logger.getStackTraceText(t));

		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putString("oneid.token", token);
		editor.commit();
	}

	public static Date getTokenRefreshDate( final Context context)
	{
		// Returns the epoch, Date(0), if the date was never set or was stored as a non-long type.
		return readDate(context, "token.refresh.date");
	}

	private static Date readDate( final Context context, final String key)
	{
		// 0 stays as the fallback when the stored value is not a long.
		long ts = 0;
		try {
			ts = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE).getLong(key, 0);
		} catch (ClassCastException e) {
			Logger.logDebug("ClientPreferences", "using default " + key + " date");
		}

		return new Date(ts);
	}

	public static void setTokenExpiryDates(final Context context, final Date tokenExpiryDate) {
		final Date now = new Date();
		final long epoch = now.getTime();
		// Example: an expiry 30 days from now gives a halfway point of now+15d and a warning date
		// of now+23d, so refresh is at now+23d. An expiry 10 days out gives now+5d and now+3d, so
		// refresh is at now+5d.
		final long dateDurationInMillis = tokenExpiryDate.getTime() - epoch;
		final Date refreshDate = new Date(epoch + dateDurationInMillis / 2);
		// Refresh 7 days before expiry, or halfway to expiry if that is later.
		final Date warningDate = new Date(tokenExpiryDate.getTime() - 24*60*60*1000* 7 );
		Date refreshDate2;
		if (warningDate.after(refreshDate)){
			refreshDate2 = warningDate;
		} else {
			refreshDate2 = refreshDate;
		}

		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		// Both dates go into one commit, so the stored pair always comes from the same
		// calculation.
		editor.putLong("token.expiry.date", tokenExpiryDate.getTime());
		editor.putLong("token.refresh.date", refreshDate2.getTime());
		editor.commit();
		Logger.logDebug("ClientPreferences", "Current time is "+ now + " , OneID exp Date is " + tokenExpiryDate + " , refresh date is set to " + refreshDate2.toString());
	}

	/**
	 * Stores current folder mode.
	 * @param mode folder mode if true, album mode if false
	 */
	public static void setFolderMode(boolean mode) {
		storeBoolean("foldermode", mode);
	}

	/**
	 * @return current media listing is in folder mode (as opposed to album mode)
	 */
	public static boolean isFolderMode() {
		// Defaults to folder mode until a mode is stored.
		return loadBoolean("foldermode", true);
	}

	public static void setCurrentFolder(MediaItem folder) {
		// A null folder stores the devices root path.
		setCurrentFolderPath(folder != null ? folder.path : null);
	}

	/**
	 * Stores given path as the current folder.
	 * @param path parameter for saved current folder path
	 */
	public static void setCurrentFolderPath( final String path )
	{
		// Drop the cached item so the next getCurrentFolder reloads it for the new path.
		cachedCurrentFolder = null;
		storeString("currentfolder", path == null ? "/me/files/devices" : path);
	}

	/**
	 * Read current folder path from preferences.
	 * @return path of current folder, or the devices root path if none
	 */
	public static String getCurrentFolderPath( )
	{
		MediaItem folder = getCurrentFolder();
		// If the stored path has no database entry, this returns the root path rather than the
		// stored one.
		return folder == null ? "/me/files/devices" : folder.path;

	}

	/**
	 * Read current folder from preferences.
	 * @return currently cached current-folder, null for root
	 */
	public static MediaItem getCurrentFolder() {
		// The cache fills only for a non-root path found in the database. The root path or a
		// missing entry leaves it null, so every call repeats the lookup.
		if ( cachedCurrentFolder == null ) {
			final String path = loadString("currentfolder", "/me/files/devices");
			if ( path != null && !path.equals("/me/files/devices") ) {
				cachedCurrentFolder = MediaDatabase.getFileByPath(path, ((SyncApplication)SyncApplication.getAppContext()).getSyncDatabase());
			}
		}

		return cachedCurrentFolder;
	}


	/**
	 * Stores EULA acceptance in shared preferences.
	 */
	public static void acceptEula()
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putBoolean("eula.acceptance", true);
		editor.commit();
	}

	/**
	 * Tells if EULA has been accepted. Relies on shared preferences.
	 * @return true if accepted, false if not
	 */
	public static boolean isEulaAccepted()
	{
		final Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getBoolean("eula.acceptance", false);
	}


	/**
	 * Store customer id.
	 * @param customerId
	 */
	public static void setSebeCustomerId( final String customerId )
	{
		storeString("sebe.customer.id", customerId);
	}

	/**
	 * Read customer id. Empty if not set.
	 */
	public static String getSebeCustomerId()
	{
		return loadString("sebe.customer.id", "");
	}
	
	/**
	 * Store license id.
	 * @param licenseId
	 */
	public static void setFsioLicenseId(final String licenseId) {
		storeString("fsio.license.id", licenseId);
	}

	/**
	 * Read license id. Empty string if not set.
	 */
	public static String getFsioLicenseId() {
		return loadString("fsio.license.id", "");
	}

	/**
	 * Store OneID uuid.
	 * @param uuid OneID user id
	 */
	public static void setOneIdUserUuid( final String uuid )
	{
		storeString("oneid.user.uuid", uuid);
	}

	/**
	 * Read OneID uuid. Empty if not set.
	 */
	public static String getOneIdUserUuid()
	{
		return loadString("oneid.user.uuid", "");
	}

	public static void setSubscriptionExpiry( final Date expDate)
	{
		// Day precision only. Locale.US keeps the digits ASCII. A new formatter is made per call
		// because SimpleDateFormat instances are not thread-safe.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		final String dateString = sdf.format(expDate);
		storeString("sebe.subscription.expdate", dateString);
	}

	public static Date getSubscriptionExpiry()
	{
		// Throws IllegalStateException without a stored uuid or when the stored text does not
		// parse. Returns null when no date is stored. The parsed Date is midnight in the default
		// time zone.
		final String uuid = loadString("oneid.user.uuid", "");
		if (uuid.length()==0){
			throw new IllegalStateException("UUID not set");
		}
		final String dateString = loadString("sebe.subscription.expdate", "");
		if (dateString.length()>0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try {
				return sdf.parse(dateString);
			} catch (ParseException e) {
				Logger.logError("ClientPreferences", "Failed to parse expiration date");
				e.printStackTrace();
				throw new IllegalStateException("Couldn't parse date");
			}
		} else {
			return null;
		}
	}

	/**
	 * Tells if the app needs to check subscription validity.
	 *
	 * @return It it necessary to check subscription validity or not?
	 */
	public static boolean isSubscriptionValidityCheckNeeded(){
		// Defaults to true: a check is needed until it is explicitly cleared.
		return loadBoolean("sebe.subscription.validity.check.needed", true);
	}

	public static void setSubscriptionValidityCheckNeeded(final boolean value){
		storeBoolean("sebe.subscription.validity.check.needed", value);
	}


	/**
	 * Set SEBE subscription type.
	 * @param type
	 */
	public static void setSubscriptionType( final String type )
	{
		storeString("sebe.subscription.type", type);
	}

	/**
	 * Read SEBE subscription type. Empty if not set.
	 */
	public static String getSubscriptionType()
	{
		return loadString("sebe.subscription.type", "");
	}

	public static String getSebeTicket() {
		return loadString("sebe.ticket", "");
	}

	/**
	 * Stores given device name and creates a formatted version of it.
	 * Removes \n, \r, \t.
	 * @param deviceName
	 */
	public static void setDeviceName( final String deviceName )
	{
		// Throws NullPointerException for a null name. Only these three characters are stripped,
		// e.g. "My\tPhone\n" becomes "MyPhone".
		String formatted = deviceName.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
		storeString("unformatted.user.device.name", deviceName);
		storeString("formatted.user.device.name", formatted);
		// Null removes the key, so setting a name forgets any previously removed name.
		storeString("removed.user.device.name", null);
	}

	/**
	 * Gets stored device name
	 * @return device name
	 */
	public static String getUnformattedDeviceName()
	{
		return loadString("unformatted.user.device.name", "");
	}

	/**
	 * Gets formatted device name (\n,\r,\t removed).
	 */
	public static String getFormattedDeviceName()
	{
		return loadString("formatted.user.device.name", "");
	}

	/**
	 * Returns prefix to be used when checking if path points to WebContentPortal
	 */
	public static String getWebDevicePrefix()
	{
		return "/devices/Web";
	}
	/**
	 * Returns WebContentPortal device folder path
	 */
	public static String getWebDeviceFolderPath()
	{
		return "/me/files/devices/Web";
	}
	/**
	 * Determines whether given path points to WebContentPortal device folder
	 * @param path path to be checked
	 * @return returns true if given path is for WebContentPortal path
	 */
	public static boolean isWebDevicePath(final String path)
	{
		// Plain prefix test on the full /me/files/devices/Web path, so child paths match too.
		// getWebDevicePrefix is not used here.
		return path != null && path.startsWith(getWebDeviceFolderPath());
	}

	/**
	 * Store automatic upload availability.
	 * @param enabled
	 */
	public static void setAutomaticUploadEnabled(final boolean enabled ) {
		storeBoolean("automatic.upload.enabled", enabled);
	}

	private static void saveUploadFileTypes(final ItemType2[] types) {
		final StringBuilder sb = new StringBuilder();
		// Stores enum names joined by commas, e.g. [SMS, CONTACTS] becomes "SMS,CONTACTS". An
		// empty array stores "".
		for (final ItemType2 t : types) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(t.name());
		}
		ClientPreferences.storeString("automatic.upload.file_types", sb.toString());
	}

	/**
	 * Rewrites the stored list. Disabling drops every occurrence of the type. Enabling keeps the
	 * existing order and appends the type only if it is absent. Only a newly added type gets its
	 * backup marked pending.
	 */
	public static void setUploadFileType(final ItemType2 fileType, final boolean enabled) {
		boolean replaced = false;
		final List<ItemType2> types = new ArrayList<ItemType2>();
		final String tmpa = getUploadFileTypes();
		// A stored string of length 0 or 1 counts as no list. valueOf throws
		// IllegalArgumentException for any stored name that is not an ItemType2 constant.
		if (tmpa.length() > 1) {
			final String[] tmps = tmpa.split(",");
			for (final String tf : tmps) {
				if (tf != null && tf.length() > 0) {
					final ItemType2 t = ItemType2.valueOf(tf);
					if (t == fileType) {
						if (enabled) {
							types.add(fileType);
							replaced = true;
						}
					} else
						types.add(t);
				}
			}
		}
		if (enabled && !replaced) {
			types.add(fileType);
			ClientPreferences.setBackupPending(fileType, true);
		}
		final ItemType2[] tmpa2 = new ItemType2[types.size()];
		types.toArray(tmpa2);
		ClientPreferences.saveUploadFileTypes(tmpa2);
	}

	public static String getUploadFileTypes() {
		final boolean isSync = ClientPreferences.isLoggedIn();
		final String key = isSync ? "" : "";
		return ClientPreferences.loadString(key + "automatic.upload.file_types", "");
	}

	public static boolean isUploadFileTypeEnabled(final ItemType2 fileType) {
		// The app-level SMS and contacts switches override the stored list.
		if (fileType.equals(ItemType2.SMS) && !SyncApplication.isSmsBackupEnabled())
			return false;

		if (fileType.equals(ItemType2.CONTACTS) && !SyncApplication.isContactsBackupEnabled())
			return false;

		final String tmpa = getUploadFileTypes();
		if (tmpa.length() > 1) {
			final String[] tmps = tmpa.split(",");
			for (final String tf : tmps) {
				final ItemType2 t = ItemType2.valueOf(tf);
				if (t == fileType) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Store flag if upload is pending for given filetype.
	 * @param fileType
	 * @param pending
	 *
	 */
	public static void setBackupPending(ItemType2 fileType, final boolean pending ) {
		Logger.logDebug("ClientPreferences", "setBackupPendingForFileType: " + fileType + " = " + pending);
		storeBoolean("pending.backup." + fileType.toString(), pending);
	}

	/**
	 * Tells if automatic upload for given filetype is configured, and not completed yet.
	 *
	 * @param fileType
	 * @return false if upload of the file type is not enabled, otherwise the stored pending flag
	 */
	public static boolean isBackupPending(ItemType2 fileType) {
		if ( !isUploadFileTypeEnabled(fileType) ) {
			return false;
		} else {
			// Defaults to true: an enabled type with no stored flag counts as pending.
			return ClientPreferences.loadBoolean("pending.backup." + fileType.toString(), true);
		}
	}

	/**
	 * @return true if both a device name and an automatic upload directory are stored
	 */
	public static boolean isAutomaticUploadConfigured() {
		// resetDeviceName empties the device name, so this returns false afterwards.
		return ( ClientPreferences.loadString("unformatted.user.device.name", "").length() > 0
	&& ClientPreferences.loadString("automatic.upload.directory", "").length() > 0 );
	}

	/**
	 * @return true if roaming setting has been initialized
	 */
	public static boolean isRoamingInitialized() {
		return loadBoolean("roaming.enabled.initialized", false);
	}

	/**
	 * Marks roaming setting as initialized.
	 */
	public static void markRoamingInitialized() {
		storeBoolean("roaming.enabled.initialized", true);
	}

	public static boolean isRoamingEnabled()
	{
		return loadBoolean( "roaming.enabled", true );
	}

	public static void setRoamingEnabled( boolean enabled )
	{
		storeBoolean( "roaming.enabled", enabled );
	}


	/**
	 * @return true if wifi-only setting has been initialized
	 */
	public static boolean isWifiOnlyInitialized() {
		return loadBoolean("wifi.only.initialized", false);
	}

	/**
	 * Marks wifi-only setting as initialized.
	 */
	public static void markWifiOnlyInitialized() {
		storeBoolean("wifi.only.initialized", true);
	}

	public static boolean isWifiOnly()
	{
		return loadBoolean( "wifi.only", false );
	}

	public static void setWifiOnly( boolean wifiOnly )
	{
		storeBoolean( "wifi.only", wifiOnly );
	}

	/**
	 * Store automatic upload initial search complete status
	 * @param status
	 * @param lastSearchTimestamp
	 */
	public static void setInitialSyncCompleted( final boolean status, final String lastSearchTimestamp) {
		storeBoolean("initial.sync.completion.status", status);
		setLastSuccessfulSearchTimestamp(lastSearchTimestamp);
	}

	/**
	 * Tells if automatic upload initial sync is complete
	 * @return boolean if initial sync is complete
	 */
	public static boolean isInitialSyncCompleted() {
		return ClientPreferences.loadBoolean("initial.sync.completion.status", false);
	}

	/**
	 * Stores max ID of journal/objects handled during initial sync.
	 *
	 * @param journalMax
	 */
	public static void setInitialSyncJournalMax(final long journalMax) {
		storeLong("initial.sync.journal.max", journalMax);
	}

	/**
	 * Retrieves max ID of journal/objects handled during initial sync.
	 * @return max journal ID or null if not set.
	 */
	public static Long getInitialSyncJournalMax() {
		final long res = loadLong("initial.sync.journal.max", -1);
		// -1 marks "unset", so a real value of -1 cannot be stored. resetSyncState writes -1 to
		// make this return null.
		return (res == -1) ? null : res;
	}



	/**
	 * Store Revision number for the last synced journal.
	 *
	 * NOTE: Stored data type is long, however, older values may have been stored
	 * 		as int, see getLastJournalRevision().
	 *
	 * @param revision Journal revision identifier.
	 */
	public static void setLastJournalRevision(final Long revision) {
		// The argument is unboxed, so null throws NullPointerException.
		storeLong("last.journal.revision", revision);
	}

	/**
	 * Retrieve Revision for last synced journal or -1 if not known.
	 * A value stored as int is migrated to long.
	 */
	public static Long getLastJournalRevision() {
		Long revision;
		try {
			// A value written as int makes getLong throw. It is then read as an int, the key is
			// removed and the value rewritten as long, so later reads succeed here. Example: int
			// 42 becomes long 42.
			revision = ClientPreferences.loadLong("last.journal.revision", -1);
		} catch (ClassCastException e) {
			Context context = SyncApplication.getAppContext();
			revision = (long) context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE).getInt("last.journal.revision", -1);;

			Context ctx = SyncApplication.getAppContext();
			SharedPreferences pref = ctx.getSharedPreferences(ctx.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
			Editor ed = pref.edit();
			ed.remove("last.journal.revision");
			ed.commit();
			ClientPreferences.setLastJournalRevision(revision);
		}
		return revision;
	}


	/**
	 * Reset common journal-specific preferences to initial values.
	 */
	public static void resetSyncState(){
		// Returns to a fresh start: revision -1, journal max unset, initial sync not completed,
		// and last search timestamp "".
		ClientPreferences.setLastJournalRevision(-1L);
		ClientPreferences.storeLong("initial.sync.journal.max", -1);
		ClientPreferences.setInitialSyncCompleted(false, "");
	}

	/**
	 * Stores last known quota information.
	 * @param quota
	 */
	public static void setQuota(final StorageUsage quota) {
		// The mapping is not by name: quota bytes go to "total" and total bytes go to "used".
		// getQuota reverses the same mapping, so change both together.
		storeLong("quota.last_known_total", quota.getQuotaBytes());
		storeLong("quota.last_known_used", quota.getTotalBytes());
		storeLong("quota.last_known_trash", quota.getTrashBytes());
	}

	public static StorageUsage getQuota() {
		final StorageUsage quota = new StorageUsage();
		quota.setQuotaBytes(ClientPreferences.loadLong("quota.last_known_total", 0));
		quota.setTotalBytes(ClientPreferences.loadLong("quota.last_known_used", 0));
		quota.setTrashBytes(ClientPreferences.loadLong("quota.last_known_trash", 0));
		return quota;
	}

	/**
	 * Store time stamp for the last successful rich search request.
	 *
	 * @param lastSearchTimestamp
	 */
	public static void setLastSuccessfulSearchTimestamp(final String lastSearchTimestamp) {
		ClientPreferences.storeString("search.last_md_after", lastSearchTimestamp);
		Logger.logDebug("ClientPreferences", "setLastSuccessfulSearchTimestamp: " + lastSearchTimestamp);
	}

	/**
	 * Retrieve timestamp for the last successful rich search request,
	 * converted to ISO format if stored in another known format.
	 */
	public static String getLastSearchTimestamp() {
		// Each fallback parser runs only if the previous one threw. The first that succeeds has
		// its date returned in ISO form. If none succeeds the result is null. The stored value
		// itself is never rewritten.
		String tmp = ClientPreferences.loadString("search.last_md_after", null);
		try {
			// If this passes, that must be OK.
			FsioBackendCommand.parseIsoDate(tmp);
		} catch (final ParseException e) {
			// Fall back to HTTP date and other known formats
			Date date = null;
			try {
				date = FsioBackendCommand.parseHttpDate(tmp);
			} catch (final ParseException e3) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
					date = formatter.parse(tmp);
				} catch (final ParseException cfe4) {
					try {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
						date = formatter.parse(tmp);
					} catch (final ParseException cer5) {
						Logger.logError("ClientPreferences", "unparseable timestamp: " + (String) null);
						tmp = null;
					}
				}
			}
			if (date != null) {
				tmp = FsioBackendCommand.formatIsoDate(date);
			}
		}
		return tmp;
	}

	public static Long getLastSmsJournalMax()
	{
		// Returns a boxed -1 when unset; unlike getInitialSyncJournalMax it never returns null.
		return ClientPreferences.loadLong("last.sms.journal.max", -1);
	}

	public static void setLastSmsJournalMax(final long journalMax)
	{
		ClientPreferences.storeLong("last.sms.journal.max", journalMax);
	}

	public static Long getLastContactJournalMax()
	{
		return ClientPreferences.loadLong("last.contact.journal.max", -1);
	}

	public static void setLastContactJournalMax(final long journalMax)
	{
		ClientPreferences.storeLong("last.contact.journal.max", journalMax);
	}

	/**
	 * Mark OneId3 flow in use.
	 */
	public static void markOneId3InUse() {
		Logger.logDebug("ClientPreferences", "OneID 3 flow in use: true");
    	ClientPreferences.storeBoolean("oneid3.in.use", true);
	}

	/**
	 * Check if OneId3 flow is in use.
	 */
	public static boolean isOneId3InUse(Context context) {
		// Reads through the given context, but from the same preferences file as the rest of the
		// class.
		return context.getSharedPreferences( context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE ).getBoolean("oneid3.in.use", false);
	}


	/**
	 * Store OneID relogin URL.
	 * @param url
	 */
	public static void setOneIdReloginUrl(final String url)
	{
		ClientPreferences.storeString("oneid.relogin.url", url);
		Logger.logDebug("ClientPreferences", "setOneIdReloginUrl: " + url);
	}

	/**
	 * Retrieve OneID relogin URL, null if not set.
	 */
	public static String getOneIdReloginUrl()
	{
		return ClientPreferences.loadString("oneid.relogin.url", null);
	}


	/**
	 * Stores given flag to shared preferences.
	 * @param key Key
	 * @param val Value
	 */
	public static void setFlag( final String key, boolean val )
	{
		// Keys share the namespace of every setting in this class, so a key must not collide with
		// one used here.
		ClientPreferences.storeBoolean(key, val);
	}
	/**
	 * Returns value of specified flag, false if not set.
	 * @param key
	 */
	public static boolean isFlagSet( final String key)
	{
		return ClientPreferences.loadBoolean(key, false);
	}

	/**
	 * Resets locally stored device name and sync state
	 */
	public static void resetDeviceName(final boolean storeRemoved)
	{
		final String lastUsedName = getFormattedDeviceName();
		// setDeviceName removes the removed-name key, so the removed name must be stored after
		// this call.
		ClientPreferences.setDeviceName("");
		// Remember the removed name
		if ( storeRemoved ) {
			ClientPreferences.storeString("removed.user.device.name", lastUsedName);
		}
		ClientPreferences.resetSyncState();
	}
	/**
	 * Retrieve last stored removed device name, if any
	 */
	public static String getRemovedDeviceName(){
		return ClientPreferences.loadString("removed.user.device.name", "");
	}
	/**
	 * Retrieves device root path based on locally stored device id
	 */
	public static String getDeviceRootPath(){
		// An unset device id yields "/me/devices/".
		return "/me/devices/" + ClientPreferences.loadString("client.device.id", "");
	}
	/**
	 * Stores client device id from server
	 * @param deviceId device id from server
	 */
	public static void setDeviceId( final String deviceId )
	{
		Logger.logDebug("ClientPreferences", "setDeviceId: " + deviceId);
		ClientPreferences.storeString("client.device.id", deviceId);
	}
	/**
	 * Retrieves locally stored client device id
	 */
	public static String getDeviceId()
	{
		return ClientPreferences.loadString("client.device.id", "");
	}
	/**
	 * Stores device data folder path for automatic upload
	 * @param devicePath path for new device
	 */
	public static void setDeviceDataFolder( final String devicePath )
	{
		Logger.logDebug("ClientPreferences", "setDeviceDataFolder: " + devicePath);
		ClientPreferences.storeString("automatic.upload.directory", devicePath);
	}
	/**
	 * Retrieves device data folder path for automatic upload
	 */
	public static String getDeviceDataFolder()
	{
		return ClientPreferences.loadString("automatic.upload.directory", "");
	}
	/**
	 * Stores last time used when nagging user
	 * @param nag date
	 */
	public static void setNagLastTime( final Date nag )
	{
		// A null date throws NullPointerException.
		ClientPreferences.storeLong("nag.last.time.nagged", nag.getTime());
	}
	/**
	 * Retrieves last time user was nagged
	 * @return date
	 */
	public static Date getNagLastTime()
	{
		// Returns the epoch if the user was never nagged.
		return new Date( ClientPreferences.loadLong("nag.last.time.nagged", 0));
	}

	public static String getAppVersion(final Context ctx) {
		final SharedPreferences preference = ctx.getSharedPreferences(ctx.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getString("application.version.string", "");
	}

	public static void setAppVersion(final Context ctx, final String appVersion) {
		final SharedPreferences preference = ctx.getSharedPreferences(ctx.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putString("application.version.string", appVersion);
		editor.commit();
	}

	/**
	 * Store information whether iap purchase is active.
	 * @param active
	 */
	public static void setIapPurchaseActive(final boolean active)
	{
		ClientPreferences.storeBoolean("iap.purchase.active", active);
	}

	/**
	 *  Check if iap purchase is active
	 */
	public static boolean isIapPurchaseActive()
	{
		return ClientPreferences.loadBoolean("iap.purchase.active", false);
	}


	/**
	 * Save data needed to decide if iap state has changed.
	 * @param iapState
	 */
	public static void saveIapState(final QuotaInfo iapState)
	{
		ClientPreferences.storeLong("iap.quota.limit.old", iapState.quotaLimit);
		// subscriptionEnd must be non-null.
		ClientPreferences.storeLong("iap.subscription.end.old", iapState.subscriptionEnd.getTime());
	}

	/**
	 * Return the old iap state for comparison (what has changed)
	 */
	public static final QuotaInfo getIapState()
	{
		// Unset values read back as quota 0 and an epoch end date.
		return new QuotaInfo(ClientPreferences.loadLong("iap.quota.limit.old", 0),
				new Date(ClientPreferences.loadLong("iap.subscription.end.old", 0)));
	}

	/**
	 * Store information whether help overlay has been presented.
	 * @param presented
	 */
	public static void setHelpOverlayPresented(final boolean presented)
	{
		ClientPreferences.storeBoolean("help.overlay.presented", presented);
	}

	/**
	 * Check if help overlay has been presented.
	 */
	public static boolean isHelpOverlayPresented()
	{
		return ClientPreferences.loadBoolean("help.overlay.presented", false);
	}

	/**
	 * Stores the version code for which the version check has been performed.
	 * @param latest
	 */
	public static void setVersionLatestChecked(final long latest) {
		ClientPreferences.storeLong("version.latest.checked", latest);
	}

	public static long getVersionLatestChecked() {
		return ClientPreferences.loadLong("version.latest.checked", 0);
	}

	/**
	 * Sets the trackingActive flag.
	 * @param active
	 */
	public static void setTrackingActive(boolean active) {
		ClientPreferences.storeBoolean(trackingKey, active);
	}

	/**
	 * Checks if the trackingActive flag is set.
	 */
	public static boolean isTrackingOptedIn2() {
		return ClientPreferences.loadBoolean(trackingKey, false);
	}
	
	
	/**
	 * Tells if User has opted-in to tracking page
	 * @return true if opted, false if not
	 */
	public static boolean isTrackingOptedIn()
	{
		Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		return preference.getBoolean("tracking.optin.acceptance", false);
	}
	/**
	 * Stores Tracking Opt in acceptance in shared preferences when user accepts tracking.
	 */
	public static void acceptTrackingOptIn()
	{
		Context context = SyncApplication.getAppContext();
		final SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.PRODUCT_NAME), Context.MODE_PRIVATE);
		final Editor editor = preference.edit();
		editor.putBoolean("tracking.optin.acceptance", true);
		editor.commit();
	}
}
