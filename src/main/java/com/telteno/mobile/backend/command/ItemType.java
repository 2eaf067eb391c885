/*
 * Kinds of backend items; toString gives each one's lowercase wire name, with MESSAGE_TEXT as
 * "message.text" and UNKNOWN as "unknown".
 */
package com.telteno.mobile.backend.command;

public enum ItemType {
    FILE,
    FOLDER,
    CONTACT,
    MESSAGE_TEXT,
    DEVICE,
    UNKNOWN;

    @Override
    public final String toString() {
        switch(this) {
            case FILE:
                return "file";
            case FOLDER:
                return "folder";
            case CONTACT:
                return "contact";
            case MESSAGE_TEXT:
                return "message.text";
            case DEVICE:
                return "device";
            default:
                return "unknown";
        }
    }
}
