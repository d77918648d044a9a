/*
 * Keeps a background push WebSocket alive while the network is online and the app is not in the
 * foreground, and hands incoming pushes to the notification code. A polling loop (startConnector →
 * init → p_init on the UI thread) drives a small handshake state machine. Status moves from
 * connecting to check when a pong request is queued, and the first parsed message after that marks
 * it connected, saves the pong time and restarts the loop with a delay based on NextPong. Socket
 * callbacks come in through the event methods, which first call confirmRelease so that a released
 * or superseded instance tears itself down instead of acting. Socket and status checks share the
 * interface-wide sync lock.
 */
package com.garbenia.onlinechat.core.listner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garbenia.onlinechat.AlarmReceiver;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.EventCounter;
import com.garbenia.onlinechat.EventLogger;
import com.garbenia.onlinechat.core.BuildVars;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.ConnectionsManager;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.face.ForegroundDetector;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.notif.PushNotif;
import com.garbenia.onlinechat.core.service.PushService;
import com.garbenia.onlinechat.main.struct.StructAuthData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocketListener;

class PushListnerCore implements PushListnerInterface {
    private final WebSocketWrapper webSocketWrapper;

    /**
     * Pending UI-thread runnables are kept so each one can be cancelled before it is replaced, or
     * on stop.
     */
    private Runnable runnableConnector = null;
    private Runnable runnablePong = null;
    private Runnable runnableInit = null;

    private boolean released = false;
    /**
     * Handshake state is -1 when idle, otherwise one of the status_ constants, and timeStatus
     * records when that state was entered; p_init measures their age against 3 s and 15 s limits.
     */
    private int status = -1;
    private long timeStatus = -1;
    private ScheduledFuture connector;
    private ScheduledExecutorService executor;
    /**
     * Set on every accepted message; p_init reconnects when it is more than 10 s old while pong
     * checks are overdue.
     */
    private long lastMessageTime = 0;
    /**
     * How long the last fully handled push took, from the start of its handling to after the
     * notification call; getStatistic reports it.
     */
    private long onMessageTime = 0;
    /**
     * Delay of the running connector loop: 0 means no loop is running, and 1000 is the fast poll
     * that p_init avoids restarting.
     */
    private int connectorDelay = 0;
    private final AlarmManager alarmManager;
    private final PushService.Listener externalListner;
    private final PushNotif pushNotif = new PushNotif(App.applicationContext);
    private final JobScheduler jobScheduler;
    /**
     * Identity of this instance; confirmRelease treats the instance as superseded once the
     * class-level instanceHash no longer matches it.
     */
    final String hash = AndroidUtilities.generateHash("", 32);
    /**
     * Set by eventOnOpen and cleared by disconnect; together with isInitClient it gates every
     * send.
     */
    boolean isConnected = false;

    PushListnerCore(PushService.Listener externalListeners, WebSocketListener listenerApi21, com.neovisionaries.ws.client.WebSocketListener listenerApi19) {
        externalListner = externalListeners;

        // Only one scheduler is kept per API level, so stopConnector checks the matching one and
        // the other stays null.
        if (Build.VERSION.SDK_INT >= 21) {
            alarmManager = null;
            jobScheduler = (JobScheduler) App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } else {
            alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
            jobScheduler = null;
        }
        webSocketWrapper = new WebSocketWrapper(listenerApi21, listenerApi19);
    }

    /**
     * Restarts the loop: after delay ms on the UI thread, a fresh single-thread executor calls
     * init at once and then every delay ms. With delay 1000, the first init runs 1 s after the
     * call.
     */
    private void startConnector(int delay) {
        // Stopping first keeps at most one executor and one pending start runnable alive.
        stopConnector();
        connectorDelay = delay;

        AndroidUtilities.runOnUIThread(runnableConnector = () -> {
            executor = Executors.newSingleThreadScheduledExecutor();
            connector = executor.scheduleWithFixedDelay(this::init, 0, delay, TimeUnit.MILLISECONDS);
        }, delay);
    }

