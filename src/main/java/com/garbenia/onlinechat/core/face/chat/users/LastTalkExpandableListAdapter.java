package com.garbenia.onlinechat.core.face.chat.users;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

import org.apmem.tools.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recent dialogs: sites (groups) with the visitors that talked there (children). It keeps the
 * whole lists and shows either all of them or, after ShowAll(false), only the online visitors;
 * sites left with no visitor are not shown. UsersLastFragment wraps it in the fgelv
 * WrapperExpandableListAdapter.
 *
 * What is shown is also written to UsersLastFragment.groups/items and, as username -> {group,
 * child}, to UsersAllFragment.selectInLast, so the fragments' positions match these rows.
 */
public class LastTalkExpandableListAdapter extends ChatExpandableListAdapter {

	/**
	 * Static like the selection of the online list; ResetStatic clears it.
	 */
	private static String select_username = "";

	private final LayoutInflater mInflater;
	private final List<UICollection.Site> allGroups = new ArrayList<>();
	private final List<List<UICollection.User>> allItems = new ArrayList<>();
	private boolean showAll;

	LastTalkExpandableListAdapter(Context context, List<UICollection.Site> groups, List<List<UICollection.User>> items, Map<String, List<UICollection.Operator>> oOpers) {
		mInflater = LayoutInflater.from(context);
		showAll = UsersLastFragment.bShowAll;
		set(groups, items, oOpers);
	}

	/**
	 * Copies the lists, so the caller's lists are never changed.
	 */
	private void set(List<UICollection.Site> l_groups, List<List<UICollection.User>> l_items, Map<String, List<UICollection.Operator>> m_onlineOpers) {
		allGroups.clear();
		allItems.clear();
		if (l_groups != null && l_items != null) {
			for (int g = 0; g < l_groups.size() && g < l_items.size(); g++) {
				allGroups.add(l_groups.get(g));
				List<UICollection.User> users = l_items.get(g);
				allItems.add(users == null ? new ArrayList<UICollection.User>() : new ArrayList<>(users));
			}
		}
		if (m_onlineOpers != null)
			onlineOpers.putAll(m_onlineOpers);
		filter();
	}

	/**
	 * Rebuilds the shown rows from the whole lists and publishes them to the fragments' statics.
	 */
	private void filter() {
		groups.clear();
		items.clear();
		Map<String, Integer[]> positions = new HashMap<>();
		for (int g = 0; g < allGroups.size(); g++) {
			List<UICollection.User> shown = new ArrayList<>();
			for (UICollection.User u : allItems.get(g))
				if (showAll || u.online) shown.add(u);
			if (shown.isEmpty()) continue;

			for (int c = 0; c < shown.size(); c++)
				positions.put(shown.get(c).username, new Integer[]{groups.size(), c});
			groups.add(allGroups.get(g));
			items.add(shown);
		}

		UsersLastFragment.groups = new ArrayList<>(groups);
		UsersLastFragment.items = new ArrayList<>(items);
		UsersAllFragment.selectInLast = positions;
	}

	public void Update(List<UICollection.Site> l_groups, List<List<UICollection.User>> l_items, Map<String, List<UICollection.Operator>> m_onlineOpers) {
		set(l_groups, l_items, m_onlineOpers);
		notifyDataSetChanged();
	}

	void ClearItems() {
		set(null, null, null);
		notifyDataSetChanged();
	}

	/**
	 * true shows every recent dialog, false only those of online visitors.
	 */
	void ShowAll(boolean all) {
		showAll = all;
		filter();
		notifyDataSetChanged();
	}

	void SetSelected(String username) {
		select_username = username;
	}

	public static void ResetStatic() {
		select_username = "";
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null || !(convertView.getTag() instanceof GroupHolder)) {
			convertView = mInflater.inflate(R.layout.user_row_group, null);
			convertView.setTag(new GroupHolder(convertView));
		}
		GroupHolder holder = (GroupHolder) convertView.getTag();

		UICollection.Site group = getGroup(groupPosition);
		boolean hasOpers = false;
		if (group != null) {
			holder.name.setText(group.sDomain.toUpperCase());
			holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
			hasOpers = updateOnlineOpers(holder.llOpers, group.sId);
		}

		if (isExpanded) holder.indicator.setText("{fa-light-angle-down}");
		else holder.indicator.setText("{fa-light-angle-right}");

		// Same rule as the online list: operators show on an expanded site when the setting is on.
		synchronized (Config.pref_settings) {
			if (isExpanded && hasOpers && Config.pref_settings.Get_bool("set_categ_oper_online", true))
				holder.llOpers.setVisibility(View.VISIBLE);
			else
				holder.llOpers.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = mInflater.inflate(R.layout.user_row_all, null);
			convertView.setTag(new ViewHolder(convertView));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		UICollection.User user = getChild(groupPosition, childPosition);
		if (user != null) {
			Avatar.Set(user, holder.ivUser);
			holder.UpdateNotif(user);
			holder.name.setText(user.getDisplayDescr());

			// The last message and its date; UpdateInfo shows them for free sites only.
			((TextView) convertView.findViewById(R.id.tvUserLastMess)).setText(user.mess);
			((TextView) convertView.findViewById(R.id.tvLastDate)).setText(user.mess_date);
			holder.UpdateInfo(user);

			if (user.username.equals(select_username)) convertView.setBackgroundResource(R.drawable.user_select_row);
			else convertView.setBackgroundResource(R.drawable.user_basic_row);
		}

		return convertView;
	}

	private static final class GroupHolder {
		private final TextView name;
		private final TextView count;
		private final TextView indicator;
		private final FlowLayout llOpers;

		private GroupHolder(View v) {
			name = (TextView) v.findViewById(R.id.textGroup);
			count = (TextView) v.findViewById(R.id.textCount);
			indicator = (TextView) v.findViewById(R.id.textIndicator);
			llOpers = (FlowLayout) v.findViewById(R.id.llOpers);

			// The visible/hidden counters belong to the online list.
			v.findViewById(R.id.textVisible).setVisibility(View.GONE);
			v.findViewById(R.id.textVisibleCount).setVisibility(View.GONE);
			v.findViewById(R.id.textInvisible).setVisibility(View.GONE);
			v.findViewById(R.id.textInvisibleCount).setVisibility(View.GONE);

			name.setTextColor(AndroidUtilities.getMainColorResource());
			count.setTextColor(AndroidUtilities.getMainColorResource());
			indicator.setTextColor(AndroidUtilities.getMainColorResource());
			name.setTypeface(null, Typeface.BOLD);
			indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
	}
}
