/*
 * Bundles a user with a list of messages and a flag, bWasIn, that defaults to true.
 */
package com.garbenia.onlinechat.core.notif.struct;

import com.garbenia.onlinechat.core.db.UICollection;

import java.util.List;

public class StructUserMess {
    public boolean bWasIn = true;
    public UICollection.User u;
    public List<UICollection.Message> ms;

    /**
     * The two-argument constructor keeps bWasIn at its default of true; only the three-argument
     * form can set it false.
     */
    public StructUserMess(UICollection.User u, List<UICollection.Message> ms) {
        this.u = u;
        this.ms = ms;
    }

    public StructUserMess(UICollection.User u, List<UICollection.Message> ms, boolean bWasIn) {
        this.u = u;
        this.ms = ms;
        this.bWasIn = bWasIn;
    }
}
