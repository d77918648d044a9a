/*
 * Sets up process-wide state when the application starts and exposes it through static fields: the
 * application context, a main-thread Handler and a background DispatchQueue. onCreate registers a
 * connectivity receiver and a receiver for the notification clear, open and status actions, then
 * starts PushService. Static helpers build server addresses, honouring BuildPref and
 * system-property overrides, and resolve the operator login.
 */
package com.garbenia.onlinechat;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.TextView;

import androidx.multidex.MultiDexApplication;

import com.garbenia.onlinechat.core.BuildPref;
import com.garbenia.onlinechat.core.DispatchQueue;
import com.garbenia.onlinechat.core.face.chat.main.searchtempls.SearchTempls;
import com.garbenia.onlinechat.core.face.chat.users.search.SearchResult;
import com.garbenia.onlinechat.core.notif.NetworkChangeReceiver;
import com.garbenia.onlinechat.core.notif.NotifDump;
import com.garbenia.onlinechat.core.service.PushService;
import com.garbenia.onlinechat.main.struct.StructAuthOper;

import java.util.concurrent.ExecutorService;

public class App extends MultiDexApplication {

	/**
	 * Created with the application object, so the search results and templates live as long as the
	 * process rather than any one screen.
	 */
	public final SearchResult sr = new SearchResult();
	public final SearchTempls searchTempls = new SearchTempls();

	public String sf_p = null;
	public boolean bKeyboardShow = false;
	public boolean bResetSearchResult = false;
	public int keyHeightHideLand = 0;
	public int keyHeightShowLand = 0;
	public int keyHeightHidePort = 0;
	public int keyHeightShowPort = 0;
	public TextView tvLoadingStatus = null;

	public int rootHeightWithKeyLand = 0;
	public int rootHeightWithKeyPort = 0;
	public int rootHeightPort = 0;
	public int rootHeightLand = 0;

	public volatile static Context applicationContext;
	public volatile static Handler applicationHandler;
	public volatile static ExecutorService esSingle;
	public volatile static String time = "";
	public volatile static DispatchQueue backgroundQueue = null;
	public static String login = "";
	private static NetworkChangeReceiver networkChangeReceiver = null;
	private static NotifBroadcastReceiver notifBroadcastReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();

        // Assigned first, because the handler and both receivers below are built from this
        // context.
        applicationContext = getApplicationContext();
		applicationHandler = new Handler(applicationContext.getMainLooper());
		backgroundQueue = new DispatchQueue("backgroundQueue");

		// Each receiver is registered only while its static field is still null; once set, it is
		// not registered again in this process.
		if(networkChangeReceiver == null) {
			networkChangeReceiver = new NetworkChangeReceiver();
			IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			applicationContext.registerReceiver(networkChangeReceiver, intentFilter);
		}

		if(notifBroadcastReceiver == null) {
		    notifBroadcastReceiver = new NotifBroadcastReceiver();
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction("com.garbenia.onlinechat.NOTIF_TARGET_CLEAR");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_MESS_CLEAR");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_NOANS_CLEAR");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_TARGET_OPEN");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_NOANS_OPEN");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_MESS_OPEN");
            intentFilter.addAction("com.garbenia.onlinechat.NOTIF_STATUS_PRESS");
            applicationContext.registerReceiver(notifBroadcastReceiver, intentFilter);
        }

		PushService.Start();
	}

	/**
	 * Base for HTTP paths, with no trailing slash. Callers append paths that start with "/". The
	 * alternative host is used when BuildPref asks for it. The system properties
	 * onlinechat.domain and onlinechat.wssDomain point the app at another server (a local one).
	 */
	public static String getDomain(){
		if(BuildPref.Companion.isNeedUseAlternativeUrl())
			return "https://backup.example";
	    return System.getProperty("onlinechat.domain", "https://chat.example");
    }

	/**
	 * Same choice as getDomain for the WebSocket host: the alternative relay wins over the
	 * onlinechat.wssDomain property.
	 */
	public static String getWssDomain() {
		if(BuildPref.Companion.isNeedUseAlternativeUrl())
			return "wss://relay.example";
        return System.getProperty("onlinechat.wssDomain", "wss://chat.example");
    }

	public static String GetPaidVersionURL(String user_id, String split_id) {
		return String.format("%s/support/paidVersionAdvertise.php?orgID=%s&siteID=%s", getDomain(), user_id, split_id);
	}

	public static String GetAuthLogin(){
		// A cached non-empty login returns at once; an empty result is not cached, so the lookup
		// runs again on the next call.
		if(!login.isEmpty()) return login;
		// Prefers the operator auth held by Main, falling back to the auth stored by NotifDump
		// when Main has none.
		if(Main.operAuth != null)
			login = Main.operAuth.sJabber;
		else {
			NotifDump nd = new NotifDump();
			StructAuthOper ao = nd.GetAuthOper();
			if(ao != null)
				login = ao.login;
		}
		return login;
	}
}
