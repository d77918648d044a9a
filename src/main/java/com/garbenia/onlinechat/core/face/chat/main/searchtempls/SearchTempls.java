/*
 * Holds three template lists that are read in parallel by index: matches found in templsForSearch
 * select the same positions in templsName and templsText.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls;

import java.util.List;

public class SearchTempls {
	
	public List<String> templsText = null;
	public List<String> templsForSearch = null;
	public List<String> templsName = null;
	
	
	public void Init(List<String> inTemplsText, List<String> inTemplsForSearch, List<String> inTemplsName){
		
		// The old lists are cleared before being replaced, which also empties them for anyone else
		// holding them.
		if (templsText != null){
			templsText.clear();
			templsText = null;
		}
		if (templsForSearch != null){
			templsForSearch.clear();
			templsForSearch = null;
		}
		if (templsName != null){
			templsName.clear();
			templsName = null;
		}
		
		templsText = inTemplsText;
		templsForSearch = inTemplsForSearch;
		templsName = inTemplsName;
		
	}

}
