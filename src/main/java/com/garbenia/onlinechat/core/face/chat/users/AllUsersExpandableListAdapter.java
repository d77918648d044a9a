/*
 * Expandable list adapter that shows one group row per site and one child row per visitor under
 * it. Update and ClearItems replace or empty the inherited groups, items and operator map, and
 * Update then calls notifyDataSetChanged so the list redraws. getGroupView fills a new or reused
 * group row with the site name, visitor counts, hidden-visitor count and a strip of online
 * operator avatars. That strip shows only when the group is expanded and a setting allows it.
 * getChildView fills a visitor row from the freshest copy of the user and highlights the row whose
 * username matches the static selection.
 */
package com.garbenia.onlinechat.core.face.chat.users;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class AllUsersExpandableListAdapter extends ChatExpandableListAdapter {

	private LayoutInflater mInflater;
	/**
	 * Static, so every instance of this adapter highlights the same selected username.
	 */
	public static String select_username = "";

	/**
	 * siteId and groupPos are those of the row's current site (set again when a row is reused) and
	 * are what the count click handler uses.
	 */
	private final class ViewHolderGroup {

		private TextView name;
		private TextView visible;
		private TextView visibleCount;
		private TextView invisible;
		private TextView invisibleCount;
		private TextView indicator;
		private FlowLayout llOpers;
		private LinearLayout llCountIndicator;

		private String siteId;
		private int groupPos;

		private ViewHolderGroup(View v, String siteId, int groupPos){
			name = (TextView) v.findViewById(R.id.textGroup);
			visible = (TextView) v.findViewById(R.id.textVisible);
			visibleCount = (TextView) v.findViewById(R.id.textVisibleCount);
			invisible = (TextView) v.findViewById(R.id.textInvisible);
			invisibleCount = (TextView) v.findViewById(R.id.textInvisibleCount);
			indicator = (TextView) v.findViewById(R.id.textIndicator);
			llOpers = (FlowLayout) v.findViewById(R.id.llOpers);
			llCountIndicator = (LinearLayout) v.findViewById(R.id.llCountIndicator);

			this.siteId = siteId;
			this.groupPos = groupPos;

			// The listener reads siteId and groupPos through this reference at click time, so a
			// reused row acts on the site it currently shows, not the one it was created for.
			final ViewHolderGroup instance = this;

			llCountIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When the site has hidden visitors, a click resets them and sends command 36;
					// otherwise it sends command 37 with the group position.
					if(Config.getInstance().CountHiddenUsers(instance.siteId) > 0) {
						Config.getInstance().ResetHiddenUsers(instance.siteId);
						Main.hCmd(36);
					} else Main.hCmd(37, instance.groupPos);
				}
			});

			name.setTextColor(AndroidUtilities.getMainColorResource());
			visible.setTextColor(AndroidUtilities.getMainColorResource());
			visibleCount.setTextColor(AndroidUtilities.getMainColorResource());
			invisible.setTextColor(AndroidUtilities.getMainColorResource());
			invisibleCount.setTextColor(AndroidUtilities.getMainColorResource());
			indicator.setTextColor(AndroidUtilities.getMainColorResource());

			name.setTypeface(null, Typeface.BOLD);
			indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
	}

	AllUsersExpandableListAdapter(Context context, List<UICollection.Site> groups, List<List<UICollection.User>> items){

		mInflater = LayoutInflater.from(context);
		// A null argument leaves the inherited empty ArrayList in place, so later calls never see
		// a null list.
		if(groups != null) this.groups = groups;
		if(items != null) this.items = items;
	}

	void SetSelected(String username){
		select_username = username;
	}

	/**
	 * Both lists must be non-null, since addAll throws on null. Operator entries are put per key
	 * without clearing the map first, so keys absent from the new map keep their earlier lists.
	 */
	public void Update(List<UICollection.Site> l_groups, List<List<UICollection.User>> l_items, Map<String, List<UICollection.Operator>> m_onlineOpers) {
		groups.clear();
		clearItems();

		groups.addAll(l_groups);
		items.addAll(l_items);

		if(m_onlineOpers != null){
			Iterator<String> it = m_onlineOpers.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();

				onlineOpers.put(key, m_onlineOpers.get(key));
			}
		}
		notifyDataSetChanged();
	}

	void ClearItems(){
		if (this.groups != null && this.groups.size() > 0) this.groups.clear();
		clearItems();
	}

	/**
	 * Inner lists are emptied before the outer list is cleared, so any other holder of those same
	 * inner list objects also sees them empty.
	 */
	private void clearItems(){
		if (this.items != null && this.items.size() != 0) {
			int i = 0, length = this.items.size();
			for(; i < length; i++){
				List<UICollection.User> child = this.items.get(i);
				if (child != null) child.clear();
			}
			this.items.clear();
		}
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		UICollection.Site group = getGroup(groupPosition);

		String siteId = group != null ? group.sId : "";

		ViewHolderGroup holder;

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.user_row_group, null);

			holder = new ViewHolderGroup(convertView, siteId, groupPosition);
			convertView.setTag(holder);
		} else {
			// A recycled view whose tag is not a group holder is discarded and a fresh group row
			// is inflated.
			Object tmpHolder = convertView.getTag();
			if(tmpHolder instanceof ViewHolderGroup) holder = (ViewHolderGroup) tmpHolder;
			else {
				convertView = mInflater.inflate(R.layout.user_row_group, null);

				holder = new ViewHolderGroup(convertView, siteId, groupPosition);
				convertView.setTag(holder);
			}
		}
		// Reassigned on every bind because a reused holder still carries the site and position
		// from its previous row.
		holder.siteId = siteId;
		holder.groupPos = groupPosition;

		// Stays true unless the site has at least one online operator, which decides whether the
		// operator strip may show.
		boolean hideBlock = true;
		if (group != null) {
			holder.name.setText(group.sDomain.toUpperCase());

			holder.visibleCount.setText(String.valueOf(group.iUserCount));

			// With no hidden visitors, the visible and hidden labels and the hidden count are all
			// removed from the layout.
			if(Config.getInstance().CountHiddenUsers(group.sId) == 0){
				holder.visible.setVisibility(View.GONE);
				holder.invisible.setVisibility(View.GONE);
				holder.invisibleCount.setVisibility(View.GONE);
			} else {
				holder.invisibleCount.setText(String.valueOf(Config.getInstance().CountHiddenUsers(group.sId)));

				holder.visible.setVisibility(View.VISIBLE);
				holder.invisible.setVisibility(View.VISIBLE);
				holder.invisibleCount.setVisibility(View.VISIBLE);
			}

			boolean hasOpers = updateOnlineOpers(holder.llOpers, group.sId);
			if (hasOpers) hideBlock = false;
		}

		if(isExpanded) holder.indicator.setText("{fa-light-angle-down}");
		else holder.indicator.setText("{fa-light-angle-right}");

		// The strip needs three things: the setting, which defaults to true, an expanded group and
		// at least one operator. Otherwise it is GONE, even though updateOnlineOpers may have made
		// it visible.
		synchronized (Config.pref_settings) {
			if (Config.pref_settings.Get_bool("set_categ_oper_online", true)) {
				if (isExpanded && !hideBlock) holder.llOpers.setVisibility(View.VISIBLE);
				else holder.llOpers.setVisibility(View.GONE);
			} else holder.llOpers.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * ViewHolder here is the nested holder class from ChatExpandableListAdapter, since this class
	 * extends it.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		UICollection.User user = getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_row_all, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			Object tmpHolder = convertView.getTag();
			if(tmpHolder instanceof ViewHolder) holder = (ViewHolder) tmpHolder;
			else {
				convertView = mInflater.inflate(R.layout.user_row_all, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
		}

		// When the user lookup returns null, a recycled view keeps whatever content it showed
		// before.
		if(user != null) {
			Avatar.Set(user, holder.ivUser);
			holder.UpdateNotif(user);

			holder.name.setText(user.getDisplayDescr());

			holder.UpdateInfo(user);

			// user.username must be non-null here. The selected background is used when it equals
			// the static select_username, and the basic background otherwise.
			if(user.username.equals(select_username)) convertView.setBackgroundResource(R.drawable.user_select_row);
			else convertView.setBackgroundResource(R.drawable.user_basic_row);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public static class Item {
		private static final int type_basic = 0;

		public String descr;
		public int notif;
		public int type;
		public boolean online;
	}
}
