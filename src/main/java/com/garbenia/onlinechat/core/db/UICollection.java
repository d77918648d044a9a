package com.garbenia.onlinechat.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.db.uicollection.Messenger;
import com.garbenia.onlinechat.core.db.uicollection.tabs.Tab;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.face.chat.ChatAdapter;
import com.garbenia.onlinechat.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.onlinechat.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructUpdateAndSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's data layer: the logged-in operator, his sites with their operators, templates and
 * tabs, the clients and their messages. Everything is stored in the operator's own SQLite
 * database (DBHelper, named by the md5 of his login); clients are also held in memory, so the
 * lists and the chat share one object per client. G.uiCollection is the single instance and
 * callers lock on it; the public methods are synchronized on it as well.
 */
public class UICollection {
	/** Messages GetMessages gives when not asked for all of them. */
	private static final int mess_page = 50;

	/** The logged-in operator, null before Load/SetAuthData. */
	public volatile OperatorAuth oper = null;
	/** Organisation id of the logged-in operator. */
	public volatile String orgID = "";

	private DBHelper dbHelper = null;
	private String dbLogin = null;
	private boolean usersLoaded = false;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Messenger> messengers = new HashMap<>();
	/** Clients of the last online list (UpdateOnlineUsers), whose updates were subscribed to. */
	private final Set<String> listedOnline = new HashSet<>();

	//===========================
	//  session
	//===========================

	/**
	 * Opens the database of data.login and sets oper and orgID: data.operatorAuth when present
	 * (fresh login), else the held operator of that login, else one rebuilt from the stored auth
	 * (restart). Returns oper.
	 */
	public synchronized OperatorAuth Load(StructAuthData data) {
		open(data.login);
		if (data.operatorAuth != null) oper = data.operatorAuth;
		else if (oper == null || !oper.sJabber.equals(data.login)) {
			oper = new OperatorAuth(data);
			Operator o = getOperator(oper.sJabber);
			if (o != null) {
				oper.sFio = o.sFio;
				oper.sAvatar = o.sAvatar;
				oper.bCanViewTyping = o.bCanViewTyping;
			}
		}
		orgID = oper.orgID;
		return oper;
	}

	/**
	 * Fresh login: Load, then the sites and all that hangs off them, the operators, the
	 * messengers and the sources replace what was stored.
	 */
	public synchronized void SetAuthData(StructAuthData data) {
		Load(data);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (String tb : new String[]{DBHelper.tb_sites, DBHelper.tb_sites_opers, DBHelper.tb_sites_qcateg,
					DBHelper.tb_sites_templs_cat, DBHelper.tb_sites_templs, DBHelper.tb_chat_tabs, DBHelper.tb_sources,
					DBHelper.tb_opers, DBHelper.tb_messengers})
				db.delete(tb, null, null);

			for (Site s : data.sites.values()) db.insert(DBHelper.tb_sites, null, s.toCV());
			for (List<SiteOperator> l : data.operators.values())
				for (SiteOperator so : l) db.insert(DBHelper.tb_sites_opers, null, so.toCV());
			for (Map.Entry<String, List<String>> e : data.qcategories.entrySet())
				for (String name : e.getValue()) {
					ContentValues cv = new ContentValues();
					cv.put(DBHelper.sites_qcateg_siteid, e.getKey());
					cv.put(DBHelper.sites_qcateg_name, name);
					db.insert(DBHelper.tb_sites_qcateg, null, cv);
				}
			for (List<TemplCategory> l : data.templsCat.values())
				for (TemplCategory tc : l) db.insert(DBHelper.tb_sites_templs_cat, null, tc.toCV());
			for (Map<String, Map<String, List<Template>>> byCat : data.templs.values())
				for (Map<String, List<Template>> byType : byCat.values())
					for (List<Template> l : byType.values())
						for (Template t : l) db.insert(DBHelper.tb_sites_templs, null, t.toCV());
			insertTabs(db, data.payments, Tab.type_payment);
			insertTabs(db, data.forms, Tab.type_form);
			insertTabs(db, data.htmls, Tab.type_html);
			insertSources(db, data.phoneSources, DBHelper.src_type_phone);
			insertSources(db, data.emailSources, DBHelper.src_type_email);
			for (Operator o : data.opers.values()) db.insert(DBHelper.tb_opers, null, o.toCV());
			for (Messenger m : data.messengers.values()) {
				ContentValues cv = new ContentValues();
				cv.put(DBHelper.messengers_key, m.key);
				cv.put(DBHelper.messengers_descr, m.descr);
				cv.put(DBHelper.messengers_iconClass, m.iconClass);
				cv.put(DBHelper.messengers_color, m.color);
				db.insert(DBHelper.tb_messengers, null, cv);
			}
			updateChatOpers(db, data.operators);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		messengers.clear();
	}

	/**
	 * Logout: forgets the operator and closes his database (its content stays for his next
	 * login).
	 */
	public synchronized void Release() {
		oper = null;
		orgID = "";
		if (dbHelper != null) dbHelper.close();
		dbHelper = null;
		dbLogin = null;
		users.clear();
		usersLoaded = false;
		messengers.clear();
	}

	private void open(String login) {
		if (dbHelper != null && login.equals(dbLogin)) return;
		if (dbHelper != null) dbHelper.close();
		users.clear();
		usersLoaded = false;
		messengers.clear();
		listedOnline.clear();
		dbLogin = login;
		dbHelper = new DBHelper(App.applicationContext, AndroidUtilities.md5(login));
	}

	/**
	 * The open database; before Load (a push or a badge update while Main is not running) the
	 * stored auth tells whose it is.
	 */
	private SQLiteDatabase db() {
		if (dbHelper == null) open(oper != null ? oper.sJabber : Config.getInstance().GetAuthData().login);
		return dbHelper.getWritableDatabase();
	}

	private void insertTabs(SQLiteDatabase db, Map<String, List<Tab>> tabs, String type) {
		for (Map.Entry<String, List<Tab>> e : tabs.entrySet())
			for (Tab t : e.getValue()) {
				ContentValues cv = new ContentValues();
				cv.put(DBHelper.chat_tabs_id, t.id);
				cv.put(DBHelper.chat_tabs_title, t.title);
				cv.put(DBHelper.chat_tabs_sum_type, t.GetSumType());
				cv.put(DBHelper.chat_tabs_sum_fixed, t.GetSumFixed());
				cv.put(DBHelper.chat_tabs_type, type);
				cv.put(DBHelper.chat_tabs_siteid, e.getKey());
				db.insert(DBHelper.tb_chat_tabs, null, cv);
			}
	}

