/*
 * Shows users grouped by site in an expandable list with pull-to-refresh. The list data, saved
 * scroll position and per-group expanded state live in static fields, so they outlive the
 * fragment's view. onCreateView builds the adapter from the static groups and items, wires the
 * click handlers, restores expansion and scroll, then sends message 3 to hUpdateUsers. New data
 * arrives later through Update, which does nothing until onCreateView has run. A child click
 * selects the user, resets its notif to -1, forwards its position from selectInLast through
 * hLastAll and passes the user to Main.hUsers; a long click passes the user to Main.hCmd.
 */
package com.garbenia.onlinechat.core.face.chat.users;

import android.annotation.SuppressLint;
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

import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.Users;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.UICollection.Operator;
import com.garbenia.onlinechat.core.db.UICollection.Site;
import com.garbenia.onlinechat.core.db.UICollection.User;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class UsersAllFragment extends Fragment{
	
	/**
	 * Static, so a recreated view's adapter starts from these lists; Get reads items.get(g) as the
	 * users of groups.get(g).
	 */
	public static List<UICollection.Site> groups = null;
	public static List<List<UICollection.User>> items = null;
	
	/**
	 * Username to {group, child} pair; read on child click and sent through hLastAll.
	 */
	public static Map<String, Integer[]> selectInLast = null;
	
	public Handler hLastAll = null;
	public Users.UsersHandler hUpdateUsers = null;
	
	private AllUsersExpandableListAdapter adapter;
	WrapperExpandableListAdapter adapterWrap;
    private LayoutInflater mInflater;
    private ExpandableListView lv = null;
    private SwipyRefreshLayout listLoader = null;
    /**
     * Written by SavePosition and reapplied with setSelectionFromTop in onCreateView. Example:
     * first visible flat row 12, scrolled 30 px off the top, gives index 12 and top -30.
     */
    private static int top, index;
    /**
     * Per-site record keyed by sId, holding whether the group was expanded at the moment it was
     * clicked; expandGroups reads it to rebuild expansion.
     */
    public static MyJSONObject groupsCondition = null;
    /**
     * Any touch on the list sets this; onScroll clears it each time the end of the list is
     * reached, and snaps to the end only while it is false.
     */
    private static boolean bTouch = false;
    public static Map<String, List<Operator>> onlineOpers;

    /**
     * Does nothing until onCreateView has found both the list and the refresh layout.
     */
    public void Loading(boolean on){
    	if(lv == null || listLoader == null)
    		return;
    	
    	listLoader.setRefreshing(on);
    }
    
    /**
     * mInflater is set only in onCreateView, so calls made before the view exists are dropped. The
     * static lists are not changed here. Null or empty groups2 empties the adapter; otherwise the
     * adapter takes the new lists and the groups are re-expanded.
     */
    public void Update(List<Site> groups2, List<List<User>> items, Map<String, List<Operator>> oOpers){
    	if(mInflater == null)
			return;
    	
    	if(groups2 == null || groups2.size() == 0){
    		if(adapter != null)
    			adapter.ClearItems();
    	}else{
    		adapter.Update(groups2, items, oOpers);
    		expandGroups();
    	}
    }
    
    /**
     * Redraws from the adapter's current data; needs onCreateView to have created the adapter.
     */
    public void Update(){
    	adapter.notifyDataSetChanged();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		mInflater = inflater;
    	
        View v = inflater.inflate(R.layout.users_online_expandablelist, null);
        
        listLoader = (SwipyRefreshLayout)v.findViewById(R.id.listLoader);
        
        if(listLoader != null){
        	if(Build.VERSION.SDK_INT > 14)
				listLoader.setColorSchemeResources(AndroidUtilities.getRefreshColor());
        	listLoader.setDirection(SwipyRefreshLayoutDirection.TOP);
        	listLoader.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh(SwipyRefreshLayoutDirection direction) {
					// Without a handler the spinner is switched off at once. Otherwise it keeps
					// spinning after message 1 is sent, until Loading(false) turns it off.
					if(hUpdateUsers == null){
						listLoader.setRefreshing(false);
						return;
					}
					hUpdateUsers.sendMessage(hUpdateUsers.obtainMessage(1));
				}
			});
        }
        		
		// Built from whatever the static groups and items hold now, so a recreated view shows the
		// last known data before any Update.
		adapter = new AllUsersExpandableListAdapter(getActivity(), groups, items);
		// The list gets the wrapper, while the listeners look children up on adapter directly with
		// plain group and child indices.
		adapterWrap = new WrapperExpandableListAdapter(adapter);
    	
		lv = (ExpandableListView) v.findViewById(R.id.lvUsersG);
		lv.setAdapter(adapterWrap);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            
            	final ExpandableListView sv = ((ExpandableListView) parent);
            	// Converts the flat row position into a packed group/child position; group header
            	// rows are skipped below.
            	final long pos = sv.getExpandableListPosition(position);
            	final int itemType = ExpandableListView.getPackedPositionType(pos);
            	final int g = ExpandableListView.getPackedPositionGroup(pos);
            	final int c = ExpandableListView.getPackedPositionChild(pos);
            	
            	if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
            		UICollection.User sel = adapter.getChild(g, c);
            		if(sel != null){
            			
            			if(!sel.haveNoAnswer){
            				// Users whose haveNoAnswer is false get command 35; the others get
            				// command 21. Both carry the User.
            				Main.hCmd(35, sel);
            			}
            			else
            				Main.hCmd(21, sel);
            		}
            	}
            	
            	// Returning true consumes every long press, header rows included, so no click
            	// follows it.
            	return true;
            }
		});
		
		if(Build.VERSION.SDK_INT == 10){
			lv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					bTouch = true;
					return false;
				}
			});
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override public void onScrollStateChanged(AbsListView arg0, int arg1) {}
				// When the last row is visible and no touch came since the end was last reached,
				// the list selects its last position. The touch flag is cleared each time the end
				// is reached.
				@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!bTouch) {
							lv.smoothScrollBy(0, 0);
							lv.setSelection(totalItemCount);
						}
						bTouch = false;
					}
				}
			});
		}
		
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				
				UICollection.User sel = adapter.getChild(groupPosition, childPosition);
        		if(sel != null){
        			
        			// Sends message 1 with the user's {group, child} as arg1/arg2, or -1/-1 when
        			// the username has no entry. Nothing is sent when the map or hLastAll is null.
        			if(selectInLast != null){
                		Integer[] cur = selectInLast.get(sel.username);
                		if(hLastAll != null){
                			if(cur != null)
                				hLastAll.sendMessage(hLastAll.obtainMessage(1, cur[0], cur[1]));
                			else
                				hLastAll.sendMessage(hLastAll.obtainMessage(1, -1, -1));
                		}
                	}
        			
        			adapter.SetSelected(sel.username);
        			
        			v.setSelected(true);
        			
        			// Sets notif to -1 both on this User and in G.uiCollection, and only when it
        			// is not already -1. The collection call runs while synchronized on
        			// G.uiCollection.
        			if(sel.notif != -1){
        				sel.notif = -1;
        				synchronized (G.uiCollection) {
        					G.uiCollection.UpdateUserNotif(sel.username, -1);
						}
        			}
        			adapter.notifyDataSetChanged();
        			Main.hUsers(sel);
        		}
				
				// Returning false leaves the list's own click handling in place.
				return false;
			}
		});
		
		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int g, long id) {
				
				// Ignores header indices that the static list no longer has.
				if(groups == null || groups.size() <= g)
					return false;
				
				Site sel = groups.get(g);
				if(sel != null){
					if(groupsCondition == null){
						groupsCondition = MyJSONObject.create();
						if(groupsCondition == null)
							return false;
					}
					// ExpandableListView calls this before it toggles the group, so the stored
					// value is the state before the click: true means this click collapses the
					// group. Returning false lets the toggle happen.
					groupsCondition.Put(sel.sId, parent.isGroupExpanded(g));
				}
				
				return false;
			}
		});
		
		if(items != null && items.size() > 0)
		{
			expandGroups();
			lv.setSelectionFromTop(index, top);
		}
		
		if(hUpdateUsers != null){
				hUpdateUsers.sendMessage(hUpdateUsers.obtainMessage(3));
		}
		
		return v;
	}
	
	/**
	 * Runs after the adapter is refilled. With saved state, a group whose stored value is true is
	 * left as it is, and false or missing entries are expanded. Example: {a:true, b:false} with c
	 * absent leaves a alone and expands b and c. Without saved state every group is expanded, and
	 * no group is ever collapsed here.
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
			for (int i = 0; i < groups.size(); i++) {
				lv.expandGroup(i);
			}
		}
	}
	
	/**
	 * Indices at or past the wrapper's group count are ignored.
	 */
	public void ExpandCollapseGroup(int g){
		if(g >= lv.getExpandableListAdapter().getGroupCount())
			return;
		
		if(lv.isGroupExpanded(g))
			lv.collapseGroup(g);
		else
			lv.expandGroup(g);
	}
	
	/**
	 * Needs the view to exist. getChildAt(0) is the first visible row and getTop its offset; with
	 * no rows, top becomes 0.
	 */
	public void SavePosition(){
		index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
	}
	
	/**
	 * When both indices are negative, the selection is cleared with an empty username. Any other
	 * pair selects the user at that position, if the adapter has one. Both branches redraw.
	 */
	public void Select(int g, int c){
		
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
	 * Linear search that returns {group index, child index, User} for the first username match. It
	 * returns null when there is no match or when either static list is null. Expects items to
	 * hold a list for each group and every User to have a username.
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
	 * onlineOpers is not cleared here.
	 */
	public static void ResetStatic(){
		groups = null;
		items = null;
		selectInLast = null;
		groupsCondition = null;
		top = 0;
		index = 0;
		bTouch = false;
	}
}
