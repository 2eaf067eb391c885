/*
 * Sends app usage events to an analytics client. Each AnalyticsEvent is turned into a category and
 * an event string from a static table, and brand-specific values are filled in before each send.
 * Callers run configure (brand, report suite, server) and startSession (creates the client from an
 * Activity) first; before that, a call that passes the checks throws inside trackEvent's try and
 * is only logged. The typed helpers (delete, transfer, play, quota, contact, SMS) map a file, task
 * or item type to one AnalyticsEvent and hand it to trackEvent, which rechecks the enabled flag
 * and the network restriction. All state is static and shared: brand, credentials, the client, the
 * login-sent flag, the quota state and the last login failure reason.
 */
package com.telteno.mobile.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.NetworkRestriction;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class OmnitureWrapper {
	/**
	 * Set by setCredentials and cleared to the empty string when ACCOUNT_LOGOUT is tracked; a null
	 * or empty value selects the logged-out branch of trackEvent.
	 */
	private static String credentials;
	/**
	 * Report suite ID and tracking server stay empty until configure; startSession hands whatever
	 * they hold to the client at that moment.
	 */
	private static String reportSuiteId = "";
	private static String trackingServer = "";
	/**
	 * ErrorReporter's package name plus a dot, so errorMessageExtra is that package followed by
	 * ERROR_MESSAGE, the intent extra key trackLoginFailure reads.
	 */
	protected static final String packagePrefix = ErrorReporter.class.getPackage().getName() + ".";
	protected static final String errorMessageExtra = packagePrefix + "ERROR_MESSAGE";
	/**
	 * Last reason stored by trackLoginFailure; the crash event appends it too, and StringBuilder
	 * writes "null" when no login failure has been seen.
	 */
	static String  loginFailureReason;
	
	/**
	 * Passed to the client only in startSession, so changing it later has no effect until the next
	 * session is started.
	 */
	private static boolean secureSend;
	
	private static String separator = ":";
	/**
	 * Maps a brand key ("FS" or "BT") to a map of ProductField to String. Each brand defines only
	 * the fields its own branches in trackEvent read: FS has no LOB, and BT has no country or
	 * class. getConfigValue returns null for a missing field.
	 */
	private static final Map configByBrand;
	static {
		configByBrand = new HashMap();
		configByBrand.put("FS" , new HashMap());
		configByBrand.put("BT" , new HashMap());
		Map config = (Map)configByBrand.get("FS");
		config.put(ProductField.PRODUCT_NAME, "younited");
		config.put(ProductField.LOB_LONG, "can mobile");
		config.put(ProductField.PRODUCT_COUNTRY, "global");
		config.put(ProductField.PRODUCT_CLASS, "can mobile");
		// The FS prefix becomes PRODUCT_NAME:PRODUCT_COUNTRY:%s:PRODUCT_CLASS, read from the
		// values just put, so those puts must come first; buildPagePrefix fills %s with "en".
		config.put(ProductField.PAGE_NAME_PREFIX_FORMAT_STRING,(String)config.get(ProductField.PRODUCT_NAME)
					+ separator
					+ (String)config.get(ProductField.PRODUCT_COUNTRY)
					+ separator
					+ "%s"
					+ separator
					+ (String)config.get(ProductField.PRODUCT_CLASS));
		config =  (Map)configByBrand.get("BT");
		config.put(ProductField.PRODUCT_NAME, "PartnerDrive");
		config.put(ProductField.LOB, "Con");
		config.put(ProductField.LOB_LONG, "Consumer");
		// The BT prefix is LOB:PRODUCT_NAME with no %s, so String.format in buildPagePrefix
		// returns it unchanged and its "en" argument is ignored.
		config.put(ProductField.PAGE_NAME_PREFIX_FORMAT_STRING,(String)config.get(ProductField.LOB)
				+ separator
				+ (String)config.get(ProductField.PRODUCT_NAME));
	}
	/**
	 * Empty until configure. getConfigValue finds no map for any brand other than FS or BT, so
	 * tracking before configure throws inside trackEvent's try and is only logged.
	 */
	private static String brand =""; 
	private static com.a.a.a.e omnitureClient = null;
	/**
	 * False by default; no event is sent until setTrackingEnabled(true) is called.
	 */
	private static boolean trackingEnabled;
	/**
	 * Limits EVENT_LOGIN_SUCCESS to one send per login: trackEvent sets it on the first success
	 * and clears it when ACCOUNT_LOGOUT is tracked.
	 */
	private static boolean loginEventSent = false;
	private static String deviceModel;
	/**
	 * Last quota band reported by updateQuotaUsage; configure resets it to NORMAL.
	 */
	private static QuotaUsageState quotaUsageState; 
	/**
	 * Maps each event to a category, an event string and a success flag; the flag picks event11 or
	 * event12 in trackEvent.
	 */
	private static Map < AnalyticsEvent, EventDefinition> eventDefinitions = null;
	private static String deviceInfo;
	static {
		// Built once at class load as manufacturer,model,release and reused as the
		// DEVICE_MANUFACTURER event string.
		deviceInfo = Build.MANUFACTURER+","+Build.MODEL+","+Build.VERSION.RELEASE;
		eventDefinitions = new HashMap < AnalyticsEvent, EventDefinition > ();
		eventDefinitions.put (AnalyticsEvent.FIRST_USE,			new EventDefinition ("General", "App,FirstUse", true));
		eventDefinitions.put(AnalyticsEvent.DEVICE_MANUFACTURER, new EventDefinition ("General", 	deviceInfo , true));
		eventDefinitions.put(AnalyticsEvent.DEVICE,				new EventDefinition (("General"), ","	 + "Devices" + "," + Build.MODEL, true));
		eventDefinitions.put(AnalyticsEvent.DEVICE_OS,			new EventDefinition ("General", ","	 + "DeviceOS" + "," + Build.VERSION.RELEASE, true));
		// The app version is read once here, during class initialization, so this event string is
		// fixed for the life of the process.
		eventDefinitions.put(AnalyticsEvent.APP_VERSION,		new EventDefinition ("General", ","	 + "AppVersion" + "," + ClientPreferences.getAppVersion(SyncApplication.getAppContext()), true));
		// Ends with a comma so that, for BT, trackEvent can append the bearer name from
		// getBearerHierachy, giving for example ",AppBearer,Wi-Fi".
		eventDefinitions.put(AnalyticsEvent.APP_BEARER,			new EventDefinition ("General", ","	 + "AppBearer" + ",", true));
		eventDefinitions.put(AnalyticsEvent.APP_OPENED,			new EventDefinition ("General", "App,Opened", true));
		eventDefinitions.put(AnalyticsEvent.APP_CLOSED_BY_USER, new EventDefinition ("General", "App,ClosedByUser", true));
		// Entries flagged false make trackEvent send event12 instead of event11.
		eventDefinitions.put(AnalyticsEvent.APP_CLOSED_BY_CHRASH, new EventDefinition ("General", "App,ClosedByChrash", false));
		
		eventDefinitions.put (AnalyticsEvent.LOGIN_PAGE_DISPLAYED, new EventDefinition ("General", "Login,PageDisplayed", true));
		eventDefinitions.put (AnalyticsEvent.EVENT_LOGIN_SUCCESS, new EventDefinition ("General", "Login,Success", true));
		eventDefinitions.put (AnalyticsEvent.EVENT_LOGIN_FAILED, new EventDefinition ("General", "Login,Failure", false));
		
		// Non-General event strings start with a comma, so BT can join category and string
		// directly, as in "Play" followed by ",Music,Fullscreen".
		eventDefinitions.put (AnalyticsEvent.PLAY_MUSIC, new EventDefinition("Play", ",Music,Fullscreen", true));
		eventDefinitions.put (AnalyticsEvent.PLAY_VIDEO, new EventDefinition("Play", ",Video,Fullscreen", true));
		eventDefinitions.put (AnalyticsEvent.PLAY_MUSIC_FAILED, new EventDefinition("PlayFailed", ",Music,Fullscreen", false));
		eventDefinitions.put (AnalyticsEvent.PLAY_VIDEO_FAILED, new EventDefinition("PlayFailed", ",Video,Fullscreen", false));
		
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_FILE, new EventDefinition("TransferDownload",	",File", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_DOCUMENT, new EventDefinition("TransferDownload",	",Document", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_MUSIC, new EventDefinition("TransferDownload", ",Music", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_VIDEO, new EventDefinition("TransferDownload", ",Video", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_PICTURE, new EventDefinition("TransferDownload", ",Picture", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_CONTACT, new EventDefinition("TransferDownload", ",Contact", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_DOWNLOAD_SMS, new EventDefinition("TransferDownload", ",SMS", true));
		
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_FILE, new EventDefinition("TransferUpload", ",File", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_DOCUMENT, new EventDefinition("TransferUpload", ",Document", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_MUSIC, new EventDefinition("TransferUpload", ",Music", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_VIDEO, new EventDefinition("TransferUpload", ",Video", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_PICTURE, new EventDefinition("TransferUpload", ",Picture", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_CONTACT, new EventDefinition("TransferUpload", ",Contact", true));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_UPLOAD_SMS, new EventDefinition("TransferUpload", ",SMS", true));
		
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_FILE, new EventDefinition("TransferFailed", ",File", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_DOCUMENT, new EventDefinition("TransferFailed", ",Document", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_MUSIC, new EventDefinition("TransferFailed", ",Music", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_VIDEO, new EventDefinition("TransferFailed", ",Video", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_PICTURE, new EventDefinition("TransferFailed", ",Picture", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_CONTACT, new EventDefinition("TransferFailed", ",Contact", false));
		eventDefinitions.put (AnalyticsEvent.TRANSFER_FAILED_SMS, new EventDefinition("TransferFailed", ",SMS", false));

		eventDefinitions.put (AnalyticsEvent.SHARE_EMAIL_START, new EventDefinition("Share", ",Email,Start", true));
		eventDefinitions.put (AnalyticsEvent.SHARE_FACEBOOK_START, new EventDefinition("Share", ",Facebook,Start", true));
		eventDefinitions.put (AnalyticsEvent.SHARE_TWITTER_START, new EventDefinition("Share", ",Twitter,Start", true));
		
		eventDefinitions.put (AnalyticsEvent.SHARE_EMAIL_FAILED_START, new EventDefinition("ShareFailed", ",Email,Start", false));
		eventDefinitions.put (AnalyticsEvent.SHARE_FACEBOOK_FAILED_START, new EventDefinition("ShareFailed", ",Facebook,Start", false));
		eventDefinitions.put (AnalyticsEvent.SHARE_TWITTER_FAILED_START, new EventDefinition("ShareFailed", ",Twitter,Start", false));
		
		eventDefinitions.put (AnalyticsEvent.DELETE_FILE, new EventDefinition ("Delete", ",File", true));
		eventDefinitions.put (AnalyticsEvent.DELETE_MUSIC, new EventDefinition ("Delete", ",Music", true));
		eventDefinitions.put (AnalyticsEvent.DELETE_VIDEO, new EventDefinition ("Delete", ",Video", true));
		eventDefinitions.put (AnalyticsEvent.DELETE_PICTURE, new EventDefinition ("Delete", ",Picture", true));
		
		eventDefinitions.put (AnalyticsEvent.DELETE_FILE_FAILED, new EventDefinition ("DeleteFailed", ",File", false));
		eventDefinitions.put (AnalyticsEvent.DELETE_MUSIC_FAILED, new EventDefinition ("DeleteFailed", ",Music", false));
		eventDefinitions.put (AnalyticsEvent.DELETE_VIDEO_FAILED, new EventDefinition ("DeleteFailed", ",Video", false));
		eventDefinitions.put (AnalyticsEvent.DELETE_PICTURE_FAILED, new EventDefinition ("DeleteFailed", ",Picture", false));

		// Sent only by updateQuotaUsage, when the used share moves into the 80 or the 100 percent
		// band.
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_USAGE_80,   new EventDefinition ("Account", ",UsageNotification80", true));
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_USAGE_100, new EventDefinition ("Account", ",UsageNotification100", true));
		
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_MY_ACCOUNT, new EventDefinition ("Account", ",MyAccount", true));
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_BUY_MORE, new EventDefinition ("Account", ",BuyMoreSpace", true));
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_HELP, new EventDefinition ("Account", ",Help", true));
		eventDefinitions.put (AnalyticsEvent.ACCOUNT_LOGOUT, new EventDefinition ("Account", ",Logout", true));		
	}
	
	public static void setCredentials(String newCredentials) {
		credentials = newCredentials;
	}

	public static void setSecureSend(boolean isOn) {
		secureSend = isOn;
	}

	
	/**
	 * Tracking needs both the enabled flag and a NetworkRestriction of ALLOW; the debug line is
	 * logged only when the flag is on but the network rule blocks sending.
	 */
	private static boolean isTrackingAllowed () {
		boolean tracking = trackingEnabled && (SyncApplication.getNetworkRestriction() == NetworkRestriction.ALLOW);
		if (!tracking && trackingEnabled)
			Logger.logDebug ("OmnitureWrapper", "Tracking disabled because of WiFi only setting on and user in 3G." );
		return tracking;
	}

	public static void setTrackingEnabled(boolean trackingEnabled) {
		OmnitureWrapper.trackingEnabled = trackingEnabled;
	}

	/**
	 * Sets brand, report suite and server, resets the quota state to NORMAL and installs the crash
	 * handler; run it before startSession, which reads the suite and server.
	 */
	public static void configure(String newbrand, String RSID, String trackingServerUrl) {
		
		brand = newbrand;
		OmnitureWrapper.reportSuiteId = RSID;
		OmnitureWrapper.trackingServer = trackingServerUrl;
		
		// quota tracking
		quotaUsageState = QuotaUsageState.QUOTA_USAGE_STATE_NORMAL;
		
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Wrapped once, so a crash is tracked once however often the app is configured.
		if (!(currentHandler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
		}				
	}
	
	
	/**
	 * Creates the client from the given Activity and passes it the report suite, server and
	 * secureSend values current at this point. trackEvent uses this client, so this must run
	 * before any event is tracked. deviceModel is captured here for the BT page values and eVar31.
	 */
	public static void startSession (Activity ctx){
			omnitureClient = com.a.a.a.e.a(ctx);
			omnitureClient.a (reportSuiteId, trackingServer);		
			com.a.a.a.e.l ();
			omnitureClient.a (secureSend);
			deviceModel = Build.MODEL;
			Logger.logDebug ("OmnitureWrapper",
					"Tracking enabled with configuration: " + omnitureClient.k() + " RSID: " + reportSuiteId);
	}

	/**
	 * Builds and sends one event. It looks up the event's definition and sets brand-specific
	 * values on the client between j() and i(). Any Exception is logged instead of thrown, so a
	 * failed send does not reach the caller.
	 */
	public static void trackEvent (AnalyticsEvent event) {
		
		// A repeated EVENT_LOGIN_SUCCESS is dropped while loginEventSent is true.
		if (isTrackingAllowed() && !(event == AnalyticsEvent.EVENT_LOGIN_SUCCESS && loginEventSent)) {
			
			// The flag is updated before the send, so it stays set even if the send below fails.
			if (event == AnalyticsEvent.EVENT_LOGIN_SUCCESS) {
				loginEventSent = true;
			}
			if (event == AnalyticsEvent.ACCOUNT_LOGOUT) {
				loginEventSent = false;
			}
			
			// def is null for an event with no table entry; its first use below then throws inside
			// the try and the event is only logged.
			EventDefinition def = eventDefinitions.get (event);
	
			try{
				omnitureClient.j ();
				// Clearing credentials first means the logout event itself takes the logged-out
				// branch below, which for BT sends "LoggedOut".
				if (event == AnalyticsEvent.ACCOUNT_LOGOUT) {
					credentials = "";
				}
				
				String eventCategory = def.getCategory ();			
				
				// FS and BT each set their own indices. With any other brand, none are set and
				// getConfigValue at the LOB_LONG step throws, so the event is only logged.
				if (brand.equals("BT")) {
					omnitureClient.b (36, buildPagePrefix());
					omnitureClient.b (37, getConfigValue(ProductField.LOB) + separator + getConfigValue(ProductField.PRODUCT_NAME));
					omnitureClient.b (38, buildPagePrefix());
					omnitureClient.b (39, buildPagePrefix() + separator + deviceModel);
				} else if (brand.equals("FS")) {
					omnitureClient.b (31, getConfigValue(ProductField.PRODUCT_NAME));
					// For FS, index 1 gets PRODUCT_NAME:PRODUCT_CLASS:category, ending in ":Play"
					// for PLAY_MUSIC, for example.
					omnitureClient.b (1, getConfigValue(ProductField.PRODUCT_NAME)
							+ separator + getConfigValue(ProductField.PRODUCT_CLASS)  
							+ separator + eventCategory);
				}
				
				omnitureClient.d (getConfigValue(ProductField.LOB_LONG));				
				
				// Page prefix plus category; for BT and a share event this is LOB:PRODUCT_NAME
				// followed by ":Share".
				String pageOverride = buildPagePrefix() 
						+ separator + def.getCategory();
				
				omnitureClient.c (pageOverride);
				if (brand.equals("FS")) {
					omnitureClient.a(22, pageOverride);
				}
				
				// BT reports the login state in slot 9 and, when logged in, the Base64 credentials in slot 22
				if (credentials != null && credentials.length() >0) {
					if (brand.equals("BT")) {
						omnitureClient.b (9, "LoggedIn");
						omnitureClient.a (22, Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
					} else if  (brand.equals("FS")) {
						omnitureClient.b (15, getConfigValue(ProductField.PRODUCT_CLASS));
		
					}
				} else {
					if (brand.equals("BT")) {
						omnitureClient.b (9, "LoggedOut");
						omnitureClient.a (22, "Credentials not set");
					}
				}
				// prop22SSE always starts with the page prefix and gets ":LoginFailed" or ":Crash"
				// only for those two events; it is sent under index 18 for every brand.
				StringBuilder prop22SSE = new StringBuilder();		
				StringBuilder prop22CE = new StringBuilder();		
				
				prop22SSE.append(buildPagePrefix());
				if (event == AnalyticsEvent.EVENT_LOGIN_FAILED) {
					prop22SSE.append(separator);
					prop22SSE.append("LoginFailed");
					
					// Login failure text is CE:Login Error:<reason>, using the reason stored by
					// trackLoginFailure.
					prop22CE.append("CE");
					prop22CE.append(separator);
					prop22CE.append("Login Error");
					prop22CE.append(separator);
					prop22CE.append(loginFailureReason);
					if (brand.equals("BT")) {
						omnitureClient.b(22, prop22CE.toString());
					} else if (brand.equals("FS")) {
						omnitureClient.b(39, prop22CE.toString());
					}
				} else if (event == AnalyticsEvent.APP_CLOSED_BY_CHRASH) {
					prop22SSE.append(separator);
					prop22SSE.append("Crash");
					
					// Crash text joins SE, a separator, the product name, the app version,
					// "Crash", another separator and the stored login failure reason.
					prop22CE.append("SE");
					prop22CE.append(separator);
					prop22CE.append(getConfigValue(ProductField.PRODUCT_NAME));
					prop22CE.append(ClientPreferences.getAppVersion(SyncApplication.getAppContext()));
					prop22CE.append("Crash");
					prop22CE.append(separator);
					prop22CE.append(loginFailureReason);
					if (brand.equals("BT")) {
						omnitureClient.b(22, prop22CE.toString());
					} else if (brand.equals("FS")) {
						omnitureClient.b(39, prop22CE.toString());
					}
				} else if (brand.equals("BT")) {
					omnitureClient.b (22, "Not set");
				} else if (brand.equals("FS")) {
					omnitureClient.b (39, "Not set");
				}
				omnitureClient.b (18, prop22SSE.toString());
				
				String eventString;
				// Success events send event11 and failures event12; FS adds event17, so
				// PLAY_MUSIC_FAILED on FS gives "event12, event17".
				if (def.isSuccess()) {
					eventString = "event11";
				} else {
					eventString = "event12";
				}
				if (brand.equals("FS")){
					eventString = eventString + ", event17";
				}
				
				omnitureClient.e (eventString);
				if (brand.equals("BT")) {
					// BT General events join LOB, product name and the event string, and
					// APP_BEARER is then sent a second time with the bearer name appended. Other
					// BT categories put the category between them, for example
					// Con,<product>,Delete,File for DELETE_FILE.
					if ( def.getCategory().equals("General")) {
						omnitureClient.b(getConfigValue(ProductField.LOB) + "," + getConfigValue(ProductField.PRODUCT_NAME) + def.getEventString());
						if ( event == AnalyticsEvent.APP_BEARER){
							omnitureClient.b(getConfigValue(ProductField.LOB) + "," + getConfigValue(ProductField.PRODUCT_NAME) + def.getEventString() + getBearerHierachy());
						}
					} else {
						omnitureClient.b (getConfigValue(ProductField.LOB) + "," + getConfigValue(ProductField.PRODUCT_NAME) + "," + def.getCategory() + def.getEventString());
					}
				} else {
					// FS sends category plus event string, for example Delete,File.
					omnitureClient.b (def.getCategory() + def.getEventString());
				}
				
				// The literal word colon joins category and event string, as in
				// Playcolon,Music,Fullscreen; BT then turns commas into semicolons, giving
				// Playcolon;Music;Fullscreen.
				String clicks = def.getCategory()  + "colon" + def.getEventString();
				if (brand.equals("BT")) {
					clicks = clicks.replace(",", ";");
					// eVar31 is LOB:model:product:app version:clicks, where deviceModel was set by
					// startSession.
					String eVar31 = getConfigValue(ProductField.LOB) 
						+ separator + deviceModel 
						+ separator + getConfigValue(ProductField.PRODUCT_NAME) 
						+ separator + ClientPreferences.getAppVersion(SyncApplication.getAppContext())
						+ separator + clicks;
					omnitureClient.a(31, eVar31);
					omnitureClient.a(35, omnitureClient.a(22));
					omnitureClient.a(36, omnitureClient.a(9));
					omnitureClient.a(37, omnitureClient.a(37));
					omnitureClient.a(38, omnitureClient.a(38));
					omnitureClient.a(39, omnitureClient.a(39));
				} else if (brand.equals("FS")) {
					omnitureClient.a(55, omnitureClient.a(39));
					omnitureClient.a(30, omnitureClient.a(15));
				}
				
				if (!brand.equals("BT") && brand.equals("FS")) {
					omnitureClient.a(9, getConfigValue(ProductField.PRODUCT_NAME));
				}
				omnitureClient.i ();
				
			}catch(Exception e) {
				Logger.logError ("OmnitureWrapper", "Omniture track() failed: " + e.getLocalizedMessage ());
				return;
			}
			Logger.logDebug ("OmnitureWrapper", "Omniture track() success. Measurement: " + omnitureClient + " OmnitureEvent: " + def);		
		}
	}
	
	// Names the active network bearer: None, Wi-Fi, the mobile network type or Unknown
	private static String getBearerHierachy() {
		SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// A null active network yields "None"; the getType calls below depend on this check.
		if (connectivityManager.getActiveNetworkInfo() == null) {
			return "None";
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Mobile network types other than GPRS, EDGE, HSDPA and HSPA, such as LTE, fall to
		// Mobile_Unknown.
		if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return "GPRS";
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return "EDGE";
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					return "HSDPA";
				case TelephonyManager.NETWORK_TYPE_HSPA:
					return "HSPA";
				default:
					return "Mobile_Unknown";
			}
		}
		return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "Unknown";
	}

	/**
	 * Looks up the current brand's map. For a brand other than FS or BT the map is null and
	 * config.get throws NullPointerException; a field the brand lacks returns null.
	 */
	private static String getConfigValue(ProductField productField) {
		Map config = (Map)configByBrand.get(brand);
		return (String)config.get(productField);
	}



	/**
	 * Fills %s in the brand's prefix with "en": FS gives
	 * PRODUCT_NAME:PRODUCT_COUNTRY:en:PRODUCT_CLASS, while BT has no placeholder and comes back
	 * unchanged.
	 */
	private static String buildPagePrefix() {
		return String.format(getConfigValue(ProductField.PAGE_NAME_PREFIX_FORMAT_STRING), "en");
	}



	/**
	 * Looks the path up in the sync database to pick a media-specific event. An unknown path, or
	 * any type other than audio, video or image (documents included), is tracked as DELETE_FILE.
	 */
	public static void trackDelete(String filename) {
		if (isTrackingAllowed()) {
			MediaItem mediaItem = MediaDatabase.getFileByPath (filename, ((SyncApplication) SyncApplication.getAppContext ()).getSyncDatabase ());
			if(mediaItem == null) {
				trackEvent (AnalyticsEvent.DELETE_FILE);
			} else {
				ItemType2 fileType = mediaItem.type;
				switch (fileType) {
					case MEDIA_AUDIO:
						trackEvent (AnalyticsEvent.DELETE_MUSIC);
						break;
					case MEDIA_VIDEO:
						trackEvent (AnalyticsEvent.DELETE_VIDEO);
						break;
					case MEDIA_IMAGE:
						trackEvent (AnalyticsEvent.DELETE_PICTURE);
						break;
					default:
						trackEvent (AnalyticsEvent.DELETE_FILE);
				}
			}
		}
	}
	/**
	 * Same lookup as trackDelete with the failure events, falling back to DELETE_FILE_FAILED.
	 */
	public static void trackDeleteFailed(String filename) {
		if (isTrackingAllowed()) {
			MediaItem mediaItem = MediaDatabase.getFileByPath (filename, ((SyncApplication) SyncApplication.getAppContext ()).getSyncDatabase ());
			if(mediaItem == null) {
				trackEvent (AnalyticsEvent.DELETE_FILE_FAILED);
			} else {
				ItemType2 fileType = mediaItem.type;
				switch (fileType) {
					case MEDIA_AUDIO:
						trackEvent(AnalyticsEvent.DELETE_MUSIC_FAILED);
						break;
					case MEDIA_VIDEO:
						trackEvent (AnalyticsEvent.DELETE_VIDEO_FAILED);
						break;
					case MEDIA_IMAGE:
						trackEvent (AnalyticsEvent.DELETE_PICTURE_FAILED);
						break;
					default:
						trackEvent (AnalyticsEvent.DELETE_FILE_FAILED);
				}
			}
		}
	}

	/**
	 * Unlike delete, documents have their own event here, and any other unlisted type becomes the
	 * generic File event. fileType must not be null, since switching on a null enum throws
	 * NullPointerException.
	 */
	public static void trackTransferFailed(ItemType2 fileType) {
		if (isTrackingAllowed()) {
			switch (fileType) {
				case MEDIA_AUDIO:
					trackEvent (AnalyticsEvent.TRANSFER_FAILED_MUSIC);
					break;
				case MEDIA_VIDEO:
					trackEvent (AnalyticsEvent.TRANSFER_FAILED_VIDEO);
					break;
				case MEDIA_IMAGE:
					trackEvent (AnalyticsEvent.TRANSFER_FAILED_PICTURE);
					break;
				case FILE_DOCUMENT:
					trackEvent (AnalyticsEvent.TRANSFER_FAILED_DOCUMENT);
					break;
				default:
					trackEvent (AnalyticsEvent.TRANSFER_FAILED_FILE);
					break;
			}
		}
	}

	/**
	 * Same mapping as trackTransferFailed, using the download events.
	 */
	public static void trackTransferDownload(ItemType2 fileType) {
		if (isTrackingAllowed()) {
			switch (fileType) {
				case MEDIA_AUDIO:
					trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_MUSIC);
					break;
				case MEDIA_VIDEO:
					trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_VIDEO);
					break;
				case MEDIA_IMAGE:
					trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_PICTURE);
					break;
				case FILE_DOCUMENT:
					trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_DOCUMENT);
					break;
				default:
					trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_FILE);
					break;
			}
		}
	}

	/**
	 * Private: reached only through trackTransferUploadFile and trackTransferUploadByTask.
	 */
	private static void trackTransferUpload(ItemType2 fileType) {
		if (isTrackingAllowed()) {
			switch (fileType) {
				case MEDIA_AUDIO:
					trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_MUSIC);
					break;
				case MEDIA_VIDEO:
					trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_VIDEO);
					break;
				case MEDIA_IMAGE:
					trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_PICTURE);
					break;
				case FILE_DOCUMENT:
					trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_DOCUMENT);
					break;
				default:
					trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_FILE);
					break;
			}
		}
	}

	/**
	 * Derives the item type from the file name's extension after DeviceIds.sanitizeName; unlike
	 * the task variant, any exception here reaches the caller.
	 */
	public static void trackTransferFailedFile(File file) {
		if (isTrackingAllowed()) {
			ItemType2 fileType = FileTypes.fileTypeForExtension(DeviceIds.sanitizeName(file.getName()));
			trackTransferFailed (fileType);
		}
	}
	/**
	 * Takes the name from the last segment of the task URI's path; any exception while doing so is
	 * logged at debug level and no event is sent.
	 */
	public static void trackTransferFailedByTask(FileTransferTask task) {
		if (isTrackingAllowed()) {
			ItemType2 fileType;
			try {
				fileType = FileTypes.fileTypeForExtension(DeviceIds.sanitizeName(new File(task.getUri().getPath()).getName()));
				trackTransferFailed (fileType);
			} catch (Exception e) {
				Logger.logDebug ("OmnitureWrapper", "trackTransferFailureByFileTask: " + e.getMessage());
			}
		}
	}

	/**
	 * Upload counterpart of trackTransferFailedFile, with the same extension-based mapping.
	 */
	public static void trackTransferUploadFile(File file) {
		if (isTrackingAllowed()) {
			ItemType2 fileType = FileTypes.fileTypeForExtension(DeviceIds.sanitizeName(file.getName()));
			trackTransferUpload (fileType);
		}
	}

	public static void trackTransferUploadByTask(FileTransferTask task) {
		if (isTrackingAllowed()) {
			ItemType2 fileType;
			try {
				fileType = FileTypes.fileTypeForExtension(DeviceIds.sanitizeName(new File(task.getUri().getPath()).getName()));
				trackTransferUpload (fileType);
			} catch (Exception e) {
				Logger.logDebug ("OmnitureWrapper", "trackTransferUploadByFileTask: " + e.getMessage());
			}
		}
	}

	/**
	 * Reports each band change once: NORMAL below 80, the 80 band from 80 to 99, FULL at 100 or
	 * more. From NORMAL, 85 sends ACCOUNT_USAGE_80 and a following 100 sends ACCOUNT_USAGE_100. A
	 * later 95 moves back to the 80 band and sends ACCOUNT_USAGE_80 again, and 50 resets to NORMAL
	 * with no event. A jump from NORMAL straight to 120 sends only the 100 event.
	 */
	public static void updateQuotaUsage(int usedQuotaPercent) {
		if (isTrackingAllowed()) {
			// track the Quota Usage if there's transition to one of the notification states
			if (quotaUsageState != QuotaUsageState.QUOTA_USAGE_STATE_NORMAL
					&& usedQuotaPercent < 80) {
				quotaUsageState = QuotaUsageState.QUOTA_USAGE_STATE_NORMAL;
			} else if (quotaUsageState != QuotaUsageState.QUOTA_USAGE_STATE_FULL
					&& usedQuotaPercent >= 100) {
				trackEvent (AnalyticsEvent.ACCOUNT_USAGE_100);
				quotaUsageState = QuotaUsageState.QUOTA_USAGE_STATE_FULL;
			} else if (quotaUsageState != QuotaUsageState.QUOTA_USAGE_STATE_80
					&& usedQuotaPercent >= 80) {
				trackEvent (AnalyticsEvent.ACCOUNT_USAGE_80);
				quotaUsageState = QuotaUsageState.QUOTA_USAGE_STATE_80;
			}
		}
	}
		
	/**
	 * Only audio and video produce an event; other types are just logged. fileType must not be
	 * null, since switching on a null enum throws NullPointerException; trackPlayFailed checks for
	 * null first.
	 */
	public static void trackPlay (ItemType2 fileType) {
		if (isTrackingAllowed()) {
			switch(fileType) 
			{
				case MEDIA_AUDIO:
					trackEvent (AnalyticsEvent.PLAY_MUSIC);
					break;
				case MEDIA_VIDEO:
					trackEvent (AnalyticsEvent.PLAY_VIDEO);
					break;
				default:
					Logger.logDebug("OmnitureWrapper", "File played unidentified as music or video. Filetype: " + fileType);
			}
		}
	}

	public static void trackPlayFailed (ItemType2 fileType) {
		if (isTrackingAllowed()) {
			if (fileType != null) {
				switch(fileType) 
				{
					case MEDIA_AUDIO:
						trackEvent (AnalyticsEvent.PLAY_MUSIC_FAILED);
						break;
					case MEDIA_VIDEO:
						trackEvent (AnalyticsEvent.PLAY_VIDEO_FAILED);
						break;
					default:
						Logger.logDebug("OmnitureWrapper", "File failed to play unidentified as music or video. Filetype: " + fileType);
				}
			} else {
				Logger.logDebug("OmnitureWrapper", "File failed to play unidentified as music or video. Filetype is null. ");
			}
		}
	}
	
	/**
	 * Checks only trackingEnabled; trackEvent still applies the network restriction, so the event
	 * is dropped on a restricted network.
	 */
	public static void trackUploadContact () {
		if (trackingEnabled) {
			trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_CONTACT);
		}
	}
	
	public static void trackUploadSms () {
		if (trackingEnabled) {
			trackEvent (AnalyticsEvent.TRANSFER_UPLOAD_SMS);
		}
	}

	public static void trackTransferFailedSms () {
		if (trackingEnabled) {
			trackEvent (AnalyticsEvent.TRANSFER_FAILED_SMS);
		}
	}
	
	public static void trackDownloadSms () {
		if (trackingEnabled) {
			trackEvent (AnalyticsEvent.TRANSFER_DOWNLOAD_SMS);
		}
	}
	
	/**
	 * Sends six separate events in this order, each through trackEvent's full build; for BT the
	 * APP_BEARER one also carries the current bearer name.
	 */
	public static void trackDeviceInfo () {
		if (trackingEnabled) {
			trackEvent (AnalyticsEvent.APP_OPENED);
			trackEvent (AnalyticsEvent.DEVICE_MANUFACTURER);
			trackEvent (AnalyticsEvent.DEVICE);
			trackEvent (AnalyticsEvent.DEVICE_OS);
			trackEvent (AnalyticsEvent.APP_VERSION);
			trackEvent (AnalyticsEvent.APP_BEARER);
		}
	}

	/**
	 * Stores the intent's error message before tracking because trackEvent reads
	 * loginFailureReason to build the CE text; a missing extra stores null.
	 */
	public static void trackLoginFailure (Intent intentFromReceiver) {
		if (trackingEnabled)
		{
			loginFailureReason = intentFromReceiver.getStringExtra(errorMessageExtra);
			Logger.logError ("OmnitureWrapper", "Login failed: " + loginFailureReason);
			trackEvent (AnalyticsEvent.EVENT_LOGIN_FAILED);
		}
	}
}
