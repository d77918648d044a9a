package com.garbenia.onlinechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.face.chat.users.UsersAllFragment;
import com.garbenia.onlinechat.core.face.chat.users.UsersLastFragment;
import com.garbenia.onlinechat.core.face.chat.users.operschat.OpersChatAdapter;
import com.garbenia.onlinechat.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.onlinechat.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.main.DumpMain;
import com.garbenia.onlinechat.main.struct.StructUpdateAndSubscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The lists of Main: recent dialogs (UsersLastFragment), online visitors by site
 * (UsersAllFragment) and the operators (OpersChatAdapter). It fills them from G.uiCollection,
 * loads the online visitors from the server and keeps the selection of the two visitor lists in
 * step. Runs on the UI thread.
 */
public class Users {

	/**
	 * What the visitor lists ask for: 1 the online list was pulled to refresh, 3 the online list's
	 * view is ready, 4 the recent dialogs' view is ready.
	 */
	public static class UsersHandler extends Handler {
		private final WeakReference<Users> users;

		UsersHandler(Users users) {
			super(Looper.getMainLooper());
			this.users = new WeakReference<>(users);
		}

		@Override
		public void handleMessage(Message msg) {
			Users u = users.get();
			if (u == null) return;

			switch (msg.what) {
				case 1:
					u.Load();
					break;
				case 3:
				case 4:
					u.Update();
					break;
			}
		}
	}

	private final UsersLastFragment last;
	private final UsersAllFragment all;
	private final OpersChatAdapter opers;
	private boolean loading = false;

	/**
	 * A click in one visitor list selects the same visitor in the other: message 0 comes from the
	 * recent dialogs with the place in the online list, 1 the other way round; -1/-1 clears.
	 */
	private final Handler hLastAll = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && all.getView() != null)
				all.Select(msg.arg1, msg.arg2);
			else if (msg.what == 1)
				last.Select(msg.arg1, msg.arg2);
		}
	};

	Users(UsersLastFragment last, UsersAllFragment all, OpersChatAdapter opers) {
		this.last = last;
		this.all = all;
		this.opers = opers;

		UsersHandler hUpdateUsers = new UsersHandler(this);
		last.hUpdateUsers = hUpdateUsers;
		last.hLastAll = hLastAll;
		all.hUpdateUsers = hUpdateUsers;
		all.hLastAll = hLastAll;
	}

	/**
	 * Rereads the lists from G.uiCollection and shows them. Visitors the operator hid leave the
	 * online list, and their site counts only the rest.
	 */
	void Update() {
		StructGetContacts contacts;
		StructGetChatOpers chatOpers;
		Map<String, List<UICollection.Operator>> onlineOpers;
		synchronized (G.uiCollection) {
			contacts = G.uiCollection.GetContacts();
			chatOpers = G.uiCollection.GetChatOpers();
			onlineOpers = G.uiCollection.GetOnlineOpers();
		}

		for (int g = 0; g < contacts.lGroupsAll.size(); g++) {
			UICollection.Site site = contacts.lGroupsAll.get(g);
			List<UICollection.User> online = contacts.lUsersAll.get(g);
			Iterator<UICollection.User> it = online.iterator();
			while (it.hasNext())
				if (Config.getInstance().IsHiddenUser(site.sId, it.next().username)) it.remove();
			site.iUserCount = online.size();
		}

		UsersLastFragment.groups = contacts.lGroupsLast;
		UsersLastFragment.items = contacts.lUsersLast;
		UsersLastFragment.onlineOpers = onlineOpers;
		UsersLastFragment.selectInAll = getPositions(contacts.lUsersAll);
		last.Update(contacts.lGroupsLast, contacts.lUsersLast, onlineOpers);

		UsersAllFragment.groups = contacts.lGroupsAll;
		UsersAllFragment.items = contacts.lUsersAll;
		UsersAllFragment.onlineOpers = onlineOpers;
		all.Update(contacts.lGroupsAll, contacts.lUsersAll, onlineOpers);
		// An emptied online list is not notified by its adapter.
		if (all.getView() != null) all.Update();

		opers.update(chatOpers.sites, chatOpers.chatOpers);
	}

	/**
	 * Loads the online visitors from the server off the UI thread, subscribes to their updates and
	 * shows the lists again; the online list shows its spinner meanwhile.
	 */
	void Load() {
		if (loading) return;
		loading = true;
		all.Loading(true);

		AndroidUtilities.runOnBackgroundThread(() -> {
			StructUpdateAndSubscribe res = new DumpMain().UpdateOnlineUsers(API.LoadOnlineUsers());
			if (res.subscribe != null && res.subscribe.length() > 0)
				API.SubscribeOnUsers(res.subscribe);

			AndroidUtilities.runOnUIThread(() -> {
				loading = false;
				if (!all.isAdded()) return;
				all.Loading(false);
				Update();
			});
		});
	}

	void ExpandCollapseGroup(int g) {
		if (all.getView() != null) all.ExpandCollapseGroup(g);
	}

	void SavePosition() {
		last.SavePosition();
		if (all.getView() != null) all.SavePosition();
	}

	/**
	 * Usernames of the listed visitors still waiting for an answer.
	 */
	List<String> GetNoAnswer() {
		List<String> res = new ArrayList<>();
		addNoAnswer(res, UsersLastFragment.items);
		addNoAnswer(res, UsersAllFragment.items);
		return res;
	}

	private void addNoAnswer(List<String> res, List<List<UICollection.User>> items) {
		if (items == null) return;
		for (List<UICollection.User> users : items)
			for (UICollection.User u : users)
				if (u.haveNoAnswer && !res.contains(u.username)) res.add(u.username);
	}

	/**
	 * username -> {group, child}.
	 */
	private Map<String, Integer[]> getPositions(List<List<UICollection.User>> items) {
		Map<String, Integer[]> res = new HashMap<>();
		for (int g = 0; g < items.size(); g++)
			for (int c = 0; c < items.get(g).size(); c++)
				res.put(items.get(g).get(c).username, new Integer[]{g, c});
		return res;
	}
}
