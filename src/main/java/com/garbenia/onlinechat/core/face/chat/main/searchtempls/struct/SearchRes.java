/*
 * Holds a list of template names and a list of template texts as public fields, kept by reference
 * exactly as passed.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls.struct;

import java.util.List;

public class SearchRes {

    public List<String> templsName;
    public List<String> templsText;

    public SearchRes(List<String> templsName, List<String> templsText){
        this.templsName = templsName;
        this.templsText = templsText;
    }
}
