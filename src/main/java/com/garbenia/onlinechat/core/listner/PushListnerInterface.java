/*
 * Shared constants and singletons for the push listener: handshake status codes, the pong
 * deadline, handlers and the common lock.
 */
package com.garbenia.onlinechat.core.listner;

import com.garbenia.onlinechat.core.notif.NotifDump;
import com.garbenia.onlinechat.main.DumpMain;

interface PushListnerInterface {
    long pongDedline = -100000;
    int status_connecting = 0;
    int status_check = 1;
    int status_connected = 2;
    DumpMain main = new DumpMain();
    NotifDump notif = new NotifDump();
    Object sync = new Object();
}
