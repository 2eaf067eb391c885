/*
 * Holds the outcome of one request: its status, which is NONE until set, and the content types
 * whose state changed, which start empty.
 */
package com.telteno.mobile.sync.notification2;

import java.util.HashSet;
import java.util.Set;

final class SessionResult {
    final UebSession session;
    Set notificationTypes;
    ResultStatus status;

    private SessionResult(UebSession uebsession) {
        session = uebsession;
        notificationTypes = new HashSet();
        status = ResultStatus.NONE;
    }

    SessionResult(UebSession uebsession, byte byte0) {
        this(uebsession);
    }
}
