/*
 * Matches file names against one item type by looking up the type of the text after the last dot.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;

/**
 * Filter that matches file names by the item type of their extension.
 */
final class MediaTypeFilter {
	private final ItemType2 mediaType;
	
	public MediaTypeFilter(ItemType2 type) {
		mediaType = type;
	}
	
	public final boolean matchesExtension(String filename) {
		boolean isMediaFile = false;
		// A name without a dot never matches. "photo.JPG" is checked with extension "JPG", and
		// "archive.tar.gz" with "gz".
		int extStartPos = filename.lastIndexOf('.');
		if (extStartPos >= 0) {
			String extension = filename.substring(extStartPos + 1);
			ItemType2 type = FileTypes.fileTypeForExtension(extension);
			if (mediaType == type) {
				isMediaFile = true;
			}
		}
		return isMediaFile;
	}
	
	public final ItemType2 getMediaType() {
		return mediaType;
	}
}
