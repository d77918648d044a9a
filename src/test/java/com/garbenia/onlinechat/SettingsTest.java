/*
 * Covers the settings screen opened from Main: the repeat intervals for new-message and new-dialog
 * notifications, the back button's result, the feedback chat, and the reports that go to the
 * server with the device token. setUp logs in and builds Main. openSettings opens the menu entry
 * and builds the Settings activity from the intent Main started. choose changes a list preference
 * the way a user's pick would. Scheduling effects are checked only after the Settings activity has
 * been paused and stopped, and the server side through the last recorded saveToken request.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.query.API;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** Settings, the feedback chat and the reports that go with the token. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    StubServer server;
    Main main;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // Host.login returns the intent used to start Main as the logged-in operator.
        main = Robolectric.buildActivity(Main.class, Host.login("anna", "anna-2024")).setup().get();
    }

    ActivityController<Settings> openSettings() {
        // Menu item id 5 is the entry that must start Settings; the next lines fail if it starts
        // anything else.
        main.onOptionsItemSelected(new RoboMenuItem(5));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, intent).setup();
    }

    /**
     * Like a real ListPreference, the value is stored only when the change listener returns true,
     * so a rejected value leaves the old one in place.
     */
    static void choose(Settings settings, String key, String value) {
        ListPreference pref = (ListPreference) settings.findPreference(key);
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) pref.setValue(value);
    }

    @Test
    public void repeatIntervalIsScheduledAndSentWithTheToken() throws Exception {
        ActivityController<Settings> controller = openSettings();
        Settings settings = controller.get();
        Preference repeat = settings.findPreference("key_new_messages_notification_repeat");
        CharSequence before = repeat.getSummary();
        choose(settings, "key_new_messages_notification_repeat", "5");
        // The summary must change as soon as the value is picked, before the screen closes.
        assertNotEquals(before, repeat.getSummary());
        assertEquals(Config.getInstance().getNotificationRepeateDescr("5"), repeat.getSummary());

        // The jobs are checked only after pause and stop, which is where the screen is expected to
        // apply the chosen intervals.
        controller.pause().stop();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(3);
        assertNotNull(job);
        // The value "5" is a number of minutes: 5 × 60000 gives a minimum latency of 300000 ms.
        assertEquals(5 * 60000L, job.getMinLatencyMillis());

        // saveToken goes out asynchronously, so the test waits until the stub has recorded it
        // before reading its params.
        assertTrue(Host.waitFor(() -> server.lastRequest("saveToken") != null));
        JSONObject params = server.lastRequest("saveToken").params.getJSONObject("params");
        assertEquals("5", params.getString("notifNewMessageRepeat"));
        assertEquals("anna", server.lastRequest("saveToken").params.getString("login"));
    }

    @Test
    public void repeatOffStopsTheJobAndKeepsTheOther() throws Exception {
        ActivityController<Settings> controller = openSettings();
        // Job 3 belongs to the new-message repeat and job 4 to the new-dialog repeat, so both must
        // be pending after both are set.
        choose(controller.get(), "key_new_messages_notification_repeat", "5");
        choose(controller.get(), "key_new_dialog_notification_repeat", "10");
        controller.pause().stop();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(3));
        assertNotNull(scheduler.getPendingJob(4));

        controller = openSettings();
        // Choosing "0" for new messages must cancel job 3 and leave job 4 alone.
        choose(controller.get(), "key_new_messages_notification_repeat", "0");
        controller.pause().stop();
        assertEquals(null, scheduler.getPendingJob(3));
        assertNotNull(scheduler.getPendingJob(4));
    }

    @Test
    public void backHandsTheResultToTheCaller() {
        Settings settings = openSettings().get();
        settings.getSupportActionBar().getCustomView().findViewById(R.id.btnBack).performClick();
        // finish hands the caller the result set by then, before onStop.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result intent carries id_notif = -1; the default 0 passed here would show up if the
        // extra were missing.
        assertEquals(-1, shadowOf(settings).getResultIntent().getIntExtra("id_notif", 0));
    }

    @Test
    public void feedbackOpensTheChatWithTheOperatorsLogin() {
        Settings settings = openSettings().get();
        Preference feedback = settings.findPreference("key_report_feedback");
        // The click listener is called directly, as a tap on this preference would call it.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OnlineChatActivity.class.getName(), intent.getComponent().getClassName());
        OnlineChatActivity chat = Robolectric.buildActivity(OnlineChatActivity.class, intent).setup().get();
        // The first line of the chat view is the login of the feedback operator, here
        // anna_android.
        assertEquals("anna_android", chat.getChatView().getText().toString().split("\n")[0]);
    }

    @Test
    public void reportsTravelInTheTokenParameters() throws Exception {
        // An event counted and an operator status sent beforehand must both show up in the params
        // of the next token save.
        EventCounter.Add("test event");
        API.SetOperatorStatus(2);
        assertTrue(API.SaveToken("device-token"));
        JSONObject params = server.lastRequest("saveToken").params.getJSONObject("params");
        assertTrue(params.getJSONObject("eventCounter").toString().contains("test event"));
        assertTrue(params.getJSONArray("eventsLog").toString().contains("SetOperatorStatus"));
        // The app keeps its own push socket: the server is to ping it, not to rely on Google's push.
        assertEquals(1, params.getInt("ping"));
        assertEquals(0, params.getInt("googlServiceOnly"));
        // Past the limit the oldest events go and the newest 100 stay, in order.
        for (int i = 1; i <= 111; i++) {
            EventLogger.Companion.add(new ArrayList<>(Arrays.asList("test", "e" + i)));
            JSONArray log = EventLogger.Companion.report();
            // From i = 110 on, the log is over its limit; for example at i = 111 the entry 100th
            // from the end must be e12.
            if (i >= 110) assertTrue(log.getString(log.length() - 100).endsWith(" :: e" + (i - 99)));
        }
    }
}
