package com.telteno.mobile.sync;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Maps OAuth error codes to the message and button shown to the user.
 */
public abstract class OAuthErrorUtil {
	private static final Map errorMappings;
	
	static {
		// Keys must be upper case, because findErrorInfo upper-cases the code before lookup. A
		// lower-case key here would never match.
		final Map map = new HashMap(18);
		
		map.put("BT40040", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_1));
		map.put("BT500", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40003", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40004", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40005", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40006", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40010", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40030", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40031", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40032", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_2));
		map.put("BT40016", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_3));
		// These two codes carry a link instead of a plain message. They also use the login-link
		// button text instead of OK.
		map.put("BT40015", new ErrorInfo("https://www.operator.example/cloudact15"));
		map.put("BT40017", new ErrorInfo("https://www.operator.example/cloudact17"));
		map.put("BT40018", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_5));
		map.put("BT40019", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_5));
		map.put("BT40020", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_5));
		map.put("BT40021", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_5));
		map.put("BT40022", new ErrorInfo(R.string.ERROR_OAUTH_LOGIN_5));
		
		errorMappings = Collections.unmodifiableMap(map);
	}
	
	/**
	 * if the given errorUri is an OAuth error URI, get the error_code parameter
	 * 
	 * @param errorUri, or null
	 * @return the error_code parameter if it exists, or null
	 */
	public static String getErrorCode(final String errorUri) {
		// A URI without an error_code parameter also yields null.
		return (errorUri != null ? Uri.parse(errorUri).getQueryParameter("error_code") : null);
	}
	
	/**
	 * find an error in error map for given uri String key
	 * 
	 * @param errorCode
	 *            , not null
	 * @return (non-null) error info from map, or default error info if no mapping for the error_code exists
	 */
	public static ErrorInfo findErrorInfo(final String errorCode) {
		// A null code fails this assertion rather than mapping to the default.
		Assert.assertNotNull(errorCode);
		
		// The lookup ignores case, e.g. "bt500" finds the "BT500" entry.
		final String upperCaseErrorCode = errorCode.toUpperCase();
		
		ErrorInfo info = (ErrorInfo)errorMappings.get(upperCaseErrorCode);
		if (info == null) {
			// An unknown code gets a fresh default entry with the OK button. It is not added to
			// the map.
			info = new ErrorInfo(R.string.ERROR_AUTHENTICATION_FAILED);
			Logger.logError("OAuthRedirectErrorUtil", "unknown error key: " + errorCode + ", using default: " + info.errorResId);
		} else {
			Logger.logDebug("OAuthRedirectErrorUtil", "mapped key " + errorCode + " to resid: " + info.errorResId + " with button text resid: "
					+ info.buttonTextResId);
		}
		return info;
	}
}
