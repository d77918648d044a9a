package com.garbenia.onlinechat.core.query.get;

import com.garbenia.onlinechat.core.ConnectionsManager;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.MyJSONObject;

import java.util.List;

/**
 * Foreground poller (G.in). While the app is on screen the push websocket is paused, and the
 * operator's events come by long-polling cometListen instead: GET {domain}/cometListen?time=T
 * with the operator channel in a header; the reply holds one JSON object per line and its
 * Last-Modified header gives the time for the next poll (see Reader and SenderGET).
 * <p>
 * Start runs the polls one after another on a thread of their own and hands every non-empty
 * batch to the listener on that thread; Stop ends the loop, and a poll still in flight is
 * dropped.
 */
public class In {
    public interface Listener {
        /**
         * The objects of one reply, in order. Runs on the poller thread.
         */
        void onReceive(List<MyJSONObject> items);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    /** Longer than the time the server holds a poll open. */
    private static final int READ_TIMEOUT = 60000;
    /** Pause after a poll that failed at once, or while offline. */
    private static final long RETRY_DELAY = 3000;

    private Poller poller = null;

    /**
     * Starts polling from time for the operator channel, replacing any running poller.
     */
    public synchronized void Start(String channel, String user, String time, Listener listener) {
        Stop();
        poller = new Poller(new SenderGET(channel, user, time), time, listener);
        new Thread(poller, "cometListen").start();
    }

    public synchronized void Stop() {
        if (poller != null) {
            poller.running = false;
            poller = null;
        }
    }

    /**
     * The time the next poll asks from (the last Last-Modified received), or "" when stopped.
     */
    public synchronized String GetTime() {
        return poller != null ? poller.time : "";
    }

    private static class Poller implements Runnable {
        final SenderGET sender;
        final Listener listener;
        volatile boolean running = true;
        volatile String time;

        Poller(SenderGET sender, String time, Listener listener) {
            this.sender = sender;
            this.time = time;
            this.listener = listener;
        }

        @Override
        public void run() {
            while (running) {
                if (!ConnectionsManager.getInstance().isNetworkOnline()) {
                    pause();
                    continue;
                }

                long start = System.currentTimeMillis();
                List<MyJSONObject> items = sender.Get(CONNECT_TIMEOUT, READ_TIMEOUT);
                if (!running) break;

                if (items == null) {
                    // An empty reply after a poll held open is normal; one that failed at once
                    // waits before the next try.
                    if (System.currentTimeMillis() - start < 1000) pause();
                    continue;
                }

                time = sender.reader.time;
                try {
                    listener.onReceive(items);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            sender.Release();
        }

        private void pause() {
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
