/*
 * Holds search state as a JSON object: three position indexes that default to -1, a date range,
 * search text, touch and next-load flags, a paging limit, the selected user, and site and operator
 * data. The string constructor reads each key with a fallback. GetJson writes every field back
 * under the same keys before returning the text, so the two form a round trip. mapDt and the date
 * formatter are not written.
 */
package com.garbenia.onlinechat.core.face.chat.users.search;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;

import java.util.Map;

import org.json.JSONException;

public class Status extends MyJSONObject {
	public MyJSONArray jarrSites = null;
	public MyJSONArray jarrOpers = null;
	public MyJSONObject jSiteOpers = MyJSONObject.create();
	public int spOperPos = -1;
	public int spSitePos = -1;
	public int spForPos = -1;
	public String btnDateStart;
	public String btnDateEnd;
	public String searchText   = "";
	public String selectedUser = "";
	public boolean bTouch      = false;
	public boolean bNextLoad   = true;
	final public int basic_lim = 10;
	/**
	 * Starts as the pair 0 and basic_lim, that is 0 and 10; the string constructor falls back to
	 * the same pair when Get_arr gives null.
	 */
	public MyJSONArray limit   = MyJSONArray.create(0, basic_lim);
	private MySimpleDateFormat sdf = new MySimpleDateFormat();
	
	public Map<String, String> mapDt = null;
	
	public Status() throws JSONException{
		// Both dates default to the current time formatted with pattern4.
		btnDateStart = sdf.Format(System.currentTimeMillis(), MySimpleDateFormat.pattern4);
		btnDateEnd   = sdf.Format(System.currentTimeMillis(), MySimpleDateFormat.pattern4);
	}
	public Status(String s) throws JSONException{
		super(s);
		
		jarrSites    = Get_arr("sites");
		jarrOpers    = Get_arr("opers");
		spOperPos    = Get_int("spOperPos", -1);
		spSitePos    = Get_int("spSitePos", -1);
		spForPos     = Get_int("spForPos",  -1);
		btnDateStart = Get_str("btnDateStart");
		btnDateEnd   = Get_str("btnDateEnd");
		// An empty stored date is replaced by the current date, so a saved state with no dates
		// still gets a date range.
		if(btnDateStart.isEmpty())	btnDateStart = sdf.Format(System.currentTimeMillis(), MySimpleDateFormat.pattern4);
		if(btnDateEnd.isEmpty())	btnDateEnd   = sdf.Format(System.currentTimeMillis(), MySimpleDateFormat.pattern4);
		
		searchText   = Get_str("searchText");
		// Field and key names differ here: bTouch is read from touch, bNextLoad from next_load and
		// selectedUser from selected_user, and GetJson uses the same keys.
		bTouch       = Get_bool("touch", 		false);
		bNextLoad    = Get_bool("next_load", 	true);
		limit        = Get_arr("limit");
		if(limit==null)	limit = MyJSONArray.create(0, basic_lim);
						
		selectedUser = Get_str("selected_user");
		jSiteOpers   = Get_obj("site_opers");
	}
    public String GetJson() {
    
    	// Each Put overwrites the value parsed earlier, so the returned text always reflects the
    	// current fields.
    	Put("sites", 	    jarrSites);
    	Put("opers", 	    jarrOpers);
    	Put("spOperPos",    spOperPos);
    	Put("spSitePos",    spSitePos);
    	Put("spForPos", 	spForPos);
    	Put("btnDateStart", btnDateStart);
    	Put("btnDateEnd",	btnDateEnd);
    	Put("searchText",   searchText);
    	Put("touch",        bTouch);
    	Put("next_load",    bNextLoad);
    	Put("limit",        limit);
    	Put("selected_user",selectedUser);
    	Put("site_opers",   jSiteOpers);
        
        return this.toString();
    }
}
