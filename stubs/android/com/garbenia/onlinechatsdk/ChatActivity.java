package com.garbenia.onlinechatsdk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the vendor chat SDK's activity, which no registry here serves: the activity that
 * hosts the SDK's chat view. The ChatView in the layout registers itself here when inflated.
 */
public class ChatActivity extends AppCompatActivity {
    ChatView chatView;

    public ChatView getChatView() {
        return chatView;
    }
}
