/*
 * Sends a OneID REST call authenticated by a user token and turns the reply's Set-Cookie header,
 * not its body, into a login ticket. createRequest builds a POST to URL part 0 plus servicePath,
 * "/2_0_0/" and endpoint, and hands it to applyHeaders. parseResponse then pulls the
 * authenticationToken and Expires values out of the cookie and stores them as a OneidLoginResult
 * in result. Subclasses pick the path and may replace how the request and headers are built while
 * keeping this parsing.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.http.BackendException;
import com.telteno.mobile.backend.http.Command;
import com.telteno.mobile.backend.http.CookieUtil;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;

/**
 * Provides the ability to perform OneID REST requests using cookie based authentication.
 */
public class OneidCookieCommand extends Command {

  protected final String authToken;
  protected final String servicePath;
  protected final String endpoint;

  protected OneidCookieCommand(String authToken, String servicePath, String endpoint) {
    Assert.assertNotNull(authToken);
    this.authToken = authToken;
    this.servicePath = servicePath;
    this.endpoint = endpoint;
  }

  @Override
  public HttpUriRequest createRequest(RequestUrl url) {
    Assert.assertNotNull(url);
    HttpPost post = new HttpPost(url.getUrlPart(0) + servicePath + "/2_0_0/" + endpoint);
    applyHeaders(url, post);
    return post;
  }

  @Override
  public void applyHeaders(RequestUrl url, AbstractHttpMessage request) {
    Assert.assertNotNull(authToken);
    request.addHeader("Date", FsioBackendCommand.currentHttpDate());
    request.addHeader("User-Agent", "oneid.client.android");
    // The token goes in an Authorization header with the "user " prefix; the relogin subclass
    // sends it as a cookie instead.
    request.addHeader("Authorization", "user " + authToken);
  }

  @Override
  protected final List getQueryParams(RequestUrl url) {
    return null;
  }

  @Override
  public final void parseResponse(HttpResponse response) {
    OneidLoginResponse loginResponse = parseLoginResponse(response);
    this.result = new OneidLoginResult(loginResponse);
  }

  @Override
  protected final void readErrorBody() throws UnsupportedEncodingException {
    FsioBackendCommand.logErrorBody(this.buffer);
  }

  private static OneidLoginResponse parseLoginResponse(HttpResponse response) {
    // BackendException is checked; it is rethrown without being declared.
    try {
      Header cookieHeader = response.getFirstHeader("Set-Cookie");
      // A missing cookie, token or expiry each raises BackendException, so parseResponse stores no
      // partial result.
      if (cookieHeader == null) {
        throw new BackendException("No result cookie in OneID response");
      }
      String cookie = cookieHeader.getValue();

      String authenticationToken = CookieUtil.extractCookie(
          cookie, "authenticationToken=(.*)");

      if (authenticationToken == null) {
        throw new BackendException(
            "No authentication token in OneID response.");
      }

      String expiryString = CookieUtil.extractCookie(cookie, "Expires=(.*)");

      if (expiryString == null) {
        throw new BackendException("No expiry date in OneID response.");
      }

      Date expiry;
      try {
        // Locale.US keeps English day and month abbreviations parsable whatever the device locale
        // is.
        SimpleDateFormat df = new SimpleDateFormat(
            "EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        Logger.logDebug("OneidLoginCommand", "TOKEN DATE:" + expiryString);
        expiry = df.parse(expiryString);
      } catch (ParseException ex) {
        throw new BackendException("No expiry date in parsable format.");
      }
      Calendar now = Calendar.getInstance();
      // This is the number of seconds left until expiry, clamped to 0..Integer.MAX_VALUE so the
      // int cast cannot overflow. An expiry one hour ahead gives 3600, and one already past gives
      // 0.
      long expiresIn = Math.max(0,
          Math.min(Integer.MAX_VALUE,
              (expiry.getTime() - now.getTimeInMillis()) / 1000));

      CookieUtil.clearCookies(SyncApplication.getAppContext());

      return new OneidLoginResponse((int) expiresIn, authenticationToken, expiry);
    } catch (Throwable thrown) {
      // Any failure, including the checked BackendException, leaves unchanged through sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is rethrown as is; the RuntimeException
    // return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
