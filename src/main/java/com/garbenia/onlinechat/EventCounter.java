/*
 * Counts named events per day and persists the counts in the eventCounter preferences under
 * report, read once when the single instance is created. add updates counts under a lock, trims
 * the report to seven dates and, when the day changed or a minute passed since the last save,
 * schedules a write three seconds later on the UI thread, replacing any pending one.
 */
package com.garbenia.onlinechat;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventCounter {

    private volatile static EventCounter Instance = null;
    private Runnable saver = null;
    private long saveTime = 0;
    private final Object sync = new Object();

    private static EventCounter getInstance(){
        EventCounter localInstance = Instance;
        if (localInstance == null) {
            synchronized (Config.class) {
                localInstance = Instance;
                if(localInstance == null)
                    Instance = localInstance = new EventCounter();
            }
        }
        return localInstance;
    }

    private static boolean isInit(){
        EventCounter localInstance = Instance;
        if (localInstance == null) {
            synchronized (Config.class) {
                return false;
            }
        }
        return true;
    }

    private EventCounter() {
        report = read();
    }

    /**
     * Maps each pattern3 date to event keys, each holding a count object; Report returns this same
     * object, so callers see later changes.
     */
    private MyJSONObject report;

    private String getCurrentDate() {
        return new MySimpleDateFormat().Format(System.currentTimeMillis(), MySimpleDateFormat.pattern3);
    }

    /**
     * Parses each key as a pattern3 date and returns the earliest, or an empty string for an empty
     * report; getLastDate does the same for the latest.
     */
    private String getMinimalDate() {
        Iterator<String> keys = report.keys();
        MySimpleDateFormat dateFormat = new MySimpleDateFormat(MySimpleDateFormat.pattern3);
        String result = "";
        long min = Long.MAX_VALUE;
        while (keys.hasNext()) {
            String key = keys.next();
            long value = dateFormat.Parse(key);
            if(value < min) {
                min = value;
                result = key;
            }
        }
        return result;
    }

    private String getLastDate() {
        Iterator<String> keys = report.keys();
        MySimpleDateFormat dateFormat = new MySimpleDateFormat(MySimpleDateFormat.pattern3);
        String result = "";
        long max = Long.MIN_VALUE;
        while (keys.hasNext()) {
            String key = keys.next();
            long value = dateFormat.Parse(key);
            if(value > max) {
                max = value;
                result = key;
            }
        }
        return result;
    }

    private void add(String key) {
        synchronized (sync) {
            String dt = getCurrentDate();

            // Checked before today's entry is added, so on the first event of a new day the latest
            // stored date is still the previous one and a save follows.
            boolean save = needSave();

            MyJSONObject date = report.Get_obj(dt);
            MyJSONObject event = date.Get_obj(key);
            // Example: a first event under key open today gives {date: {open: {count: 1}}}; a
            // second one raises count to 2.
            event.Put("count", event.Get_int("count", 0) + 1);
            date.Put(key, event);
            report.Put(dt, date);

            // keys 13 characters long are dropped from the report
            Iterator<String> keys = report.keys();
            List<String> listKeysForDelete = new ArrayList<>();
            while (keys.hasNext()) {
                key = keys.next();
                if(key.length() == 13)
                    listKeysForDelete.add(key);
            }
            for(String k : listKeysForDelete)
                report.remove(k);

            // Each call adds at most one date, so removing the single earliest keeps the report at
            // seven dates or fewer.
            if(report.length() > 7)
                report.remove(getMinimalDate());

            if(save)
                startSaver();
        }
    }

    private boolean needSave() {
        boolean save = false;

        String cur = getCurrentDate();
        String last = getLastDate();
        if(!cur.equals(last))
            save = true;
        else {
            // Within the same day a save is requested only once 60 seconds have passed since
            // saveTime, which the saver sets when it runs.
            long now = System.currentTimeMillis();
            save = now - saveTime >= 60_000;
        }

        return save;
    }

    private void startSaver() {
        // Cancelling the pending saver first makes a burst of requests collapse into one write, 3
        // seconds after the last request.
        if(saver != null) {
            AndroidUtilities.cancelRunOnUIThread(saver);
            saver = null;
        }

        saver = () -> {
            saveTime = System.currentTimeMillis();
            save();
        };
        AndroidUtilities.runOnUIThread(saver, 3_000);
    }

    private void save() {
        SharedPreferences prefs = App.applicationContext.getSharedPreferences("eventCounter", Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Serialised under the same lock add uses, so no half-updated report is written; apply
            // then stores it asynchronously.
            synchronized (sync) {
                editor.putString("report", report.toString());
            }
            editor.apply();
        } catch (Exception e) {
        }
    }

    private MyJSONObject read() {
        SharedPreferences sh_pref = App.applicationContext.getSharedPreferences("eventCounter", Context.MODE_PRIVATE);
        MyJSONObject result;
        if(sh_pref != null)
            result = MyJSONObject.create(sh_pref.getString("report", ""));
        else
            result = MyJSONObject.create();

        return result;
    }

    public static void Add(String key) {
        getInstance().add(key);
    }

    /**
     * Saves only when an instance exists, so calling it never creates one or reads preferences.
     */
    public static void Save() {
        if(isInit())
            getInstance().save();
    }

    public static MyJSONObject Report() {
        return getInstance().report;
    }
}
