/*
 * Empty interface; PagedDeviceListDownloader holds a field of this type.
 */
package com.telteno.mobile.sync.util;

public interface DeviceListCallback
{
}
