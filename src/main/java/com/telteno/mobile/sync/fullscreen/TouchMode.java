package com.telteno.mobile.sync.fullscreen;

/**
 * Enumeration of user touch modes.
 */
enum TouchMode { NONE, DRAG, ZOOM }