    /**
     * Cancels job 1 or the AlarmReceiver broadcast, the pending start runnable and the scheduled
     * ticks, and shuts down their executor. The reset of connectorDelay to 0 is what p_init reads
     * as "no connector running".
     */
    private void stopConnector() {

        if (Build.VERSION.SDK_INT >= 21) {
            if (jobScheduler != null) jobScheduler.cancel(1);
        } else {
            if (alarmManager != null) {
                Intent intent = new Intent(App.applicationContext, AlarmReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(App.applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(sender);
            }
        }

        try {
            if (runnableConnector != null) {
                AndroidUtilities.cancelRunOnUIThread(runnableConnector);
                runnableConnector = null;
            }
            if (connector != null) {
                connector.cancel(true);
                connector = null;
                executor.shutdown();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }

        connectorDelay = 0;
    }

    /**
     * -1 (idle) and any other unknown value map to an empty string.
     */
    String getStatus() {
        switch (status) {
            case status_connecting:
                return "connecting";
            case status_check:
                return "check";
            case status_connected:
                return "connected";
            default:
                return "";
        }
    }

    /**
     * The first entry shows the time one connector delay from now plus the raw delay; for example,
     * delay 1000 shows the current time plus one second, followed by (1000). The ping_pong entry
     * is always 0.
     */
    List<String> getStatistic() {
        List<String> list = new ArrayList<>();
        list.add(String.format("%s%s (%s)", "delay : ", new MySimpleDateFormat().Format(System.currentTimeMillis() + connectorDelay, MySimpleDateFormat.pattern2), connectorDelay));
        list.add(String.format("%s%s", "ping_pong : ", 0L));
        list.add(String.format("%s%s", "onMessage : ", onMessageTime));
        return list;
    }

    /**
     * Unknown codes fall back to their number as text.
     */
    private String getCmdDescr(int cmd) {
        String descr = String.valueOf(cmd);
        switch (cmd) {
            case 0:
                descr = "start";
                break;
            case 1:
                descr = "reconnect";
                break;
            case 2:
                descr = "disconnect";
                break;
            case 3:
                descr = "sendPong";
                break;
        }
        return descr;

    }

    /**
     * One tick of the state machine, run on the UI thread through init. It picks a command from
     * network, foreground and handshake state: 0 none, 1 reconnect, 2 disconnect, 3 send pong. A
     * positive begin_cmd overrides that choice, even when the network is offline.
     */
    private void p_init(int begin_cmd) {
        EventCounter.Add(String.format("PushListener - p_init - external - %s", getCmdDescr(begin_cmd)));

        try {
            if (confirmRelease()) return;

            long now = System.currentTimeMillis();
            int cmd = 0;
            boolean runConnector = false;

            // When offline or in the foreground, the socket is dropped and the loop stopped (cmd
            // 2); eventOnMessage and status apply the same rule.
            if (ConnectionsManager.getInstance().isNetworkOnline() && !ForegroundDetector.isForeground()) {
                synchronized (sync) {
                    // Builds a socket whenever none exists, so after disconnect releases the
                    // client, the next tick opens a new one.
                    if (!webSocketWrapper.isInitClient()) {
                        webSocketWrapper.clientInit();
                    }

                    if (isConnected || status != -1) {
                        // The checks run in order: connecting schedules a pong; connected for over
                        // 3 s goes back to idle; any state older than 15 s reconnects; idle with
                        // overdue pongs reconnects after 10 s of silence, or else makes sure the
                        // fast loop is running.
                        if (status == status_connecting) {
                            cmd = 3;
                        } else if (status == status_connected && now - timeStatus > 3000) {
                            status = -1;
                            timeStatus = -1;
                        } else if (timeStatus > -1 && now - timeStatus > 15000) {
                            cmd = 1;
                        } else if (Config.getInstance().NextPong(Config.getInstance().GetDelayMsecAfterPong(), App.applicationContext, Config.getInstance().GetAuthData().login) < pongDedline && status == -1) {
                            if (now - lastMessageTime > 10 * 1000) {
                                cmd = 1;
                            } else if (connectorDelay != 1000) {
                                runConnector = true;
                            }
                        }
                    } else {
                        // On the first tick with no state, the instance enters connecting and
                        // starts the loop, so the next tick can send a pong.
                        status = status_connecting;
                        timeStatus = now;
                        runConnector = true;
                    }

                    // A loop must always be running while online in the background.
                    if (connectorDelay == 0) runConnector = true;
                }
            } else {
                cmd = 2;
            }

            // A command passed in by the caller skips the log line and replaces cmd; for example,
            // init(1) forces a reconnect.
            if (begin_cmd > 0) {
                cmd = begin_cmd;
            } else {
                EventCounter.Add(String.format("PushListener - p_init - %s", getCmdDescr(cmd)));
            }

            // reconnect and sendPong always keep the connector running
            switch (cmd) {
                case 1:
                    webSocketWrapper.eventOnClosed();
                    runConnector = true;
                    break;
                case 2:
                    disconnect();
                    stopConnector();
                    break;
                case 3:
                    // Status moves to check only when a pong was actually queued, and the 15 s
                    // limit counts from here.
                    if (sendPongToWebSocket()) {
                        status = status_check;
                        timeStatus = System.currentTimeMillis();
                    }
                    runConnector = true;
                    break;
            }

            // Replaces any other running delay with the 1 s poll, including the long delay set
            // after a confirmed connection.
            if (runConnector && connectorDelay != 1000) startConnector(1000);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * The stale-instance check reads the instanceHash of whichever listener class the build flag
     * selects.
     */
    private String getInstanceHash() {
        if (BuildVars.USE_NEW_WEBSOCKET) {
            return PushListner.instanceHash;
        }
        return PushListnerApi19.instanceHash;
    }

    /**
     * Returns true when this instance was released or is no longer the current one; in the second
     * case it also releases the instance, so later calls stop at the flag.
     */
    private boolean confirmRelease() {
        boolean result;
        synchronized (sync) {
            result = released;
        }
        if (!result) result = !hash.equals(getInstanceHash());
        if (result) release();
        return result;
    }


    /**
     * The flag is set first, under the lock, so callbacks that arrive during teardown stop at
     * confirmRelease.
     */
    void release() {
        try {
            synchronized (sync) {
                released = true;
            }
            stopConnector();
            disconnect();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }


    /**
     * Resets the handshake state, cancels the socket only when it was open, and drops the socket
     * references so that clientInit builds new ones.
     */
    void disconnect() {
        status = -1;
        timeStatus = -1;

        try {
            synchronized (sync) {
                if (!webSocketWrapper.isInitClient()) return;

                if (isConnected) {
                    webSocketWrapper.clientCancel();
                    isConnected = false;
                }

                webSocketWrapper.clientRelease();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Returns true as soon as a pong is queued. The send happens 1 s later on the UI thread, after
     * the socket is rechecked under the lock, and a newer call cancels a pong still in the queue.
     * getPongRes recognises the reply, an ajaxResponse with callbackID pong.
     */
    private boolean sendPongToWebSocket() {
        EventCounter.Add("PushListener - sendPongToWebSocket");

        try {
            synchronized (sync) {
                if (!webSocketWrapper.isInitClient() || !isConnected) return false;
            }

            if (runnablePong != null) {
                AndroidUtilities.cancelRunOnUIThread(runnablePong);
            }

            AndroidUtilities.runOnUIThread(
                    runnablePong = () -> {
                        synchronized (sync) {
                            if (webSocketWrapper.isInitClient() && isConnected) {
                                webSocketWrapper.send(String.format("{\"action\":\"ajax\",\"data\":{\"url\":\"/tokenPong\",\"data\":\"{\\\"token\\\":\\\"%s\\\"}\",\"method\":\"POST\",\"callbackID\":\"%s\",\"channel\":\"main\"}}", pushNotif.GetToken(), "pong"));
                            }
                        }
                    },
                    1000);

            return true;
        } catch (Exception e) {
            EventCounter.Add("PushListener - sendPongToWebSocket - error - " + e.toString());
            FileLog.e(e);
        }

        return false;
    }

    void init() {
        init(0);
    }

    void init(int begin_cmd) {
        if (runnableInit != null) AndroidUtilities.cancelRunOnUIThread(runnableInit);
        AndroidUtilities.runOnUIThread(runnableInit = () -> p_init(begin_cmd), 1000);
    }

    /**
     * Returns a code for callers: 2 when offline or on error; 0 in the foreground, or when the
     * socket is open and idle or confirmed; 3 while a pong answer is awaited; 1 otherwise. For
     * example, background, online, socket open and status check gives 3.
     */
    int status() {
        try {
            synchronized (sync) {
                if (ForegroundDetector.isForeground()) {
                    if (!ConnectionsManager.getInstance().isNetworkOnline()) {
                        return 2;
                    } else {
                        return 0;
                    }
                }
                if (!ConnectionsManager.getInstance().isNetworkOnline()) {
                    return 2;
                } else {
                    if (webSocketWrapper.isInitClient() && isConnected) {
                        if (status <= -1 || status == status_connected) {
                            return 0;
                        }
                    }
                    if (status == status_check) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }

        return 2;
    }

    /**
     * True only for the server's answer to the pong request, where text.action is ajaxResponse and
     * text.callbackID is pong.
     */
    private boolean getPongRes(MyJSONObject obj) {
        boolean result = false;
        MyJSONObject text = obj.Get_obj("text");
        if (text != null && text.length() != 0) {
            String _action = text.Get_str("action");
            String _callbackID = text.Get_str("callbackID");
            if (!_action.isEmpty() && !_callbackID.isEmpty() && _action.equals("ajaxResponse") && _callbackID.equals("pong")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A freshly opened socket schedules a pong at once, so the handshake moves to check.
     */
    void eventOnOpen() {
        EventCounter.Add(String.format("PushListener - onOpen - %s", ConnectionsManager.getInstance().getNetworkType()));
        if (confirmRelease()) {
            return;
        }

        isConnected = true;
        if (sendPongToWebSocket()) {
            status = status_check;
            timeStatus = System.currentTimeMillis();
        }
        FileLog.e("Connected to websocket");
    }

    void eventOnClosing() {
        EventCounter.Add(String.format("PushListener - onClosing - %s", ConnectionsManager.getInstance().getNetworkType()));
    }

    /**
     * A real or synthesized close drops the socket and lets the listener refresh; the next p_init
     * tick reopens it.
     */
    void eventOnClosed(int code, String reason) {
        EventCounter.Add(String.format("PushListener - onClosed - %s", ConnectionsManager.getInstance().getNetworkType()));

        if (confirmRelease()) {
            return;
        }

        FileLog.e(String.format("Disconnected! Code: %s Reason: %s", code, reason));

        disconnect();
        if (externalListner != null) {
            externalListner.onUpdate();
        }
    }

    void eventOnFailure(String message) {
        // strip the native ssl handle from the message
        if (message != null && !message.isEmpty()) {
            // Removes up to 14 characters starting at ssl=. For example, ssl= at index 20 of a
            // 30-character message removes characters 20 to 29, and replace drops every occurrence
            // of that text.
            int begin = message.indexOf("ssl=");
            if (begin > -1) {
                String str = message.substring(begin, Math.min(begin + 14, message.length()));
                if (!str.isEmpty()) {
                    message = message.replace(str, "");
                }
            }
        }

        EventCounter.Add(String.format("PushListener - OnFailure - %s - %s", message, ConnectionsManager.getInstance().getNetworkType()));

        if (confirmRelease()) {
            return;
        }

        disconnect();

        if (externalListner != null) {
            externalListner.onUpdate();
        }
    }

    /**
     * Any incoming frame stops the service's delayed reconnect, even for a released instance.
     */
    void eventOnMessage(String text) {

        EventCounter.Add(String.format("PushListener - OnMessage - %s", ConnectionsManager.getInstance().getNetworkType()));
        PushService.reconnectStopTime = System.currentTimeMillis();
        PushService.StopDelayedReconnect();

        if (confirmRelease()) {
            return;
        }

        // Taken before handling, so the onMessageTime computed below measures this message's
        // handling time.
        lastMessageTime = System.currentTimeMillis();

        StructAuthData auth = Config.getInstance().GetAuthData();

        // Pushes are handled only in the background, online and authorised; in any other case the
        // socket is dropped.
        if (!ConnectionsManager.getInstance().isNetworkOnline() || ForegroundDetector.isForeground() || !Config.getInstance().IsAuthorized()) {
            disconnect();
            return;
        }

        MyJSONObject pushData = MyJSONObject.create(text);

        if (pushData == null || pushData.length() == 0) {
            return;
        }

        // The first parsed message after a handshake confirms the connection. Status is connected
        // while the listener's onUpdate runs, then returns to idle, the pong time is saved and the
        // loop restarts at 101 s plus the NextPong value, for example 101000 ms when NextPong
        // returns 0.
        if (status > -1) {
            FileLog.e("Connection success");
            status = status_connected;
            timeStatus = System.currentTimeMillis();
            if (externalListner != null) {
                externalListner.onUpdate();
            }
            status = -1;
            timeStatus = -1;
            Config.getInstance().SavePongRes(App.applicationContext, auth.login, System.currentTimeMillis());
            startConnector((int) (101 * 1000 + Config.getInstance().NextPong(Config.getInstance().GetDelayMsecAfterPong(), App.applicationContext, Config.getInstance().GetAuthData().login)));
        }

        // Pong replies end here and never reach the notification code.
        if (getPongRes(pushData)) {
            return;
        }

        String timeMSec = pushData.Get_str("time");

        // Frames without a time, or with an empty text object, are not treated as pushes.
        if (timeMSec.isEmpty()) return;

        notif.notifTag = " PUSH ";
        MyJSONObject r = pushData.Get_obj("text");

        if (r.length() == 0) return;

        String msgTag = pushData.Get_str("tag", "0");

        if (msgTag.isEmpty()) {
            msgTag = "0";
        }

        // Time and tag are copied into the inner object that notif.Main receives; an empty tag
        // becomes 0.
        r.Put("time", timeMSec);
        r.Put("tag", msgTag);

        String _action = r.Get_str("action");

        if (_action.equals("operatorStatusChangedInAnotherApp")) {
            // This local variable shadows the status field, which stays untouched.
            int status = r.Get_int("status", -100);
            if (status != 100) {
                FileLog.d("PushListnerCore :: operatorStatusChangedInAnotherApp :: " + String.format("status = %s", status));
                EventLogger.Companion.add(new ArrayList<String>(Arrays.asList("PushListnerCore", "operatorStatusChangedInAnotherApp", String.format("status = %s", status))));
                main.SaveOperStatus(status, "PushListnerCore");
                if (externalListner != null) {
                    externalListner.onUpdate();
                }
            }
        }

        // Every push is answered with a pong and puts the handshake back into check; ping actions
        // also notify the listener.
        if (sendPongToWebSocket()) {
            status = status_check;
            timeStatus = System.currentTimeMillis();
            if (_action.equals("ping")) {
                if (externalListner != null) {
                    externalListner.onUpdate();
                }
            }
        }

        // Notification errors are logged, so the timing below is still recorded.
        try {
            notif.Main(r);
        } catch (Exception e) {
            FileLog.e(e);
        }

        onMessageTime = System.currentTimeMillis() - lastMessageTime;
        lastMessageTime = System.currentTimeMillis();
    }
}
