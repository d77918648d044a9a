/*
 * Mutable pair of a username and a chat adapter view holder; Reset puts both back to their initial
 * empty values.
 */
package com.garbenia.onlinechat.core.face.chat.struct;

import com.garbenia.onlinechat.core.face.chat.ChatAdapter;

public class StructEditMessage {

	public String username = "";
	public ChatAdapter.ViewHolder vh = null;
	
	public StructEditMessage() {
		
	}
	
	public void Reset(){
		username = "";
		this.vh = null;
	}
}
