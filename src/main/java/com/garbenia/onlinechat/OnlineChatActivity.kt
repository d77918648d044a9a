/*
 * Opens the SDK chat screen tagged with the current operator's sJabber value. An operator with
 * sJabber abc gives client id abc_android, and with no operator the id is _android. The org id and
 * operator login are passed in as client info.
 */
package com.garbenia.onlinechat

import android.os.Bundle

import com.garbenia.onlinechatsdk.ChatActivity

class OnlineChatActivity : ChatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.online_chat_view)
        val chat = chatView
        var operatorId =  ""
        synchronized(G.uiCollection) {
            if(G.uiCollection.oper != null) {
                operatorId = G.uiCollection.oper.sJabber
            }
        }
        chat?.setClientId("${operatorId}_android")
        chat?.load()
        chat?.callJsSetClientInfo("{questionCategory: \"android\", custom:{orgId: \"${G.uiCollection.orgID}\", operatorLogin: \"$operatorId\"}}")
    }
}
