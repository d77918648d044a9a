/*
 * Does the same job as PushListner for the com.neovisionaries WebSocket client. A single lazily
 * created static instance wraps a PushListnerCore, and static synchronized methods start,
 * reconnect, pause, stop and query it. Events reach the core by three routes. State changes become
 * open, closing and closed events. Decoded text messages go to eventOnMessage. Connect errors and
 * general errors go to eventOnFailure. Most of the many callbacks this library's listener
 * interface requires are left empty.
 */
package com.garbenia.onlinechat.core.listner;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.service.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushListnerApi19 implements WebSocketListener, PushListnerInterface {

    public static synchronized void Start(PushService.Listener pushServiceListener) {
        PushListnerApi19.getInstance(pushServiceListener).core.init();
    }

    static synchronized void Reconnect(PushService.Listener pushServiceListener) {
        PushListnerApi19.getInstance(pushServiceListener).core.init(1);
    }

    static synchronized void Pause() {
        if (Instance != null) {
            Instance.core.disconnect();
        }
    }

    /**
     * Releases the core and clears the instance, so the next Start or Reconnect creates a new core
     * with a new hash.
     */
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
     * Returns 2 when no instance exists, the same value PushListner.Status gives in that case.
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
     * Kept apart from PushListner.instanceHash. Each construction sets it from the new core, and
     * Stop does not reset it.
     */
    static volatile String instanceHash = "";
    private final PushListnerCore core;
    private static PushListnerApi19 Instance;

    private static PushListnerApi19 getInstance(PushService.Listener pushServiceListener) {
        PushListnerApi19 localInstance = Instance;
        if (localInstance == null) {
            // The creation lock is PushListner.class, the same object PushListner's own
            // getInstance locks on.
            synchronized (PushListner.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    localInstance = new PushListnerApi19(pushServiceListener);
                    Instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private PushListnerApi19(PushService.Listener pushServiceListener) {
        super();
        // Passes itself in the third slot and null in the second, the reverse of PushListner.
        core = new PushListnerCore(pushServiceListener, null, this);
        instanceHash = core.hash;
    }

    /**
     * Exceptions thrown from the other callbacks end up here and are dropped without logging.
     */
    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) {

    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) {

    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    /**
     * The open event reaches the core from onStateChanged, not from here.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
    }

    /**
     * Unlike PushListner, which logs the whole throwable, this logs only the exception's string
     * form.
     */
    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        core.eventOnFailure(exception.toString());
        FileLog.e(exception.toString());
    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {

    }

    /**
     * Errors raised after connecting also go to eventOnFailure but, unlike connect errors, are not
     * logged here.
     */
    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        core.eventOnFailure(cause.toString());
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    /**
     * Frame, send and message errors are not forwarded; in this class failures reach the core only
     * through onConnectError and onError.
     */
    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) {

    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {

    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {

    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        // States are compared by name. OPEN, CLOSING and CLOSED map to core events, and any other
        // state, such as CONNECTING, is ignored.
        if (newState.toString().equals(WebSocketState.OPEN.toString())) {
            core.eventOnOpen();
        } else if (newState.toString().equals(WebSocketState.CLOSING.toString())) {
            core.eventOnClosing();
        } else if (newState.toString().equals(WebSocketState.CLOSED.toString())) {
            // A state change carries no close code or reason, so the core gets 0 and "Closed". The
            // close frames arrive in onDisconnected, which is left empty.
            core.eventOnClosed(0, "Closed");
        }
    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    /**
     * The raw byte form is ignored; the String overload below forwards the decoded text.
     */
    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) {

    }

    /**
     * The only callback in this class that delivers incoming message content to the core.
     */
    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        core.eventOnMessage(text);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {

    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {

    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {

    }

    /**
     * Unexpected errors are dropped here and do not reach eventOnFailure.
     */
    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
    }

}
