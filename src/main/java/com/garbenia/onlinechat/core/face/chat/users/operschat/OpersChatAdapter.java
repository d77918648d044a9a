/*
 * Feeds an expandable list with sites as groups and chat operators as children, building rows from
 * two layouts through two view holders kept in each view's tag. The group lists, the child lists
 * and the selected jabber id are static, so every instance and any caller of the static Update
 * share one set of data. Update refills those lists without notifying, while the instance update
 * calls it and then notifyDataSetChanged so the list redraws. The group count follows the child
 * lists, so sites appear only once their child lists are supplied.
 */
package com.garbenia.onlinechat.core.face.chat.users.operschat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class OpersChatAdapter extends BaseExpandableListAdapter  {
	final LayoutInflater mInflater;
	/**
	 * Entry i holds the operators shown under groups entry i, and the number of entries sets the
	 * group count.
	 */
	public static final List<List<UICollection.ChatOperator>> items = new ArrayList<List<UICollection.ChatOperator>>();
	public static final List<UICollection.Site> groups = new ArrayList<UICollection.Site>();
	/**
	 * Operator rows whose sJabber equals this value are drawn as selected; ResetStatic puts it
	 * back to an empty string.
	 */
	public static String select_jabber = "";
	/**
	 * Root passed to inflate; while it is null, rows are inflated without being attached to a
	 * parent.
	 */
	ViewGroup mParent = null;
	Resources resources;

	public OpersChatAdapter(final Context context, List<UICollection.Site> arrGroups, List<List<UICollection.ChatOperator>> arrChildren) {
		mInflater = LayoutInflater.from(context);
		Update(arrGroups, arrChildren);
		resources = context.getResources();
	}
	/**
	 * Fills the shared lists but notifies no adapter. Child lists are stored by reference, not
	 * copied. When arrGroups is null or empty, both groups and items are emptied.
	 */
	public static void Update(List<UICollection.Site> arrGroups, List<List<UICollection.ChatOperator>> arrChildren){
		groups.clear();
		items.clear();
		if(arrGroups==null || arrGroups.size()==0)	return;

		for(UICollection.Site site : arrGroups) groups.add(site);

		// Sites are kept even when no child lists come with them, but getGroupCount then reports
		// zero groups.
		if(arrChildren == null || arrChildren.size()==0)	return;

		for(List<UICollection.ChatOperator> child_list : arrChildren){
			items.add(child_list);
		}
	}

	public void update(List<UICollection.Site> arrGroups, List<List<UICollection.ChatOperator>> arrChildren){
		Update(arrGroups,arrChildren);
		// Needed after the static refill, since the list view otherwise keeps the counts it read
		// before.
		notifyDataSetChanged();
	}


	@Override
	public int getGroupCount() {
		// Counts child lists, not sites: with three sites and two child lists, two groups show.
		return items.size();
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// A position past the child lists, or a null child list, gives an empty group instead of
		// an exception.
		if(groupPosition >= items.size())	return 0;
		List<UICollection.ChatOperator> list = items.get(groupPosition);
		if(list==null)	return 0;
		return items.get(groupPosition).size();
	}
	@Override
	public UICollection.Site getGroup(int groupPosition) {
		// Can return null, which getGroupView checks before binding.
		if(groupPosition >= groups.size())	return null;
		return groups.get(groupPosition);
	}
	@Override
	public UICollection.ChatOperator getChild(int groupPosition, int childPosition) {
		if(groupPosition >= items.size())	return null;
		List<UICollection.ChatOperator> list = items.get(groupPosition);
		if(list==null || childPosition >= list.size())	return null;
		return list.get(childPosition);
	}
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and change when the lists are refilled, consistent with hasStableIds
		// returning false.
		return groupPosition;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the child position is used, so children of different groups share ids 0, 1, 2 and
		// so on.
		return childPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		final ViewHolderGroup holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.user_row_group, mParent);
			holder = new ViewHolderGroup(view);
			view.setTag(holder);
		} else {
			Object vh = view.getTag();
			// A recycled view whose tag is not a group holder is discarded, and a fresh group row
			// is inflated.
			if (vh instanceof ViewHolderGroup) {
				holder = (ViewHolderGroup) vh;
			} else {
				view = mInflater.inflate(R.layout.user_row_group, mParent);
				holder = new ViewHolderGroup(view);
				view.setTag(holder);
			}
		}

		final UICollection.Site group = getGroup(groupPosition);
		if (group != null) {
			// Shows the site domain in upper case and stores the group position on the hidden
			// count view's tag.
			holder.name.setText(group.sDomain.toUpperCase());
			holder.count.setTag(groupPosition);
		}
		// The indicator switches between a down and a right angle icon token as the group opens or
		// closes.
		if(isExpanded)		holder.indicator.setText("{fa-light-angle-down}");
		else				holder.indicator.setText("{fa-light-angle-right}");
		return view;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		final ViewHolderChild holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.tab_opers_row, mParent);
			holder = new ViewHolderChild(view);
			view.setTag(holder);
		} else {
			Object vh = view.getTag();
			if (vh instanceof ViewHolderChild) {
				holder = (ViewHolderChild) vh;
			} else {
				view = mInflater.inflate(R.layout.tab_opers_row, mParent);
				holder = new ViewHolderChild(view);
				view.setTag(holder);
			}
		}
		final UICollection.ChatOperator chatUser = getChild(groupPosition, childPosition);
		// With no operator at this position, the view is returned unbound, so a recycled row keeps
		// its earlier contents.
		if (chatUser == null)	return view;

		Avatar.Set(chatUser, holder.ivOper);
		holder.UpdateNotif(chatUser);

		holder.tvName.setText(chatUser.sFio );

		// Each branch sets both the background and the selected state, so a recycled row does not
		// keep another operator's highlight.
		if(chatUser.sJabber.equals(select_jabber)){
			view.setBackgroundResource(R.drawable.user_select_row);
			view.setSelected(true);
		}else{
			view.setSelected(false);
			view.setBackgroundResource(R.drawable.user_basic_row);
		}

		return view;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Writes the shared static field without notifying, so rows change only on the next redraw.
	 */
	public void SetSelected(String jabber){
		select_jabber = jabber;
	}
	public static void ResetStatic() {
		select_jabber = "";
	}

	private final class ViewHolderGroup {
		public TextView name;
		public TextView count;
		public TextView indicator;
		public FlowLayout llOpers;

		public ViewHolderGroup(final View view) {
			name = (TextView) view.findViewById(R.id.textGroup);
			count = (TextView) view.findViewById(R.id.textCount);
			// The count and its indicator container are hidden in every group row built here.
			count.setVisibility(View.GONE);
			view.findViewById(R.id.llCountIndicator).setVisibility(View.GONE);
			indicator = (TextView) view.findViewById(R.id.textIndicator);

			llOpers = (FlowLayout) view.findViewById(R.id.llOpers);
		}
	}
	private final class ViewHolderChild {
		public ImageView ivOper;
		public TextView tvName;
		public TextView tvLastMess;
		public TextView tvLastDate;
		public TextView tvNotif;

		public ViewHolderChild(final View view) {
			ivOper = (ImageView) view.findViewById(R.id.ivUser);

			tvName = (TextView) view.findViewById(R.id.tvUserName);

			tvLastMess = (TextView) view.findViewById(R.id.tvUserLastMess);
			tvLastDate = (TextView) view.findViewById(R.id.tvLastDate);
			tvNotif = (TextView) view.findViewById(R.id.tvUserNotif);
		}
		public void UpdateNotif(UICollection.Operator operator) {

		}

	}
}
