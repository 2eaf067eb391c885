package com.telteno.mobile.sync.backup;

import java.io.IOException;

/**
 * Thrown when the task has been cancelled.
 */
public final class CancelledException extends IOException {}