	private void insertSources(SQLiteDatabase db, List<String[]> sources, String type) {
		for (String[] s : sources) {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.sources_type, type);
			cv.put(DBHelper.sources_s1, s[0]);
			cv.put(DBHelper.sources_s2, s[1]);
			db.insert(DBHelper.tb_sources, null, cv);
		}
	}

	/**
	 * One chat_opers row per site and operator of that site other than the logged-in one. Rows
	 * that stay keep their last message and badge; rows of operators no longer on the site go.
	 */
	private void updateChatOpers(SQLiteDatabase db, Map<String, List<SiteOperator>> operators) {
		Map<String, ChatOperator> old = new HashMap<>();
		Cursor c = db.query(DBHelper.tb_chatopers, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ChatOperator co = new ChatOperator(c);
				old.put(co.sSiteId + "\n" + co.sJabber, co);
			}
		} finally {
			c.close();
		}
		db.delete(DBHelper.tb_chatopers, null, null);
		for (Map.Entry<String, List<SiteOperator>> e : operators.entrySet())
			for (SiteOperator so : e.getValue()) {
				if (so.sJabber.equals(oper.sJabber)) continue;
				ChatOperator co = old.get(e.getKey() + "\n" + so.sJabber);
				if (co == null) {
					co = new ChatOperator();
					co.sSiteId = e.getKey();
					co.sJabber = so.sJabber;
				}
				db.insert(DBHelper.tb_chatopers, null, co.toCV());
			}
	}

	//===========================
	//  clients
	//===========================

	/**
	 * The client held in memory, or null.
	 */
	public synchronized User GetUser(String username) {
		loadUsers();
		return users.get(username);
	}

	/**
	 * The client as stored in the database (a new object), or null.
	 */
	public synchronized User GetUserDB(String username) {
		Cursor c = db().query(DBHelper.tb_u, null, DBHelper.u_username + "=?", new String[]{username}, null, null, null);
		try {
			return c.moveToFirst() ? new User(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores a client object of the server (keys present overwrite, others stay) and returns the
	 * held client; null when the object has no username.
	 */
	public synchronized User UpdateUser(MyJSONObject json) {
		String username = json.Get_str(DBHelper.u_username);
		if (username.isEmpty()) return null;
		loadUsers();
		User u = users.get(username);
		if (u == null) u = new User();
		u.Update(json);
		return putUser(u);
	}

	/**
	 * The full list of online clients (answer of loadOnlineUsers): they are stored as online and
	 * every other client goes offline. subscribe: those that were not in the last list; update: all
	 * of the list.
	 */
	public synchronized StructUpdateAndSubscribe UpdateOnlineUsers(MyJSONArray jsonUsers) {
		loadUsers();
		Set<String> wasOnline = new HashSet<>(listedOnline);
		listedOnline.clear();

		MyJSONArray subscribe = MyJSONArray.create(), update = MyJSONArray.create();
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.u_online, 0);
			db.update(DBHelper.tb_u, cv, null, null);
			for (User u : users.values()) u.online = false;

			for (int i = 0; i < jsonUsers.length(); i++) {
				MyJSONObject j = jsonUsers.Get_jsonobj(i).Put(DBHelper.u_online, 1);
				User u = UpdateUser(j);
				if (u == null) continue;
				update.Put(u.username);
				listedOnline.add(u.username);
				if (!wasOnline.contains(u.username)) subscribe.Put(u.username);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return new StructUpdateAndSubscribe(subscribe, update);
	}

	/**
	 * Badge of a client: -1 none, 0 "!", n > 0 that many new messages.
	 */
	public synchronized void UpdateUserNotif(String username, int notif) {
		User u = GetUser(username);
		if (u != null) u.notif = notif;
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.u_mess_notif, notif);
		db().update(DBHelper.tb_u, cv, DBHelper.u_username + "=?", new String[]{username});
	}

	public synchronized void UpdateUserNoAnswer(String username, boolean haveNoAnswer) {
		User u = GetUser(username);
		if (u != null) u.haveNoAnswer = haveNoAnswer;
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.u_haveNoAnswer, haveNoAnswer ? 1 : 0);
		db().update(DBHelper.tb_u, cv, DBHelper.u_username + "=?", new String[]{username});
	}

	/**
	 * Drops the client with his messages and history marks.
	 */
	public synchronized void DeleteUser(String username) {
		loadUsers();
		users.remove(username);
		SQLiteDatabase db = db();
		String[] args = new String[]{username};
		db.delete(DBHelper.tb_u, DBHelper.u_username + "=?", args);
		db.delete(DBHelper.tb_m, DBHelper.m_user + "=?", args);
		db.delete(DBHelper.tb_mlh, DBHelper.mlh_user + "=?", args);
	}

	/**
	 * Clients with a badge (new messages or "!"), for the launcher badge.
	 */
	public synchronized int GetCountUsersWhithNotify() {
		return (int) DatabaseUtils.queryNumEntries(db(), DBHelper.tb_u, DBHelper.u_mess_notif + ">?", new String[]{"-1"});
	}

	/**
	 * Fresh lists for the main screen, sites ordered by weight (heaviest first) then domain:
	 * last = sites with dialogs, each with its clients that have a dialog, newest message first;
	 * all = sites with online clients, each with them (target clients first, then by name).
	 * Site.iUserCount is the number of online clients; User.bFree follows its site.
	 */
	public synchronized StructGetContacts GetContacts() {
		loadUsers();
		List<Site> gLast = new ArrayList<>(), gAll = new ArrayList<>();
		List<List<User>> uLast = new ArrayList<>(), uAll = new ArrayList<>();
		for (Site s : getSites()) {
			List<User> last = new ArrayList<>(), all = new ArrayList<>();
			for (User u : users.values()) {
				if (!u.siteid.equals(s.sId)) continue;
				u.bFree = s.bFree;
				if (!u.mess.isEmpty()) last.add(u);
				if (u.online) all.add(u);
			}
			Collections.sort(last, (a, b) -> Long.compare(b.mess_ts, a.mess_ts));
			Collections.sort(all, (a, b) -> a.type != b.type ? (a.type == 1 ? -1 : b.type == 1 ? 1 : 0)
					: a.getDisplayDescr().compareToIgnoreCase(b.getDisplayDescr()));
			s.iUserCount = all.size();
			if (!last.isEmpty()) {
				gLast.add(s);
				uLast.add(last);
			}
			if (!all.isEmpty()) {
				gAll.add(s);
				uAll.add(all);
			}
		}
		return new StructGetContacts(gLast, uLast, gAll, uAll);
	}

	private void loadUsers() {
		if (usersLoaded) return;
		Cursor c = db().query(DBHelper.tb_u, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				User u = new User(c);
				users.put(u.username, u);
			}
		} finally {
			c.close();
		}
		usersLoaded = true;
	}

	private User putUser(User u) {
		loadUsers();
		users.put(u.username, u);
		SQLiteDatabase db = db();
		db.delete(DBHelper.tb_u, DBHelper.u_username + "=?", new String[]{u.username});
		db.insert(DBHelper.tb_u, null, u.toCV());
		return u;
	}

	//===========================
	//  messages
	//===========================

	/**
	 * The client's stored messages in order (tsid), each new day preceded by a date item
	 * (type 4). bAll false gives only the last 50.
	 */
	public synchronized List<ChatAdapter.Item> GetMessages(String username, boolean bAll) {
		List<Message> ms = new ArrayList<>();
		Cursor c = db().query(DBHelper.tb_m, null, DBHelper.m_user + "=?", new String[]{username}, null, null,
				DBHelper.m_tsid + " DESC, " + DBHelper.m_id + " DESC", bAll ? null : String.valueOf(mess_page));
		try {
			while (c.moveToNext()) ms.add(new Message(c));
		} finally {
			c.close();
		}
		Collections.reverse(ms);

		List<ChatAdapter.Item> items = new ArrayList<>();
		String date = null;
		for (Message m : ms) {
			if (!m.date.equals(date)) {
				date = m.date;
				items.add(new ChatAdapter.Item(date));
			}
			items.add(new ChatAdapter.Item(m));
		}
		return items;
	}

	/**
	 * Stores server messages of a client (getHistory, massGetHistory, pushes) and returns them.
	 * bEnd: the server has nothing older.
	 */
	public synchronized List<Message> AddMessages(String username, MyJSONArray messages, boolean bEnd) {
		List<Message> ms = new ArrayList<>();
		for (int i = 0; i < messages.length(); i++) ms.add(new Message(username, messages.Get_jsonobj(i)));
		addMessages(username, ms, bEnd);
		return ms;
	}

	/**
	 * Status of one message by its server id (0 sending, 1 sent, 2 delivered, 3 read).
	 */
	public synchronized void DbUpdateMess(String username, String messid, int status) {
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.m_status, status);
		db().update(DBHelper.tb_m, cv, DBHelper.m_user + "=? AND " + DBHelper.m_sid + "=?", new String[]{username, messid});
	}

	/**
	 * A message edited by the operator (messid = server id).
	 */
	public synchronized void EditMess(String username, String messid, String text) {
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.m_text, text);
		cv.put(DBHelper.m_phones, MyJSONArray.create(AndroidUtilities.extractPhones(text)).toString());
		cv.put(DBHelper.m_emails, MyJSONArray.create(AndroidUtilities.extractEmails(text)).toString());
		cv.put(DBHelper.m_links, MyJSONArray.create(AndroidUtilities.getLinks(text)).toString());
		db().update(DBHelper.tb_m, cv, DBHelper.m_user + "=? AND " + DBHelper.m_sid + "=?", new String[]{username, messid});
	}

	/**
	 * A message deleted by the operator (messid = server id).
	 */
	public synchronized void DeleteMess(String username, String messid) {
		db().delete(DBHelper.tb_m, DBHelper.m_user + "=? AND " + DBHelper.m_sid + "=?", new String[]{username, messid});
	}

	/**
	 * True once the server said there is no older history of the client.
	 */
	public synchronized boolean IsHistoryEnd(String username) {
		Cursor c = db().query(DBHelper.tb_mlh, new String[]{DBHelper.mlh_fend}, DBHelper.mlh_user + "=?", new String[]{username}, null, null, null);
		try {
			return c.moveToFirst() && c.getInt(0) != 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts new messages and updates known ones (same server id); the newest one becomes the
	 * client's last message, and the loaded range of his history grows. A status only grows: a
	 * copy that left the server before the read was sent (SendMessageStatus) keeps the stored 3.
	 */
	private void addMessages(String username, List<Message> ms, boolean bEnd) {
		if (ms.isEmpty() && !bEnd) return;
		SQLiteDatabase db = db();
		long from = Long.MAX_VALUE, to = 0;
		Message newest = null;
		db.beginTransaction();
		try {
			for (Message m : ms) {
				if (!m.sid.isEmpty()) m.status = Math.max(m.status, (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + DBHelper.m_status
						+ "), 0) FROM " + DBHelper.tb_m + " WHERE " + DBHelper.m_user + "=? AND " + DBHelper.m_sid + "=?", new String[]{username, m.sid}));
				ContentValues cv = m.toCV();
				int n = m.sid.isEmpty() ? 0 : db.update(DBHelper.tb_m, cv, DBHelper.m_user + "=? AND " + DBHelper.m_sid + "=?", new String[]{username, m.sid});
				if (n == 0) m.id = db.insert(DBHelper.tb_m, null, cv);
				from = Math.min(from, m.tss);
				to = Math.max(to, m.tss);
				if (newest == null || m.tsid >= newest.tsid) newest = m;
			}

			ContentValues cv = new ContentValues();
			Cursor c = db.query(DBHelper.tb_mlh, null, DBHelper.mlh_user + "=?", new String[]{username}, null, null, null);
			try {
				if (c.moveToFirst()) {
					from = Math.min(from, c.getLong(c.getColumnIndexOrThrow(DBHelper.mlh_tsfrom)));
					to = Math.max(to, c.getLong(c.getColumnIndexOrThrow(DBHelper.mlh_tsto)));
					bEnd = bEnd || c.getInt(c.getColumnIndexOrThrow(DBHelper.mlh_fend)) != 0;
				}
			} finally {
				c.close();
			}
			cv.put(DBHelper.mlh_user, username);
			cv.put(DBHelper.mlh_tsfrom, from == Long.MAX_VALUE ? 0 : from);
			cv.put(DBHelper.mlh_tsto, to);
			cv.put(DBHelper.mlh_fend, bEnd ? 1 : 0);
			db.insertWithOnConflict(DBHelper.tb_mlh, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		User u = GetUser(username);
		if (u == null || newest == null || newest.tss < u.mess_ts) return;
		u.mess = newest.text;
		u.mess_date = newest.date + " " + newest.time;
		u.mess_ts = newest.tss;
		u.lastMessageFromUser = newest.type == ChatAdapter.Item.type_client;
		u.lastMessageSender = newest.type == ChatAdapter.Item.type_client ? u.username : newest.oper;
		u.loadHist = true;
		putUser(u);
	}

	//===========================
	//  sites and operators
	//===========================

	private List<Site> getSites() {
		List<Site> list = new ArrayList<>();
		Cursor c = db().query(DBHelper.tb_sites, null, null, null, null, null,
				DBHelper.sites_weight + " DESC, " + DBHelper.sites_domain);
		try {
			while (c.moveToNext()) list.add(new Site(c));
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The stored site of this id, or null.
	 */
	public synchronized Site GetSite(String siteId) {
		Cursor c = db().query(DBHelper.tb_sites, null, DBHelper.sites_id + "=?", new String[]{siteId}, null, null, null);
		try {
			return c.moveToFirst() ? new Site(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Question categories of the site (never null).
	 */
	public synchronized List<String> GetQCategories(String siteId) {
		List<String> list = new ArrayList<>();
		Cursor c = db().query(DBHelper.tb_sites_qcateg, new String[]{DBHelper.sites_qcateg_name}, DBHelper.sites_qcateg_siteid + "=?",
				new String[]{siteId}, null, null, "rowid");
		try {
			while (c.moveToNext()) list.add(c.getString(0));
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * All message templates of the site, blocked ones included (never null).
	 */
	public synchronized List<Template> GetTemplates(String siteId) {
		List<Template> list = new ArrayList<>();
		Cursor c = db().query(DBHelper.tb_sites_templs, null, DBHelper.sites_templs_siteid + "=?", new String[]{siteId}, null, null, "rowid");
		try {
			while (c.moveToNext()) list.add(new Template(c));
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Stores a template of the site as the server answered it, replacing the one
	 * with the same id.
	 */
	public synchronized void PutTemplate(String siteId, MyJSONObject template) {
		Template t = new Template(siteId, template);
		RemoveTemplate(siteId, t.sId);
		db().insert(DBHelper.tb_sites_templs, null, t.toCV());
	}

	public synchronized void RemoveTemplate(String siteId, String id) {
		db().delete(DBHelper.tb_sites_templs, DBHelper.sites_templs_siteid + "=? AND " + DBHelper.sites_templs_id + "=?", new String[]{siteId, id});
	}

	/**
	 * Tabs of the site of one kind: Tab.type_payment, type_form or type_html (never null).
	 */
	public synchronized List<Tab> GetTabs(String siteId, String type) {
		List<Tab> list = new ArrayList<>();
		Cursor c = db().query(DBHelper.tb_chat_tabs, null, DBHelper.chat_tabs_siteid + "=? AND " + DBHelper.chat_tabs_type + "=?",
				new String[]{siteId, type}, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				Tab t = Tab.create(str(c, DBHelper.chat_tabs_id), str(c, DBHelper.chat_tabs_title),
						str(c, DBHelper.chat_tabs_sum_type), str(c, DBHelper.chat_tabs_sum_fixed));
				if (t != null) list.add(t);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private Operator getOperator(String jabber) {
		Cursor c = db().query(DBHelper.tb_opers, null, DBHelper.opers_jabber + "=?", new String[]{jabber}, null, null, null);
		try {
			return c.moveToFirst() ? new Operator(c) : null;
		} finally {
			c.close();
		}
	}

	private Map<String, Operator> getOperators() {
		Map<String, Operator> map = new HashMap<>();
		Cursor c = db().query(DBHelper.tb_opers, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				Operator o = new Operator(c);
				map.put(o.sJabber, o);
			}
		} finally {
			c.close();
		}
		return map;
	}

	/**
	 * Online status of operators (1 online, 0 offline, 2 away, -1 invisible) by login.
	 */
	public synchronized void UpdateOpersStatus(MyJSONObject statuses) {
		for (String jabber : keys(statuses)) {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.opers_online, statuses.Get_int(jabber, 0));
			db().update(DBHelper.tb_opers, cv, DBHelper.opers_jabber + "=?", new String[]{jabber});
		}
	}

	/**
	 * Site id -> its operators that are online or away.
	 */
	public synchronized Map<String, List<Operator>> GetOnlineOpers() {
		Map<String, Operator> opers = getOperators();
		Map<String, List<Operator>> res = new LinkedHashMap<>();
		Cursor c = db().query(DBHelper.tb_sites_opers, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				Operator o = opers.get(c.getString(c.getColumnIndexOrThrow(DBHelper.sites_opers_jabber)));
				if (o == null || (o.status != 1 && o.status != 2)) continue;
				String siteId = c.getString(c.getColumnIndexOrThrow(DBHelper.sites_opers_siteid));
				List<Operator> l = res.get(siteId);
				if (l == null) res.put(siteId, l = new ArrayList<>());
				l.add(o);
			}
		} finally {
			c.close();
		}
		return res;
	}

	/**
	 * Sites (as in GetContacts) with the other operators of each, for the operators' chat list;
	 * fio, avatar and status come from the operators' info.
	 */
	public synchronized StructGetChatOpers GetChatOpers() {
		Map<String, Operator> opers = getOperators();
		List<Site> sites = getSites();
		List<List<ChatOperator>> lists = new ArrayList<>();
		Map<String, List<ChatOperator>> bySite = new HashMap<>();
		for (Site s : sites) {
			List<ChatOperator> l = new ArrayList<>();
			lists.add(l);
			bySite.put(s.sId, l);
		}
		Cursor c = db().query(DBHelper.tb_chatopers, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ChatOperator co = new ChatOperator(c);
				List<ChatOperator> l = bySite.get(co.sSiteId);
				if (l == null) continue;
				Operator o = opers.get(co.sJabber);
				if (o != null) {
					co.sFio = o.sFio;
					co.sAvatar = o.sAvatar;
					co.status = o.status;
				}
				if (co.sFio.isEmpty()) co.sFio = co.sJabber;
				l.add(co);
			}
		} finally {
			c.close();
		}
		for (List<ChatOperator> l : lists) Collections.sort(l, (a, b) -> a.sFio.compareToIgnoreCase(b.sFio));
		return new StructGetChatOpers(sites, lists);
	}

	/**
	 * The messenger of this key (lowercase, as in messenger_opt "messenger"), or null.
	 */
	public synchronized Messenger GetMessenger(String key) {
		if (messengers.isEmpty()) {
			Cursor c = db().query(DBHelper.tb_messengers, null, null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					Messenger m = new Messenger(str(c, DBHelper.messengers_key).toLowerCase(), str(c, DBHelper.messengers_descr),
							str(c, DBHelper.messengers_iconClass), str(c, DBHelper.messengers_color));
					messengers.put(m.key, m);
				}
			} finally {
				c.close();
			}
		}
		return messengers.get(key);
	}

	//===========================
	//  helpers
	//===========================

	static String str(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}

	static int num(Cursor c, String col, int def) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? def : c.getInt(i);
	}

	static long lng(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	public static List<String> keys(MyJSONObject json) {
		List<String> l = new ArrayList<>();
		java.util.Iterator<String> it = json.keys();
		while (it.hasNext()) l.add(it.next());
		return l;
	}

	//===========================
	//  types
	//===========================

	/**
	 * A client (site visitor). JSON keys are the users table's column names;
	 * the last four fields are not stored.
	 */
	public static class User {
		public String username = "", talkid = "", descr = "", displayDescr = "", siteid = "", orgid = "";
		/** 1: target client. */
		public int type = 0;
		public boolean online = false;
		/** Chat window of the client is open (1) or not (0). */
		public int iSwitch = 0;
		/** Last message: text, "date time" and server time in ms. */
		public String mess = "", mess_date = "";
		public long mess_ts = 0;
		/** Badge: -1 none, 0 "!", n > 0 new messages. */
		public int notif = -1;
		public String phone = "", email = "", skype = "";
		public String lastTitle = "", lastUrl = "", referrer = "", referrerFull = "", lastReferer = "", target = "";
		public String ip = "", query = "", browser = "", country = "", city = "";
		public int ban = 0;
		public String custom = "", category = "";
		public MyJSONObject customData = MyJSONObject.create();
		public boolean loadHist = false;
		public boolean haveNoAnswer = false, lastMessageFromUser = false;
		public String lastMessageSender = "";
		/** {"url","bg","set"} of the avatar. */
		public MyJSONObject photo = MyJSONObject.create();
		/** {"messenger","groupName","source":{"descr"}} for clients writing from a messenger. */
		public MyJSONObject messenger_opt = MyJSONObject.create();
		public long cc = 0;
		public String flag = "";
		public MyJSONArray answerVariants = MyJSONArray.create();
		public int utcTimeZone = -1;
		public String deviceType = "", device = "";
		public MyJSONObject utm = MyJSONObject.create();
		/** {"id"} of the current dialog. */
		public MyJSONObject dialog = MyJSONObject.create();
		public String linkToClientInApplication = "";

		/** The site is on the free plan: the client's page, referrer and info are not shown. */
		public boolean bFree = false;
		/** The client has the site's tab in front. */
		public boolean isOnTab = true;
		public int visits = 0, lastVisitPages = 0;
		public String curVisitTime = "";

		public User() {}

		/**
		 * A client built from a server object, not stored.
		 */
		public User(MyJSONObject json) {
			Update(json);
		}

		User(Cursor c) {
			username = str(c, DBHelper.u_username);
			talkid = str(c, DBHelper.u_talkid);
			type = num(c, DBHelper.u_type, 0);
			online = num(c, DBHelper.u_online, 0) != 0;
			iSwitch = num(c, DBHelper.u_switch, 0);
			descr = str(c, DBHelper.u_descr);
			siteid = str(c, DBHelper.u_siteid);
			mess = str(c, DBHelper.u_mess);
			mess_date = str(c, DBHelper.u_mess_date);
			notif = num(c, DBHelper.u_mess_notif, -1);
			phone = str(c, DBHelper.u_phone);
			email = str(c, DBHelper.u_email);
			lastTitle = str(c, DBHelper.u_last_title);
			lastUrl = str(c, DBHelper.u_last_url);
			referrer = str(c, DBHelper.u_referrer);
			referrerFull = str(c, DBHelper.u_referrerFull);
			target = str(c, DBHelper.u_target);
			ip = str(c, DBHelper.u_ip);
			query = str(c, DBHelper.u_query);
			mess_ts = lng(c, DBHelper.u_mess_ts);
			browser = str(c, DBHelper.u_browser);
			country = str(c, DBHelper.u_country);
			city = str(c, DBHelper.u_city);
			ban = num(c, DBHelper.u_ban, 0);
			custom = str(c, DBHelper.u_custom);
			category = str(c, DBHelper.u_category);
			skype = str(c, DBHelper.u_skype);
			loadHist = num(c, DBHelper.u_loadhist, 0) != 0;
			customData = MyJSONObject.create(str(c, DBHelper.u_custom_data));
			orgid = str(c, DBHelper.u_orgid);
			haveNoAnswer = num(c, DBHelper.u_haveNoAnswer, 0) != 0;
			lastMessageFromUser = num(c, DBHelper.u_lastMessageFromUser, 0) != 0;
			photo = MyJSONObject.create(str(c, DBHelper.u_photo));
			messenger_opt = MyJSONObject.create(str(c, DBHelper.u_messenger_opt));
			cc = lng(c, DBHelper.u_cc);
			displayDescr = str(c, DBHelper.u_displayDescr);
			flag = str(c, DBHelper.u_flag);
			answerVariants = MyJSONArray.create(str(c, DBHelper.u_answerVariants));
			utcTimeZone = num(c, DBHelper.u_utcTimeZone, -1);
			deviceType = str(c, DBHelper.u_deviceType);
			device = str(c, DBHelper.u_device);
			utm = MyJSONObject.create(str(c, DBHelper.u_utm));
			dialog = MyJSONObject.create(str(c, DBHelper.u_dialog));
			lastReferer = str(c, DBHelper.u_lastReferer);
			linkToClientInApplication = str(c, DBHelper.u_linkToClientInApplication);
			lastMessageSender = str(c, DBHelper.u_lastMessageSender);
		}

		/**
		 * Takes the keys present in a server object; the others keep their values.
		 */
		public void Update(MyJSONObject j) {
			username = s(j, DBHelper.u_username, username);
			talkid = s(j, DBHelper.u_talkid, talkid);
			type = i(j, DBHelper.u_type, type);
			online = b(j, DBHelper.u_online, online);
			iSwitch = i(j, DBHelper.u_switch, iSwitch);
			descr = s(j, DBHelper.u_descr, descr);
			siteid = s(j, DBHelper.u_siteid, siteid);
			mess = s(j, DBHelper.u_mess, mess);
			mess_date = s(j, DBHelper.u_mess_date, mess_date);
			notif = i(j, DBHelper.u_mess_notif, notif);
			phone = s(j, DBHelper.u_phone, phone);
			email = s(j, DBHelper.u_email, email);
			lastTitle = s(j, DBHelper.u_last_title, lastTitle);
			lastUrl = s(j, DBHelper.u_last_url, lastUrl);
			referrer = s(j, DBHelper.u_referrer, referrer);
			referrerFull = s(j, DBHelper.u_referrerFull, referrerFull);
			target = s(j, DBHelper.u_target, target);
			ip = s(j, DBHelper.u_ip, ip);
			query = s(j, DBHelper.u_query, query);
			mess_ts = j.Get_long(DBHelper.u_mess_ts, mess_ts);
			browser = s(j, DBHelper.u_browser, browser);
			country = s(j, DBHelper.u_country, country);
			city = s(j, DBHelper.u_city, city);
			ban = i(j, DBHelper.u_ban, ban);
			custom = s(j, DBHelper.u_custom, custom);
			category = s(j, DBHelper.u_category, category);
			skype = s(j, DBHelper.u_skype, skype);
			if (j.has(DBHelper.u_custom_data)) customData = j.Get_obj(DBHelper.u_custom_data);
			orgid = s(j, DBHelper.u_orgid, orgid);
			haveNoAnswer = b(j, DBHelper.u_haveNoAnswer, haveNoAnswer);
			lastMessageFromUser = b(j, DBHelper.u_lastMessageFromUser, lastMessageFromUser);
			if (j.has(DBHelper.u_photo)) photo = j.Get_obj(DBHelper.u_photo);
			if (j.has(DBHelper.u_messenger_opt)) messenger_opt = j.Get_obj(DBHelper.u_messenger_opt);
			cc = j.Get_long(DBHelper.u_cc, cc);
			displayDescr = s(j, DBHelper.u_displayDescr, displayDescr);
			flag = s(j, DBHelper.u_flag, flag);
			if (j.has(DBHelper.u_answerVariants)) answerVariants = j.Get_arr(DBHelper.u_answerVariants, MyJSONArray.create());
			utcTimeZone = i(j, DBHelper.u_utcTimeZone, utcTimeZone);
			deviceType = s(j, DBHelper.u_deviceType, deviceType);
			device = s(j, DBHelper.u_device, device);
			if (j.has(DBHelper.u_utm)) utm = j.Get_obj(DBHelper.u_utm);
			if (j.has(DBHelper.u_dialog)) dialog = j.Get_obj(DBHelper.u_dialog);
			lastReferer = s(j, DBHelper.u_lastReferer, lastReferer);
			linkToClientInApplication = s(j, DBHelper.u_linkToClientInApplication, linkToClientInApplication);
			lastMessageSender = s(j, DBHelper.u_lastMessageSender, lastMessageSender);
			isOnTab = b(j, "isOnTab", isOnTab);
			visits = i(j, "visits", visits);
			lastVisitPages = i(j, "lastVisitPages", lastVisitPages);
			curVisitTime = s(j, "curVisitTime", curVisitTime);
		}

		/**
		 * The name to show: displayDescr, else descr, else username.
		 */
		public String getDisplayDescr() {
			if (!displayDescr.isEmpty()) return displayDescr;
			if (!descr.isEmpty()) return descr;
			return username;
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.u_username, username);
			cv.put(DBHelper.u_talkid, talkid);
			cv.put(DBHelper.u_type, type);
			cv.put(DBHelper.u_online, online ? 1 : 0);
			cv.put(DBHelper.u_switch, iSwitch);
			cv.put(DBHelper.u_descr, descr);
			cv.put(DBHelper.u_siteid, siteid);
			cv.put(DBHelper.u_mess, mess);
			cv.put(DBHelper.u_mess_date, mess_date);
			cv.put(DBHelper.u_mess_notif, notif);
			cv.put(DBHelper.u_phone, phone);
			cv.put(DBHelper.u_email, email);
			cv.put(DBHelper.u_last_title, lastTitle);
			cv.put(DBHelper.u_last_url, lastUrl);
			cv.put(DBHelper.u_referrer, referrer);
			cv.put(DBHelper.u_referrerFull, referrerFull);
			cv.put(DBHelper.u_target, target);
			cv.put(DBHelper.u_ip, ip);
			cv.put(DBHelper.u_query, query);
			cv.put(DBHelper.u_mess_ts, mess_ts);
			cv.put(DBHelper.u_browser, browser);
			cv.put(DBHelper.u_country, country);
			cv.put(DBHelper.u_city, city);
			cv.put(DBHelper.u_ban, ban);
			cv.put(DBHelper.u_custom, custom);
			cv.put(DBHelper.u_category, category);
			cv.put(DBHelper.u_skype, skype);
			cv.put(DBHelper.u_loadhist, loadHist ? 1 : 0);
			cv.put(DBHelper.u_custom_data, customData.toString());
			cv.put(DBHelper.u_orgid, orgid);
			cv.put(DBHelper.u_haveNoAnswer, haveNoAnswer ? 1 : 0);
			cv.put(DBHelper.u_lastMessageFromUser, lastMessageFromUser ? 1 : 0);
			cv.put(DBHelper.u_photo, photo.toString());
			cv.put(DBHelper.u_messenger_opt, messenger_opt.toString());
			cv.put(DBHelper.u_cc, cc);
			cv.put(DBHelper.u_displayDescr, displayDescr);
			cv.put(DBHelper.u_flag, flag);
			cv.put(DBHelper.u_answerVariants, answerVariants.toString());
			cv.put(DBHelper.u_utcTimeZone, utcTimeZone);
			cv.put(DBHelper.u_deviceType, deviceType);
			cv.put(DBHelper.u_device, device);
			cv.put(DBHelper.u_utm, utm.toString());
			cv.put(DBHelper.u_dialog, dialog.toString());
			cv.put(DBHelper.u_lastReferer, lastReferer);
			cv.put(DBHelper.u_linkToClientInApplication, linkToClientInApplication);
			cv.put(DBHelper.u_lastMessageSender, lastMessageSender);
			return cv;
		}

		private static String s(MyJSONObject j, String key, String cur) {
			return j.has(key) ? j.Get_str(key) : cur;
		}

		private static int i(MyJSONObject j, String key, int cur) {
			return j.Get_int(key, cur);
		}

		private static boolean b(MyJSONObject j, String key, boolean cur) {
			return j.Get_bool(key, cur);
		}
	}

	/**
	 * A site (channel) of the operator's organisation.
	 */
	public static class Site {
		public String sId = "", sDomain = "";
		/** Custom client fields of the site: [{"key","descr"}]. */
		public MyJSONArray clientDataKeys = MyJSONArray.create();
		public boolean bFree = false;
		public int iWeight = 0;
		public boolean bCrmManualExport = false;
		/** Online clients of the site (set by GetContacts). */
		public int iUserCount = 0;

		public Site(MyJSONObject j) {
			sId = j.Get_str("id");
			sDomain = j.Get_str("domain");
			clientDataKeys = j.Get_arr("clientDataKeys", MyJSONArray.create());
			bFree = j.Get_bool("free", false);
			iWeight = j.Get_int("weight", 0);
			bCrmManualExport = j.Get_bool("crmManualExport", false);
		}

		Site(Cursor c) {
			sId = str(c, DBHelper.sites_id);
			sDomain = str(c, DBHelper.sites_domain);
			clientDataKeys = MyJSONArray.create(str(c, DBHelper.sites_clientdatakeys));
			bFree = num(c, DBHelper.sites_free, 0) != 0;
			iWeight = num(c, DBHelper.sites_weight, 0);
			bCrmManualExport = num(c, DBHelper.sites_crm_manual_export, 0) != 0;
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.sites_id, sId);
			cv.put(DBHelper.sites_domain, sDomain);
			cv.put(DBHelper.sites_clientdatakeys, clientDataKeys.toString());
			cv.put(DBHelper.sites_free, bFree ? 1 : 0);
			cv.put(DBHelper.sites_weight, iWeight);
			cv.put(DBHelper.sites_crm_manual_export, bCrmManualExport ? 1 : 0);
			return cv;
		}
	}

	/**
	 * An operator working on a site.
	 */
	public static class SiteOperator {
		public String sSiteId, sJabber;

		public SiteOperator(String siteId, String jabber) {
			sSiteId = siteId;
			sJabber = jabber;
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.sites_opers_siteid, sSiteId);
			cv.put(DBHelper.sites_opers_jabber, sJabber);
			return cv;
		}
	}

	/**
	 * An operator of the organisation (opersInfo of operatorAuth).
	 */
	public static class Operator {
		public String sJabber = "", sFio = "", sAvatar = "";
		/** 1 online, 0 offline, 2 away, -1 invisible. */
		public int status = 0;
		public boolean bCanForwardOnAllOperators = false;
		public boolean bCanViewTyping = true;

		public Operator() {}

		public Operator(String jabber, MyJSONObject j) {
			sJabber = jabber;
			sFio = j.Get_str("fio");
			sAvatar = j.Get_str("avatar");
			status = j.Get_int("online", 0);
			bCanForwardOnAllOperators = j.Get_bool("canForwardOnAllOperators", false);
			bCanViewTyping = j.Get_bool("canViewTyping", true);
		}

		Operator(Cursor c) {
			sJabber = str(c, DBHelper.opers_jabber);
			sFio = str(c, DBHelper.opers_fio);
			sAvatar = str(c, DBHelper.opers_avatar);
			status = num(c, DBHelper.opers_online, 0);
			bCanForwardOnAllOperators = str(c, DBHelper.opers_canforwardonalloperators).equals("1");
			bCanViewTyping = num(c, DBHelper.opers_canViewTyping, 1) != 0;
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.opers_jabber, sJabber);
			cv.put(DBHelper.opers_fio, sFio);
			cv.put(DBHelper.opers_avatar, sAvatar);
			cv.put(DBHelper.opers_canforwardonalloperators, bCanForwardOnAllOperators ? "1" : "0");
			cv.put(DBHelper.opers_online, status);
			cv.put(DBHelper.opers_canViewTyping, bCanViewTyping ? 1 : 0);
			return cv;
		}
	}

	/**
	 * The logged-in operator: his credentials for the API (sJabber / sJabberPassword), push
	 * channels, organisation and rights.
	 */
	public static class OperatorAuth extends Operator {
		public String sJabberPassword = "", sOperatorChannel = "", sOperatorChannelGCM = "";
		/** Organisation id (sOrg is the same, kept by Config as StructAuthData.org). */
		public String sOrg = "", orgID = "";
		public boolean bCanViewAllClients = false, bCanBan = false, bCanViewReferers = false, bCanExportChat = false;

		/**
		 * The "operator" object of the operatorAuth answer.
		 */
		public OperatorAuth(MyJSONObject j) {
			super(j.Get_str("jabber"), j);
			status = j.Get_int("status", -2);
			sJabberPassword = j.Get_str("jabberPassword");
			sOperatorChannel = j.Get_str("operatorChannel");
			sOperatorChannelGCM = j.Get_str("operatorChannelGCM");
			sOrg = orgID = j.Get_str("orgID");
			bCanViewAllClients = j.Get_bool("canViewAllClients", false);
			bCanBan = j.Get_bool("canBan", false);
			bCanViewReferers = j.Get_bool("canViewReferers", false);
			bCanExportChat = j.Get_bool("canExportChat", false);
		}

		/**
		 * Rebuilt from the stored auth.
		 */
		OperatorAuth(StructAuthData d) {
			sJabber = d.login;
			sJabberPassword = d.pass;
			sOperatorChannel = d.operatorChannel;
			sOperatorChannelGCM = d.operatorChannelGCM;
			sOrg = orgID = d.org;
			status = d.operatorStatus;
			bCanViewAllClients = d.canViewAllClients;
			bCanBan = d.canBan;
			bCanViewReferers = d.canViewReferers;
			bCanForwardOnAllOperators = d.canForwardOnAllOperators;
			bCanExportChat = d.canExportChat;
		}
	}

	/**
	 * An operator in the operators' chat list of a site, with the last message of that chat.
	 */
	public static class ChatOperator extends Operator {
		public String sSiteId = "";
		/** 1: the chat of all operators of the site. */
		public int iOverall = 0;
		public String sLastMess = "", sLastDate = "";
		public int notif = -1;
		public long messTs = -1;

		public ChatOperator() {}

		ChatOperator(Cursor c) {
			sSiteId = str(c, "siteid");
			iOverall = num(c, "overall", 0);
			sJabber = str(c, "jabber");
			sLastMess = str(c, "last_mess");
			sLastDate = str(c, "last_date");
			notif = num(c, "notif", -1);
			messTs = lng(c, "mess_ts");
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put("siteid", sSiteId);
			cv.put("overall", iOverall);
			cv.put("jabber", sJabber);
			cv.put("last_mess", sLastMess);
			cv.put("last_date", sLastDate);
			cv.put("notif", notif);
			cv.put("mess_ts", messTs);
			return cv;
		}
	}

	/**
	 * A category of message templates of a site.
	 */
	public static class TemplCategory {
		public String sSiteId, sId, sDescr;

		public TemplCategory(String siteId, MyJSONObject j) {
			sSiteId = siteId;
			sId = j.Get_str("id");
			sDescr = j.Get_str("descr");
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.sites_templs_cat_siteid, sSiteId);
			cv.put(DBHelper.sites_templs_cat_id, sId);
			cv.put(DBHelper.sites_templs_cat_descr, sDescr);
			return cv;
		}
	}

	/**
	 * A message template of a site.
	 */
	public static class Template {
		public String sSiteId, sCatId, sMessType, sId, sText, sSystem, sName, sHtml, sType;
		/** 1: blocked, not offered. */
		public int iBlock;

		Template(Cursor c) {
			sSiteId = str(c, DBHelper.sites_templs_siteid);
			sCatId = str(c, DBHelper.sites_templs_catid);
			sMessType = str(c, DBHelper.sites_templs_messtype);
			sId = str(c, DBHelper.sites_templs_id);
			sText = str(c, DBHelper.sites_templs_text);
			sSystem = str(c, DBHelper.sites_templs_system);
			sName = str(c, DBHelper.sites_templs_name);
			iBlock = num(c, DBHelper.sites_templs_block, 0);
			sHtml = str(c, DBHelper.sites_templs_html);
			sType = str(c, DBHelper.sites_templs_type);
		}

		public Template(String siteId, MyJSONObject j) {
			sSiteId = siteId;
			sCatId = j.Get_str("categoryID");
			sMessType = j.Get_str("messType");
			sId = j.Get_str("id");
			sText = j.Get_str("text");
			sSystem = j.Get_str("system");
			sName = j.Get_str("name");
			iBlock = j.Get_int("block", 0);
			sHtml = j.Get_str("html");
			sType = j.Get_str("type");
		}

		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.sites_templs_catid, sCatId);
			cv.put(DBHelper.sites_templs_messtype, sMessType);
			cv.put(DBHelper.sites_templs_id, sId);
			cv.put(DBHelper.sites_templs_text, sText);
			cv.put(DBHelper.sites_templs_system, sSystem);
			cv.put(DBHelper.sites_templs_name, sName);
			cv.put(DBHelper.sites_templs_block, iBlock);
			cv.put(DBHelper.sites_templs_html, sHtml);
			cv.put(DBHelper.sites_templs_type, sType);
			cv.put(DBHelper.sites_templs_siteid, sSiteId);
			return cv;
		}
	}

	/**
	 * A chat message.
	 */
	public static class Message {
		/** Local row id, -1 before it is stored. */
		public long id = -1;
		public String username = "";
		/** Login of the operator who wrote it ("" for the client's and system messages). */
		public String oper = "";
		/** 0 from the client, 1 from an operator, 2 system, 3 automatic. */
		public int type = 0;
		public String text = "";
		/** Local day and time of the message (MySimpleDateFormat pattern3 and pattern6, so "date time" is pattern8). */
		public String date = "", time = "";
		/** Local and server time in ms. */
		public long tsl = 0, tss = 0;
		/** Order key: the server id as a number. */
		public long tsid = 0;
		/** 0 sending, 1 sent, 2 delivered, 3 read. */
		public int status = 0;
		/** Server id. */
		public String sid = "";
		/** Found in the text. */
		public MyJSONArray phones = MyJSONArray.create(), emails = MyJSONArray.create(), links = MyJSONArray.create();
		public String answerVariantId = "";

		/**
		 * A server message object of this client. The local time is the server
		 * time shifted by G.diffMSec; phones, e-mails and links are taken from the text.
		 */
		public Message(String username, MyJSONObject j) {
			this.username = username;
			sid = j.Get_str("id");
			tsid = j.Get_long("id", 0);
			tss = j.Get_long("ts", 0);
			tsl = tss + (G.diffMSec == -1 ? 0 : G.diffMSec);
			type = j.Get_int("type", 0);
			oper = j.Get_str("oper");
			text = j.Get_str("text");
			status = j.Get_int("status", 0);
			answerVariantId = j.Get_str("answerVariantId");
			date = new MySimpleDateFormat().Format(tsl, MySimpleDateFormat.pattern3);
			time = new MySimpleDateFormat().Format(tsl, MySimpleDateFormat.pattern6);
			phones = MyJSONArray.create(AndroidUtilities.extractPhones(text));
			emails = MyJSONArray.create(AndroidUtilities.extractEmails(text));
			links = MyJSONArray.create(AndroidUtilities.getLinks(text));
		}

		Message(Cursor c) {
			id = lng(c, DBHelper.m_id);
			username = str(c, DBHelper.m_user);
			oper = str(c, DBHelper.m_oper);
			type = num(c, DBHelper.m_type, 0);
			text = str(c, DBHelper.m_text);
			time = str(c, DBHelper.m_time);
			date = str(c, DBHelper.m_date);
			tsl = lng(c, DBHelper.m_tsl);
			tss = lng(c, DBHelper.m_tss);
			tsid = lng(c, DBHelper.m_tsid);
			status = num(c, DBHelper.m_status, 0);
			sid = str(c, DBHelper.m_sid);
			phones = MyJSONArray.create(str(c, DBHelper.m_phones));
			emails = MyJSONArray.create(str(c, DBHelper.m_emails));
			links = MyJSONArray.create(str(c, DBHelper.m_links));
			answerVariantId = str(c, DBHelper.m_answerVariantId);
		}

		/**
		 * Without the local id; an empty server id is stored as NULL (the column is unique).
		 */
		ContentValues toCV() {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.m_user, username);
			cv.put(DBHelper.m_oper, oper);
			cv.put(DBHelper.m_type, type);
			cv.put(DBHelper.m_text, text);
			cv.put(DBHelper.m_time, time);
			cv.put(DBHelper.m_date, date);
			cv.put(DBHelper.m_tsl, tsl);
			cv.put(DBHelper.m_tss, tss);
			cv.put(DBHelper.m_tsid, tsid);
			cv.put(DBHelper.m_status, status);
			if (sid.isEmpty()) cv.putNull(DBHelper.m_sid);
			else cv.put(DBHelper.m_sid, sid);
			cv.put(DBHelper.m_phones, phones.toString());
			cv.put(DBHelper.m_emails, emails.toString());
			cv.put(DBHelper.m_links, links.toString());
			cv.put(DBHelper.m_answerVariantId, answerVariantId);
			return cv;
		}
	}

	/**
	 * A client as massGetHistory sends him with his history.
	 */
	public static class UserData {
		public User user;
		/** The server has no older messages of this client. */
		public boolean bEnd;

		public UserData(User user, boolean bEnd) {
			this.user = user;
			this.bEnd = bEnd;
		}
	}
}
