/*
 * Logs each broadcast it receives and posts PushService.Start to the UI thread, so the push
 * service is started whenever this receiver fires.
 */
package com.garbenia.onlinechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.service.PushService;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FileLog.d("AppStartReceiver - onReceive");
        AndroidUtilities.runOnUIThread(PushService::Start);
    }
}
