/*
 * Device folder types; creation requests send the name in lowercase and default to PHYSICAL.
 */
package com.telteno.mobile.backend.devicefolder;

public enum DeviceFolderCategory {
	PHYSICAL,
	SYNC
}
