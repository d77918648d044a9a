/*
 * Queues message-status updates and sends them to the server one at a time, on a single background
 * thread, in the order Send received them. Send appends to buf under its lock and starts the
 * worker only when none is running. The worker takes entries from the front of buf until it is
 * empty, then stops. After a successful API call, the message's local record is updated with value
 * 3. Any exception drops that entry, and the worker moves on to the next.
 */
package com.garbenia.onlinechat.core.face.chat;

import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.core.query.API;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendMessageStatus {
    // Очередь отправки статусов сообщений на сервер
    private final List<Struct> buf = new ArrayList<>();
    private final ExecutorService es = Executors.newFixedThreadPool(1);
    private final ProcSendMessageStatus proc = new ProcSendMessageStatus();

    public void Send(String orgid,
                     String siteid,
                     String talkid,
                     String username,
                     String messid,
                     String status,
                     String crossoperchat
    ){
        synchronized (buf){
            buf.add(new Struct(orgid, siteid, talkid, username, messid, status, crossoperchat));
            // A running worker picks up the new entry itself, so only an idle one needs a submit.
            if(!proc.isWork){
                es.submit(proc);
            }
        }
    }

    private class ProcSendMessageStatus implements Runnable {
        boolean isWork = false;

        private Struct getStruct(){
            synchronized (buf){
                if(buf.size() == 0){
                    // Cleared under the lock Send checks it in, so a status queued now gets a
                    // worker.
                    isWork = false;
                    return null;
                }

                Struct st = buf.get(0);
                buf.remove(0);
                return st;
            }
        }

        @Override
        public void run() {
            // Set on the worker thread after submit. A Send that arrives before this line sees
            // false and submits a second task, which runs later on the same thread and finds an
            // empty queue.
            isWork = true;
            while (true) {
                Struct struct = getStruct();
                if(struct == null){
                    break;
                }

                try {
                    boolean isSet = API.SetChatMessageStatus(
                            struct.orgid,
                            struct.siteid,
                            struct.talkid,
                            struct.username,
                            struct.messid,
                            struct.status,
                            struct.crossoperchat
                    );

                    if(isSet){
                        // Held on the shared collection so this local update does not interleave
                        // with other code that locks G.uiCollection.
                        synchronized (G.uiCollection){
                            G.uiCollection.DbUpdateMess(struct.username, struct.messid, 3);
                        }
                    }
                }catch (Exception ignore){}
            }
        }
    }

    /**
     * One queued status request; its fields go unchanged to API.SetChatMessageStatus.
     */
    private class Struct {
        String orgid;
        String siteid;
        String talkid;
        String username;
        String messid;
        String status;
        String crossoperchat;

        Struct(String orgid, String siteid, String talkid, String username, String messid, String status, String crossoperchat){
            this.orgid = orgid;
            this.siteid = siteid;
            this.talkid = talkid;
            this.username = username;
            this.messid = messid;
            this.status = status;
            this.crossoperchat = crossoperchat;
        }
    }
}
