/*
 * Maps a device's category, platform and model to a drawable resource id by building a field name
 * and reading it reflectively from a resource class. Input comes from the item's DeviceFolder info
 * when present, otherwise from JSON metadata on the media item. Both paths feed
 * resolveIconResource, which tries less and less specific names until a field exists. The default
 * constructor uses DrawableIds with the folder-icon prefix, and the other constructor lets callers
 * supply their own class and prefix.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.DrawableIds;
import com.telteno.mobile.sync.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DeviceIconResolver
{
	private final Class resourceClass;
	private final String iconPrefix;

	/**
	 * Keeps only lowercase letters and digits; it is applied after lowercasing, so letters in an
	 * uppercase model survive.
	 */
	private static final Pattern invalidCharPattern = Pattern.compile("[^a-z0-9]");

	public DeviceIconResolver(Class resourceClass, String iconPrefix)
	{
		this.resourceClass = resourceClass;
		this.iconPrefix = iconPrefix;
	}

	public DeviceIconResolver()
	{
		this.resourceClass = DrawableIds.class;
		this.iconPrefix = "ic_grid_filetype_folder_";
	}

	public final int resolveIconForDevice(MediaItem device)
	{
		DeviceCategory deviceCategory = DeviceCategory.unknown;
		DevicePlatform devicePlatform = DevicePlatform.unknown;
		String deviceModel = "";

		// Structured device info takes precedence, and the metadata JSON is parsed only when it is
		// absent.
		if (device.deviceInfo != null)
		{
			return resolveIconForInfo(device.deviceInfo);
		}
		else
		{
			try
			{
				final JSONObject meta = new JSONObject(device.getMetadata());
				// Accepts both the underscored and the plain key spelling; a missing key gives an
				// empty string, which fromString maps to unknown.
				deviceCategory = DeviceCategory.fromString(meta.optString("device_category", meta.optString("devicecategory")));
				devicePlatform = DevicePlatform.fromString(meta.optString("device_platform", meta.optString("deviceplatform")));
				deviceModel = meta.optString("device_model", meta.optString("devicemodel", ""));
			}
			catch (Exception e)
			{
			}
			// Any parse failure leaves the unknown and empty defaults, so the lookup still falls
			// through to generic icons.
			return resolveIconResource(deviceCategory, devicePlatform, deviceModel);
		}
	}

	public final int resolveIconForInfo(DeviceFolder deviceInfo)
	{
		return resolveIconResource(
				DeviceCategory.fromString(deviceInfo.getCategory()),
				DevicePlatform.fromString(deviceInfo.getPlatform()),
				deviceInfo.getModel());
	}

	/**
	 * Tries the most specific icon first and falls back to more generic ones.
	 */
	private int resolveIconResource(DeviceCategory deviceCategory, DevicePlatform devicePlatform, String deviceModel)
	{
		// Model-specific names are tried first (with platform, without platform, then model
		// alone), then names without a model (category and platform, category only, platform
		// only).
		Integer res = lookupIconField(deviceCategory, devicePlatform, deviceModel);
		if (res != null) {
			return res;
		}
		res = lookupIconField(deviceCategory, DevicePlatform.unknown, deviceModel);
		if (res != null) {
			return res;
		}
		res = lookupIconField(DeviceCategory.unknown, DevicePlatform.unknown, deviceModel);
		if (res != null) {
			return res;
		}
		res = lookupIconField(deviceCategory, devicePlatform, "");
		if (res != null) {
			return res;
		}
		res = lookupIconField(deviceCategory, DevicePlatform.unknown, "");
		if (res != null) {
			return res;
		}
		res = lookupIconField(DeviceCategory.unknown, devicePlatform, "");
		if (res != null) {
			return res;
		}
		return R.drawable.ic_grid_filetype_folder_any_device;
	}

	private Integer lookupIconField(DeviceCategory deviceCategory, DevicePlatform devicePlatform, String deviceModel)
	{
		try
		{
			// Unknown values contribute empty segments, and contentportal contributes web through
			// DevicePlatform.toString.
			String platform = (devicePlatform == DevicePlatform.unknown) ? "" : devicePlatform.toString();
			String category = (deviceCategory == DeviceCategory.unknown) ? "" : deviceCategory.toString();
			String model = invalidCharPattern.matcher(deviceModel.toLowerCase(Locale.US)).replaceAll("");
			// With the default prefix, android, mobile and model "SM-G950" give
			// ic_grid_filetype_folder_android_mobile_smg950; with everything unknown or empty the
			// name is the prefix followed by two underscores.
			final String lookupField = iconPrefix + platform + "_" + category + "_" + model;

			// getField only finds public fields; a missing name throws, and the catch turns that
			// into null so the caller tries the next name.
			final Field f = resourceClass.getField(lookupField);
			// Passing null to getInt reads a static field.
			return f != null ? f.getInt(null) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
