package com.garbenia.onlinechatsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the vendor chat SDK's web chat view, which no registry here serves: instead of the
 * web chat it shows the client id and client info that the app gave it.
 */
public class ChatView extends TextView {
    private String clientId = "";
    private String clientInfo = "";

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof ChatActivity)
            ((ChatActivity) context).chatView = this;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void load() {
        setText(String.format("%s\n%s", clientId, clientInfo));
    }

    public void callJsSetClientInfo(String info) {
        clientInfo = info;
        load();
    }
}
