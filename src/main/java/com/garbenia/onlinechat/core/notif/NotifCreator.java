/*
 * Keeps three persisted groups of pending chat notifications (new messages, target clients, and
 * clients waiting for a reply), builds Android notifications from them, and also builds an ongoing
 * connection-status notification. Each group pairs a map keyed by an identifier with an order
 * list, and the list's last element is the entry that gets shown. Update*, Delete* and Reset*
 * change that state and set per-group dirty flags. Notify then builds each group under a fixed id
 * and posts it, or cancels it when it became empty, then saves the state to Config and refreshes
 * the launcher badge. On API 26+ channel ids and sounds come from NotificationsChannels; on older
 * versions they come from fixed strings and the builder itself.
 */
package com.garbenia.onlinechat.core.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.SetAwayReceiver;
import com.garbenia.onlinechat.SetInvisibleReceiver;
import com.garbenia.onlinechat.SetOnlineReceiver;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.StrGen;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.main.struct.StructAuthOper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Process-wide singleton whose state lives in memory and is mirrored to Config by Save after every
 * notify pass.
 */
public class NotifCreator {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference to a
	 * half-built object.
	 */
	private static volatile NotifCreator Instance = null;
	
	/**
	 * Fixed notification ids, so each rebuild of a group replaces its previous notification
	 * instead of adding another one.
	 */
	private static final int id_mess = 0;
	private static final int id_target = 1;
	private static final int id_noans = 2;
	public static final int id_status=3;
	
	/**
	 * Status codes accepted by GetNotifStatus and IsUpdateNotifStatus; any other value yields an
	 * empty content text.
	 */
	public static final int status_connected=0;
	public static final int status_connecting=1;
	public static final int status_disconnected=2;
	public static final int status_check=3;

	private final String s_new_mess=LocaleController.getString("novyy_dialog", R.string.novyy_dialog);
	/**
	 * Plural title: the localized text followed by a "(%s)" slot that String.format later fills
	 * with the entry count, e.g. 3 gives the text plus "(3)".
	 */
	private final String s_new_messs=String.format("%s%s", LocaleController.getString("novyy_dialog", R.string.novyy_dialog)/*нескольких*/,"(%s)");
	
	private final String s_target_client=LocaleController.getString("celevoy_klient", R.string.celevoy_klient);
	private final String s_target_clients=String.format("%s%s", LocaleController.getString("celevoy_klient", R.string.celevoy_klient)/*нескольких*/,"(%s)");
	
