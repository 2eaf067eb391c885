package com.telteno.mobile.sync.util;

import java.io.IOException;
import java.util.List;

/**
 * Callback interface for device list fetches.
 *
 */
public interface DeviceListObserver
{
	/**
	 * Called when all devices have been loaded.
	 * @param devices
	 */
	void onDevicesLoaded(List devices);

	/**
	 * Called when devices fetching has failed, with the devices loaded so far.
	 * @param devices
	 * @param exception
	 */
	void onDevicesFailed(List devices, IOException exception);
}
