package com.garbenia.onlinechat.core;

import com.garbenia.onlinechat.G;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat (device time zone, Latin digits) with millisecond helpers that never throw.
 */
public class MySimpleDateFormat extends SimpleDateFormat {
    /** Time of day, e.g. 14:05:09. */
    public static final String pattern2 = "HH:mm:ss";
    /** Calendar date, e.g. 2024-03-01: report keys and chat date headers. */
    public static final String pattern3 = "yyyy-MM-dd";
    /** Date as shown to the operator, e.g. 01.03.2024. */
    public static final String pattern4 = "dd.MM.yyyy";
    /** Server date and time, e.g. 2024-03-01 14:05:09. */
    public static final String pattern5 = "yyyy-MM-dd HH:mm:ss";
    /** Short time of day, e.g. 14:05: chat message times. */
    public static final String pattern6 = "HH:mm";
    /** Date and short time as shown to the operator, e.g. 01.03.2024 14:05. */
    public static final String pattern7 = "dd.MM.yyyy HH:mm";
    /** A pattern3 date and a pattern6 time joined by a space, e.g. 2024-03-01 14:05. */
    public static final String pattern8 = "yyyy-MM-dd HH:mm";

    /**
     * Uses pattern5.
     */
    public MySimpleDateFormat() {
        this(pattern5);
    }

    public MySimpleDateFormat(String pattern) {
        super(pattern, Locale.US);
    }

    /**
     * Milliseconds since the epoch, or 0 when the text is null, empty or does not match the
     * pattern.
     */
    public long Parse(String text) {
        if (text == null || text.isEmpty()) return 0;
        try {
            Date date = parse(text);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String Format(long msec) {
        return format(new Date(msec));
    }

    /**
     * With serverTime the local time is first moved to the server's clock by G.diffMSec (local
     * minus server), when that difference is known.
     */
    public String Format(long msec, boolean serverTime) {
        if (serverTime && G.diffMSec != -1) msec -= G.diffMSec;
        return Format(msec);
    }

    /**
     * Formats with the given pattern instead of this object's one.
     */
    public String Format(long msec, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(msec));
    }
}
