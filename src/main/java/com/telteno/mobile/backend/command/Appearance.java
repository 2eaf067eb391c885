package com.telteno.mobile.backend.command;

/**
 * Appearance of an item: "normal" items are visible, any other appearance hides the item.
 */
public enum Appearance {
    VISIBLE,
    HIDDEN;

    /**
     * Maps the "appearance" value of an item ("normal", "hidden", ...) to VISIBLE or HIDDEN.
     */
    public static Appearance fromString(String appearance) {
        return "normal".equalsIgnoreCase(appearance) ? VISIBLE : HIDDEN;
    }
}
