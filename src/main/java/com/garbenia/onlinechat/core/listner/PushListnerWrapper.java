/*
 * Static entry point that routes each push-listener call to one of two implementations, chosen by
 * BuildVars.USE_NEW_WEBSOCKET. Every method except GetStat is synchronized on the class, so start,
 * reconnect, pause, stop and status queries never overlap.
 */
package com.garbenia.onlinechat.core.listner;

import com.garbenia.onlinechat.core.BuildVars;
import com.garbenia.onlinechat.core.service.PushService;

import java.util.List;

public class PushListnerWrapper {
    /**
     * Checks both implementations regardless of the flag, and isConnected does the same; the other
     * methods dispatch by the flag.
     */
    public static synchronized boolean IsInit() {
        return PushListner.IsInit() || PushListnerApi19.IsInit();
    }

    public static synchronized void Start(PushService.Listener listener) {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            PushListner.Start(listener);
        } else {
            PushListnerApi19.Start(listener);
        }
    }

    public static synchronized void Reconnect(PushService.Listener listener) {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            PushListner.Reconnect(listener);
        } else {
            PushListnerApi19.Reconnect(listener);

        }
    }

    public static synchronized void Pause() {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            PushListner.Pause();

        } else {
            PushListnerApi19.Pause();
        }
    }

    public static synchronized void Stop() {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            PushListner.Stop();
        } else {
            PushListnerApi19.Stop();
        }
    }

    public static synchronized boolean isConnected() {
        return PushListner.isConnected()
                || PushListnerApi19.isConnected();
    }

    /**
     * Returns the selected implementation's status code unchanged.
     */
    public static synchronized int Status() {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            return PushListner.Status();
        } else {
            return PushListnerApi19.Status();
        }
    }

    public static List<String> GetStat() {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            return PushListner.GetStat();
        }
        return PushListnerApi19.GetStat();
    }
}
