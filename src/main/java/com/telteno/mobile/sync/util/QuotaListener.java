package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.command.StorageUsage;

/**
 * Receives the account's storage usage and subscription end fetched by a QuotaFetcher.
 */
public interface QuotaListener
{
  void onAccountEvent(StorageUsage usage);
}
