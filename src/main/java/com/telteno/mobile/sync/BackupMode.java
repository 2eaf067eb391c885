/*
 * Four states: retry login, success, success with main activity restart, and authentication
 * failure.
 */
package com.telteno.mobile.sync;

enum BackupMode {
    MODE_TRY_RELOGIN,
    MODE_OK,
    MODE_OK_RESTART_MAINACTIVITY,
    MODE_AUTHENTICATION_FAILURE;
}
