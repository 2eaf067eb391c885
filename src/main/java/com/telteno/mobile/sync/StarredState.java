/*
 * Star status of an item, including pending star and unstar transitions.
 */
package com.telteno.mobile.sync;

public enum StarredState {
    NotStarred,

    StarringPending,

    Starred,

    UnStarringPending
}
