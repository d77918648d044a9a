/*
 * Forwards OkHttp WebSocket callbacks to a PushListnerCore owned by one lazily created static
 * instance. Static synchronized methods start, reconnect, pause, stop and query that instance.
 * Pause disconnects but keeps the instance, while Stop releases the core and drops it, so the next
 * Start builds a new core. Open, closing, closed, failure and text-message events each go to the
 * matching core event method.
 */
package com.garbenia.onlinechat.core.listner;

import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.service.PushService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class PushListner extends WebSocketListener implements PushListnerInterface {

    public static synchronized void Start(PushService.Listener pushServiceListener) {
        PushListner.getInstance(pushServiceListener).core.init();
    }

    static synchronized void Reconnect(PushService.Listener pushServiceListener) {
        // Uses the same instance as Start, but calls init with argument 1 instead of the
        // no-argument form.
        PushListner.getInstance(pushServiceListener).core.init(1);
    }

    static synchronized void Pause() {
        if (Instance != null) {
            Instance.core.disconnect();
        }
    }

    static synchronized void Stop() {
        if (Instance != null) {
            Instance.core.release();
            Instance = null;
        }
    }

    static synchronized boolean IsInit() {
        return Instance != null;
    }

    public static synchronized boolean isConnected() {
        return IsInit() && Instance.core.isConnected;
    }

    /**
     * With no instance this returns 2 without touching a core; otherwise the core's status is
     * returned.
     */
    static synchronized int Status() {
        if (Instance == null)
            return 2;
        else
            return Instance.core.status();
    }

    static synchronized List<String> GetStat() {
        if (Instance == null)
            return new ArrayList<>();
        else
            return Instance.core.getStatistic();
    }

    /**
     * Volatile, so other threads see the latest hash. Each construction sets it, and Stop leaves
     * it unchanged.
     */
    static volatile String instanceHash = "";
    private final PushListnerCore core;
    private static PushListner Instance;

    /**
     * The first unlocked read skips locking once an instance exists. The re-read under the class
     * lock stops two threads from each creating an instance.
     */
    private static PushListner getInstance(PushService.Listener pushServiceListener) {
        PushListner localInstance = Instance;
        if (localInstance == null) {
            synchronized (PushListner.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    localInstance = new PushListner(pushServiceListener);
                    Instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private PushListner(PushService.Listener pushServiceListener) {
        super();
        // Passes itself in the second slot and null in the third; PushListnerApi19 fills the slots
        // the other way round.
        core = new PushListnerCore(pushServiceListener, this, null);
        instanceHash = core.hash;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        core.eventOnOpen();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        core.eventOnClosing();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        core.eventOnClosed(code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The core receives the throwable's string form, and then the full throwable is logged.
        core.eventOnFailure(t.toString());
        FileLog.e(t);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        core.eventOnMessage(text);
    }

    /**
     * Binary messages are ignored; only text messages reach the core.
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
    }

}
