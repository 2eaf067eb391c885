/*
 * Renews a OneID login by sending the existing authentication token as a cookie in a GET request.
 * The new token and its expiry are read from the reply's Set-Cookie header by the inherited
 * parsing. OneidLoginSession.loginWithToken creates and starts it.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;

import junit.framework.Assert;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;

/**
 * Relogin OneID REST command.
 */
public final class OneidReloginCommand extends OneidCookieCommand {

  protected OneidReloginCommand(String authToken) {
    super(authToken, "/OneID/sso", "oauth2/relogin");
  }

  @Override
  public final HttpUriRequest createRequest(RequestUrl url) {
    Assert.assertNotNull(url);
    String loginurl = null;

    if (ClientPreferences.isOneId3InUse(SyncApplication.getAppContext())) {

    	loginurl = ClientPreferences.getOneIdReloginUrl();
    }

    // A configured relogin URL is used only when OneID 3 is in use and the URL is non-empty;
    // otherwise the request falls back to URL part 0 plus "/OneID/sso/2_0_0/oauth2/relogin".
    if (loginurl == null || loginurl.length() <= 0) {
    	loginurl = url.getUrlPart(0) + servicePath + "/2_0_0/" + endpoint;
    }

    HttpGet get = new HttpGet(loginurl);
    applyHeaders(url, get);
    return get;
  }

  @Override
  public final void applyHeaders(RequestUrl url, AbstractHttpMessage request) {
    Assert.assertNotNull(authToken);
    request.addHeader("Date", FsioBackendCommand.currentHttpDate());
    request.addHeader("User-Agent", "oneid.client.android");
    request.addHeader("Cookie", "authenticationToken=" + authToken);
  }
}
