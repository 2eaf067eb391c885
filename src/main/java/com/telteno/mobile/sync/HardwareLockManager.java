/*
 * Keeps the CPU running and the Wi-Fi radio on from acquire until release by holding one system
 * lock of each kind; the locks stay held until release is called.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.telteno.mobile.sync.util.Logger;

/**
 * Utility class for managing hardware locks (wifi and stay awake).
 */
public final class HardwareLockManager {
    /**
     * Both fields are null whenever no locks are held.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public HardwareLockManager() {
        wakeLock = null;
        wifiLock = null;
    }

    /**
     * Creates new lock objects on each call and acquires them with no timeout.
     */
    public final void acquire(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(
                Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "HardwareLocks");
        wakeLock.acquire();

        WifiManager wifi = (WifiManager)context.getSystemService(
                Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock("HardwareLocks");
        wifiLock.acquire();

        Logger.logDebug("HardwareLocks", "locks aquired");
    }

    /**
     * Null checks make this a no-op for a lock not held, so calling it before acquire or a second
     * time only logs.
     */
    public final void release() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        Logger.logDebug("HardwareLocks", "locks released");
    }
}
