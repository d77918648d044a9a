/*
 * Shows users grouped by site in an expandable list, with an empty panel when there are no groups
 * and two toggle buttons that call adapter.ShowAll with true or false. The data, scroll position,
 * group expansion and button choice live in static fields that survive view recreation. Update
 * does nothing until onCreateView has stored the inflater. onCreateView builds the adapter from
 * the static lists and onlineOpers, restores the buttons, expansion and scroll, then sends message
 * 4 to hUpdateUsers. Child clicks select the user and forward its position from selectInAll
 * through hLastAll, while long clicks pass the user's data to Main.hCmd.
 */
package com.garbenia.onlinechat.core.face.chat.users;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.Users;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.UICollection.Operator;
import com.garbenia.onlinechat.core.db.UICollection.Site;
import com.garbenia.onlinechat.core.db.UICollection.User;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class UsersLastFragment extends Fragment {
	
	public Handler hLastAll = null;
	public Users.UsersHandler hUpdateUsers = null;

	/**
	 * Which toggle button is active. Static, so checkAll restores it in onCreateView; ResetStatic
	 * sets it back to true.
	 */
	public static boolean bShowAll = true;
    	
	private LastTalkExpandableListAdapter adapter;
	WrapperExpandableListAdapter adapterWrap;
	
    private ExpandableListView lv = null;
    public static List<Site> groups = null;
    public static List<List<User>> items = null;
    /**
     * Username to {group, child} pair, forwarded through hLastAll on child click.
     */
    public static Map<String, Integer[]> selectInAll = null;
    /**
     * Filled by SavePosition and reapplied with setSelectionFromTop. Example: first visible row
     * 12, scrolled 30 px up, gives index 12 and top -30.
     */
    private static int top = 0, index = 0;
    /**
     * sId to the group's expanded state before its last click; written in onGroupClick and read by
     * expandGroups.
     */
    public static MyJSONObject groupsCondition = null;
    private static boolean bTouch = false;

    public static Map<String, List<Operator>> onlineOpers;

    private FrameLayout empLay = null;
    TextView empTv = null;
    
    private LayoutInflater mInflater = null;
    
    private ToggleButton tbAll = null;
    private ToggleButton tbOnline = null;
    private LinearLayout llTb = null;

    /**
     * Returns {group, child, User} for the first username match, or null. Expects items to hold a
     * list for each group.
     */
    public Object[] Get(String user){
		
		if(groups == null || items == null)
			return null;
		
		for (int g = 0; g < groups.size(); g++) {
			List<User> group = items.get(g);
			
			for (int c = 0; c < group.size(); c++) {
				User item = group.get(c);
				if(item.username.equals(user)){
					return new Object[]{g, c, item};
				}
			}
		}

		return null;
	}
    
    /**
     * The parameters shadow the static groups and items, so only the adapter receives the new
     * lists. Null or empty groups clear the adapter and show the empty panel; expandGroups still
     * reads the static groups.
     */
    public void Update(List<Site> groups, List<List<User>> items, Map<String, List<Operator>> oOpers){
    	Main.AddDrawLog("UsersLastFragment - 1");
    	
    	if(mInflater == null)
			return;
    	
        if(groups == null || groups.size() == 0){
        	if(adapter != null)
        	{
        		Main.AddDrawLog("UsersLastFragment - 2");
				adapter.ClearItems();
				showList(false);
        	}
        }else{
        	Main.AddDrawLog("UsersLastFragment - 3");
        	adapter.Update(groups, items, oOpers);
    		showList(true);
    		expandGroups();
        }
    }
    
    /**
     * Does nothing until the adapter exists.
     */
    public void Update(){
    	if(adapter != null)
    		adapter.notifyDataSetChanged();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	ViewGroup mContainer = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		
        // mContainer is the inflate root; while it is null the view has no parent and the fragment
        // manager attaches it.
        View v = inflater.inflate(R.layout.users_expandablelist, mContainer);
        
        
		adapter = new LastTalkExpandableListAdapter(getActivity(), groups, items, onlineOpers);
		adapterWrap = new WrapperExpandableListAdapter(adapter);
    	
		lv = (ExpandableListView) v.findViewById(R.id.lvUsersG);
		lv.setAdapter(adapterWrap);
		
		empTv = ((TextView)v.findViewById(R.id.textView2));
		empTv.setText(LocaleController.getString("net_soobscheniy", R.string.net_soobscheniy));
		
		empLay = (FrameLayout) v.findViewById(R.id.empLay);
		
		llTb = (LinearLayout) v.findViewById(R.id.llTb);
		
		tbAll = (ToggleButton) v.findViewById(R.id.tbAll);
		// ToggleButton flips its own state before this listener runs. checkAll then forces tbAll
		// on, so ShowAll(true) runs on every press, even when All was already on.
		tbAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				checkAll(true);
				if(tbAll.isChecked())
					adapter.ShowAll(true);
			}
		});
		
		tbOnline = (ToggleButton) v.findViewById(R.id.tbOnline);
		tbOnline.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				checkAll(false);
				if(tbOnline.isChecked())
					adapter.ShowAll(false);
			}
		});
		
		@SuppressLint("NewApi")
		Drawable db = ContextCompat.getDrawable(App.applicationContext, R.drawable.onlinechat_togglebutton_l);
		@SuppressLint("NewApi")
		Drawable dr = ContextCompat.getDrawable(App.applicationContext, R.drawable.onlinechat_togglebutton_r);
		
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < 16){
			tbAll.setBackgroundDrawable(db);
			tbOnline.setBackgroundDrawable(dr);
		}else{
			tbAll.setBackground(db);
			tbOnline.setBackground(dr);
		}
		
		// Restores only the buttons; the adapter's filter is not called here. showList runs after
		// this and can hide the button bar again.
		checkAll(bShowAll);
		
		// Unlike the all-users list, these listeners are set on every API level. Any touch stops
		// the next end-of-list onScroll from snapping.
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				bTouch = true;
				return false;
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem + visibleItemCount == totalItemCount){
					if(!bTouch){
						lv.smoothScrollBy(0, 0);
						lv.setSelection(totalItemCount);
					}
					bTouch = false;
				}
			}
		});
		
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				
				UICollection.User sel = adapter.getChild(groupPosition, childPosition);
        		if(sel != null){
        			
        			// Pass the matching position in the all-users list, or -1/-1 when absent
        			if(selectInAll != null){
        				Integer[] cur = selectInAll.get(sel.username);
        				// The message code here is 0.
        				if(hLastAll != null){
        					if(cur != null)
        						hLastAll.sendMessage(hLastAll.obtainMessage(0, cur[0], cur[1]));
        					else
        						hLastAll.sendMessage(hLastAll.obtainMessage(0, -1, -1));
        				}
        			}
        			
        			adapter.SetSelected(sel.username);
        			
        			v.setSelected(true);
        			
        			// Users with haveNoAnswer keep their notif. For the others it becomes -1 on
        			// the User and in G.uiCollection, the latter under a lock on that object.
        			if(sel.notif != -1 && !sel.haveNoAnswer){
        				sel.notif = -1;
        				synchronized (G.uiCollection) {
        					G.uiCollection.UpdateUserNotif(sel.username, -1);
						}
        			}
        			
        				adapter.notifyDataSetChanged();
        			
        			Main.hUsers(sel);
        		}
				
				return false;
			}
		});
		
		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int g, long id) {
				
				if(groups == null || groups.size() <= g)
					return false;
				
				Site sel = groups.get(g);
				if(sel != null){
					if(groupsCondition == null){
						groupsCondition = MyJSONObject.create();
						if(groupsCondition == null)
							return false;
					}
					// Called before the list toggles, so true is stored when this click collapses
					// the group; expandGroups then leaves it collapsed.
					groupsCondition.Put(sel.sId, parent.isGroupExpanded(g));
				}
				
				return false;
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        	
	        	ExpandableListView sv = ((ExpandableListView) parent);
	        	long pos = sv.getExpandableListPosition(position);
	        	int itemType = ExpandableListView.getPackedPositionType(pos);
	        	int g = ExpandableListView.getPackedPositionGroup(pos);
	        	int c = ExpandableListView.getPackedPositionChild(pos);
	        	
	        	// Only child rows react; header long presses are still consumed by the true
	        	// return.
	        	if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
	        		
	        		UICollection.User sel = adapter.getChild(g, c);
	        		if(sel != null){
	        			// Command 8 carries {group, child, username, displayDescr, notif, siteid};
	        			// users with haveNoAnswer get command 21 with the User instead.
	        			if(!sel.haveNoAnswer)
	        				Main.hCmd(8, new Object[]{
	        						Integer.valueOf(g), 
	        						Integer.valueOf(c), 
	        						sel.username,
	        						sel.displayDescr,
	        						Integer.valueOf(sel.notif), 
	        						sel.siteid});
	        			else
	        				Main.hCmd(21, sel);
	        		}
	        	}
	        	
	        	return true;
            }
		});
		
		// With data, shows the list and reapplies expansion and scroll; otherwise shows the empty
		// panel.
		if(items != null && items.size() != 0){
			showList(true);
			expandGroups();
			lv.setSelectionFromTop(index, top);
		}else
			showList(false);
		
		if(hUpdateUsers != null){
			hUpdateUsers.sendMessage(hUpdateUsers.obtainMessage(4));
		}
		
		return v;
	}
	
	/**
	 * Stores the choice even before the buttons exist. Once they do, it makes the bar visible and
	 * checks exactly one button.
	 */
	private void checkAll(boolean all){
		bShowAll = all;
		if(llTb != null && tbOnline != null && tbAll != null){
			if(llTb.getVisibility() == View.GONE)
				llTb.setVisibility(View.VISIBLE);
			
			if(all){
				tbAll.setChecked(true);
				tbOnline.setChecked(false);
			}
			else{
				tbAll.setChecked(false);
				tbOnline.setChecked(true);
			}
		}
	}
	
	/**
	 * A true entry leaves its group as it is, while false or missing entries expand it. Example:
	 * {a:true, b:false} with c absent expands b and c. The null check on groups applies only when
	 * there is no saved state.
	 */
	private void expandGroups(){
		
		if(groupsCondition != null){
			for (int i = 0; i < groups.size(); i++) {
				Site g = groups.get(i);
				if(g != null){
					Boolean v = groupsCondition.Get_bool(g.sId,  null);
					if(v != null){
						if(!v)
							lv.expandGroup(i);
					}else{
						lv.expandGroup(i);
					}
				}
			}
		}else{
			if(groups == null){
				return;
			}
			for (int i = 0; i < groups.size(); i++) {
				lv.expandGroup(i);
			}
		}
	}
	
	/**
	 * Does nothing until onCreateView has set lv.
	 */
	public void SavePosition(){
		
		if(lv == null)
			return;
		
		index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
	}
	
	/**
	 * Needs the views from onCreateView. Hides the button bar and list together and shows the
	 * empty panel, or the reverse.
	 */
	private void showList(boolean show){
		
		if(!show){
			llTb.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			empLay.setVisibility(View.VISIBLE);
		}
		else{
			llTb.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			empLay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both indices negative clears the selection; otherwise selects the user at that position, if
	 * any, then redraws.
	 */
	public void Select(int g, int c){
		
		if(adapter == null)
			return;
		
		if(g < 0 && c < 0){
			adapter.SetSelected("");
			adapter.notifyDataSetChanged();
		}else{
			UICollection.User sel = adapter.getChild(g, c);
			if(sel != null){
				adapter.SetSelected(sel.username);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Also resets the button choice and the adapter class's static state; onlineOpers is kept.
	 */
	public static void ResetStatic(){
		groups = null;
		items = null;
		selectInAll = null;
		groupsCondition = null;
		top = 0;
		index = 0;
		bTouch = false;
		bShowAll = true;
		LastTalkExpandableListAdapter.ResetStatic();
	}
}
