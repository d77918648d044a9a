package com.garbenia.onlinechat.main;

import com.garbenia.onlinechat.CheckLoadHistory;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.StrGen;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.uicollection.Messenger;
import com.garbenia.onlinechat.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.onlinechat.core.face.chat.ChatAdapter;
import com.garbenia.onlinechat.core.face.chat.users.search.adapter.Item;
import com.garbenia.onlinechat.core.notif.struct.StructUserMess;
import com.garbenia.onlinechat.core.query.get.struct.StructMassGetHistory;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructGetAuthData;
import com.garbenia.onlinechat.main.struct.StructUpdateAndSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns server answers of the main session into the app's structures and stores them in
 * G.uiCollection. Every answer of a method is {"code":1,"descr":"","data":...}.
 */
public class DumpMain {

	/**
	 * The login batch: operatorAuth must have code 1, else errMess is its descr (a wrong
	 * password), or a connection error when it is empty. The other three answers may be empty.
	 * On success the operator's data is stored in G.uiCollection (SetAuthData), then the missed
	 * chats, the online clients and the histories.
	 */
	public StructGetAuthData GetAuthData(String tag, MyJSONObject operatorAuth, MyJSONObject clientsWithNewMessages, MyJSONObject loadOnlineUsers, MyJSONObject massGetHistory) {
		if (operatorAuth.length() == 0)
			return new StructGetAuthData(null, LocaleController.getString("oshibka_soedineniya_s_serverom", R.string.oshibka_soedineniya_s_serverom));
		if (operatorAuth.Get_int("code", -1) != 1) {
			String descr = operatorAuth.Get_str("descr");
			return new StructGetAuthData(null, descr.isEmpty() ? errorText(tag) : descr);
		}

		MyJSONObject d = operatorAuth.Get_obj("data");
		UICollection.OperatorAuth oa = new UICollection.OperatorAuth(d.Get_obj("operator"));
		if (oa.sJabber.isEmpty()) return new StructGetAuthData(null, errorText(tag));

		G.setTimeDiff(d.Get_str("time"));

		Map<String, UICollection.Operator> opers = new LinkedHashMap<>();
		MyJSONObject jOpers = d.Get_obj("opersInfo");
		for (String jabber : UICollection.keys(jOpers)) opers.put(jabber, new UICollection.Operator(jabber, jOpers.Get_obj(jabber)));

		Map<String, Messenger> messengers = new LinkedHashMap<>();
		MyJSONObject jMessengers = d.Get_obj("messengers");
		for (String key : UICollection.keys(jMessengers)) messengers.put(key.toLowerCase(), new Messenger(key, jMessengers.Get_obj(key)));

		List<StructUserMess> missChats = new ArrayList<>();
		StructAuthData data = new StructAuthData(oa, new StructGetSiteMap(d.Get_arr("sites", MyJSONArray.create())), opers, missChats,
				sources(d.Get_arr("phoneSources", MyJSONArray.create())), sources(d.Get_arr("emailSources", MyJSONArray.create())), messengers, d.Get_arr("usersWithEmail", MyJSONArray.create()));
		data.canViewAllClients = oa.bCanViewAllClients;
		data.canBan = oa.bCanBan;
		data.canViewReferers = oa.bCanViewReferers;
		data.canForwardOnAllOperators = oa.bCanForwardOnAllOperators;
		data.canExportChat = oa.bCanExportChat;

		// The next login asks for messages after the newest one received here.
		MyJSONObject cwnm = clientsWithNewMessages.Get_obj("data");
		data.last_mess_id = cwnm.Get_long("lastReceiveID", -1);
		if (data.last_mess_id > Config.getInstance().GetTagTime().Get_obj(data.login).Get_long("last_mess_id", -1))
			Config.getInstance().SaveTagTime(data.login, MyJSONObject.create().Put("last_mess_id", data.last_mess_id));

		synchronized (G.uiCollection) {
			G.uiCollection.SetAuthData(data);

			MyJSONArray chats = cwnm.Get_arr("last_messages", MyJSONArray.create());
			for (int i = 0; i < chats.length(); i++) {
				MyJSONObject chat = chats.Get_jsonobj(i);
				UICollection.User u = G.uiCollection.UpdateUser(chat.Get_obj("user"));
				if (u == null) continue;
				List<UICollection.Message> ms = G.uiCollection.AddMessages(u.username, chat.Get_arr("messages", MyJSONArray.create()), false);
				// Only the new messages came: the history before them is loaded when the chat opens.
				CheckLoadHistory.Companion.needLoadHistory(u.username);
				// The badge counts the client's messages not read yet.
				int unread = 0;
				for (UICollection.Message m : ms) if (m.type == ChatAdapter.Item.type_client && m.status < 3) unread++;
				if (unread > 0) G.uiCollection.UpdateUserNotif(u.username, unread);
				missChats.add(new StructUserMess(u, ms));
			}
		}

		if (loadOnlineUsers.length() > 0) UpdateOnlineUsers(loadOnlineUsers);
		if (massGetHistory.length() > 0) GetMassHistory(massGetHistory);

		return new StructGetAuthData(data, "");
	}

