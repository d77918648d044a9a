/*
 * Bundles history data as three string-keyed maps: user data, message lists and text lists. The
 * constructor stores the caller's map objects, so changes through either reference are seen by
 * both.
 */
package com.garbenia.onlinechat.core.query.get.struct;

import com.garbenia.onlinechat.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructMassGetHistory {
    public Map<String, UICollection.UserData> userdata;
    public Map<String, List<UICollection.Message>> messages;
    public Map<String, List<String>> textMessages;

    public StructMassGetHistory(Map<String, UICollection.UserData> udl, Map<String, List<UICollection.Message>> ml, Map<String, List<String>> txml) {
        this.userdata = new HashMap<>();
        this.messages = new HashMap<>();
        this.textMessages = new HashMap<>();

        this.userdata = udl;
        this.messages = ml;
        this.textMessages = txml;
    }

}
