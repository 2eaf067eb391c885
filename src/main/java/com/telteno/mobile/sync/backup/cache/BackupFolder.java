/*
 * Holds one backup source root with its type filter and maps files under that root to destination
 * paths in the device data folder. acceptsFile and detectType pass a file's name to the filter,
 * which addType fills. buildTargetPath joins a per-type subfolder, the root's last path segment
 * and the file's path below the root.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.ImageBackupFolder;

import java.io.File;

/**
 * Backup folder with properties;
 */
public final class BackupFolder {
	private final String rootPath;
	private final TypeFilterSet typeFilter;
	private boolean addExtSuffix;
	
	public BackupFolder(String path) {
		rootPath = path;
		typeFilter = new TypeFilterSet();
		addExtSuffix = false;
	}
	
	public final String getRootPath() {
		return rootPath;
	}
	
	/**
	 * Example: root "/sdcard/DCIM", a video "/sdcard/DCIM/a/b.mp4" and data folder "Dev" give
	 * "/Dev/Videos/DCIM/a/b.mp4". The file must lie under rootPath, because the first
	 * rootPath.length() characters of its path are cut off.
	 */
	public final String buildTargetPath(File file, ItemType2 type) {
		StringBuilder builder = new StringBuilder();
		if (type == ItemType2.MEDIA_IMAGE) {
			builder.append(ImageBackupFolder.getImageBackupFolderName());
			builder.append("/");
		} else if (type == ItemType2.MEDIA_VIDEO) {
			builder.append("Videos");
			builder.append("/");
		}
		String[] pathParts = rootPath.split("/");
		String lastPart = pathParts[pathParts.length - 1];
		String folderName = (addExtSuffix ? lastPart + " (ext)" : lastPart);
		
		builder.append(folderName);
		String dstPathPart = builder.append(file.getPath().substring(rootPath.length())).toString();
		String dstRootPath = ClientPreferences.getDeviceDataFolder();
		if (!dstRootPath.startsWith("/")) {
			dstRootPath = "/" + dstRootPath;
		}
		return dstRootPath + "/" + dstPathPart;
	}
	
	public final boolean getAddExtSuffix() {
		return addExtSuffix;
	}

	public final void setAddExtSuffix(boolean b) {
		addExtSuffix = b;
	}
	
	public final boolean acceptsFile(File f) {
		String filename = f.getName();
		return typeFilter.accepts(filename);
	}
	
	public final ItemType2 detectType(File f) {
		String filename = f.getName();
		return typeFilter.typeOf(filename);
	}
	
	public final void addType(ItemType2 type) {
		typeFilter.addType(type);
	}
}