	/**
	 * The operator's status changed (here or in another app): kept in Config and in the held
	 * operator.
	 */
	public void SaveOperStatus(int status, String tag) {
		FileLog.d(String.format("DumpMain :: SaveOperStatus :: status = %s%s", status, tag));
		Config.getInstance().SaveOperStatus(status);
		synchronized (G.uiCollection) {
			if (G.uiCollection.oper != null) G.uiCollection.oper.status = status;
		}
	}

	/**
	 * Answer of loadOnlineUsers: the online clients are stored (the others go offline) and the
	 * operators' statuses updated. subscribe: clients that came online; update: all of them
	 * (both empty when the answer is not code 1).
	 */
	public StructUpdateAndSubscribe UpdateOnlineUsers(MyJSONObject answer) {
		// No answer (network) or a refusal changes nothing.
		if (answer.Get_int("code", -1) != 1) return new StructUpdateAndSubscribe(MyJSONArray.create(), MyJSONArray.create());
		MyJSONObject d = answer.Get_obj("data");
		synchronized (G.uiCollection) {
			G.uiCollection.UpdateOpersStatus(d.Get_obj("opersStatus"));
			return G.uiCollection.UpdateOnlineUsers(d.Get_arr("users", MyJSONArray.create()));
		}
	}

	/**
	 * Answer of massGetHistory: every client with his last messages is stored.
	 */
	public StructMassGetHistory GetMassHistory(MyJSONObject answer) {
		MyJSONObject d = answer.Get_obj("data");
		Map<String, UICollection.UserData> userdata = new HashMap<>();
		Map<String, List<UICollection.Message>> messages = new HashMap<>();
		Map<String, List<String>> texts = new HashMap<>();
		synchronized (G.uiCollection) {
			for (String username : UICollection.keys(d)) {
				MyJSONObject h = d.Get_obj(username);
				boolean bEnd = h.Get_bool("end", false);
				UICollection.User u = G.uiCollection.UpdateUser(h.Get_obj("user").Put("username", username));
				List<UICollection.Message> ms = G.uiCollection.AddMessages(username, h.Get_arr("messages", MyJSONArray.create()), bEnd);
				List<String> t = new ArrayList<>();
				for (UICollection.Message m : ms) t.add(m.text);
				userdata.put(username, new UICollection.UserData(u, bEnd));
				messages.put(username, ms);
				texts.put(username, t);
			}
		}
		CheckLoadHistory.Companion.remove(MyJSONArray.create(messages.keySet()));
		return new StructMassGetHistory(userdata, messages, texts);
	}

	/**
	 * Answer of openClientByUsername: the client (and messages, if sent) is stored and
	 * returned; null when the answer holds no client.
	 */
	public UICollection.User OpenClientByUsername(MyJSONObject answer) {
		if (answer.Get_int("code", -1) != 1) return null;
		MyJSONObject d = answer.Get_obj("data");
		synchronized (G.uiCollection) {
			UICollection.User u = G.uiCollection.UpdateUser(d.Get_obj("user"));
			if (u != null) G.uiCollection.AddMessages(u.username, d.Get_arr("messages", MyJSONArray.create()), false);
			return u;
		}
	}

	/**
	 * Answer of getLastChats (search): one Item per chat with its client (not stored) and its
	 * last messages, type 0 from the client and 1 otherwise. Chats without messages are left out.
	 */
	public List<Item> GetLastChats(MyJSONObject answer) {
		List<Item> items = new ArrayList<>();
		MyJSONArray chats = answer.Get_obj("data").Get_arr("chats", MyJSONArray.create());
		for (int i = 0; i < chats.length(); i++) {
			MyJSONObject chat = chats.Get_jsonobj(i);
			MyJSONArray jm = chat.Get_arr("messages", MyJSONArray.create());
			List<String> texts = new ArrayList<>();
			List<Integer> types = new ArrayList<>();
			for (int n = 0; n < jm.length() && n < 3; n++) {
				MyJSONObject m = jm.Get_jsonobj(n);
				texts.add(m.Get_str("text"));
				types.add(m.Get_int("type", 0) == 0 ? 0 : 1);
			}
			if (types.isEmpty()) continue;
			items.add(new Item(new UICollection.User(chat.Get_obj("user")), texts, types));
		}
		return items;
	}

	private static String errorText(String tag) {
		return StrGen.G(LocaleController.getString("oshibka_poghaluysta_poprobuyte_povtority", R.string.oshibka_poghaluysta_poprobuyte_povtority), tag);
	}

	/**
	 * [{"id","descr"}] as {id, descr} pairs.
	 */
	private static List<String[]> sources(MyJSONArray a) {
		List<String[]> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			MyJSONObject s = a.Get_jsonobj(i);
			l.add(new String[]{s.Get_str("id"), s.Get_str("descr")});
		}
		return l;
	}
}
