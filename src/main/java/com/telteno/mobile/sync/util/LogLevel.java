package com.telteno.mobile.sync.util;

/**
 * Log levels of the Logger sinks: verbose, debug, info, warning, error.
 */
public enum LogLevel
{
  V, D, I, W, E
}
