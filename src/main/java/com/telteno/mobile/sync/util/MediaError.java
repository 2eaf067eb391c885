package com.telteno.mobile.sync.util;

/**
 * Kind of failure that MediaPlayerWrapper reports when a player call throws.
 */
public enum MediaError
{
    IO_ERROR, ILLEGAL_ARGUMENT, ILLEGAL_STATE, SECURITY;
}
