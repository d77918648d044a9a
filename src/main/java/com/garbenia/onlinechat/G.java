/*
 * Holds app-wide static values: version name and code, date bounds, a shared In and UICollection,
 * and the measured offset between the device clock and a remote time.
 */
package com.garbenia.onlinechat;

import android.os.Build;

import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.query.get.In;

public class G {
    public G(){}

    static final String key_cur_auth = "cur_auth";

    public final static In in = new In();

    public static final String minDt = "2010-01-01 00:00:00";
    public static final String maxDt = "2030-01-01 00:00:00";
    public static final UICollection uiCollection = new UICollection();
    public static volatile int diffMSec = -1;//ms
    public static String curDir = "";
    public static String ver = "";
    public static int verCode = -1;
    static Boolean bigHdpi = false;

    public final static String android_version = Build.VERSION.RELEASE;

    /**
     * Rounds device time down to whole seconds (first ten digits of the millisecond clock plus
     * 000) and stores device minus remote, so a positive diffMSec means the device is ahead.
     */
    public static void setTimeDiff(String remoteTime) {
        if(remoteTime != null && remoteTime.isEmpty())
            return;
        long timeStamp = Long.valueOf(String.format("%s%s", String.valueOf(System.currentTimeMillis()).substring(0, 10), "000"));
        long remoteTS = new MySimpleDateFormat("yyyy-MM-dd HH:mm:ss").Parse(remoteTime);

        diffMSec = (int) (timeStamp - remoteTS);
    }

    /**
     * Applies only while diffMSec is still -1, so a difference already set is never overwritten by
     * this overload.
     */
    static void setTimeDiff(int diff) {
        if(diffMSec == -1)
            diffMSec = diff;
    }
}
