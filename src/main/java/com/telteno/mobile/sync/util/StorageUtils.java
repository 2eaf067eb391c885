/*
 * Lists storage mount points by parsing /proc/mounts, and checks the external storage state.
 * getStoragePaths takes vfat and fuse mount points from readMountedVolumes and sorts them. It then
 * drops paths nested under an earlier kept path.
 */
package com.telteno.mobile.sync.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public final class StorageUtils {

	public static String[] getStoragePaths() {
		Vector<String> fuseStorageAndmovibleVector = readMountedVolumes();

		Vector<String> sortedVector = new Vector<String>();
		Collections.sort(fuseStorageAndmovibleVector);
		String previous = null;
		for (String str : fuseStorageAndmovibleVector) {
			// After sorting, a nested path follows its parent. If it splits into more separator
			// pieces it is dropped, and previous stays the parent, so "/mnt/sdcard" followed by
			// "/mnt/sdcard/ext" keeps only the first. Equal counts, as with "/storage/sdcard" and
			// "/storage/sdcard1", keep both, and exact duplicates are kept too.
			if (previous != null && str.startsWith(previous)) {
				int prevLen = TextUtils.split(previous, File.separator).length;
				int thisLen = TextUtils.split(str, File.separator).length;
				if (prevLen != thisLen) {
					str = previous;
				} else {
					sortedVector.add(str);
				}
			} else {
				sortedVector.add(str);
			}
			previous = str;
		}

		String[] strVolumes = new String[sortedVector.size()];
		sortedVector.toArray(strVolumes);

		return strVolumes;
	}

	private static Vector<String> readMountedVolumes() {
		Vector<String> volumes = new Vector<String>();
		LineNumberReader lnr = null;
		try {
			lnr = new LineNumberReader(new FileReader("/proc/mounts"));
		} catch (IOException e) {
			Logger.logError("StorageManager", e);
			// If the file cannot be opened, an empty list is returned.
			return volumes;
		}

		while (true) {
			String line = null;
			try {
				line = lnr.readLine();
			} catch (IOException e) {
				Logger.logError("StorageManager", e);
				break;
			}

			if (line == null) {
				break;
			}
			// line came in like this:
			// fuse /mnt/secure/asec/mountpoint ext2 ro,nosuid,nodev 0 0
			StringTokenizer st = new StringTokenizer(line, " \t");
			// Only lines with exactly six fields are used; the second field is the mount point and
			// the third is the file system type.
			if (st.countTokens() == 6) {
				st.nextToken(); // skip the device

				String location = st.nextToken();
				String fileSystem = st.nextToken();

				if ("vfat".equals(fileSystem) || "fuse".equals(fileSystem)) {
					// Mount points containing secure, /asec/ or legacy are excluded.
					if (!location.contains("secure") && !location.contains("/asec/") && !location.contains("legacy")) {
						volumes.add(location);
					}
				}
			}
		}

		try {
			lnr.close();
		} catch (IOException e) {
		}
		return volumes;
	}

	public static boolean isExternalStorageMounted() {
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		// Read-only mounts count as available.
		if ("mounted".equals(state) || "mounted_ro".equals(state)) {
			externalStorageAvailable = true;
		}
		return externalStorageAvailable;
	}

}
