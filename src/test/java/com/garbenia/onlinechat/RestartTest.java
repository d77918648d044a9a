/*
 * Checks that a logged-in operator's push connection comes back after each kind of process
 * restart, and that none does after logout. Each test logs in against the stub server, then runs
 * one or more entries of triggers through fire, which clears the job scheduler and the queues of
 * started and stopped services first. Afterwards the test reads the pending job with id 2, runs it
 * by hand through runStartJob, and feeds the returned intent to a PushService controller. Where a
 * test needs a live socket, it counts the stub server's sockets for the login.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.service.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;

import stubserver.StubServer;

/** Restarts: what brings the push service back (App, receivers, jobs) while authorized. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    /**
     * Shared stub backend: it records each request and counts the push sockets open per login.
     */
    StubServer server;
    Application app;
    JobScheduler js;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's scheduler keeps jobs as pending and runs none of them, so each test reads
        // and runs them itself.
        js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The restarts a process sees; each ends in PushService.Start. */
    private final Runnable[] triggers = {
            () -> ((App) app).onCreate(),
            () -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)),
            () -> app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)),
            () -> app.sendBroadcast(new Intent(app, AlarmReceiver.class)),
            () -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)),
            () -> Robolectric.buildService(PushService.class).create().destroy(),
    };

    /** Runs the trigger from a clean slate and lets PushService run its commands (5 s each). */
    private void fire(Runnable trigger) {
        // Without this clearing, a job or service start left over from an earlier trigger could
        // make a trigger look as if it had scheduled the start.
        js.cancelAll();
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(app).getNextStoppedService() != null) ;
        trigger.run();
        // Eleven seconds is longer than two 5 s commands, so any delayed step the trigger posts
        // has run before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /** Runs the job that PushService.Start scheduled; returns the service start it asks for. */
    private Intent runStartJob() {
        // Job id 2 is the one that JobStartPushService serves, as the loop in
        // everyRestartSchedulesTheStartWhileAuthorized checks.
        assertNotNull(js.getPendingJob(2));
        // The job's work runs directly with null parameters, and no scheduler is involved; it must
        // leave a service start in the queue, or the next line fails on null.
        Robolectric.buildService(JobStartPushService.class).create().get().onStartJob(null);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), svc.getComponent().getClassName());
        return svc;
    }

    @Test
    public void processStartReconnectsThePushSocket() throws Exception {
        Host.login("anna", "anna-2024");
        // Element 1 of the auth data's tag times is the value that the socket listen request must
        // send back as its time.
        String pushTime = Config.getInstance().GetTagTime(Config.getInstance().GetAuthData())[1];
        fire(triggers[0]);
        // Start id 1 is the first command to this service instance; the network test reuses the
        // same controller with ids 2 and 3.
        Robolectric.buildService(PushService.class, runStartJob()).create().startCommand(0, 1);
        assertTrue(Host.runUntil(() -> server.sockets("anna") == 1));
        StubServer.Request ws = server.lastRequest("WS_cometListen");
        // The push client id sent on the socket is built from the login, here "gcm_" followed by
        // anna.
        assertEquals("gcm_anna", ws.params.getString("cid"));
        assertEquals(pushTime, ws.params.getString("time"));
    }

    @Test
    public void everyRestartSchedulesTheStartWhileAuthorized() throws Exception {
        Host.login("anna", "anna-2024");
        for (Runnable trigger : triggers) {
            fire(trigger);
            assertEquals(JobStartPushService.class.getName(), js.getPendingJob(2).getService().getClassName());
        }
        // Running the start job after the last trigger shows that the job left by any trigger
        // still asks for PushService.
        runStartJob();
    }

    @Test
    public void nothingStartsAfterLogout() throws Exception {
        Host.login("anna", "anna-2024");
        // Setting this per-user preference to true is the logged-out state that every trigger must
        // respect.
        Config.getInstance().SavePrefAuth("anna", "main_logout", true);
        for (Runnable trigger : triggers) {
            fire(trigger);
            assertNull(js.getPendingJob(2));
            assertNull(shadowOf(app).getNextStartedService());
        }
        fire(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // After logout, a boot broadcast does more than skip the start: it asks for PushService to
        // be stopped.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Even a start job that runs anyway, for example one scheduled before logout, must not
        // start the service.
        Robolectric.buildService(JobStartPushService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void networkLossShowsOfflineAndItsReturnReconnects() throws Exception {
        Host.login("anna", "anna-2024");
        // The status category must be on, and FillSettings must reload it, for the connection
        // state to appear in notification 3.
        app.getSharedPreferences("settings", 0).edit().putBoolean("set_categ_show_status", true).commit();
        Config.FillSettings();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager cm = shadowOf(connectivity);
        // The current network info is kept so that it can be restored after the loss is simulated
        // with null.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        fire(triggers[0]);
        ServiceController<PushService> sc = Robolectric.buildService(PushService.class, runStartJob()).create().startCommand(0, 1);
        assertTrue(Host.runUntil(() -> server.sockets("anna") == 1));

        cm.setActiveNetworkInfo(null);
        fire(triggers[4]);
        // The new command goes to the same service instance, so it must close its open socket
        // rather than start another one.
        sc.withIntent(runStartJob()).startCommand(0, 2);
        assertTrue(Host.runUntil(() -> server.sockets("anna") == 0
                && app.getString(R.string.otklyuchen).equals(shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TEXT))));

        cm.setActiveNetworkInfo(online);
        fire(triggers[4]);
        sc.withIntent(runStartJob()).startCommand(0, 3);
        assertTrue(Host.runUntil(() -> server.sockets("anna") == 1
                && app.getString(R.string.podklyuchen).equals(shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TEXT))));
    }
}
