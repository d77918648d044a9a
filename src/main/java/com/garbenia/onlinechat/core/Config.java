package com.garbenia.onlinechat.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructGetAuthData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings and stored state of the app. Everything lives in the private "config" preferences
 * except the user settings, which Settings edits in the "settings" preferences (res/xml/settings.xml)
 * and which are read through the pref_settings snapshot.
 *
 * Stored auth: "cur_auth" holds the last saved operator (login, pass, channels, org, status,
 * rights);
 * "auth_<login>" holds per-operator flags written by SavePrefAuth (for example "main_logout");
 * "tag_time" holds per-operator sync positions (tag, time, push_tag, push_time, local_time,
 * last_mess_id).
 */
public class Config {

    private static final String pref_name = "config";
    private static final String settings_name = "settings";

    private static final String key_cur_auth = "cur_auth";
    private static final String key_pref_auth = "auth_";
    private static final String key_tag_time = "tag_time";
    private static final String key_pong_res = "pong_res_";
    private static final String key_hidden_users = "hidden_users";
    private static final String key_notif_channels = "notif_channels";
    private static final String key_show_battery_optimization = "show_battery_optimization";
    private static final String key_show_close_app_info = "show_close_app_info";

    private static final String key_repeat_mess_start = "repeat_new_message_start";
    private static final String key_repeat_mess_settings = "repeat_new_message_settings";
    private static final String key_repeat_dialog_start = "repeat_new_dialog_start";
    private static final String key_repeat_dialog_settings = "repeat_new_dialog_settings";

    /**
     * Snapshot of the "settings" preferences. It is never replaced, so it also serves as the lock
     * that every reader takes; FillSettings reloads it in place.
     */
    public static final PrefSettings pref_settings = new PrefSettings();

    private static volatile Config Instance = null;

    /**
     * Auth data of the running session, set by Auth before it opens Main. Null until then.
     */
    public volatile StructAuthData data = null;

    private final SharedPreferences pref;

    public static Config getInstance() {
        Config el = Instance;
        if (el == null) {
            synchronized (Config.class) {
                el = Instance;
                if (el == null)
                    Instance = el = new Config();
            }
        }
        return el;
    }

    private Config() {
        pref = App.applicationContext.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    }

    //===========================
    //  settings (res/xml/settings.xml)
    //===========================

    /**
     * Reloads pref_settings from the "settings" preferences. Keys the user never touched are
     * absent; readers pass the same defaults as res/xml/settings.xml.
     */
    public static void FillSettings() {
        synchronized (pref_settings) {
            pref_settings.fill(App.applicationContext.getSharedPreferences(settings_name, Context.MODE_PRIVATE).getAll());
        }
    }

    private static void checkSettings() {
        synchronized (pref_settings) {
            if (pref_settings.length() == 0) FillSettings();
        }
    }

    /**
     * This build has no Google push service: pushes always come through the app's own websocket,
     * so the socket and its pings are never left to Google services.
     */
    public static boolean IsGooglServiceOnly() {
        return false;
    }

    public static boolean IsShowStatusNotification() {
        checkSettings();
        synchronized (pref_settings) {
            return pref_settings.Get_bool("set_categ_show_status", false);
        }
    }

    /**
     * Name of the background activity level for a "key_delay_after_pong" value (seconds). An
     * empty value means the current setting.
     */
    public static String GetBackgroundActivityName(String value) {
        if (value.isEmpty()) value = String.valueOf(getInstance().GetDelaySecAfterPong());
        String name = arrayName(R.array.background_activity_values, R.array.background_activity_entries, value);
        return name != null ? name : String.format(LocaleController.getString("config_delay_after_pong_sec", R.string.config_delay_after_pong_sec), value);
    }

    /**
     * Entry of namesRes at the index of value in valuesRes, or null when the value is not listed.
     */
    private static String arrayName(int valuesRes, int namesRes, String value) {
        String[] values = App.applicationContext.getResources().getStringArray(valuesRes);
        String[] names = App.applicationContext.getResources().getStringArray(namesRes);
        for (int i = 0; i < values.length && i < names.length; i++)
            if (values[i].equals(value)) return names[i];
        return null;
    }

