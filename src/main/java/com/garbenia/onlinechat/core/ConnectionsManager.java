package com.garbenia.onlinechat.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.garbenia.onlinechat.App;

/**
 * Connectivity state of the device, and the wake lock that keeps the CPU up while a connection
 * is being brought back.
 */
public class ConnectionsManager {
    /** How long WakeLock keeps the CPU awake: the push service start waits up to about 12 s. */
    private static final long WAKE_LOCK_TIMEOUT = 15000L;

    private static volatile ConnectionsManager Instance = null;

    private PowerManager.WakeLock wakeLock = null;

    public static ConnectionsManager getInstance() {
        ConnectionsManager local = Instance;
        if (local == null) {
            synchronized (ConnectionsManager.class) {
                local = Instance;
                if (local == null)
                    Instance = local = new ConnectionsManager();
            }
        }
        return local;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True while the active network is connected.
     */
    public boolean isNetworkOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Name of the active network type, e.g. "WIFI" or "MOBILE", or "none" without a connection.
     */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }

    /**
     * Keeps the CPU awake for WAKE_LOCK_TIMEOUT ms; a new call restarts the timeout.
     */
    public synchronized void WakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onlinechat:connection");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }
}
