package com.telteno.mobile.sync.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log sink that also appends every line to sync.log in the given log directory. The file path is
 * kept in Logger.logFilePath, which sendLogs attaches.
 */
class FileLogSink extends Logger2
{
  private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

  FileLogSink(String logDir)
  {
    Logger.logFilePath = new File(logDir, "sync.log").getPath();
  }

  @Override
  public void logAtLevelWithThrowable(LogLevel level, String tag, String message, Throwable throwable)
  {
    super.logAtLevelWithThrowable(level, tag, message, throwable);
    synchronized (this)
    {
      PrintWriter out = null;
      try
      {
        out = new PrintWriter(new FileWriter(Logger.logFilePath, true));
        out.println(format.format(new Date()) + " " + level.name() + "/" + tag + ": " + message);
        if (throwable != null)
        {
          throwable.printStackTrace(out);
        }
      }
      catch (IOException e)
      {
        // the log file cannot be written; the Android log still has the line
      }
      finally
      {
        if (out != null)
        {
          out.close();
        }
      }
    }
  }
}
