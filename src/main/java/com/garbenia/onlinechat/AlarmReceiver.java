/*
 * On each broadcast it receives, takes a wake lock through ConnectionsManager and then posts
 * PushService.Start to the UI thread.
 */
package com.garbenia.onlinechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.ConnectionsManager;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.service.PushService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first, in the receiver's own callback, before the start is posted to the main
        // thread.
        ConnectionsManager.getInstance().WakeLock();

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PushService.Start();
            }
        });
    }
}
