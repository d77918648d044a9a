package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.ConnectionsManager;
import com.garbenia.onlinechat.core.db.ChatImagesDB;
import com.garbenia.onlinechat.core.listner.PushListnerWrapper;
import com.garbenia.onlinechat.core.face.chat.ChatImageViewer;
import com.garbenia.onlinechat.core.face.chat.TypingOperator;
import com.garbenia.onlinechat.core.notif.DialogStatus;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewDialog;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewMessage;
import com.garbenia.onlinechat.core.service.PushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for the tests: one chat server stand-in per test JVM, the app pointed at it,
 * and the steps a user takes (log in through Auth) with the main looper run while waiting.
 */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /**
     * A fresh start for each test: the app's singletons from an earlier test (Robolectric keeps
     * static state between tests, while it gives each test a new Application) are dropped, and the
     * stand-in restarts from its seed.
     */
    public static synchronized StubServer server() throws Exception {
        for (Class<?> c : new Class<?>[]{Config.class, NotifCreator.class, ConnectionsManager.class, ChatImageViewer.class,
                ChatImagesDB.class, EventCounter.class, Avatar.class, Main.class, TypingOperator.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        for (Class<?> c : new Class<?>[]{PushService.class, RepeatNotificationsNewMessage.class, RepeatNotificationsNewDialog.class}) {
            Field f = c.getDeclaredField("jobScheduler");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Robolectric leaves the screens of an earlier test resumed; a new process shows none of them
        // (a Main left visible keeps the push service paused as in the foreground).
        for (Class<?> c : new Class<?>[]{Main.class, Settings.class, VisitPages.class, ImageViewer.class})
            ReflectionHelpers.setStaticField(c, "activityVisible", false);
        // The push listener of an earlier test still holds its socket and timers, and the foreground
        // poll of an earlier Main goes on polling (this test's server too, from its own time).
        PushListnerWrapper.Stop();
        G.in.Stop();
        // App registers its receivers once per process (static guards), so the new Application
        // gets them here as a process start would.
        App app = (App) RuntimeEnvironment.getApplication();
        if (shadowOf(app).getReceiversForIntent(new Intent("com.garbenia.onlinechat.NOTIF_MESS_CLEAR")).isEmpty()) {
            for (String name : new String[]{"networkChangeReceiver", "notifBroadcastReceiver"}) {
                Field f = App.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            app.onCreate();
        }
        // DialogStatus keeps the preferences of the first Application it met.
        Object dialogStatus = ReflectionHelpers.getStaticField(DialogStatus.class, "instance");
        ReflectionHelpers.setField(dialogStatus, "dialogStatusPref", app.getSharedPreferences("dialog_status", 0));
        G.uiCollection.Release();
        Config.FillSettings();
        Main.operAuth = null;
        Main.openClientByUsername = "";
        App.login = "";
        if (server != null) server.stop();
        server = StubServer.start(0);
        System.setProperty("onlinechat.domain", server.baseUrl());
        System.setProperty("onlinechat.wssDomain", server.wsUrl());
        return server;
    }

    /** Runs the main looper until cond holds, 10 s at most; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /**
     * Like waitFor, but the main looper's clock moves on too (100 ms a step, 30 s at most), so
     * delayed posts run.
     */
    public static boolean runUntil(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /** Types the login and password into Auth and presses the button. */
    public static Auth submit(String login, String password) {
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        ((EditText) auth.findViewById(R.id.edLogin)).setText(login);
        ((EditText) auth.findViewById(R.id.edPass)).setText(password);
        auth.findViewById(R.id.btnAuth).performClick();
        return auth;
    }

    /** Logs in through Auth as a user would and returns the Main intent Auth started. */
    public static Intent login(String login, String password) throws InterruptedException {
        Auth auth = submit(login, password);
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        return main;
    }
}
