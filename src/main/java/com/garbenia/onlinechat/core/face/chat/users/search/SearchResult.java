/*
 * Holds one search's result items and a string map, both null until filled and after Reset.
 */
package com.garbenia.onlinechat.core.face.chat.users.search;

import com.garbenia.onlinechat.core.face.chat.users.search.adapter.Item;

import java.util.List;
import java.util.Map;

public class SearchResult {
	public List<Item>   items = null;
	public Map<String, String> mapDt = null;
	
	public void Reset(){
		items = null;
		mapDt = null;
	}
}
