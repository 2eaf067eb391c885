package com.telteno.mobile.sync.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers.
 */
public final class StringUtils
{
  /**
   * UTF-8 form encoding of the text; null gives "".
   */
  public static String urlEncode(String text)
  {
    if (text == null)
    {
      return "";
    }
    try
    {
      return URLEncoder.encode(text, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return text;
    }
  }
}
