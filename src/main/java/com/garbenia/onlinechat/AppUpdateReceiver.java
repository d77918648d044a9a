/*
 * Posts PushService.Start to the UI thread on every broadcast it receives, without reading the
 * intent; the same step AppStartReceiver takes, minus the logging.
 */
package com.garbenia.onlinechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.service.PushService;

public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    PushService.Start();
                }
            });
    }
}
