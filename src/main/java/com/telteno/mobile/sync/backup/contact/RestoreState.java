/*
 * Steps of ContactRestorer's restore, from idle through the local and remote fetches to a final
 * outcome.
 */
package com.telteno.mobile.sync.backup.contact;

/**
 * Workflow state.
 */
enum RestoreState {
    NOT_STARTED,
    FETCH_LOCAL,
    FETCH_REMOTE,
    ERROR,
    DONE
}