	private final String s_na=LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta);
	private final String s_nas=String.format("%s%s", LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta)/*несколько*/,"(%s)");
	
	private final String s_ticker_newmess=LocaleController.getString("novoe_soobschenie", R.string.novoe_soobschenie);
	private final String s_ticker_newtarget=LocaleController.getString("novyy_celevoy_klient", R.string.novyy_celevoy_klient);
	private final String s_ticker_na=LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta);
	private final String s_ticker_nas=LocaleController.getString("klienty_oghidayut_otveta", R.string.klienty_oghidayut_otveta);
	
	/**
	 * Last status passed to GetNotifStatus and when it was built; -1 in both means nothing has
	 * been built yet.
	 */
	private int lastNotifStatus=-1;
	private long lastNotifStatusTime=-1;
	
	public String username="";
	
	/**
	 * Dirty flags: set by the Update and Delete methods, cleared when the matching get* method
	 * builds that group.
	 */
	private boolean bUpdateMess=true;
	private boolean bUpdateTarget=true;
	private boolean bUpdateNoAns=true;
	
	/**
	 * Copy of each dirty flag taken at build time, so p_notify can tell a null "no change" result
	 * (leave as is) from a null "group now empty" result (cancel).
	 */
	private boolean bGetUpdateMess=true;
	private boolean bGetUpdateTarget=true;
	private boolean bGetUpdateNoAns=true;
	
	/**
	 * One-shot overrides for the alert channel, read and cleared by getNewMessageChannel; the
	 * setters keep at most one of them true.
	 */
	private boolean bPrioritySoundNewDialog=false;
	private boolean bPrioritySoundNewMessage=false;
	
	/**
	 * Order lists; addUnique moves an identifier to the end, so the last element is always the
	 * most recently updated one and is the one displayed.
	 */
	private final List<String> l_pos_mess; //индекс определяет в каком порядке следуют идентификаторы
	private final List<String> l_pos_target;
	private final List<String> l_pos_noans;
	
	/**
	 * m_mess values hold a header line followed by message lines; m_target and m_na values hold
	 * exactly ticker, description and text, in that order.
	 */
	private final Map<String, List<String>> m_mess;
	private final Map<String, List<String>> m_target;
	private final Map<String, List<String>> m_na;
	
	/**
	 * Per identifier {description, ticker} for message notifications, used to build the content
	 * text.
	 */
	private final Map<String, String[]> m_mess_descr; //гоба - {описание, тикер}
	
	/**
	 * Pending delayed runnables; holding them lets a new call cancel the previous one, so bursts
	 * collapse into one run.
	 */
	private Runnable notify=null;
	private Runnable updateBadge=null;

	private final NotificationManagerCompat notificationManager;
	private Bitmap largeIcon;

	/**
	 * Null below API 26, which every Channel* helper checks to fall back to fixed ids or the
	 * supplied default.
	 */
	private final NotificationsChannels channels;


	/**
	 * Double-checked locking: the unsynchronized read is the fast path, and the second read inside
	 * the lock stops two threads from both creating an instance.
	 */
	public static NotifCreator getInstance() {
		NotifCreator el=Instance;
		if (el==null){
			synchronized(NotifCreator.class) {
				el=Instance;
				if (el==null){
					Instance=el=new NotifCreator();
				}
			}
		}
		return el;
	}
	
	/**
	 * Restores all groups from the JSON that Config holds, and therefore needs Config and
	 * App.applicationContext to be ready before the first getInstance call.
	 */
	private NotifCreator(){
		notificationManager = NotificationManagerCompat.from(App.applicationContext);

		// On API 21+ the launcher icon is used as the large icon; older versions use the
		// notification drawable.
		if (Build.VERSION.SDK_INT>=21)
			largeIcon = BitmapFactory.decodeResource(App.applicationContext.getResources(),
					R.drawable.ic_launcher_onlinechat);//  напрямую ссылаться на ресурсы нельзя
		else 
			largeIcon = BitmapFactory.decodeResource(App.applicationContext.getResources(),
					R.drawable.notification_onlinechat);

		
		l_pos_mess=MyJSONArray.create(Config.getInstance().GetNotifMessPos()).convertToListString();
		l_pos_target=MyJSONArray.create(Config.getInstance().GetNotifTargetPos()).convertToListString();
		l_pos_noans=MyJSONArray.create(Config.getInstance().GetNotifNoansPos()).convertToListString();
		
		m_mess=MyJSONObject.create(Config.getInstance().GetNotifMessM()).convertToMapStringListString();
		m_target=MyJSONObject.create(Config.getInstance().GetNotifTargetM()).convertToMapStringListString();
		m_na=MyJSONObject.create(Config.getInstance().GetNotifNoansM()).convertToMapStringListString();
		
		m_mess_descr=MyJSONObject.create(Config.getInstance().GetNotifMessDescr()).convertToMapStringStringArray();

		if (Build.VERSION.SDK_INT >= 26)
			channels = new NotificationsChannels();
		else
			channels = null;
		
		// Reposts the restored groups right away, without sound and without the one-second delay
		// of the alert path.
		Notify(false);
	}
	
	//===========================
	//===========================
	//					работа с	уведомлениями
	//===========================
	//===========================

	private void addUnique(String val, List<String> l){
		if (val==null || val.isEmpty()) return;
		if (l.size()==0) {l.add(val); return;}
		for (String s:l)
			if (s.equals(val)){
				// The loop stops right after the removal, so the for-each iterator is never
				// advanced over the changed list.
				l.remove(s);
				break;
			}
		l.add(val);
	}
	
	/**
	 * Appends one "name: text" line to the dialog keyed by p_goba and makes that dialog the
	 * latest; repeated calls keep adding lines rather than replacing them.
	 */
	public void UpdateMess(String ticker, String p_goba, String p_descr, String dat, String p_name){
		bUpdateMess=true;
		dat=new String(p_name+": "+dat);

		List<String> l=m_mess.get(p_goba);

		if (l==null){
			l=new ArrayList<>();
			m_mess.put(p_goba, l);
		}

		// A new or emptied list first gets a header built from p_descr and ticker, so the message
		// lines follow from index 1.
		if (l.isEmpty())
			l.add(StrGen.G(p_descr, " | ", ticker));

		l.add(dat);
		// The description and ticker are replaced on each call, so the content text shows the
		// latest values.
		m_mess_descr.put(p_goba, new String[]{p_descr, ticker});
		addUnique(p_goba, l_pos_mess);
	}

	/**
	 * Unlike UpdateMess, this replaces the whole entry for p_goba with the three-element list that
	 * getNotifTarget reads by index.
	 */
	public void UpdateTarget(String ticker, String p_goba, String p_descr, String val){
		bUpdateTarget=true;
		List<String> l=new ArrayList<>();
		l.add(ticker);
		l.add(p_descr);
		l.add(val);
		m_target.put(p_goba, l);
		addUnique(p_goba, l_pos_target);
	}
	
	/**
	 * Replaces the entry with {ticker, descr, "name: text"}; getNotifNoAnswer shows elements 0 and
	 * 1 as the content text and element 2 as the expanded text.
	 */
	public void UpdateNoAns(String ticker, String p_goba, String p_descr, String dat, String p_name){
		bUpdateNoAns=true;
		dat=new String(p_name+": "+dat);

		List<String> l=new ArrayList<>();
		l.add(ticker);
		l.add(p_descr);
		l.add(dat);

		m_na.put(p_goba, l);
		addUnique(p_goba, l_pos_noans);
	}
	
	/**
	 * Clears the in-memory state only; ResetAll also calls Save so that the cleared state is
	 * persisted.
	 */
	public void ResetMess(){
		m_mess.clear(); 
		l_pos_mess.clear();
		m_mess_descr.clear();
	}
	
	public void ResetTarget(){
		m_target.clear(); 
		l_pos_target.clear();
	}
	
	public void ResetNoAns(){
		m_na.clear(); 
		l_pos_noans.clear();
	}
	
	public void ResetAll(){
		ResetMess();
		ResetTarget();
		ResetNoAns();
		Save();
	}

	/**
	 * Returns the identifier of the displayed message dialog, or "" when there is none; the two
	 * methods below do the same for their groups.
	 */
	public String GetLastMessUn(){
		return l_pos_mess.size()==0?"":l_pos_mess.get(l_pos_mess.size()-1);
	}
	
	public String GetLastTargetUn() {
		return l_pos_target.size()==0?"":l_pos_target.get(l_pos_target.size()-1);
	}
	
	public String GetLastNoAnsUn() {
		return l_pos_noans.size()==0?"":l_pos_noans.get(l_pos_noans.size()-1);
	}

	//===========================
	//=============
	//			создание уведомлений
	//=============
	//===========================
	private NotificationCompat.InboxStyle getInboxStyle(String title,List<String> l, String txt_soderzh){
		NotificationCompat.InboxStyle in=new NotificationCompat.InboxStyle();
		in.setBigContentTitle(title);
		if (txt_soderzh==null || !txt_soderzh.isEmpty()) 
			in.setSummaryText(txt_soderzh); // текст содержания 
		for (String s:l) in.addLine(s);
		return in;
	}
	
	private NotificationCompat.BigTextStyle getBigTextStyle(String title, String text, String summary) {
		NotificationCompat.BigTextStyle in = new NotificationCompat.BigTextStyle();
		in.setBigContentTitle(title);
		in.setSummaryText(summary);
		in.bigText(text);
		return in;
	}

	private PendingIntent getPendingIntent(String action){
		// From API 31, activities may not be started from a broadcast launched by a notification,
		// so the activity is opened directly with a back stack. Older versions, and the clear
		// (delete) actions on every version, broadcast the action. Both variants use request code
		// 0, so only the action string tells the intents apart.
		if (Build.VERSION.SDK_INT>=31 && !action.endsWith("_CLEAR"))
			return TaskStackBuilder
					.create(App.applicationContext)
					.addNextIntentWithParentStack(
							new Intent(App.applicationContext.getApplicationContext(), Main.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.setAction(action)
					)
					.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		else
			return PendingIntent.getBroadcast(
					App.applicationContext,
					0,
					new Intent(action),
					PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Makes the next IsUpdateNotifStatus call return true whatever status is passed.
	 */
	public void ResetLastNotifStatus(){
		lastNotifStatus=-1;
		lastNotifStatusTime=-1;
	}

	// проверка на обновление уведомления состояния
	public boolean IsUpdateNotifStatus(int stat) {
		return lastNotifStatus!=stat || System.currentTimeMillis()-lastNotifStatusTime>5*60*1000;
	}
	
	/**
	 * Records stat and the current time first, so a call to IsUpdateNotifStatus right after this
	 * one returns false for the same status.
	 */
	public Notification GetNotifStatus(int stat) {
		lastNotifStatus=stat;
		lastNotifStatusTime=System.currentTimeMillis();

		String channel_id;
		String txt="";
		
		// Loads the settings if they are still empty, holding the same lock that the other readers
		// of pref_settings use.
		synchronized (Config.pref_settings) {
			if (Config.pref_settings.length() == 0) Config.FillSettings();
		}
		
		channel_id=ChannelStatus();
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.applicationContext, channel_id);
		if (Build.VERSION.SDK_INT>=21) {
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setCategory("transport");
		}

		// Below API 24 a large icon is set as well; from 24 on only the small icon plus an accent
		// color is used.
		if (Build.VERSION.SDK_INT < 24) {
			mBuilder.setLargeIcon(largeIcon);
			mBuilder.setSmallIcon(R.drawable.notification_onlinechat);
		}else {
			mBuilder.setSmallIcon(R.drawable.notification_onlinechat);
			mBuilder.setColor(0xFF3498DB);
		}
		mBuilder.setContentIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_STATUS_PRESS"));

		mBuilder.setContentTitle("Online Chat");
		mBuilder.setTicker("Online Chat");
		
		switch (stat) {
		case status_connected:
			txt=LocaleController.getString("podklyuchen", R.string.podklyuchen);
			break;
		case status_connecting:
			txt = String.format("%s%s",LocaleController.getString("podklyucheniye", R.string.podklyucheniye),"...");
			break;
		case status_disconnected:
			txt = LocaleController.getString("otklyuchen", R.string.otklyuchen);
			break;
		case status_check:
			txt = String.format("%s%s", "Проверка подключения", "...");
			break;
		}

		mBuilder.setContentText(txt);
		// The operator's status decides the actions: each status other than the current one gets a
		// quick-switch action, and the current one replaces the title. E.g. status 1 sets the
		// Online title and adds Invisible and Away; status 0 or 2 omits Away.
		StructAuthOper sopr=new NotifDump().GetAuthOper();
		if (sopr!=null){
			// All three actions use request code 2; their intents target different receiver
			// classes, so they stay separate PendingIntents.
			if (sopr.status!=1)
				mBuilder.addAction(0, LocaleController.getString("mymenu_online", R.string.mymenu_online),
						PendingIntent.getBroadcast(
								App.applicationContext,
								2,
								new Intent(App.applicationContext, SetOnlineReceiver.class),
								PendingIntent.FLAG_IMMUTABLE));
			else
				mBuilder.setContentTitle(LocaleController.getString("mymenu_online", R.string.mymenu_online));
			
			if (sopr.status!=-1)
				mBuilder.addAction(0, LocaleController.getString("mymenu_invisible", R.string.mymenu_invisible),
						PendingIntent.getBroadcast(
								App.applicationContext,
								2,
								new Intent(App.applicationContext, SetInvisibleReceiver.class),
								PendingIntent.FLAG_IMMUTABLE));
			else
				mBuilder.setContentTitle(LocaleController.getString("mymenu_invisible", R.string.mymenu_invisible));

			if (sopr.status!=0 && sopr.status!=2)
				mBuilder.addAction(0, LocaleController.getString("mymenu_departed", R.string.mymenu_departed), 
							PendingIntent.getBroadcast(
									App.applicationContext,
									2,
									new Intent(App.applicationContext, SetAwayReceiver.class),
									PendingIntent.FLAG_IMMUTABLE
									));
			else
				mBuilder.setContentTitle(LocaleController.getString("mymenu_departed", R.string.mymenu_departed));
		}
		Notification notification=mBuilder.build();
		// Marks the notification as ongoing, so the user cannot swipe it away.
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
	    return notification;
	}
	
	/**
	 * Channels only exist from API 26, so older versions set group, category, priority, sound,
	 * vibration and lights on the builder. Newer versions copy the channel's sound and vibration
	 * pattern onto it, and only when bAlert is true.
	 */
	private NotificationCompat.Builder getDefaultBuilder(String channel_id, boolean bAlert, String key_notif_sound) {	// для уведомлений ahtung

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.applicationContext, channel_id);
		if (Build.VERSION.SDK_INT<26) {
			mBuilder.setGroup("messages");
			mBuilder.setGroupSummary(true);
			// категория новое сообщение
			mBuilder.setCategory("msg");
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);


			synchronized (Config.pref_settings) {
				if (bAlert) {
					String sound = Config.pref_settings.Get_str(key_notif_sound);
					Uri s = Config.pref_settings.Get_notif_sound(key_notif_sound);
					if (Build.VERSION.SDK_INT >= 24 && sound.startsWith("file://")) try {
						sound = sound.replace("file://", "");
						File f = new File(sound);
						Uri furi = FileProvider.getUriForFile(App.applicationContext, "com.garbenia.onlinechat.provider", f);
						App.applicationContext.grantUriPermission("com.android.systemui", furi, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mBuilder.setSound(furi, AudioManager.STREAM_NOTIFICATION);
					} catch (Exception ex) {
						mBuilder.setSound(s, AudioManager.STREAM_NOTIFICATION);
					}
					else mBuilder.setSound(s, AudioManager.STREAM_NOTIFICATION);
					setDefVibrLights(
							Config.pref_settings.Get_bool("key_notif_vibro", false),
							Config.pref_settings.Get_bool("key_notif_signal", false),
							mBuilder);
				}
			}
		} else {
			// Falls back to the default notification sound when the channel has none; when the
			// channel is missing, no sound or vibration is set.
			NotificationChannel channel = channels.getChannel(channel_id);
			if (channel!=null && bAlert) {
				Uri sound = channel.getSound();
				if (sound == null)
					sound = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
				mBuilder.setSound(sound, AudioManager.STREAM_NOTIFICATION);

				long[] vp = channel.getVibrationPattern();
				if (vp!=null)
					mBuilder.setVibrate(vp);
			}
		}
		mBuilder.setLargeIcon(largeIcon);
		// Auto-cancel is off, so tapping the notification does not remove it; it is cancelled by
		// p_notify or CancleAllNotifications.
		mBuilder.setAutoCancel(false);
		return mBuilder;
	}

	/**
	 * A pending priority override wins and clears both flags, so it applies to one notification
	 * only; otherwise the channel depends on whether DialogStatus still treats this dialog as new.
	 */
	private String getNewMessageChannel(String goba){
		if (bPrioritySoundNewDialog){
			bPrioritySoundNewDialog=false;
			bPrioritySoundNewMessage=false;
			return ChannelNewDialog();
		}

		if (bPrioritySoundNewMessage){
			bPrioritySoundNewMessage=false;
			bPrioritySoundNewDialog=false;
			return ChannelMessage();
		}

		return DialogStatus.Companion.isNew(goba)? ChannelNewDialog(): ChannelMessage();

	}

	/**
	 * Chooses the settings key for the pre-26 sound by the same isNew test that
	 * getNewMessageChannel uses.
	 */
	private String getNewMessageKeyNotifSound(String goba){
		return DialogStatus.Companion.isNew(goba)?
				"key_notif_sound_new_dialog":
				"key_notif_sound_mess";
	}

	private void updateNewOldNotificationDialog(String goba){
		DialogStatus.Companion.update(goba);
	}

	// сообщения
	private Notification getNotifMess(boolean bAhtung) {
		// Copies the dirty flag into bGetUpdateMess and returns null when nothing changed or no
		// dialog is pending, clearing the flag either way.
		if (!(bGetUpdateMess=bUpdateMess) || l_pos_mess.size()==0) {
			bUpdateMess=false;
			return null;
		}
		bUpdateMess=false;

		String goba=l_pos_mess.get(l_pos_mess.size()-1);
		String[] descr=m_mess_descr.get(goba);
		List<String> d_mess=m_mess.get(goba);
		// From here on the flag is already cleared, so an entry that lacks its description or
		// lines is not retried until another update sets the flag.
		if (goba==null || goba.isEmpty() || descr==null || descr[0].isEmpty() || d_mess==null || d_mess.size()==0) return null;

		// Only an alert build uses a sounding channel; quiet rebuilds go to the status channel so
		// that refreshing does not alert again.
		String channel_id=bAhtung? getNewMessageChannel(goba) : ChannelStatus();

		NotificationCompat.Builder mBuilder = getDefaultBuilder(channel_id, bAhtung, getNewMessageKeyNotifSound(goba));
		// Runs after the channel and sound key have been chosen, since both of those read
		// DialogStatus.isNew for this dialog.
		updateNewOldNotificationDialog(goba);
		mBuilder.setSmallIcon(R.drawable.ic_action_chat);
		mBuilder.setContentIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_MESS_OPEN"));
		mBuilder.setDeleteIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_MESS_CLEAR"));
		String title;
		String ticker = s_ticker_newmess;
		// The count in the title is the number of dialogs, e.g. 3 pending dialogs fill the plural
		// title with 3.
		if (m_mess.size() == 1)
			title = s_new_mess;
		else
			title = String.format(s_new_messs, m_mess.size());
		mBuilder.setContentTitle(title);
		mBuilder.setTicker(ticker);
		mBuilder.setContentText(
				StrGen.G(
						descr[1],
						" | ",
						descr[0]
				)
				);

		// Content info is the size of the latest dialog's list, header line included.
		mBuilder.setContentInfo(String.valueOf(d_mess.size()));
		// A single entry is shown as big text; more entries are shown as an inbox with one line
		// each.
		if (d_mess.size() == 1)
			mBuilder.setStyle(getBigTextStyle(title, d_mess.get(0), d_mess.get(0)));
		else
			mBuilder.setStyle(getInboxStyle(title, d_mess, StrGen.G(descr[1], " | ", descr[0])));
		return mBuilder.build();
	}

	private Notification getNotifTarget(boolean bAhtung) {
		bGetUpdateTarget = bUpdateTarget;
		if (m_target == null || m_target.size() == 0 || !bUpdateTarget) {bUpdateTarget=false;return null;}
		bUpdateTarget = false;
		String goba = null;
		// If the order list is empty the index is -1, the exception is swallowed, goba stays null
		// and the check below returns null.
		try {
			goba = l_pos_target.get(l_pos_target.size() - 1);
		} catch (Exception ex) {
		}
		List<String> d_mess = m_target.get(goba);
		if (goba == null || goba.isEmpty() || d_mess == null || d_mess.size() == 0) return null;
		String channel_id = bAhtung ? ChannelTarget() : ChannelStatus();
		NotificationCompat.Builder mBuilder = getDefaultBuilder(channel_id, bAhtung, "key_notif_sound_target");
		mBuilder.setSmallIcon(R.drawable.ic_action_location_found);
		mBuilder.setContentIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_TARGET_OPEN"));
		mBuilder.setDeleteIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_TARGET_CLEAR"));
		String title;
		String ticker = s_ticker_newtarget;
		if (m_target.size() == 1)
			title = s_target_client;
		else
			title = String.format(s_target_clients, m_target.size());
		mBuilder.setContentTitle(title);
		mBuilder.setTicker(ticker);
		// The content text joins ticker and description; the expanded text is the stored value at
		// index 2.
		String s = d_mess.get(0)+" | "+d_mess.get(1);
		mBuilder.setContentText(s);
		mBuilder.setStyle(getBigTextStyle(title, d_mess.get(2), s));
		return mBuilder.build();
	}

	/**
	 * Lights blink blue 500 ms on and 500 ms off; vibration uses the system default pattern. Only
	 * the pre-26 path calls this.
	 */
	private void setDefVibrLights(boolean vibro, boolean lights, NotificationCompat.Builder mBuilder){
		if (lights){
			mBuilder.setLights(Color.BLUE, 500, 500);
		}
		if (vibro){
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
	}

	private Notification getNotifNoAnswer(boolean bAhtung) {
		bGetUpdateNoAns = bUpdateNoAns;
		if (m_na == null || m_na.size() == 0 || !bUpdateNoAns) {
			bUpdateNoAns = false;
			return null;
		}
		if (l_pos_noans == null || l_pos_noans.size() == 0) return null;
		bUpdateNoAns = false;
		String goba = l_pos_noans.get(l_pos_noans.size() - 1);
		List<String> d_mess = m_na.get(goba);
		if (goba == null || goba.length() == 0 || d_mess == null || d_mess.size() == 0) return null;

		// No-answer alerts reuse the new-dialog or message channel rather than a channel of their
		// own.
		String channel_id = bAhtung? getNewMessageChannel(goba) : ChannelStatus();

		NotificationCompat.Builder mBuilder = getDefaultBuilder(channel_id, bAhtung, getNewMessageKeyNotifSound(goba));
		updateNewOldNotificationDialog(goba);
		mBuilder.setSmallIcon(R.drawable.ic_action_help);
		mBuilder.setContentIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_NOANS_OPEN"));
		mBuilder.setDeleteIntent(getPendingIntent("com.garbenia.onlinechat.NOTIF_NOANS_CLEAR"));
		String title;
		String ticker;
		// Title and ticker switch to their plural forms once more than one client is waiting.
		if (m_na.size() == 1) {
			title = s_na;
			ticker = s_ticker_na;
		} else {
			title = String.format(s_nas, m_na.size());
			ticker = s_ticker_nas;
		}
		mBuilder.setContentTitle(title);
		mBuilder.setTicker(ticker);

		String s = d_mess.get(0)+" | "+d_mess.get(1);
		mBuilder.setContentText(s);
		mBuilder.setStyle(getBigTextStyle(title, d_mess.get(2), s));
		return mBuilder.build();
	}
	
	/**
	 * With bSignal, at most one group alerts, in the priority order target, then messages, then
	 * no-answer; the others are built quietly. E.g. a pending target alert makes messages and
	 * no-answer quiet even if they also changed.
	 */
	public Notification [] Get(boolean bSignal){
		Notification target, mess, noans;
		if (bSignal){
			// The alert path reads sounds and vibration from settings, so they are loaded here if
			// still empty.
			synchronized (Config.pref_settings) {
				if (Config.pref_settings.length() == 0) Config.FillSettings();
			}
			target=getNotifTarget(true);
			if (target!=null)
				return getNotifRes(target, getNotifMess(false), getNotifNoAnswer(false));
			
			mess=getNotifMess(true);
			if (mess!=null)
				return getNotifRes(null, mess, getNotifNoAnswer(false));
			
			return getNotifRes(null, null, getNotifNoAnswer(true));
		} else{
			target=getNotifTarget(false);
			mess=getNotifMess(false);
			noans=getNotifNoAnswer(false);
			return getNotifRes(target, mess, noans);
		}
	}
	
	/**
	 * Persists all seven structures in one call, so the saved lists and maps stay consistent with
	 * each other.
	 */
	public void Save() {
		Config.getInstance().SaveNotif(
				MyJSONArray.create(l_pos_mess), 
				MyJSONArray.create(l_pos_target),
				MyJSONArray.create(l_pos_noans),
				
				MyJSONObject.createByMapStringListString(m_mess),
				MyJSONObject.createByMapStringListString(m_target),
				MyJSONObject.createByMapStringListString(m_na),

				MyJSONObject.createByMapStringStringArray(m_mess_descr));
	}
	// удаление уведомлений
	
	private int getIndex(String val, List<String> l){
		if (l==null || l.size()==0 || val==null) return -1;
		for (int i=0;i<l.size();i++)
			if (l.get(i)!=null && l.get(i).equals(val)) 
				return i;
		return -1;
	}

	public void DeleteNotif(List<String> usernames) {
		if (usernames==null || usernames.size()==0) return;
		for (String s:usernames) DeleteLast(s);
	}
	
	/**
	 * With bNoAnswer only the no-answer group is cleared for each identifier; otherwise every
	 * group is, through DeleteLast.
	 */
	public void DeleteNotif(String [] usernames, boolean bNoAnswer){
		if (bNoAnswer) {
			for (String s : usernames) {
				if (m_na != null && m_na.size() > 0) {
					List<String> l = m_na.get(s);
					if (l != null && l.size() > 0) {
						m_na.remove(s);
						bUpdateNoAns=true;
					}
				}

				if (l_pos_noans != null && l_pos_noans.size() > 0) {
					int ii = getIndex(s, l_pos_noans);
					if (ii >= 0) {
						bUpdateNoAns=true;
						l_pos_noans.remove(ii);
					}
				}
			}
		}else for (String s:usernames) DeleteLast(s);
	}
	
	/**
	 * Null or empty entries of the array are skipped.
	 */
	public void DeleteLast(MyJSONArray a){
		if (a==null || a.length()==0) return;
		for (int i=0;i<a.length();i++){
			String s=a.Get_str(i);
			if (s!=null && !s.isEmpty()) DeleteLast(s);
		}
	}
	
	/**
	 * Removes identifier s from every group and sets the dirty flag of each group that changed, so
	 * the next notify pass rebuilds or cancels it; removing the description sets no flag.
	 */
	public void DeleteLast(String s){
		//сообщения
			if (m_mess!=null && m_mess.size()>0){
				List<String> l=m_mess.get(s);
				if (l!=null) { m_mess.remove(s); bUpdateMess=true;}
			}
			if (m_mess_descr!=null && m_mess_descr.size()>0){
				m_mess_descr.remove(s);
			}
			if (m_target!=null && m_target.size()>0){
				List<String> l=m_target.get(s);
				if (l!=null && l.size()>0) {m_target.remove(s);bUpdateTarget=true;}
			}
			if (m_na!=null && m_na.size()>0){
				List<String> l=m_na.get(s);
				if (l!=null && l.size()>0) {m_na.remove(s);bUpdateNoAns=true;}
			}
			if (l_pos_mess!=null && l_pos_mess.size()>0){
				int ii=getIndex(s, l_pos_mess);
				if (ii>=0) {bUpdateMess=true; l_pos_mess.remove(ii);}
			}
			if (l_pos_target!=null && l_pos_target.size()>0){
				int ii=getIndex(s, l_pos_target);
				if (ii>=0) {bUpdateTarget=true; l_pos_target.remove(ii);}
			}
			if (l_pos_noans!=null && l_pos_noans.size()>0){
				int ii=getIndex(s, l_pos_noans);
				if (ii>=0) {bUpdateNoAns=true; l_pos_noans.remove(ii);}
			}
	}

	/**
	 * Cancels only the three group notifications; the status notification and the stored state are
	 * left untouched.
	 */
	public void CancleAllNotifications(){
		notificationManager.cancel(id_mess);
		notificationManager.cancel(id_target);
		notificationManager.cancel(id_noans);
	}

	/**
	 * Indexes follow getNotifRes: 0 messages, 1 target, 2 no-answer. A null result cancels the
	 * posted notification only when its group was marked dirty; otherwise the existing one stays.
	 */
	private void p_notify(boolean bAhtung) {
		Notification n[]= Get(bAhtung);
		if (n[0]!=null){
			notificationManager.notify(id_mess, n[0]);
			if (bAhtung) vibrateIfNeed(ChannelMessage());

		}
		else
			if (bGetUpdateMess)
				notificationManager.cancel(NotifCreator.id_mess);

		if (n[2]!=null)
			notificationManager.notify(id_noans, n[2]);
		else 
			if (bGetUpdateNoAns)
				notificationManager.cancel(NotifCreator.id_noans);

		if (n[1]!=null) 
			notificationManager.notify(id_target, n[1]);
		else 
			if (bGetUpdateTarget)
				notificationManager.cancel(NotifCreator.id_target); 
		
		// Saves after every pass, so the state that the constructor restores matches what was last
		// posted.
		Save();
		UpdateNotifBadge();
	}
	
	/**
	 * Forces the message group to be rebuilt on the next pass even if nothing changed.
	 */
	public void NeedRepeate(){
		bUpdateMess=true;
	}

	public void SetPrioritySoundNewDialog(){
		bPrioritySoundNewDialog=true;
		bPrioritySoundNewMessage=false;
	}
	public void SetPrioritySoundNewMessage(){
		bPrioritySoundNewDialog=false;
		bPrioritySoundNewMessage=true;
	}
	
	/**
	 * Quiet calls run at once on the caller's thread. Alert calls refresh the repeat schedulers,
	 * then replace any pending run with a new one delayed by 1000 ms, so a burst of calls within a
	 * second produces a single alert.
	 */
	public void Notify(boolean bAhtung) {
		if (bAhtung) {
			RepeatNotificationsNewDialog.Companion.update();
			RepeatNotificationsNewMessage.Companion.update();
		}

		if (!bAhtung)
			p_notify(false);
		else {
			if (notify != null) {
				AndroidUtilities.cancelRunOnUIThread(notify);
				notify = null;
			}
			AndroidUtilities.runOnUIThread(notify = () -> p_notify(true), 1000);
		}
	}
	
	/**
	 * Skipped when the launcher supports no badge counter; otherwise debounced by 1000 ms like
	 * Notify, with the count read from G.uiCollection while holding its lock.
	 */
	public void UpdateNotifBadge() {
		if (!ShortcutBadger.isBadgeCounterSupported(App.applicationContext)) return;
		if (updateBadge != null) {
			AndroidUtilities.cancelRunOnUIThread(updateBadge);
			updateBadge = null;
		}
		AndroidUtilities.runOnUIThread(updateBadge=()->{
			synchronized (G.uiCollection) {
				ShortcutBadger.applyCount(App.applicationContext, G.uiCollection.GetCountUsersWhithNotify());
			}
		},1000);
	}
	
	public void Notify() {	Notify(true);}
	
	/**
	 * Falls back to the default notification sound when parsing throws or yields null.
	 */
	public Uri getUri(String str){
		Uri uri=null;
		try {
			uri=Uri.parse(str);
		} catch (Exception e) {
		}
		if (uri==null) uri= Settings.System.DEFAULT_NOTIFICATION_URI;
		return uri;
	}

	/**
	 * Below API 26 these ids are fixed strings; from 26 on they come from NotificationsChannels.
	 */
	public String ChannelNewDialog(){
		return channels==null? "com.garbenia.onlinechat.NEW_DIALOG" : channels.getNewDialogId();
	}
	public String ChannelMessage(){
		return  channels==null? "com.garbenia.onlinechat.MESSAGE" : channels.getMessageId();
	}
	public String ChannelTarget(){
		return channels==null? "com.garbenia.onlinechat.TARGET" : channels.getTargetId();
	}
	private String ChannelStatus(){
		return channels==null? "com.garbenia.onlinechat.STATUS" : channels.getStatusId();
	}

	/**
	 * Channel sounds exist only from API 26, so these setters do nothing on older versions.
	 */
	public void ChannelNewDialogSetSound(Uri uri){
		if (channels!=null) channels.setNewDialogSound(uri);
	}
	public void ChannelMessageSetSound(Uri uri){
		if (channels!=null) channels.setMessageSound(uri);
	}
	public void ChannelTargetSetSound(Uri uri){
		if (channels!=null) channels.setTargetSound(uri);
	}
	/**
	 * Below API 26 the caller's default is returned unchanged.
	 */
	public Uri ChannelNewDialogGetSound(Uri def){
		if (channels!=null)
			return channels.getNewDialogSound();
		else
			return def;
	}
	public Uri ChannelMessageGetSound(Uri def){
		if (channels!=null)
			return channels.getMessageSound();
		else
			return def;
	}
	public Uri ChannelTargetGetSound(Uri def){
		if (channels!=null)
			return channels.getTargetSound();
		else
			return def;
	}

	// порядок в результате: сообщения, целевые, без ответа
	private Notification []  getNotifRes(Notification target, Notification mess, Notification noans) {
		return new Notification[] {mess, target, noans};
	}

	private void vibrateIfNeed(String channel){
	}

}
