package com.garbenia.onlinechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.service.PushService;

/**
 * Button of the status notification: sets the operator's status to online (1).
 */
public class SetOnlineReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushService.SetOperStatus(1);
	}
}
