package com.garbenia.onlinechat.core;

import android.util.Log;

/**
 * Application log through android.util.Log under one tag.
 */
public class FileLog {
    private static final String TAG = "onlinechat";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs the two texts joined, e.g. e("Error: ", e.getMessage()).
     */
    public static void e(String message, String detail) {
        Log.e(TAG, message + detail);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
