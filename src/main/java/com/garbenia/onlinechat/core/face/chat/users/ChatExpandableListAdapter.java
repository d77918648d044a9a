/*
 * Base expandable list adapter that holds per-site visitor lists, the site list and a map of
 * online operators keyed by site id, with position-based ids. Group count and child lookups read
 * items, while getGroup reads groups, so index i in both lists is expected to describe the same
 * site. ViewHolder binds a visitor row: UpdateNotif draws the unread badge, and UpdateInfo shows
 * or hides the page, referrer, category and visit lines. UpdateInfo reads the user's preferences
 * under a lock on Config.pref_settings. updateOnlineOpers fills a FlowLayout with operator avatars
 * and reuses existing image views. getGroupView and getChildView return null here and are
 * overridden in AllUsersExpandableListAdapter.
 */
package com.garbenia.onlinechat.core.face.chat.users;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.NewUserInfo;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.db.UICollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class ChatExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * The four placeholders are filled by UpdateInfo with the visit count, the pages in the last
	 * visit, the current visit time and the city, in that order.
	 */
	public static final String templ_user_info = "{fa-light-sign-in} %s     {fa-light-eye} %s     {fa-light-clock-o} %s     {fa-light-map-marker} %s";
	/**
	 * Built once at class load with a literal %s left in, so a later String.format with the page
	 * title completes it.
	 */
	public static final String templ_user_info_page = String.format("%s %s", NewUserInfo.icon_globe, "%s");
	public static final String templ_user_qcategory = String.format("%s %s", NewUserInfo.icon_category, "%s");
	/**
	 * Evaluated once when the class initializes, so the localized text is taken at that moment.
	 */
	public static final String templ_user_info_ref_basic = String.format("%s %s", NewUserInfo.icon_referer, LocaleController.getString("pryamoy_perehod", R.string.pryamoy_perehod));

	public List<List<UICollection.User>> items = new ArrayList<>();
	List<UICollection.Site> groups = new ArrayList<>();

	Map<String, List<UICollection.Operator>> onlineOpers = new HashMap<>();

	public static class ViewHolder {
		public ImageView ivUser;
		public TextView name;

		private final TextView notif, tvUserCurPage, tvUserRef, tvUserQcat, tvUserInfo, tvLastDate, tvUserLastMess;

		public ViewHolder(View v){
			ivUser = (ImageView) v.findViewById(R.id.ivUser);
			name = (TextView) v.findViewById(R.id.tvUserName);
			notif = (TextView) v.findViewById(R.id.user_notif);
			tvUserCurPage = (TextView) v.findViewById(R.id.tvUserCurPage);
			tvUserRef = (TextView) v.findViewById(R.id.tvUserRef);
			tvUserQcat = (TextView) v.findViewById(R.id.tvUserQcat);
			tvUserInfo = (TextView) v.findViewById(R.id.tvUserInfo);
			tvLastDate = (TextView) v.findViewById(R.id.tvLastDate);
			tvUserLastMess = (TextView) v.findViewById(R.id.tvUserLastMess);
		}

		/**
		 * A positive count shows the number, zero shows "!" on the same badge, and a negative
		 * value hides the badge.
		 */
		void UpdateNotif(UICollection.User user){
			if(user.notif > 0) {
				notif.setTextColor(App.applicationContext.getResources().getColor(R.color.chat_white));
				notif.setTextSize(12);
				notif.setText(String.valueOf(user.notif));
				notif.setBackgroundResource(R.drawable.user_last_notif);
				notif.setVisibility(View.VISIBLE);
			} else if(user.notif == 0) {
				notif.setTextColor(App.applicationContext.getResources().getColor(R.color.chat_white));
				notif.setTextSize(12);
				notif.setText("!");
				notif.setBackgroundResource(R.drawable.user_last_notif);
				notif.setVisibility(View.VISIBLE);
			} else notif.setVisibility(View.GONE);
		}

		public boolean isMessenger(UICollection.User user){
			return !user.messenger_opt.Get_str("messenger").isEmpty();
		}

		/**
		 * The messenger groupName wins; otherwise the source description is used, and if both are
		 * empty the result is "".
		 */
		public String getMessengerSource(UICollection.User user){
			String result = "";

			if(!user.messenger_opt.Get_str("groupName").isEmpty()) result = user.messenger_opt.Get_str("groupName");
			else if(!user.messenger_opt.Get_obj("source").Get_str("descr").isEmpty()) result = user.messenger_opt.Get_obj("source").Get_str("descr");

			return result;
		}

		/**
		 * For free users the four info lines are hidden and the method returns early, so
		 * tvLastDate and tvUserLastMess keep their previous visibility. Every other user has those
		 * two lines hidden.
		 */
		void UpdateInfo(UICollection.User user){
			if(user.bFree){
				tvUserCurPage.setVisibility(View.GONE);
				tvUserRef.setVisibility(View.GONE);
				tvUserQcat.setVisibility(View.GONE);
				tvUserInfo.setVisibility(View.GONE);

				return;
			}

			tvLastDate.setVisibility(View.GONE);
			tvUserLastMess.setVisibility(View.GONE);

			synchronized (Config.pref_settings) {
				if (Config.pref_settings.Get_bool("set_categ_last_page", true) && user.lastTitle != null && !user.lastTitle.isEmpty()){
					tvUserCurPage.setVisibility(View.VISIBLE);
					tvUserCurPage.setText(Html.fromHtml(String.format(templ_user_info_page, user.lastTitle)));
				} else tvUserCurPage.setVisibility(View.GONE);

				// The referrer line shows, in order of preference, the messenger source, the HTML
				// referrer, or the localized direct-visit text.
				if (Config.pref_settings.Get_bool("set_categ_referrer", true)){
					if(isMessenger(user)){
						tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, getMessengerSource(user)));
						tvUserRef.setVisibility(View.VISIBLE);
					} else if (user.referrer != null && !user.referrer.isEmpty()) {
						tvUserRef.setVisibility(View.VISIBLE);
						tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, Html.fromHtml(user.referrer)));
					} else {
						tvUserRef.setText(templ_user_info_ref_basic);

						tvUserRef.setVisibility(View.VISIBLE);
					}
				} else tvUserRef.setVisibility(View.GONE);

				if(Config.pref_settings.Get_bool("set_categ_qcateg", true)) {
					if(user.category != null && !user.category.isEmpty()) {
						tvUserQcat.setText(String.format(templ_user_qcategory, user.category));

						tvUserQcat.setVisibility(View.VISIBLE);
					} else tvUserQcat.setVisibility(View.GONE);
				} else tvUserQcat.setVisibility(View.GONE);

				// This line is off by default, unlike the others. Zero counts and empty strings
				// are shown as "-", so for example 0 visits and city "" appear as "-" and "-".
				if (Config.pref_settings.Get_bool("set_categ_loc", false)) {
					tvUserInfo.setVisibility(View.VISIBLE);
					tvUserInfo.setText(String.format(templ_user_info,
							user.visits > 0 ? user.visits : "-",
							user.lastVisitPages > 0 ? user.lastVisitPages : "-",
							user.curVisitTime.isEmpty() ? "-" : user.curVisitTime,
							user.city.isEmpty() ? "-" : user.city
					));
				} else tvUserInfo.setVisibility(View.GONE);
			}

			// Applied after the preference checks, so messenger users never show the page or visit
			// lines, whatever the settings say.
			if(isMessenger(user)){
				tvUserCurPage.setVisibility(View.GONE);
				tvUserInfo.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public UICollection.Site getGroup(int groupPosition) {
		// Returns null rather than throwing when the list is missing or the position is past its
		// end.
		if(groups == null) return null;

		if (groupPosition >= groups.size()) return null;
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// The count comes from items, not groups, so a group position can be valid here while
		// getGroup returns null for it.
		if(items == null) return 0;
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public int getChildrenCount(int groupPosition) {
		if(items == null || groupPosition >= items.size() || items.get(groupPosition) == null) return 0;
		return items.get(groupPosition).size();
	}

	@Override
	public UICollection.User getChild(int groupPosition, int childPosition) {
		try {
			// Prefers the live copy of the user from G.uiCollection, looked up by username, and
			// falls back to the stored object. An out-of-range index or any other exception yields
			// null.
			UICollection.User u = items.get(groupPosition).get(childPosition);
			if (u != null) synchronized (G.uiCollection) {
				UICollection.User uTemp = G.uiCollection.GetUser(u.username);
				if (uTemp != null) return uTemp;
				else return u;
			}
		} catch (Exception e) {}
		return null;
	}

	boolean updateOnlineOpers(FlowLayout llOpers, String siteId){
		final List<UICollection.Operator> operList = onlineOpers.get(siteId);

		// A site with no operators gets its avatar views removed and the strip hidden, and the
		// method returns false.
		if(operList == null || operList.size() <= 0){
			llOpers.removeAllViews();
			llOpers.setVisibility(View.GONE);

			return false;
		}

		// Extra views are trimmed from the end first. For example, 5 existing views and 3
		// operators removes 2 views starting at index 3, then the remaining 3 are reused.
		if(llOpers.getChildCount() > operList.size()) llOpers.removeViews(operList.size(), llOpers.getChildCount() - operList.size());

		int count = llOpers.getChildCount(), i = 0;
		for (UICollection.Operator currOper : operList) {
			ImageView ivOper;
			// Image views are created only past the existing children. For example, 1 existing
			// view and 3 operators reuses index 0 and adds 2 new square views with a right margin.
			if(i > count - 1) {
				int iconSize = App.applicationContext.getResources().getDimensionPixelSize(R.dimen.user_icon_size);
				ivOper = new ImageView(App.applicationContext);
				ivOper.setScaleType(ImageView.ScaleType.CENTER_CROP);
				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(iconSize, iconSize);
				lp.rightMargin = (int) App.applicationContext.getResources().getDimension(R.dimen.imgRightPadding);
				ivOper.setLayoutParams(lp);
				ivOper.requestLayout();

				llOpers.addView(ivOper);
			} else ivOper = (ImageView) llOpers.getChildAt(i);

			i++;

			Avatar.Set(currOper, ivOper);
		}

		llOpers.setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they change whenever the lists change and are reported as
		// not stable.
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
