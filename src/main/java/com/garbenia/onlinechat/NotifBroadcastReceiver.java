package com.garbenia.onlinechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.onlinechat.core.notif.NotifCreator;

/**
 * Actions of the notifications (registered in App). A dismissed notification forgets its dialogs,
 * so the next one starts afresh; a pressed one opens Main with the same action, and Main opens the
 * dialog concerned (the status notification just opens Main).
 */
public class NotifBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) return;

		NotifCreator notif = NotifCreator.getInstance();
		switch (action) {
			case "com.garbenia.onlinechat.NOTIF_TARGET_CLEAR":
				notif.ResetTarget();
				notif.Save();
				break;
			case "com.garbenia.onlinechat.NOTIF_MESS_CLEAR":
				notif.ResetMess();
				notif.Save();
				break;
			case "com.garbenia.onlinechat.NOTIF_NOANS_CLEAR":
				notif.ResetNoAns();
				notif.Save();
				break;
			case "com.garbenia.onlinechat.NOTIF_TARGET_OPEN":
			case "com.garbenia.onlinechat.NOTIF_NOANS_OPEN":
			case "com.garbenia.onlinechat.NOTIF_MESS_OPEN":
			case "com.garbenia.onlinechat.NOTIF_STATUS_PRESS":
				context.startActivity(new Intent(context, Main.class)
						.setAction(action)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;
		}
	}
}
