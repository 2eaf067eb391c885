package com.telteno.mobile.sync.util;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * String helpers for names, paths, device ids, sizes and durations.
 */
public class DeviceIds
{
  private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

  /**
   * Display name of an item name; null gives "".
   */
  public static String formatName(String name)
  {
    return name == null ? "" : name;
  }

  /**
   * Device id of a device key: its last segment, e.g. "/me/devices/abc" gives "abc".
   */
  public static String toSafeKey(String key)
  {
    return getFileName(key);
  }

  /**
   * Name of a listed entry from its key: the last segment.
   */
  public static String fromKey(String key)
  {
    return getFileName(key);
  }

  /**
   * Opaque device id made from the device name (md5 hex of it).
   */
  public static String toDeviceId(String deviceName)
  {
    return isEmpty(deviceName) ? "" : FileHashUtil.md5String(deviceName);
  }

  /**
   * Last segment of a path ("/a/b/c.jpg" gives "c.jpg"); null gives "".
   */
  public static String getFileName(String path)
  {
    if (path == null)
    {
      return "";
    }
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * Path without its last segment ("/me/files/a/b" gives "/me/files/a"); no slash gives "".
   */
  public static String getParentPath(String path)
  {
    if (path == null || path.lastIndexOf('/') < 0)
    {
      return "";
    }
    return path.substring(0, path.lastIndexOf('/'));
  }

  /**
   * Text after the last dot of the last path segment, "" when there is none.
   */
  public static String getFileExtension(String path)
  {
    String name = getFileName(path);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * Extension of a file name, used to look up its file type.
   */
  public static String sanitizeName(String fileName)
  {
    return getFileExtension(fileName);
  }

  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  public static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }

  public static String formatSize(Context context, long bytes)
  {
    return formatSize(context, bytes, new DecimalFormat("0.#"));
  }

  /**
   * Size in the largest binary unit that keeps the value at or above 1, e.g. 1536 gives "1.5 KB".
   */
  public static String formatSize(Context context, long bytes, DecimalFormat format)
  {
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1)
    {
      value /= 1024;
      unit++;
    }
    return format.format(value) + " " + SIZE_UNITS[unit];
  }

  /**
   * Playback time as m:ss, or h:mm:ss from one hour on.
   */
  public static String formatTime(Context context, double seconds)
  {
    long total = (long) Math.max(0, seconds);
    long hours = total / 3600;
    long minutes = (total / 60) % 60;
    long secs = total % 60;
    if (hours > 0)
    {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
    }
    return String.format(Locale.US, "%d:%02d", minutes, secs);
  }
}
