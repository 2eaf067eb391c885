/*
 * Forwards a message to android.util.Log at the given level, but only while
 * Logger.ipLoggingEnabled is set; otherwise it is dropped. Both entry points end in the same
 * switch over the level.
 */
package com.telteno.mobile.sync.util;

import android.util.Log;

class Logger2
{
  Logger2()
  {
  }

  /**
   * The byte argument is ignored; it only gives a second constructor signature.
   */
  Logger2(byte marker)
  {
    this();
  }

  public void logAtLevel(LogLevel level, String tag, String message)
  {
    // Passes a null throwable, which Log accepts and then prints only the message.
    logAtLevelWithThrowable(level, tag, message, null);
  }

  public void logAtLevelWithThrowable(LogLevel level, String tag, String message, Throwable throwable)
  {
    if (Logger.ipLoggingEnabled)
    {
      switch (level)
      {
      case I:
        Log.i(tag, message, throwable);
        break;
      case D:
        Log.d(tag, message, throwable);
        break;
      case E:
        Log.e(tag, message, throwable);
        break;
      case W:
        Log.w(tag, message, throwable);
        break;
      case V:
        Log.v(tag, message, throwable);
        break;
      // Levels not listed fall back to verbose.
      default:
        Log.v(tag, message, throwable);
        break;
      }
    }
  }
}
