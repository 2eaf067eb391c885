/*
 * Outcomes of one notification request; PostRequestTask.onPostExecute picks the next step for
 * each.
 */
package com.telteno.mobile.sync.notification2;

public enum ResultStatus {
    ERROR_TIME_TO_LIVE_EXCEEDED,
    ERROR_CONNECTION_TERMINATED,
    ERROR_CANNOT_CONNECT,
    NOTIFICATION_RECEIVED,
    EMPTY_NOTIFICATION_RECEIVED,
    NOTIFICATION_LOST,
    ABORTED,
    NONE,
    ERROR_MESSAGE_RECEIVED;
}
