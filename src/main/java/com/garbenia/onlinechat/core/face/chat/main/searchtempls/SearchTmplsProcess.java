package com.garbenia.onlinechat.core.face.chat.main.searchtempls;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.Chat;
import com.garbenia.onlinechat.core.face.chat.main.searchtempls.struct.SearchRes;

import java.util.ArrayList;
import java.util.List;

public class SearchTmplsProcess {
	
	/**
	 * A single slot holds the pending query. A newer query overwrites an unread one, so only the
	 * latest is searched.
	 */
	private final String[] buf = new String[1];
	private SearchInThread searchInThread = null;
	
	private final ArrayList<String> resTemplsName = new ArrayList<String>();
	private final ArrayList<String> resTemplsText = new ArrayList<String>();
	
	private final List<String> tmpTemplsName = new ArrayList<String>();
	private final List<String> tmpTemplText = new ArrayList<String>();
	private App app = null;
	private final Chat.ChatHandler hChat;
	
	public SearchTmplsProcess(App app, Chat.ChatHandler hChat){
		this.app = app;
		this.hChat = hChat;
	}
	
	public void Search(String key){
		
		String query = "";
		if (key != null){ 
			query = key;
		}
		// Null becomes "". Matching is a case-sensitive contains against templsForSearch, so those
		// entries match only in lowercase.
		query = query.trim().toLowerCase();
		
		// Starts a worker only when none is running. Otherwise the running worker picks the query
		// from buf on its next get(). The check is made under the lock that get() clears isWork in.
		synchronized (buf){
			if (searchInThread == null || !searchInThread.isWork){
				
				buf[0] = query;
				
				searchInThread = new SearchInThread();
				// Set before the start, so a Search meanwhile does not start a second worker.
				searchInThread.isWork = true;
				searchInThread.start();
				
			} else {
				
				buf[0] = query;
			}
		}
	}
	
	private class SearchInThread extends Thread {
		
		private volatile boolean isWork = false;
		
		/**
		 * Takes and clears the pending query. Null ends the run loop; a stopped worker leaves the
		 * query to the next one.
		 */
		private String get(){
			synchronized (buf){
				if (buf[0] == null || !isWork){
					// Once finished, the next Search() starts a new thread.
					isWork = false;
					return null;
				}
				String ret = buf[0];
				buf[0] = null;
				return ret;
			}
		}

		/**
		 * Returns ascending indexes into templsForSearch whose text contains the query, or null if
		 * stopped midway.
		 */
		private List<Integer> search(String query){

			List<Integer> selPos = new ArrayList<Integer>();

			if (app.searchTempls.templsForSearch != null){

				int cntr = 0;

				for (String templ : app.searchTempls.templsForSearch){

					if (!isWork){
						return null;
					}

					if (templ.contains(query)){
						selPos.add(cntr);
					}

					cntr++;
				}
			}
			
			return selPos;
		}
		
		private boolean fillSearchRes(List<Integer> selPos){
			
			tmpTemplsName.clear();
			tmpTemplText.clear();

			if (app.searchTempls.templsName == null || app.searchTempls.templsName.size() == 0 ||
				app.searchTempls.templsText == null || app.searchTempls.templsText.size() == 0
				){
				
				// Returning true with empty temp lists publishes an empty result.
				return true;
			}
			
			if (selPos.size() == 0){
				return true;
			}
			
			// The indexes are ascending, so checking the last one keeps every get() within
			// templsName.
			if (selPos.get(selPos.size() - 1) >= app.searchTempls.templsName.size()){
				return true;
			}
			
			for (int pos : selPos){

				if (!isWork){
					return false;
				}

				tmpTemplsName.add(app.searchTempls.templsName.get(pos));
				tmpTemplText.add(app.searchTempls.templsText.get(pos));
			}
			
			return true;
		}
		
		private void resetSearchRes(){
			
			synchronized (resTemplsName){
				resTemplsName.clear();
				resTemplsText.clear();
			}

		}
		
		private void confirmSearchRes(){

			synchronized (resTemplsName){
				resTemplsName.clear();
				resTemplsText.clear();
				for (int i=0; i<tmpTemplsName.size(); i++){
					resTemplsName.add(tmpTemplsName.get(i));
					resTemplsText.add(tmpTemplText.get(i));
				}
				tmpTemplsName.clear();
				tmpTemplText.clear();
			}
		}

		@Override
		public void run(){

			String cmd = get();
			
			while (cmd != null){
				
				if (!isWork){
					break;
				}
				
				if (app != null){
					
					if (!cmd.isEmpty()){
					
                        // The template lists are read under the lock on app.searchTempls.
                        synchronized (app.searchTempls){

							List<Integer> selPos = search(cmd);
							if (selPos == null){
								break;
							}

							if (!fillSearchRes(selPos)){
								break;
							}

							// Under the same lock as the fill, so a worker started after Stop
							// cannot clear the temp lists while this one copies them.
							confirmSearchRes();
						}
						
					} else {
						// An empty query clears the results instead of matching every template,
						// which contains("") would do.
						resetSearchRes();
					}
					
					if (isWork){
						// notify the chat that search results are ready
						hChat.sendEmptyMessage(1);
					}
				}
				
				cmd = get();
			}
		}
	}

	public SearchRes GetSearchRes(){
		
		synchronized (resTemplsName){
			// Returns copies, so callers can read them while the worker rewrites the lists.
			return new SearchRes(new ArrayList<String>(resTemplsName), new ArrayList<String>(resTemplsText));
		}
	}
	
	public String GetTemplText(int position){
		synchronized (resTemplsName){
			// An out-of-range position yields "".
			if (position < resTemplsText.size()){
				return resTemplsText.get(position);
			}
		}
			
		return "";
	}
	
	public void Stop(){

		// Only clears the flag. The worker exits at its next check, and an interrupted search
		// publishes nothing.
		if (searchInThread != null && searchInThread.isWork){
			searchInThread.isWork = false;
		}
		
	}
}
