package com.garbenia.onlinechat.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.core.query.API;

/**
 * Queue of the operator's outgoing chat messages. Add stores a message in the queue (kept in
 * preferences, so it survives a restart) and starts sending; the queue is sent in order on its
 * own thread through the API method "sendMessage" with {username, text, id}, where id is the
 * message's local id, so a message sent twice after a crash can be recognised.
 * <p>
 * A message leaves the queue once the server answered, whatever the code; the listener then gets
 * the answer. When no answer came (no network, server down) the message stays: sending resumes
 * on the next Start (PushService calls it, e.g. after a connectivity change) or, while online,
 * after RETRY_DELAY. Messages queued under another login are dropped unsent.
 */
public class MessagesSender {
    public interface Listener {
        /**
         * The server's answer for one message: code 1 is success; data is the whole reply. Runs
         * on the sender thread.
         */
        void onResult(String username, String id, int code, String descr, MyJSONObject data);
    }

    private static final long RETRY_DELAY = 5000L;
    private static final String prefName = "messages_sender";
    private static final String prefKey = "queue";

    private static final Object sync = new Object();
    private static DispatchQueue queue = null;
    private static volatile Listener listener = null;
    private static final Runnable sender = MessagesSender::sendAll;

    public static void SetListener(Listener l) {
        listener = l;
    }

    /**
     * Queues a message of the logged-in operator to the visitor username and starts sending.
     */
    public static void Add(String username, String text, String id) {
        synchronized (sync) {
            MyJSONArray messages = read();
            messages.Put(MyJSONObject.create()
                    .Put("login", currentLogin())
                    .Put("username", username)
                    .Put("text", text)
                    .Put("id", id));
            write(messages);
        }
        Start();
    }

    /**
     * Sends whatever is queued, at once.
     */
    public static void Start() {
        DispatchQueue q = getQueue();
        q.cancelRunnable(sender);
        q.postRunnable(sender);
    }

    private static synchronized DispatchQueue getQueue() {
        if (queue == null) queue = new DispatchQueue("messagesSender");
        return queue;
    }

    private static String currentLogin() {
        return Config.getInstance().IsAuthorized() ? Config.getInstance().GetAuthData().login : "";
    }

    private static void sendAll() {
        while (true) {
            if (!Config.getInstance().IsAuthorized()) return;

            MyJSONObject message;
            synchronized (sync) {
                MyJSONArray messages = read();
                if (messages.length() == 0) return;
                message = messages.Get_jsonobj(0);
            }

            if (!message.Get_str("login").equals(currentLogin())) {
                removeFirst();
                continue;
            }

            String username = message.Get_str("username");
            String id = message.Get_str("id");
            API api = new API("sendMessage", MyJSONObject.create()
                    .Put("username", username)
                    .Put("text", message.Get_str("text"))
                    .Put("id", id));
            api.Send();

            if (api.WasError()) {
                // No answer: keep the message; retry later only while online, otherwise the next
                // connectivity change brings Start.
                if (ConnectionsManager.getInstance().isNetworkOnline())
                    getQueue().postRunnable(sender, RETRY_DELAY);
                return;
            }

            removeFirst();

            Listener l = listener;
            if (l != null) {
                try {
                    l.onResult(username, id, api.code, api.descr, api.data);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        }
    }

    /**
     * Only the sender thread removes, and Add only appends, so the first item is the one sent.
     */
    private static void removeFirst() {
        synchronized (sync) {
            MyJSONArray messages = read();
            if (messages.length() > 0) messages.remove(0);
            write(messages);
        }
    }

    private static SharedPreferences pref() {
        return App.applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private static MyJSONArray read() {
        return MyJSONArray.create(pref().getString(prefKey, ""));
    }

    private static void write(MyJSONArray messages) {
        pref().edit().putString(prefKey, messages.toString()).apply();
    }
}
