/*
 * Declares an empty final class with no members or behavior.
 */
package com.telteno.mobile.sync;

public final class PlaceholderHolder {
}