    private static int settingsInt(String key) {
        checkSettings();
        synchronized (pref_settings) {
            try {
                return Integer.parseInt(pref_settings.Get_str(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public String GetLang() {
        String lang = Locale.getDefault().getLanguage();
        return lang.isEmpty() ? "en" : lang;
    }

    //===========================
    //  auth
    //===========================

    private MyJSONObject getCurAuth() {
        return MyJSONObject.create(pref.getString(key_cur_auth, "{}"));
    }

    private MyJSONObject getPrefAuth(String login) {
        return MyJSONObject.create(pref.getString(key_pref_auth + login, "{}"));
    }

    private boolean isAuthorized(MyJSONObject auth) {
        String login = auth.Get_str("login");
        return !login.isEmpty() && !auth.Get_str("pass").isEmpty()
                && !getPrefAuth(login).Get_bool("main_logout", false);
    }

    /**
     * Stored auth. While the operator is logged in, the full form is returned (launch_main true,
     * so Auth goes straight to Main); after a logout the short form with credentials and sync
     * position (launch_main false). With nothing stored the short form is empty. errMess is empty
     * on success and holds the error text, followed by tag, when the stored data cannot be read.
     */
    public synchronized StructGetAuthData GetAuthData(String tag) {
        try {
            MyJSONObject a = getCurAuth();
            String login = a.Get_str("login");
            MyJSONObject tt = GetTagTime().Get_obj(login);
            StructAuthData d;
            if (isAuthorized(a)) {
                d = new StructAuthData(login, a.Get_str("pass"), a.Get_str("operatorChannel"), a.Get_str("operatorChannelGCM"),
                        a.Get_str("org"), tt.Get_str("tag", "0"), tt.Get_str("time"), tt.Get_str("push_tag"), tt.Get_str("push_time"),
                        tt.Get_long("local_time", -1), tt.Get_long("last_mess_id", -1), G.diffMSec, a.Get_int("status", -2));
                d.canViewAllClients = a.Get_bool("canViewAllClients");
                d.canBan = a.Get_bool("canBan");
                d.canViewReferers = a.Get_bool("canViewReferers");
                d.canForwardOnAllOperators = a.Get_bool("canForwardOnAllOperators");
                d.canExportChat = a.Get_bool("canExportChat");
            } else {
                // Auth asks for the messages after this time, parsed as ms.
                String time = tt.Get_str("time").matches("\\d+") ? tt.Get_str("time") : "";
                d = new StructAuthData(login, a.Get_str("pass"), tt.Get_long("last_mess_id", -1), time, a.Get_int("status", -2));
                d.operatorChannel = a.Get_str("operatorChannel");
                d.operatorChannelGCM = a.Get_str("operatorChannelGCM");
                d.org = a.Get_str("org");
            }
            return new StructGetAuthData(d, "");
        } catch (Exception e) {
            FileLog.e(e);
            return new StructGetAuthData(null, StrGen.G(LocaleController.getString("oshibka_poghaluysta_poprobuyte_povtority",
                    R.string.oshibka_poghaluysta_poprobuyte_povtority), tag));
        }
    }

    /**
     * Stored auth as GetAuthData(String) gives it; an empty short form when it cannot be read.
     */
    public StructAuthData GetAuthData() {
        StructAuthData d = GetAuthData(" (Config)").data;
        return d != null ? d : new StructAuthData("", "", -1, "", -2);
    }

    /**
     * Stores a fresh login: credentials, channels, org, status and the operator's rights (can*)
     * become the current auth, the operator's logout flag is cleared, and "time" and the push
     * position restart from now (what came before is loaded by the login batch itself; after a
     * logout the next login asks for the messages since this one). False when nothing could be
     * saved.
     */
    public synchronized boolean SaveAuthData(StructAuthData d) {
        if (d.login == null || d.login.isEmpty()) return false;
        MyJSONObject a = MyJSONObject.create()
                .Put("login", d.login)
                .Put("pass", d.pass)
                .Put("operatorChannel", d.operatorChannel)
                .Put("operatorChannelGCM", d.operatorChannelGCM)
                .Put("org", d.org)
                .Put("status", d.operatorStatus)
                .Put("canViewAllClients", d.canViewAllClients)
                .Put("canBan", d.canBan)
                .Put("canViewReferers", d.canViewReferers)
                .Put("canForwardOnAllOperators", d.canForwardOnAllOperators)
                .Put("canExportChat", d.canExportChat);
        if (!pref.edit().putString(key_cur_auth, a.toString()).commit()) return false;

        SavePrefAuth(d.login, "main_logout", false);
        String now = String.valueOf(serverNow());
        SaveTagTime(d.login, MyJSONObject.create().Put("time", now).Put("push_tag", "0").Put("push_time", now));
        App.login = d.login;
        return true;
    }

    /**
     * Keeps the operator status of the current auth (as set here or in another app) so that it
     * survives a restart; GetAuthData and NotifDump.GetAuthOper report it.
     */
    public synchronized void SaveOperStatus(int status) {
        MyJSONObject a = getCurAuth();
        if (a.Get_str("login").isEmpty()) return;
        pref.edit().putString(key_cur_auth, a.Put("status", status).toString()).commit();
        StructAuthData d = data;
        if (d != null) d.operatorStatus = status;
    }

    /**
     * True while an operator is stored and has not logged out.
     */
    public synchronized boolean IsAuthorized() {
        return isAuthorized(getCurAuth());
    }

    /**
     * Per-operator flag, e.g. SavePrefAuth(login, "main_logout", true) after a logout.
     */
    public synchronized void SavePrefAuth(String login, String key, boolean value) {
        pref.edit().putString(key_pref_auth + login, getPrefAuth(login).Put(key, value).toString()).commit();
    }

    //===========================
    //  sync positions (tag / time)
    //===========================

    /**
     * Server time in ms, as far as the offset G.diffMSec is known.
     */
    private static long serverNow() {
        return System.currentTimeMillis() - (G.diffMSec == -1 ? 0 : G.diffMSec);
    }

    /**
     * All stored positions keyed by operator login: each holds tag, time, push_tag, push_time,
     * local_time and last_mess_id.
     */
    public synchronized MyJSONObject GetTagTime() {
        return MyJSONObject.create(pref.getString(key_tag_time, "{}"));
    }

    /**
     * Position of the push websocket for this operator: {tag, time}. Falls back to the values in
     * auth, then to tag "0" and the current time.
     */
    public synchronized String[] GetTagTime(StructAuthData auth) {
        MyJSONObject tt = GetTagTime().Get_obj(auth.login);
        String tag = tt.Get_str("push_tag");
        String time = tt.Get_str("push_time");
        if (tag.isEmpty()) tag = auth.push_tag;
        if (time.isEmpty()) time = auth.push_time;
        if (tag.isEmpty()) tag = "0";
        if (time.isEmpty()) time = String.valueOf(serverNow());
        return new String[]{tag, time};
    }

    /**
     * Merges the given keys into the operator's stored position.
     */
    public synchronized void SaveTagTime(String login, MyJSONObject values) {
        MyJSONObject all = GetTagTime();
        MyJSONObject tt = all.Get_obj(login);
        Iterator<String> it = values.keys();
        while (it.hasNext()) {
            String key = it.next();
            tt.Put(key, values.opt(key));
        }
        all.Put(login, tt);
        pref.edit().putString(key_tag_time, all.toString()).apply();
    }

    //===========================
    //  pong
    //===========================

    /**
     * Records when the websocket last confirmed itself for this operator.
     */
    public void SavePongRes(Context context, String login, long time) {
        context.getSharedPreferences(pref_name, Context.MODE_PRIVATE).edit().putLong(key_pong_res + login, time).apply();
    }

    /**
     * Milliseconds until the next pong is due: last confirmation + delay - now. Negative when
     * overdue; with no confirmation recorded it is far below zero.
     */
    public long NextPong(long delayMsec, Context context, String login) {
        long last = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE).getLong(key_pong_res + login, 0);
        return last + delayMsec - System.currentTimeMillis();
    }

    /**
     * Setting "key_delay_after_pong", in seconds.
     */
    public int GetDelaySecAfterPong() {
        return settingsInt("key_delay_after_pong");
    }

    public long GetDelayMsecAfterPong() {
        return GetDelaySecAfterPong() * 1000L;
    }

    //===========================
    //  notification repeats
    //===========================

    /**
     * Setting "key_new_messages_notification_repeat", in minutes; 0 is off.
     */
    public int getNotificationNewMessageRepeate() {
        return settingsInt("key_new_messages_notification_repeat");
    }

    /**
     * Setting "key_new_dialog_notification_repeat", in minutes; 0 is off.
     */
    public int getNotificationNewDialogRepeate() {
        return settingsInt("key_new_dialog_notification_repeat");
    }

    /**
     * Text for a repeat value in minutes; an empty value means the new-message setting.
     */
    public String getNotificationRepeateDescr(String value) {
        if (value.isEmpty()) value = String.valueOf(getNotificationNewMessageRepeate());
        return repeatDescr(value);
    }

    /**
     * Text for a repeat value in minutes; an empty value means the new-dialog setting.
     */
    public String getNotificationNewDialogRepeateDescr(String value) {
        if (value.isEmpty()) value = String.valueOf(getNotificationNewDialogRepeate());
        return repeatDescr(value);
    }

    private String repeatDescr(String value) {
        String name = arrayName(R.array.notification_repeat_values, R.array.notification_repeat_entries, value);
        if (name != null) return name;
        if (value.equals("0"))
            return LocaleController.getString("repeat_off", R.string.repeat_off);
        return String.format(LocaleController.getString("config_repeat_every_min", R.string.config_repeat_every_min), value);
    }

    /**
     * Called when a repeat is scheduled: records the time and the interval it was scheduled with.
     */
    public void startNotificationNewMessageRepeate() {
        pref.edit().putLong(key_repeat_mess_start, System.currentTimeMillis())
                .putInt(key_repeat_mess_settings, getNotificationNewMessageRepeate()).apply();
    }

    public void startNotificationNewDialogRepeate() {
        pref.edit().putLong(key_repeat_dialog_start, System.currentTimeMillis())
                .putInt(key_repeat_dialog_settings, getNotificationNewDialogRepeate()).apply();
    }

    /**
     * Called when the repeat is cancelled: the scheduled time is dropped, the interval it was
     * scheduled with is kept.
     */
    public void stopNotificationNewMessageRepeate() {
        pref.edit().remove(key_repeat_mess_start).apply();
    }

    public void stopNotificationNewDialogRepeate() {
        pref.edit().remove(key_repeat_dialog_start).apply();
    }

    /**
     * Milliseconds the scheduled repeat has been waiting (now - scheduled time), 0 when none is
     * scheduled. More than the interval means the repeat is overdue.
     */
    public long getRemainingTimeBeforeRepeatingNewMessage() {
        long start = pref.getLong(key_repeat_mess_start, 0);
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }

    public long getRemainingTimeBeforeRepeatingNewDialog() {
        long start = pref.getLong(key_repeat_dialog_start, 0);
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }

    /**
     * Interval (minutes) the new-message repeat was last scheduled with; 0 when never.
     */
    public int getNotificationRepeatStartSettingsNewMessage() {
        return pref.getInt(key_repeat_mess_settings, 0);
    }

    public int getNotificationRepeatStartSettingsNewDialog() {
        return pref.getInt(key_repeat_dialog_settings, 0);
    }

    //===========================
    //  notifications state (NotifCreator, NotificationsChannels)
    //===========================

    public synchronized void SaveNotif(MyJSONArray posMess, MyJSONArray posTarget, MyJSONArray posNoans,
                                       MyJSONObject mMess, MyJSONObject mTarget, MyJSONObject mNoans, MyJSONObject messDescr) {
        pref.edit()
                .putString("notif_mess_pos", posMess.toString())
                .putString("notif_target_pos", posTarget.toString())
                .putString("notif_noans_pos", posNoans.toString())
                .putString("notif_mess_m", mMess.toString())
                .putString("notif_target_m", mTarget.toString())
                .putString("notif_noans_m", mNoans.toString())
                .putString("notif_mess_descr", messDescr.toString())
                .apply();
    }

    public String GetNotifMessPos() {
        return pref.getString("notif_mess_pos", "[]");
    }

    public String GetNotifTargetPos() {
        return pref.getString("notif_target_pos", "[]");
    }

    public String GetNotifNoansPos() {
        return pref.getString("notif_noans_pos", "[]");
    }

    public String GetNotifMessM() {
        return pref.getString("notif_mess_m", "{}");
    }

    public String GetNotifTargetM() {
        return pref.getString("notif_target_m", "{}");
    }

    public String GetNotifNoansM() {
        return pref.getString("notif_noans_m", "{}");
    }

    public String GetNotifMessDescr() {
        return pref.getString("notif_mess_descr", "{}");
    }

    /**
     * Stored mapping from logical channel key to platform channel id. A key never stored maps to
     * itself.
     */
    public synchronized MyJSONObject GetNotificationsChannels(List<String> keys) {
        MyJSONObject channels = MyJSONObject.create(pref.getString(key_notif_channels, "{}"));
        for (String key : keys)
            if (channels.Get_str(key).isEmpty()) channels.Put(key, key);
        return channels;
    }

    public synchronized void SaveNotificationsChannels(MyJSONObject channels) {
        pref.edit().putString(key_notif_channels, channels.toString()).apply();
    }

    //===========================
    //  dialogs
    //===========================

    public boolean IsShowBatteryOptimization() {
        return pref.getBoolean(key_show_battery_optimization, true);
    }

    public void SetShowBatteryOptimiztaion(boolean show) {
        pref.edit().putBoolean(key_show_battery_optimization, show).apply();
    }

    public boolean IsShowCloseAppInfo() {
        return pref.getBoolean(key_show_close_app_info, true);
    }

    public void SetShowCloseAppInfo(boolean show) {
        pref.edit().putBoolean(key_show_close_app_info, show).apply();
    }

    //===========================
    //  users hidden from a site's list
    //===========================

    private MyJSONObject getHiddenUsers() {
        return MyJSONObject.create(pref.getString(key_hidden_users, "{}"));
    }

    private List<String> hiddenUsers(String siteId) {
        return getHiddenUsers().Get_arr(siteId, MyJSONArray.create()).convertToListString();
    }

    public synchronized int CountHiddenUsers(String siteId) {
        return hiddenUsers(siteId).size();
    }

    public synchronized void ResetHiddenUsers(String siteId) {
        MyJSONObject all = getHiddenUsers();
        all.remove(siteId);
        pref.edit().putString(key_hidden_users, all.toString()).apply();
    }

    /**
     * Hides a visitor from the site's list until ResetHiddenUsers(siteId).
     */
    public synchronized void HideUser(String siteId, String username) {
        List<String> l = hiddenUsers(siteId);
        if (l.contains(username)) return;
        l.add(username);
        MyJSONObject all = getHiddenUsers();
        all.Put(siteId, MyJSONArray.create(l));
        pref.edit().putString(key_hidden_users, all.toString()).apply();
    }

    public synchronized boolean IsHiddenUser(String siteId, String username) {
        return hiddenUsers(siteId).contains(username);
    }

    //===========================
    //  settings view
    //===========================

    /**
     * Read-only view of the "settings" preferences, filled by Config.FillSettings. Callers hold
     * its lock while reading.
     */
    public static class PrefSettings {
        private final Map<String, Object> values = new HashMap<>();

        private void fill(Map<String, ?> all) {
            values.clear();
            values.putAll(all);
        }

        public int length() {
            return values.size();
        }

        public boolean Get_bool(String key, boolean def) {
            Object v = values.get(key);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof String) return Boolean.parseBoolean((String) v);
            return def;
        }

        /**
         * Value as text; "" when absent.
         */
        public String Get_str(String key) {
            Object v = values.get(key);
            return v == null ? "" : v.toString();
        }

        /**
         * Sound chosen for key: the default notification sound when never chosen, null for
         * "silent" (an empty value).
         */
        public Uri Get_notif_sound(String key) {
            Object v = values.get(key);
            if (v == null) return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
            if (v.toString().isEmpty()) return null;
            return AndroidUtilities.getRingtone(v.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        public String Get_notif_sound_uri(String key) {
            Uri uri = Get_notif_sound(key);
            return uri == null ? "" : uri.toString();
        }

        public String Get_notif_sound_title(String key) {
            Uri uri = Get_notif_sound(key);
            if (uri == null) return LocaleController.getString("config_sound_silent", R.string.config_sound_silent);
            return AndroidUtilities.getRingtoneTitle(uri);
        }
    }
}
