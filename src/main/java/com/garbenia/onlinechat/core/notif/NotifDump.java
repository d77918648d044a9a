package com.garbenia.onlinechat.core.notif;

import com.garbenia.onlinechat.CheckLoadHistory;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.face.chat.ChatImageViewer;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructAuthOper;

/**
 * Turns a push from the websocket into updates of G.uiCollection and Config and into
 * notifications. Main gets the "text" object of the push with the push "time" and "tag" added
 * (see PushListnerCore.eventOnMessage). Handled actions:
 * newMessage, targetClient, noAnswer, readMessages, operatorStatusChangedInAnotherApp, snippet
 * (an image preview for the chat); others (ping, ...) only move the stored push position.
 */
public class NotifDump {

    /**
     * Log prefix of the caller, set by the push listener.
     */
    public String notifTag = "";

    /**
     * The stored operator: login, password, channels, org and last status. Null when no operator
     * was ever stored.
     */
    public StructAuthOper GetAuthOper() {
        StructAuthData d = Config.getInstance().GetAuthData();
        if (d.login.isEmpty()) return null;
        return new StructAuthOper(d.login, d.pass, d.operatorChannel, d.org, d.operatorChannelGCM, d.operatorStatus);
    }

    public void Main(MyJSONObject push) {
        StructAuthData auth = Config.getInstance().GetAuthData();
        String action = push.Get_str("action");
        FileLog.d(String.format("NotifDump%s: %s", notifTag, action));

        switch (action) {
            case "newMessage":
                newMessage(push, auth);
                // The open chat reloads its history when the new message left it broken.
                CheckLoadHistory.Companion.loadHistoryIfNeed();
                break;
            case "targetClient":
                targetClient(push);
                break;
            case "noAnswer":
                noAnswer(push);
                break;
            case "readMessages":
                readMessages(push);
                break;
            case "operatorStatusChangedInAnotherApp":
                // The status itself was saved by the listener; the status notification is redrawn
                // with its buttons on the next update.
                NotifCreator.getInstance().ResetLastNotifStatus();
                break;
            case "snippet":
                ChatImageViewer.getInstance().SetPreview(push);
                break;
        }

        // The next websocket connection and the next foreground poll continue after this push.
        Config.getInstance().SaveTagTime(auth.login, MyJSONObject.create()
                .Put("time", push.Get_str("time"))
                .Put("push_time", push.Get_str("time"))
                .Put("push_tag", push.Get_str("tag", "0"))
                .Put("local_time", System.currentTimeMillis()));
    }

    /**
     * The collection is opened on the stored operator when the process runs without Main (push
     * service only).
     */
    private void checkCollection() {
        if (G.uiCollection.oper == null)
            G.uiCollection.Load(Config.getInstance().GetAuthData());
    }

    /**
     * Stores the visitor of a push ("user", a server client object) when it comes with one and
     * returns it as held by the collection.
     */
    private UICollection.User updateUser(MyJSONObject push) {
        String username = push.Get_str("username");
        checkCollection();
        MyJSONObject user = push.Get_obj("user");
        if (user.length() > 0) {
            if (user.Get_str("username").isEmpty()) user.Put("username", username);
            return G.uiCollection.UpdateUser(user);
        }
        UICollection.User u = G.uiCollection.GetUser(username);
        return u != null ? u : G.uiCollection.GetUserDB(username);
    }

    /**
     * Site shown before the visitor in the notification: "site" of the push, else the stored
     * site's domain.
     */
    private String site(MyJSONObject push, UICollection.User u) {
        String site = push.Get_str("site");
        if (!site.isEmpty()) return site;
        String siteId = push.Get_str("siteID");
        if (siteId.isEmpty() && u != null) siteId = u.siteid;
        UICollection.Site s = G.uiCollection.GetSite(siteId);
        return s != null ? s.sDomain : siteId;
    }

    private String descr(MyJSONObject push, UICollection.User u) {
        String descr = push.Get_str("descr");
        if (!descr.isEmpty()) return descr;
        return u != null ? u.getDisplayDescr() : push.Get_str("username");
    }

    /**
     * A visitor's message: stored with its client, counted on the client's badge and added to the
     * message notification.
     */
    private void newMessage(MyJSONObject push, StructAuthData auth) {
        String username = push.Get_str("username");
        MyJSONObject message = push.Get_obj("message");
        if (username.isEmpty()) return;

        String site, descr;
        synchronized (G.uiCollection) {
            // The badge grows from the one held before the push's client object is stored.
            checkCollection();
            UICollection.User held = G.uiCollection.GetUser(username);
            int notif = held != null && held.notif > 0 ? held.notif + 1 : 1;
            UICollection.User u = updateUser(push);
            if (message.length() > 0) {
                G.uiCollection.AddMessages(username, MyJSONArray.create().Put(message), false);
            }
            G.uiCollection.UpdateUserNotif(username, notif);
            site = site(push, u);
            descr = descr(push, u);
        }

        // Auth asks the server for messages after this id at the next login.
        long id = message.Get_long("id", -1);
        if (id > Config.getInstance().GetTagTime().Get_obj(auth.login).Get_long("last_mess_id", -1))
            Config.getInstance().SaveTagTime(auth.login, MyJSONObject.create().Put("last_mess_id", id));

        String name = push.Get_str("name");
        NotifCreator.getInstance().UpdateMess(site, username, descr, message.Get_str("text"), name.isEmpty() ? descr : name);
        NotifCreator.getInstance().Notify();
    }

    /**
     * A visitor became a target client; shown only while "key_notif_get_target" is on.
     */
    private void targetClient(MyJSONObject push) {
        String username = push.Get_str("username");
        if (username.isEmpty()) return;
        synchronized (Config.pref_settings) {
            if (Config.pref_settings.length() == 0) Config.FillSettings();
            if (!Config.pref_settings.Get_bool("key_notif_get_target", true)) return;
        }

        String site, descr;
        synchronized (G.uiCollection) {
            UICollection.User u = updateUser(push);
            site = site(push, u);
            descr = descr(push, u);
        }

        NotifCreator.getInstance().UpdateTarget(site, username, descr, push.Get_str("target"));
        NotifCreator.getInstance().Notify();
    }

    /**
     * A visitor is waiting for an answer: marked on the client and shown as a no-answer
     * notification with the last message.
     */
    private void noAnswer(MyJSONObject push) {
        String username = push.Get_str("username");
        if (username.isEmpty()) return;

        String site, descr;
        synchronized (G.uiCollection) {
            UICollection.User u = updateUser(push);
            G.uiCollection.UpdateUserNoAnswer(username, true);
            site = site(push, u);
            descr = descr(push, u);
        }

        String name = push.Get_str("name");
        NotifCreator.getInstance().UpdateNoAns(site, username, descr, push.Get_obj("message").Get_str("text"), name.isEmpty() ? descr : name);
        NotifCreator.getInstance().Notify();
    }

    /**
     * Dialogs answered or read elsewhere (another app of the operator, the web cabinet): their
     * badges and notifications go away without a sound.
     */
    private void readMessages(MyJSONObject push) {
        MyJSONArray usernames = push.Get_arr("usernames", MyJSONArray.create());
        if (usernames.length() == 0) return;

        synchronized (G.uiCollection) {
            checkCollection();
            for (int i = 0; i < usernames.length(); i++) {
                G.uiCollection.UpdateUserNotif(usernames.Get_str(i), -1);
                G.uiCollection.UpdateUserNoAnswer(usernames.Get_str(i), false);
            }
        }

        NotifCreator.getInstance().DeleteLast(usernames);
        NotifCreator.getInstance().Notify(false);
    }
}
