/*
 * Pairs two string-keyed maps of Integer arrays, stored exactly as passed to the constructor.
 */
package com.garbenia.onlinechat.core.face.chat.users.struct;

import java.util.Map;

public class StructGetSelectMap {
    public Map<String, Integer[]> res1;
    public Map<String, Integer[]> res2;
    public StructGetSelectMap(Map<String, Integer[]> res1, Map<String, Integer[]> res2){
        this.res1 = res1;
        this.res2 = res2;
    }
}
