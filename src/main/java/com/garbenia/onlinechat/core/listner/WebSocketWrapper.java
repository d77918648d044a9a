/*
 * Puts two WebSocket libraries behind one set of calls: OkHttp when BuildVars.USE_NEW_WEBSOCKET is
 * set, otherwise the com.neovisionaries client, each reporting events to the listener passed in.
 * PushListnerCore calls clientInit to open a socket, send to write, clientCancel and clientRelease
 * to close and forget it, and isInitClient to test for one, and guards these calls with its shared
 * lock.
 */
package com.garbenia.onlinechat.core.listner;

import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.core.BuildVars;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.main.struct.StructAuthData;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class WebSocketWrapper {

    private OkHttpClient client;
    private WebSocket webSocketClient;
    private com.neovisionaries.ws.client.WebSocket webSocketClientApi19;
    private WebSocketListener listener;
    private com.neovisionaries.ws.client.WebSocketListener listenerApi19;

    WebSocketWrapper(WebSocketListener listeners, com.neovisionaries.ws.client.WebSocketListener listenersApi19) {
        listener = listeners;
        listenerApi19 = listenersApi19;
    }

    /**
     * True when either library's socket exists; it does not say the socket is open, which
     * PushListnerCore tracks in isConnected.
     */
    boolean isInitClient() {
        return (client != null && webSocketClient != null) ||
                webSocketClientApi19 != null;
    }

    /**
     * OkHttp's cancel drops the connection without a close handshake; the other client runs its
     * own disconnect.
     */
    void clientCancel() {
        if (webSocketClient != null) {
            webSocketClient.cancel();
        }
        if (webSocketClientApi19 != null) {
            webSocketClientApi19.disconnect();
        }
    }

    /**
     * Only the sockets are dropped; the OkHttpClient is kept and reused by the next clientInit.
     */
    void clientRelease() {
        if (webSocketClient != null) {
            webSocketClient = null;
        }
        if (webSocketClientApi19 != null) {
            webSocketClientApi19 = null;
        }
    }

    void clientInit() {
        StructAuthData auth = Config.getInstance().GetAuthData();
        String[] tt = Config.getInstance().GetTagTime(auth);
        // The URL carries the operator channel plus the time (tt[1]) and tag (tt[0]) from
        // GetTagTime.
        String url = String.format("%s/WS_cometListen?cid=%s&time=%s&tag=%s",
                App.getWssDomain(),
                auth.operatorChannelGCM,
                tt[1],
                tt[0]
        );

        FileLog.d("WebSocketWrapper : clientInit : " + url);

        if (BuildVars.USE_NEW_WEBSOCKET) {
            // Only missing pieces are built, so a call made while a socket exists does nothing;
            // newWebSocket starts connecting at once.
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();
            }
            if (webSocketClient == null) {
                Request request = new Request.Builder().url(url).build();
                webSocketClient = client.newWebSocket(request, listener);
            }
        } else {
            // This branch creates a new socket on every call; connectAsynchronously returns at
            // once, and the outcome arrives through listenerApi19.
            try {
                WebSocketFactory factory = new WebSocketFactory();
                factory.setConnectionTimeout(30000);
                webSocketClientApi19 = factory.createSocket(url);
                webSocketClientApi19.addListener(listenerApi19);
                webSocketClientApi19.connectAsynchronously();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes to whichever socket exists.
     */
    void send(String json) {
        if (webSocketClient != null) {
            webSocketClient.send(json);
        }

        if (webSocketClientApi19 != null) {
            webSocketClientApi19.sendText(json);
        }
    }

    /**
     * Fakes a close event through the same listener a real close uses, so a forced reconnect
     * follows the normal close path. The event carries code 0 and reason Start reconnect for
     * OkHttp, or state CLOSED for the other client, and the OkHttp listener is used when one was
     * given.
     */
    void eventOnClosed() {
        if (listener != null) {
            listener.onClosed(webSocketClient, 0, "Start reconnect");
        } else if (listenerApi19 != null) {
            try {
                listenerApi19.onStateChanged(webSocketClientApi19, WebSocketState.CLOSED);
            } catch (Exception e) {
            }
        }
    }
}
