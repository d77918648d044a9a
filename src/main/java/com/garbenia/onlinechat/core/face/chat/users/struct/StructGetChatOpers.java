/*
 * Holds a list of sites together with a list of chat-operator lists. The constructor stores the
 * given references as public, mutable fields.
 */
package com.garbenia.onlinechat.core.face.chat.users.struct;

import com.garbenia.onlinechat.core.db.UICollection;

import java.util.List;

public class StructGetChatOpers {
    public List<UICollection.Site> sites;
    /**
     * A list of lists. This class does not check that its size matches that of sites.
     */
    public List<List<UICollection.ChatOperator>> chatOpers;
    public StructGetChatOpers(List<UICollection.Site> sites, List<List<UICollection.ChatOperator>> chatOpers){
        this.sites = sites;
        this.chatOpers = chatOpers;
    }
}
