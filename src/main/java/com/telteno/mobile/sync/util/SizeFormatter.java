package com.telteno.mobile.sync.util;

/**
 * The size formatting of DeviceIds under the name some screens use.
 */
public final class SizeFormatter extends DeviceIds
{
}
