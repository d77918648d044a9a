/*
 * Drives the app's background push path under Robolectric against the test server that Host
 * restarts for each test: an operator logs in, Main goes to the background, and PushService with
 * its websocket listener delivers pushes that turn into notifications. setUp fetches the
 * notification manager, its shadow and the job scheduler, which every test reads. background()
 * leads up to an open socket, while deliverLastPush hands a push straight to NotifDump with no
 * socket at all. The helpers read notification extras by id and filter the server's recorded
 * requests by method. The ids checked are 0 for messages and new dialogs, 1 after a target push, 2
 * after a no-answer push, and 3 for the status.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.garbenia.onlinechat.Host.runUntil;
import static android.app.Notification.EXTRA_INFO_TEXT;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TEXT_LINES;
import static android.app.Notification.EXTRA_TITLE;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garbenia.onlinechat.core.BuildVars;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.listner.PushListnerApi19;
import com.garbenia.onlinechat.core.notif.NotifDump;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.RepeatNotificationNewDialogJobService;
import com.garbenia.onlinechat.core.notif.RepeatNotificationNewMessageJobService;
import com.garbenia.onlinechat.core.service.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Pushes in the background: PushService, the websocket listeners, NotifDump, the notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set again in setUp for every test, so nothing from an earlier test's managers carries over.
     */
    StubServer server;
    Application app;
    NotificationManager mgr;
    ShadowNotificationManager nm;
    JobScheduler js;

    /**
     * Host.server must come first: it drops the app's singletons from an earlier test and restarts
     * the server, so each test begins logged out.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm = shadowOf(mgr);
        js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Logs in, Main to the background, runs PushService's start job and the service until its socket
     * is open. Status notification on: Robolectric's stopForeground(true) would cancel notification 0.
     */
    private ServiceController<PushService> background() throws Exception {
        // Main is built with the intent Auth started and then paused and stopped, which is what
        // leads to job 2 being scheduled.
        Intent main = Host.login("anna", "anna-2024");
        setting("set_categ_show_status", true);
        Robolectric.buildActivity(Main.class, main).setup().pause().stop();
        assertTrue(runUntil(() -> js.getPendingJob(2) != null));
        // The start job is run by hand with null parameters; what it starts is read back from the
        // application's started services.
        Robolectric.buildService(JobStartPushService.class).create().get().onStartJob(null);
        // The recorded intent builds the controller, so the service receives exactly the extras
        // the job sent.
        ServiceController<PushService> sc = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService());
        sc.create().startCommand(0, 1);
        // Ready only when anna has exactly one open socket and a tokenPong request has reached the
        // server.
        assertTrue(runUntil(() -> server.sockets("anna") == 1 && server.lastRequest("tokenPong") != null));
        return sc;
    }

    /**
     * A Boolean is stored as a boolean and any other value as its string, so 5 becomes "5";
     * FillSettings makes Config read the new value at once.
     */
    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("settings", 0).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, "" + value)).commit();
        Config.FillSettings();
    }

    /** The stand-in's last push to NotifDump, as the listener hands it. */
    private void deliverLastPush() throws Exception {
        // The newest push for anna: its text field holds the JSON body, and time and tag are
        // copied alongside it.
        List<JSONObject> pushes = server.state().pushes("anna");
        JSONObject p = pushes.get(pushes.size() - 1);
        new NotifDump().Main(MyJSONObject.create(p.getJSONObject("text").toString()).Put("time", p.getString("time")).Put("tag", p.getString("tag")));
        // 1.1 s of looper time lets NotifDump's delayed posts run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Yields the string "null" when the notification or extra is missing, so comparisons simply
     * fail; arrays such as the text lines come out as Arrays.toString, e.g. [a, b].
     */
    private String extra(int id, String key) {
        Notification n = nm.getNotification(id);
        Object v = n == null ? null : n.extras.get(key);
        return v instanceof CharSequence[] ? Arrays.toString((CharSequence[]) v) : String.valueOf(v);
    }

    private String lines(int id) {
        return extra(id, EXTRA_TEXT_LINES);
    }

    private String str(int res) {
        return app.getString(res);
    }

    /**
     * Counts every websocket open recorded since the test's server started, so the first
     * connection makes it 1.
     */
    private long wsOpens() {
        return server.requests().stream().filter(r -> r.method.equals("WS_cometListen")).count();
    }

    /**
     * Plain HTTP polls in the order they arrived.
     */
    private List<StubServer.Request> polls() {
        return server.requests().stream().filter(r -> r.method.equals("cometListen")).collect(Collectors.toList());
    }

    @Test
    public void backgroundMessageIsNotifiedAndOpensItsDialog() throws Exception {
        background();
        server.addVisitorMessage("v_ivan", "Is the red one in stock?");
        // Ivan already had one unread message at login; with the two sent here, the info text
        // below reads 3.
        assertTrue(runUntil(() -> lines(0).contains("Ivan: Is the red one in stock?")));
        assertEquals(str(R.string.novyy_dialog), extra(0, EXTRA_TITLE));
        assertEquals("garden-shop.example | Ivan", extra(0, EXTRA_TEXT));
        server.addVisitorMessage("v_ivan", "Hello?");
        assertTrue(runUntil(() -> lines(0).contains("Ivan: Hello?")));
        assertEquals("3", extra(0, EXTRA_INFO_TEXT));

        // Sending the content intent starts Main with the open action, as a tap on the
        // notification would.
        nm.getNotification(0).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garbenia.onlinechat.NOTIF_MESS_OPEN", open.getAction());
        // The poll count is taken before Main starts, so index polls is the first poll Main makes.
        int polls = polls().size();
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        assertTrue(runUntil(() -> main.chat != null));
        assertEquals("v_ivan", Chat.curUser.username);
        assertNull(nm.getNotification(0));
        // Its poll goes on after the pushes handled in the background: none comes again.
        assertTrue(runUntil(() -> polls().size() > polls));
        // Push 1 is the second message here, the newest one, so the poll asks only for later
        // pushes.
        assertEquals(server.state().pushes("anna").get(1).getString("time"), polls().get(polls).params.getString("time"));
    }

    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "com.garbenia.onlinechat.core.BuildVars")
    public void olderWebsocketClientWorksToo() throws Exception {
        // This sandbox of its own loads BuildVars instrumented, so the flag can be switched.
        ReflectionHelpers.setStaticField(BuildVars.class, "USE_NEW_WEBSOCKET", false);
        // Same path as the other tests, but the flag set above selects the older listener.
        background();
        assertTrue(PushListnerApi19.isConnected());
        server.addVisitorMessage("v_petr", "Do you ship to Vilnius?");
        assertTrue(runUntil(() -> lines(0).contains("Do you ship to Vilnius?")));
    }

    @Test
    public void statusButtonsAndStatusFromAnotherApp() throws Exception {
        // background() turned the status notification on; it uses id 3.
        ServiceController<PushService> sc = background();
        assertTrue(runUntil(() -> str(R.string.podklyuchen).equals(extra(3, EXTRA_TEXT))));
        Notification st = nm.getNotification(3);
        assertEquals(str(R.string.mymenu_online), extra(3, EXTRA_TITLE));
        assertEquals(str(R.string.mymenu_invisible), st.actions[0].title.toString());
        // The action asks for the service; its intent is replayed into the same controller with
        // start id 2.
        st.actions[0].actionIntent.send();
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedService() != null));
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(runUntil(() -> str(R.string.mymenu_invisible).equals(extra(3, EXTRA_TITLE))));
        // -1 is the invisible status that the action stands for.
        assertEquals(-1, server.lastRequest("setOperatorStatus").params.getInt("status"));

        // Changed on the server side, the status reaches the app by push and becomes departed,
        // status 2, both in the notification and in the stored auth data.
        server.state().changeOperatorStatus("anna", 2);
        assertTrue(runUntil(() -> str(R.string.mymenu_departed).equals(extra(3, EXTRA_TITLE))));
        assertEquals(2, Config.getInstance().GetAuthData().operatorStatus);
    }

    @Test
    public void lostOrSilentConnectionReconnects() throws Exception {
        ServiceController<PushService> sc = background();
        // Dropping the socket must lead to a second websocket open with again one socket for anna.
        server.dropSockets("anna");
        assertTrue(runUntil(() -> wsOpens() == 2 && server.sockets("anna") == 1));
        server.addVisitorMessage("v_ivan", "Still there?");
        assertTrue(runUntil(() -> lines(0).contains("Still there?")));

        // No frame for 10 s and the last pong answer long ago: the next check reconnects.
        assertTrue(runUntil(() -> Config.getInstance().NextPong(0, app, "anna") > -1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Saves 0 as the last pong result, which the check below treats as an answer from long
        // ago.
        Config.getInstance().SavePongRes(app, "anna", 0);
        // Real time, not looper time, must pass the 10 s without a frame, hence the 10.5 s sleep.
        Thread.sleep(10500);
        // A new start command runs the connection check, which now opens a third socket.
        sc.startCommand(0, 3);
        assertTrue(runUntil(() -> wsOpens() == 3 && server.sockets("anna") == 1));
        // It goes on after the last push handled.
        assertEquals(server.state().pushes("anna").get(0).getString("tag"), server.lastRequest("WS_cometListen").params.getString("tag"));
    }

    @Test
    public void notificationsGroupDialogsAndFollowPushesAndActions() throws Exception {
        Host.login("anna", "anna-2024");
        // Repeat every 5 minutes, so the job below expects a minimum latency of 5 * 60 * 1000 =
        // 300000 ms.
        setting("key_new_messages_notification_repeat", 5);
        server.addVisitorMessage("v_ivan", "One");
        deliverLastPush();
        assertEquals(str(R.string.novyy_dialog), extra(0, EXTRA_TITLE));
        // Unread messages repeat from their job, with the message sound, not the new dialog's.
        assertEquals(5 * 60 * 1000, js.getPendingJob(3).getMinLatencyMillis());
        Notification first = nm.getNotification(0);
        // Both repeat jobs do their work at once and hold no job open.
        assertFalse(Robolectric.buildService(RepeatNotificationNewMessageJobService.class).create().get().onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(first.getChannelId().equals(nm.getNotification(0).getChannelId()));
        assertFalse(Robolectric.buildService(RepeatNotificationNewDialogJobService.class).create().get().onStartJob(null));

        server.addVisitorMessage("v_petr", "Two");
        deliverLastPush();
        // A second visitor with a new dialog makes the title count (2) and moves the text to
        // Petr's site.
        assertEquals(str(R.string.novyy_dialog) + "(2)", extra(0, EXTRA_TITLE));
        assertEquals("seed-market.example | Petr, Vilnius", extra(0, EXTRA_TEXT));

        // Swiped away: the clear action reaches NotifBroadcastReceiver, Main stays closed.
        Notification mess = nm.getNotification(0);
        assertTrue(shadowOf(mess.deleteIntent).isBroadcastIntent());
        // Cancelled first, as a swipe removes it, then the delete intent is sent as the system
        // would.
        mgr.cancel(0);
        mess.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        server.addVisitorMessage("v_ivan", "Three");
        deliverLastPush();
        // After the clear only the new message shows; One and Two are no longer among the lines.
        assertEquals("[Ivan | garden-shop.example, Ivan: Three]", lines(0));

        // With target notifications off a target push leaves id 1 empty; turned on again, the same
        // push posts it.
        setting("key_notif_get_target", false);
        server.state().setTarget("v_petr", "Opened the order form");
        deliverLastPush();
        assertNull(nm.getNotification(1));
        setting("key_notif_get_target", true);
        server.state().setTarget("v_petr", "Opened the order form");
        deliverLastPush();
        assertEquals(str(R.string.celevoy_klient), extra(1, EXTRA_TITLE));

        // The no-answer push marks Ivan in the UI collection and posts id 2 with his site and
        // name.
        server.state().noAnswer("v_ivan");
        deliverLastPush();
        assertTrue(G.uiCollection.GetUser("v_ivan").haveNoAnswer);
        assertEquals("garden-shop.example | Ivan", extra(2, EXTRA_TEXT));

        // readMessages for Ivan clears both his message and no-answer notifications and resets his
        // counter to -1.
        server.push("anna", new JSONObject().put("action", "readMessages").put("usernames", new JSONArray().put("v_ivan")));
        deliverLastPush();
        assertNull(nm.getNotification(0));
        assertNull(nm.getNotification(2));
        assertEquals(-1, G.uiCollection.GetUser("v_ivan").notif);
    }

    @Test
    public void soundGoesToTheChannelFoundByItsDescription() throws Exception {
        Host.login("anna", "anna-2024");
        // The new dialogs' channel is gone; another one names its id in the description.
        String id = NotifCreator.getInstance().ChannelNewDialog();
        // With its channel deleted, the new dialog channel can only be found through the other
        // channel's description.
        mgr.deleteNotificationChannel(id);
        NotificationChannel other = new NotificationChannel("dialogs", str(R.string.novyy_dialog), NotificationManager.IMPORTANCE_DEFAULT);
        other.setDescription(id);
        mgr.createNotificationChannel(other);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        NotifCreator.getInstance().ChannelNewDialogSetSound(sound);
        // The found channel is removed and ChannelNewDialog then names a channel that carries the
        // new sound, which is why dialogs is gone below.
        assertEquals(sound, mgr.getNotificationChannel(NotifCreator.getInstance().ChannelNewDialog()).getSound());
        assertNull(mgr.getNotificationChannel("dialogs"));
    }
}
