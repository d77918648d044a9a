/*
 * Pairs a user with up to three messages and a layout type that Adapter uses to place them into
 * bubbles.
 */
package com.garbenia.onlinechat.core.face.chat.users.search.adapter;

import com.garbenia.onlinechat.core.db.UICollection;

import java.util.List;

public class Item {
	public UICollection.User u  = null;
	List<String> arMess 		= null;
	public int    type 	= 0;
	final static int t_In       = 0;
	final static int t_Out      = 1;
	final static int t_InOut    = 2;
	final static int t_OutIn    = 3;
	final static int t_InOutIn  = 4;
	final static int t_OutInOut = 5;
	
	/**
	 * Only the list's length and its first entry matter: types [1, 0] gives t_OutIn, and three or
	 * more entries starting with 0 give t_InOutIn.
	 */
	public Item(UICollection.User u, List<String> arMess, List<Integer> types){
		this.u = u;
		this.arMess = arMess;
		if(types.size()==1){
			if(types.get(0)==0)	type = t_In;
			else				type = t_Out;
		}else	
		if(types.size()==2){
			if(types.get(0)==0)	type = t_InOut;
			else				type = t_OutIn;
		}else{
			if(types.get(0)==0)	type = t_InOutIn;
			else				type = t_OutInOut;
		}
	}
}
