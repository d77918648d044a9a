/*
 * Holds a login (from lg, in jabber), a password and a channel for operator authorization.
 */
package com.garbenia.onlinechat.core.query.struct;

public class StructAuthOperator {
    public String jabber;
    public String password;
    public String channel;

    public StructAuthOperator(String lg, String pss, String channel) {
        this.jabber = lg;
        this.password = pss;
        this.channel = channel;
    }
}
