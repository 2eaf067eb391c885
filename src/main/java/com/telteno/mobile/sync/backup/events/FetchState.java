/*
 * Lists the stages that SmsFetchCoordinator moves through while fetching messages.
 */
package com.telteno.mobile.sync.backup.events;

enum FetchState {

    NOT_STARTED,
    FETCH_LOCAL_INBOX,
    FETCH_LOCAL_SENT,
    FETCH_REMOTE,
    ERROR,
    DONE

}
