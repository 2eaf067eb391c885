/*
 * Share channel the user picked; NONE when no share is pending.
 */
package com.telteno.mobile.sync.share;

enum ShareType {
	
	NONE,
	TWITTER,
	FACEBOOK,
	EMAIL	
}
