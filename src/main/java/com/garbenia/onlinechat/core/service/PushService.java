/*
 * Android service that keeps the push listener running and, when enabled, shows a foreground
 * status notification. Static Start, Stop and SetOperStatus post a Command to the UI thread,
 * replacing any command still pending. Command then schedules a job or starts the service, stops
 * it, or starts it with a status extra. onStartCommand routes those extras to init or to the
 * status API call. init starts, reconnects or pauses the listener according to foreground state,
 * then refreshes the notification; the listener's onUpdate reruns init one second later.
 */
package com.garbenia.onlinechat.core.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.AppStartReceiver;
import com.garbenia.onlinechat.EventCounter;
import com.garbenia.onlinechat.JobStartPushService;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.MessagesSender;
import com.garbenia.onlinechat.core.face.ForegroundDetector;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.listner.PushListnerWrapper;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewDialog;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewMessage;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.main.DumpMain;

public class PushService extends Service {
    /**
     * Millisecond timestamp read by StartDelayedReconnect, which ignores calls for 10,000 ms after
     * it: if it is set at t, a call at t+4000 returns without scheduling.
     */
    public static long reconnectStopTime;

    /**
     * Guards serviceCommand so that cancelling and posting a pending Command cannot interleave
     * across threads.
     */
    private static final Object syncCommand = new Object();
    /**
     * Guards delayedReconnectRunnable, both while scheduling it and inside the runnable's own
     * check.
     */
    private static final Object syncReconnect = new Object();

    private static Command serviceCommand;
    private static JobScheduler jobScheduler = null;

    private Runnable initRunnable = null;
    /**
     * Each onUpdate cancels any init still waiting and posts a new one 1000 ms out, so a burst of
     * updates within a second yields a single init.
     */
    private final Listener listener = () -> {
        if (initRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
            initRunnable = null;
        }
        AndroidUtilities.runOnUIThread(initRunnable = this::init, 1000L);
    };

    private static void Command(int cmd, int status) {
        // Status changes run after 100 ms, start and stop after 5000 ms. Because a new post
        // cancels the pending one, Start followed by Stop within 5 s runs only the stop.
        long delay = cmd == Command.set_status ? 100L : 5000L;
        synchronized (syncCommand) {
            try {
                if (serviceCommand != null) {
                    AndroidUtilities.cancelRunOnUIThread(serviceCommand);
                    serviceCommand = null;
                }
                AndroidUtilities.runOnUIThread(serviceCommand = new Command(cmd, status), delay);
            } catch (Exception ee) {
                FileLog.e(ee);
            }
        }
    }

    private static JobScheduler getJobScheduler() {
        // Fetched once from the application context and cached in the static field.
        if (jobScheduler == null)
            jobScheduler = (JobScheduler) App.applicationContext.getSystemService(JOB_SCHEDULER_SERVICE);
        return jobScheduler;
    }

    public static void Start() {
        Start(true);
    }

    public static void Start(boolean onIfGoogleServices) {
        // Repeat notifications are checked before the early return, so they run even when no
        // command is posted.
        RepeatNotificationsNewMessage.Companion.showNotificationIfNeed();
        RepeatNotificationsNewDialog.Companion.showNotificationIfNeed();

        // When the flag is true and this Config check holds, no start command is posted.
        if (onIfGoogleServices && Config.IsGooglServiceOnly()) return;

        Command(Command.start, -1);
    }

    private static Runnable delayedReconnectRunnable;

    public static void StartDelayedReconnect() {
        // Skips scheduling within 10 s of reconnectStopTime. Otherwise an earlier pending
        // reconnect is cancelled first, so at most one is queued.
        if (System.currentTimeMillis() - reconnectStopTime < 10_000) return;

        StopDelayedReconnect();

        synchronized (syncReconnect) {
            // Runs after 5000 ms and starts the service with externalCmd 1, which onStartCommand
            // turns into init(1), a listener reconnect when in background. The field is then
            // cleared, so StopDelayedReconnect has nothing left to cancel.
            delayedReconnectRunnable = () -> {
                synchronized (syncReconnect) {
                    if (delayedReconnectRunnable != null) {
                        Intent intent = new Intent(App.applicationContext, PushService.class);
                        intent.putExtra("externalCmd", 1);
                        try {
                            // If the system refuses the start, the exception is ignored and this
                            // reconnect is dropped.
                            App.applicationContext.startService(intent);
                        } catch (Exception ee) { // ignore
                        }
                    }
                    delayedReconnectRunnable = null;
                }
            };

            try {
                AndroidUtilities.runOnUIThread(delayedReconnectRunnable, 5000L);
            } catch (Exception ee) { // ignore
            }
        }
    }

    public static void StopDelayedReconnect() {
        synchronized (syncReconnect) {
            if (delayedReconnectRunnable != null) {
                try {
                    AndroidUtilities.cancelRunOnUIThread(delayedReconnectRunnable);
                } catch (Exception ee) { // ignore
                }
                delayedReconnectRunnable = null;
            }
        }
    }

    public static void SetOperStatus(int status) {
        Command(Command.set_status, status);
    }

