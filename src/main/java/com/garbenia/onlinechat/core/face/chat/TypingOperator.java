/*
 * Throttles operator-typing notifications to the server. At most one request is in flight, and
 * after it the task keeps its slot for 3 more seconds. Calls made while the slot is taken are
 * dropped, not queued, so their text is never sent. The slot is freed in onPostExecute, which
 * AsyncTask runs on the UI thread.
 */
package com.garbenia.onlinechat.core.face.chat;

import android.os.AsyncTask;

import com.garbenia.onlinechat.core.query.API;

public class TypingOperator {
    // Отправляет событие набора текста оператором, не чаще раза в 3 секунды
    
    private SendTyping task = null;
    private final Object sync = new Object();

    private class SendTyping extends AsyncTask<Void, Void, Void> {
        private String orgId;
        private String siteId;
        private String talkId;
        private String username;
        private String text;

        private SendTyping(String orgId, String siteId, String talkId, String username, String text){
            this.orgId = orgId;
            this.siteId = siteId;
            this.talkId = talkId;
            this.username = username;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            API.OperatorTyping(orgId, siteId, talkId, username, text);

            try {
                // The sleep keeps task non-null, so send ignores calls during this pause; an
                // interrupted sleep just ends the pause early.
                Thread.sleep(3 * 1000);
            }catch (Exception ignore){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
           synchronized (sync){
               task = null;
           }
        }
    }

    public static void Send(String orgId, String siteId, String talkId, String username, String text){
        getInstance().send(orgId, siteId, talkId, username, text);
    }

    private void send(String orgId, String siteId, String talkId, String username, String text){
        synchronized (sync){
            if(task != null){
                return;
            }

            (task = new SendTyping(orgId, siteId, talkId, username, text)).execute();
        }
    }

    private static TypingOperator Instance = null;

    /**
     * Lazy shared instance built with the same double-checked pattern; only the static Send
     * reaches it.
     */
    private static TypingOperator getInstance(){
        TypingOperator localInstance = Instance;
        if(localInstance == null){
            synchronized (TypingOperator.class){
                localInstance = Instance;
                if(localInstance == null){
                    Instance = localInstance = new TypingOperator();
                }
            }
        }

        return localInstance;
    }
}
