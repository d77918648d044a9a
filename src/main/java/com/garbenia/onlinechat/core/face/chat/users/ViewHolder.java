/*
 * Keeps the three text views of one user row, so Set can fill the description, message count and
 * data text in one call without finding the views again.
 */
package com.garbenia.onlinechat.core.face.chat.users;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
    private TextView tvUserDescr;
    private TextView tvUserMessages;
    private TextView tvUserData;
    
    public ViewHolder(TextView descr, TextView count, TextView data, RelativeLayout rl) {
    	tvUserDescr = descr;
    	tvUserMessages = count;
    	tvUserData = data;
    }
    
    public void Set(String descr, String count, String data){
    	
    	tvUserDescr.setText(descr);
    	tvUserMessages.setText(count);
    	tvUserData.setText(data);
    }
}
