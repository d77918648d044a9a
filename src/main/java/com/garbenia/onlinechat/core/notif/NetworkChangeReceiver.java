package com.garbenia.onlinechat.core.notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.service.PushService;

/**
 * Registered by App for connectivity changes. While an operator is logged in, every change
 * restarts the push service: it reconnects the push listener (or shows the offline status) and
 * resumes MessagesSender.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Config.getInstance().IsAuthorized())
            PushService.Start();
    }
}
