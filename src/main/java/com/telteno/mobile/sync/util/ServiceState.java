package com.telteno.mobile.sync.util;

/**
 * State of a background service, sent with its state broadcast.
 */
public enum ServiceState
{
  START
}