    public static void Stop() {
        Command(Command.stop, -1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // externalCmd takes precedence over setOperStatus. -2 marks an absent status, so any value
        // from -1 up is applied. Every path returns START_STICKY, so the system may recreate the
        // service after killing it.
        if (intent != null) {
            int externalCmd = intent.getIntExtra("externalCmd", 0);
            if (externalCmd > 0) {
                init(externalCmd);
                return START_STICKY;
            }

            int operStatus = intent.getIntExtra("setOperStatus", -2);
            if (operStatus > -2) {
                setOperStatus(operStatus);
                return START_STICKY;
            }
        }

        this.init();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        FileLog.d("PushService - onDestroy");

        EventCounter.Save();

        // When authorized, a broadcast goes to AppStartReceiver; otherwise the listener is stopped
        // and the foreground notification removed.
        if (Config.getInstance().IsAuthorized()) {
            Intent intent = new Intent(App.applicationContext, AppStartReceiver.class);
            sendBroadcast(intent);
        } else {
            PushListnerWrapper.Stop();
            stopForeground(true);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Trim memory
        EventCounter.Save();
        if (Main.Instance != null) Main.Instance.Trim();
    }

    /**
     * Only result code 1 counts as success. The remembered notification status is then reset so
     * showStatusNotif redraws, the status is saved, and init refreshes the listener and
     * notification; other codes change nothing.
     */
    private void setOperStatus(int status) {
        API.SetOperatorStatus(status, (code, descr, data) -> {
            if (code == 1) {
                NotifCreator.getInstance().ResetLastNotifStatus();
                new DumpMain().SaveOperStatus(status, "PushService");
                init();
            }
        });
    }

    private void init() {
        init(0);
    }

    /**
     * cmd above 0 comes from externalCmd and makes the background path reconnect; 0 means a plain
     * start.
     */
    private void init(final int cmd) {
        // Background mode
        if (ForegroundDetector.isBackground()) {
            if (cmd > 0) PushListnerWrapper.Reconnect(this.listener);
            else PushListnerWrapper.Start(this.listener);
        } else {
            // In foreground the listener is started only if not yet initialized, and is paused in
            // either case.
            if (!PushListnerWrapper.IsInit()) {
                PushListnerWrapper.Start(this.listener);
            }
            // Foreground pause mode
            PushListnerWrapper.Pause();
        }

        // Without the status notification setting, the remembered status is reset so that enabling
        // it later shows a fresh one, and the service leaves foreground.
        if (Config.IsShowStatusNotification())
            showStatusNotif();
        else {
            NotifCreator.getInstance().ResetLastNotifStatus();
            stopForeground(true);
        }
    }

    /**
     * Posts the foreground notification only when NotifCreator reports a listener status different
     * from the one shown; errors from startForeground are logged and swallowed.
     */
    private void showStatusNotif() {
        int st = PushListnerWrapper.Status();

        if (!NotifCreator.getInstance().IsUpdateNotifStatus(st))
            return;

        FileLog.d("showStatusNotif - 1");

        try {
            FileLog.d("statusDebug - showStatusNotif - 11");
            FileLog.d("statusDebug - showStatusNotif - 22 - " + NotifCreator.getInstance().GetNotifStatus(st));
            startForeground(NotifCreator.id_status, NotifCreator.getInstance().GetNotifStatus(st));

            NotifCreator.getInstance().UpdateNotifBadge();
        } catch (Exception e) {
            FileLog.e(e);
            FileLog.d("statusDebug - showStatusNotif - error - " + e.toString());
        }
    }

    public interface Listener {
        void onUpdate();
    }

    /**
     * Deferred action run on the UI thread: command selects start, stop or set_status, and status
     * carries the operator status for set_status.
     */
    private static class Command implements Runnable {
        private static final int start = 0;
        private static final int stop = 1;
        private static final int set_status = 2;
        private int command;
        private int status;

        private Command(int cmd, int operStatus) {
            command = cmd;
            status = operStatus;
        }

        @Override
        public void run() {
            switch (command) {
                case start: {
                    // Unauthorized users get a Stop instead, which posts a stop command 5 s later.
                    if (Config.getInstance().IsAuthorized()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            jobScheduler = getJobScheduler();
                            // Job id 2 is cancelled before scheduling, so at most one start job is
                            // pending; it runs between 2 and 7 seconds from now. Older API levels
                            // start the service directly.
                            jobScheduler.cancel(2);

                            ComponentName jobName = new ComponentName(App.applicationContext, JobStartPushService.class);
                            JobInfo job;
                            JobInfo.Builder builder = new JobInfo.Builder(2, jobName);

                            builder.setMinimumLatency(2000L);
                            builder.setOverrideDeadline(7000L);

                            job = builder.build();
                            jobScheduler.schedule(job);
                        } else {
                            App.applicationContext.startService(new Intent(App.applicationContext, PushService.class));
                        }
                        MessagesSender.Start();
                    } else PushService.Stop();
                    break;
                }
                case stop: {
                    App.applicationContext.stopService(new Intent(App.applicationContext, PushService.class));
                    break;
                }
                case set_status: {
                    if (Config.getInstance().IsAuthorized()) {
                        // Passes the status through the setOperStatus extra that onStartCommand
                        // handles.
                        Intent intent = new Intent(App.applicationContext, PushService.class);
                        intent.putExtra("setOperStatus", status);
                        App.applicationContext.startService(intent);
                    } else PushService.Stop();
                    break;
                }
            }
        }
    }
}
