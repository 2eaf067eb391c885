package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.AccountRequest;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

/**
 * Fetches the account once, as soon as it is made, and hands the storage usage to the listener. A
 * failed fetch hands over an empty StorageUsage (quota -1); a cancelled one hands over nothing.
 */
public final class QuotaFetcher implements RequestListener
{
  private final QuotaListener listener;
  private final SessionWrapper session;
  private AccountRequest request;

  public QuotaFetcher(QuotaListener listener, SessionWrapper session)
  {
    this.listener = listener;
    this.session = session;
    this.request = new AccountRequest();
    session.sendRequest(this.request, this);
  }

  public void cancel()
  {
    if (request != null)
    {
      session.cancelRequest(request);
      request = null;
    }
  }

  @Override
  public void onRequestComplete(BackendRequest completed)
  {
    if (completed == null || completed != request)
    {
      return;
    }
    request = null;
    StorageUsage usage;
    if (completed.isSuccessful())
    {
      usage = ((AccountRequest) completed).getAccount().getUsage();
      if (usage.getSubscriptionEnd() != null)
      {
        ClientPreferences.setSubscriptionExpiry(usage.getSubscriptionEnd());
      }
    }
    else
    {
      Logger.logWarning("QuotaFetcher", "account request failed");
      usage = new StorageUsage();
    }
    listener.onAccountEvent(usage);
  }
}
