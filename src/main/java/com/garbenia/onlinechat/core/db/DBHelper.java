/*
 * Defines the SQLite schema for a local chat store kept in a separate database file per username
 * hash, and brings older files up to that schema. The constructor picks the file name and fills
 * per-table lists of column additions. Android's SQLiteOpenHelper then calls onCreate for a file
 * with no schema, or onUpgrade when the stored version is lower than `version`. onUpgrade first
 * runs steps keyed to exact old and new version numbers, then calls checkTableColumns, which reads
 * each table's live columns through getColumns and issues only the ALTER statements for columns
 * still missing. The table, column and position constants are package-visible so that other code
 * can build queries and read cursors by index.
 */
package com.garbenia.onlinechat.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenia.onlinechat.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Построитель базовой структуры локальной базы данных
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * The hyphen is stripped when the class loads, and the constructor appends the username hash,
	 * so a different hash opens a different database file.
	 */
	private static final String db_name = "me-talk_".replace("-", "");
	/**
	 * SQLiteOpenHelper compares this with the number stored in the file and passes both to
	 * onUpgrade; that method has branches keyed to newVersion values 16, 17 and 22, so changing
	 * this number changes which branches run.
	 */
	public static final int version = 22;
	
	// ***** таблица users
	static final String tb_u = "users";
	/**
	 * Each column name is paired with a u_i_ constant giving its position in the table as laid out
	 * by q_create_u, for Cursor.getString/getInt on SELECT * results; ALTER TABLE ADD COLUMN
	 * appends at the end, so positions follow whatever order the columns reached the table in.
	 */
	static final String u_username = "username";
	static final int u_i_username = 0;
	static final String u_talkid = "talkid";
	static final int u_i_talkid = 1;
	static final String u_type = "type";
	static final int u_i_type = 2;
	static final String u_online = "online";
	static final int u_i_online = 3;
	static final String u_switch = "switch";
	static final int u_i_switch = 4;
	static final String u_descr = "descr";
	static final int u_i_descr = 5;
	static final String u_siteid = "siteid";
	static final int u_i_siteid = 6;
	static final String u_mess = "mess";
	static final int u_i_mess = 7;
	static final String u_mess_date = "mess_date";
	static final int u_i_mess_date = 8;
	static final String u_mess_notif = "mess_notif";
	static final int u_i_mess_notif = 9;
	static final String u_phone = "phone";
	static final int u_i_phone = 10;
	static final String u_email = "email";
	static final int u_i_email = 11;
	static final String u_last_title = "last_title";
	static final int u_i_last_title = 12;
	static final String u_last_url = "last_url";
	static final int u_i_last_url = 13;
	static final String u_referrer = "referrer";
	static final int u_i_referrer = 14;
	static final String u_referrerFull = "referrerFull";
	static final int u_i_referrerFull = 15;
	static final String u_target = "target";
	static final int u_i_target = 16;
	static final String u_ip = "ip";
	static final int u_i_ip = 17;
	static final String u_query = "query";
	static final int u_i_query = 18;
	static final String u_mess_ts = "mess_ts";
	static final int u_i_mess_ts = 19;
	static final String u_browser = "browser";
	static final int u_i_browser = 20;
	static final String u_country = "country";
	static final int u_i_country = 21;
	static final String u_city = "city";
	static final int u_i_city = 22;
	static final String u_ban = "ban";
	static final int u_i_ban = 23;
	static final String u_custom = "custom";
	static final int u_i_custom = 24;
	static final String u_category = "category";
	static final int u_i_category = 25;
	static final String u_skype = "skype";
	static final int u_i_skype = 26;
	static final String u_loadhist = "load_hist";
	static final int u_i_loadhist = 27;
	static final String u_custom_data = "custom_data";
	static final int u_i_customdata = 28;
	static final String u_orgid = "orgid";
	static final int u_i_orgid = 29;
	static final String u_haveNoAnswer = "haveNoAnswer";
	static final int u_i_haveNoAnswer = 30;
	static final String u_lastMessageFromUser = "lastMessageFromUser";
	static final int u_i_lastMessageFromUser = 31;
	static final String u_photo = "photo";
	static final int u_i_photo = 32;
	static final String u_messenger_opt = "messenger_opt";
	static final int u_i_messenger_opt = 33;
	static final String u_cc = "cc";
	static final int u_i_cc = 34;
	static final String u_displayDescr = "displayDescr";
	static final int u_i_displayDescr = 35;
	static final String u_flag = "flag";
	static final int u_i_flag = 36;
	static final String u_answerVariants = "answerVariants";
	static final int u_i_answerVariants = 37;
	static final String u_utcTimeZone = "utcTimeZone";
	static final int u_i_utcTimeZone = 38;
	static final String u_deviceType = "deviceType";
	static final int u_i_deviceType = 39;
	static final String u_device = "device";
	static final int u_i_device = 40;
	static final String u_utm = "utm";
	static final int u_i_utm = 41;
	static final String u_dialog = "dialog";
	static final int u_i_dialog = 42;
	static final String u_lastReferer = "lastReferer";
	static final int u_i_lastReferer = 43;
	static final String u_linkToClientInApplication = "linkToClientInApplication";
	static final int u_i_linkToClientInApplication = 44;
	static final String u_lastMessageSender = "lastMessageSender";
	static final int u_i_lastMessageSender = 45;
	
	/**
	 * The composite key lets one username appear once per talkid, and an insert repeating a
	 * (username, talkid) pair is rejected; SQLite accepts the TEXT(n) lengths but does not enforce
	 * them.
	 */
	private final String q_create_u = new String("CREATE TABLE "+tb_u+" ("+
			u_username+" TEXT NOT NULL,"+u_talkid+" TEXT(35) NOT NULL,"+u_type+" INTEGER NOT NULL,"+ 
			u_online+" INTEGER NOT NULL,"+u_switch+" INTEGER NOT NULL,"+u_descr+" TEXT NOT NULL,"+ 
			u_siteid+" TEXT NOT NULL,"+u_mess+" TEXT,"+u_mess_date+" TEXT(15),"+ 
			u_mess_notif+" INTEGER DEFAULT -1,"+u_phone+" TEXT(30),"+u_email+" TEXT,"+ 
			u_last_title+" TEXT,"+u_last_url+" TEXT,"+u_referrer+" TEXT,"+ 
			u_referrerFull+" TEXT,"+u_target+" TEXT,"+u_ip+" TEXT(50),"+u_query+" TEXT,"+ 
			u_mess_ts+" INTEGER,"+u_browser+" TEXT,"+u_country+" TEXT,"+u_city+" TEXT,"+ 
			u_ban+" INTEGER NOT NULL,"+u_custom+" TEXT,"+u_category+" TEXT,"+ 
			u_skype+" TEXT,"+u_loadhist+" INTEGER NOT NULL,"+u_custom_data+" TEXT,"+u_orgid+" TEXT DEFAULT '',"+
			u_haveNoAnswer+" INTEGER DEFAULT 0,"+u_lastMessageFromUser+" INTEGER DEFAULT 0,"+u_photo+" TEXT DEFAULT '',"+
			u_messenger_opt+" TEXT DEFAULT '',"+u_cc+" INTEGER DEFAULT 0,"+u_displayDescr+" TEXT NOT NULL DEFAULT '',"+
			u_flag+" TEXT NOT NULL DEFAULT '',"+u_answerVariants+" TEXT NOT NULL DEFAULT '',"+
			u_utcTimeZone+" INTEGER NOT NULL DEFAULT -1,"+u_deviceType+" TEXT NOT NULL DEFAULT '',"+
			u_device+" TEXT NOT NULL DEFAULT '',"+u_utm+" TEXT NOT NULL DEFAULT '',"+
			u_dialog+" TEXT NOT NULL DEFAULT '',"+u_lastReferer+" TEXT NOT NULL DEFAULT '',"+
			u_linkToClientInApplication+" TEXT NOT NULL DEFAULT '',"+
			u_lastMessageSender+" TEXT NOT NULL DEFAULT '',"+
			"PRIMARY KEY ("+u_username+","+u_talkid+"))");
	
	/**
	 * Template for String.format; the argument lands inside double quotes, so callers must pass a
	 * value containing no double quote character.
	 */
	final String q_u_select_on_username = new String("SELECT * FROM "+tb_u+" WHERE "+u_username+"=\"%s\"");
	final String q_u_select_on_siteid = new String("SELECT * FROM "+tb_u+" WHERE "+u_siteid+"=\"%s\"");

	
	// ***** таблица sites
	private final String q_create_sites = new String("CREATE TABLE "+tb_sites+" ("+
			sites_id+" TEXT NOT NULL,"+sites_domain+" TEXT NOT NULL,"+
			sites_clientdatakeys+" TEXT DEFAULT '',"+
			sites_free+" INTEGER NOT NULL,"+sites_weight+" INTEGER NOT NULL DEFAULT 0,"+
			sites_crm_manual_export+" INTEGER NOT NULL DEFAULT 0"+
			")");
	/**
	 * These static names are initialised before any instance field, which is why q_create_sites
	 * above can already concatenate them when an instance is built.
	 */
	static final String tb_sites = "sites";
	static final String sites_id = "id";
	static final int sites_i_id = 0;
	static final String sites_domain = "domain";
	static final int sites_i_domain = 1;
	static final String sites_clientdatakeys = "client_data_keys";
	static final int sites_i_clientdatakeys = 2;
	static final String sites_free = "free";
	static final int sites_i_free = 3;
	static final String sites_weight = "weight";
	static final int sites_i_weight = 4;
	static final String sites_crm_manual_export = "crm_manual_export";
	static final int sites_i_crm_manual_export = 5;

	// ***** таблица sites_opers
	private final String q_create_sites_opers = new String("CREATE TABLE "+tb_sites_opers+" ("+
			sites_opers_siteid+" TEXT NOT NULL,"+sites_opers_jabber+" TEXT NOT NULL)");
	/**
	 * Links a siteid to jabber ids, with no key, so the same pair can be stored twice; the two
	 * indexes below support lookups from either side.
	 */
	static final String tb_sites_opers = "sites_opers";
	static final String sites_opers_siteid = "siteid";
	static final int sites_opers_i_siteid = 0;
	static final String sites_opers_jabber = "jabber";
	static final int sites_opers_i_jabber = 1;
	private static final String sites_opers_idx_siteid = "sites_opers_idx_siteid";
	private final String q_create_idx_site_opers_siteid = new String("CREATE INDEX "+sites_opers_idx_siteid+" on "+tb_sites_opers+"("+sites_opers_siteid+")");
	private static final String sites_opers_idx_jabber = "sites_opers_idx_jabber";
	private final String q_create_idx_site_opers_jabber = new String("CREATE INDEX "+sites_opers_idx_jabber+" on "+tb_sites_opers+"("+sites_opers_jabber+")");
	
	// ***** таблица chat_opers
	private final String q_create_chatopers = new String("CREATE TABLE "+tb_chatopers+" ("+
			/*
				- jabber: TEXT(50)
				- overall: INTEGER
				- siteid идентификатор канала: TEXT(50)
				- последнее сообщение: TEXT(255)
				- дата события - TEXT(15)
				- notif: INTEGER
				- mess_ts: INTEGER
			  */
			chatopers_siteid+" TEXT(50) NOT NULL,"+chatopers_overall+" INTEGER NOT NULL,"+
			chatopers_jabber+" TEXT(50) DEFAULT '',"+chatopers_lastmess+" TEXT(255) DEFAULT '',"+
			chatopers_lastdate+" TEXT(15) DEFAULT '',"+chatopers_notif+" INTEGER DEFAULT -1,"+
			chatopers_messts+" INTEGER DEFAULT -1)");
	/**
	 * Unlike the other tables, these column names are private non-final statics, so only the
	 * position constants are usable outside this class; they are still set before
	 * q_create_chatopers is built.
	 */
	static final String tb_chatopers = "chat_opers";
	private static String chatopers_siteid = "siteid";
	static final int chatopers_i_siteid = 0;
	private static String chatopers_overall = "overall";
	static final int chatopers_i_overall = 1;
	private static String chatopers_jabber = "jabber";
	static final int chatopers_i_jabber = 2;
	private static String chatopers_lastmess = "last_mess";
	static final int chatopers_i_lastmess = 3;
	private static String chatopers_lastdate = "last_date";
	static final int chatopers_i_lastdate = 4;
	private static String chatopers_notif = "notif";
	static final int chatopers_i_notif = 5;
	private static String chatopers_messts = "mess_ts";
	static final int chatopers_i_messts = 6;
	
	// ***** таблица opers
	private final String q_create_opers = new String("CREATE TABLE "+tb_opers+" ("+
			opers_jabber+" TEXT UNIQUE,"+
			opers_fio+" TEXT,"+
			opers_avatar+" TEXT,"+
			opers_canforwardonalloperators+" TEXT,"+
			opers_online+" INTEGER,"+
			opers_canViewTyping+" INTEGER"+
			")");
	/**
	 * Positions follow the CREATE TABLE order (jabber, fio, avatar, ...), not the order of these
	 * declarations; jabber is UNIQUE, so a second row with the same jabber is refused.
	 */
	static final String tb_opers = "opers";
	static final String opers_avatar = "avatar";
	static final int opers_i_avatar = 2;
	static final String opers_canforwardonalloperators = "canForwardOnAllOperators";
	static final int opers_i_canforwardonalloperators = 3;
	static final String opers_online = "online";
	static final int opers_i_online = 4;
	static final String opers_canViewTyping = "canViewTyping";
	static final int opers_i_canViewTyping = 5;
	static final String opers_jabber = "jabber";
	static final int opers_i_jabber = 0;
	static final String opers_fio = "fio";
	static final int opers_i_fio = 1;
	
	// ***** таблица messages
	private final String q_create_m = new String("CREATE TABLE "+tb_m+" ("+
			m_id+" INTEGER PRIMARY KEY AUTOINCREMENT,"+m_user+" TEXT NOT NULL,"+m_oper+" TEXT NOT NULL,"+
			m_type+" INTEGER NOT NULL,"+m_text+" TEXT NOT NULL,"+m_time+" TEXT,"+m_date+" TEXT,"+m_tsl+" INTEGER,"+m_tss+" INTEGER,"+
			m_tsid+" INTEGER NOT NULL,"+m_status+" INTEGER NOT NULL,"+m_sid+" TEXT UNIQUE,"+m_phones+" TEXT,"+
			m_emails+" TEXT,"+m_links+" TEXT,"+
			m_answerVariantId+" TEXT "+
			")");
	/**
	 * The autoincrement id takes position 0, so the m_i_ constants start at 1; s_id is UNIQUE, so
	 * storing the same server message id twice fails at insert.
	 */
	static final String tb_m = "messages";
	static final String m_id = "id";
	static final String m_user = "user";
	static final int m_i_user = 1;
	static final String m_oper = "oper";
	static final int m_i_oper = 2;
	static final String m_type = "type";
	static final int m_i_type = 3;
	static final String m_text = "text";
	static final int m_i_text = 4;
	static final String m_time = "time";
	static final int m_i_time = 5;
	static final String m_date = "date";
	static final int m_i_date = 6;
	static final String m_tsl = "ts_l";
	static final int m_i_tsl = 7;
	static final String m_tss = "ts_s";
	static final int m_i_tss = 8;
	static final String m_tsid = "ts_id";
	static final int m_i_tsid = 9;
	static final String m_status = "status";
	static final int m_i_status = 10;
	static final String m_sid = "s_id";
	static final int m_i_sid = 11;
	static final String m_phones = "phones";
	static final int m_i_phones = 12;
	static final String m_emails = "email";
	static final int m_i_emails = 13;
	static final String m_links = "links";
	static final int m_i_links = 14;
	static final String m_answerVariantId = "answer_variant_id";
	static final int m_i_answerVariantId = 15;
	private static final String tb_m2 = "messages_2";
	
	private static final String m_idx_user = "m_idx_user";
	private final String q_create_idx_m_user = new String("CREATE INDEX "+m_idx_user+" on "+tb_m+"("+m_user+")");
	private static final String m_idx_tsid = "m_idx_tsid";
	private final String q_create_idx_m_tsid = new String("CREATE INDEX "+m_idx_tsid+" on "+tb_m+"("+m_tsid+")");
	private static final String m_idx_sid = "m_idx_sid";
	/**
	 * Covers the (user, s_id) pair that q_m_select_sid filters on.
	 */
	private final String q_create_idx_m_un_sid = new String("CREATE INDEX "+m_idx_sid+" on "+tb_m+"("+m_user+","+m_sid+")");
	/**
	 * Unlike its neighbours, this index is built with String.format and quoted names; onCreate
	 * runs it, and so do the upgrades from versions 10 and 11.
	 */
	private final String q_create_idx_m_status = String.format("CREATE INDEX 'm_idx_status' ON `%s` (%s)", tb_m, m_status);

	/**
	 * Takes two arguments, the user and then the s_id, both placed inside double quotes.
	 */
	final String q_m_select_sid = new String("SELECT * FROM "+tb_m+" WHERE "+m_user+"=\"%s\" AND "+m_sid+"=\"%s\"");
	/**
	 * Takes user, an exclusive ts_id upper bound and a row limit; for example ("u1", 1000, 20)
	 * returns up to 20 rows of u1 with ts_id below 1000, newest first, and passing the smallest
	 * ts_id of that page pages further back.
	 */
	final String q_m_select_lim_tsid = new String("SELECT * FROM "+tb_m+" WHERE "+m_user+"=\"%s\" AND "+
			m_tsid+"<\"%s\" ORDER BY "+m_tsid+" DESC LIMIT %s");
	
	// ***** таблица mess_load_hist
	private final String q_create_mlh = new String("CREATE TABLE "+tb_mlh+" ("+
			mlh_user+" TEXT PRIMARY KEY,"+mlh_tsfrom+" INTEGER NOT NULL,"+
			mlh_tsto+" INTEGER NOT NULL,"+mlh_fend+" INTEGER NOT NULL)");
	/**
	 * Holds at most one row per user, since user is the primary key, with the ts_from and ts_to
	 * bounds and the fend value; user sits at position 0 and has no position constant.
	 */
	static final String tb_mlh = "mess_load_hist";
	static final String mlh_user = "user";
	static final String mlh_tsfrom = "ts_from";
	static final int mlh_i_tsfrom = 1;
	static final String mlh_tsto = "ts_to";
	static final int mlh_i_tsto = 2;
	static final String mlh_fend = "fend";
	static final int mlh_i_fend = 3;
	
	private static final String mlh_idx_user = "mlh_idx_user";
	private final String q_create_idx_mlh_user = new String("CREATE INDEX "+mlh_idx_user+" on "+tb_mlh+"("+mlh_user+")");
	
	/**
	 * Because user is the primary key, this returns zero or one row, so the ORDER BY has no effect
	 * on the result.
	 */
	final String q_mlh_select_on_username = new String("SELECT * FROM "+tb_mlh+" WHERE "+mlh_user+"=\"%s\" ORDER BY "+mlh_tsfrom);
	
	// ***** таблица sites_qcateg
	static final String sites_qcateg_name = "name";
	private final String sites_qcateg_idx_siteid = "sites_qcateg_idx_siteid";
	static final String sites_qcateg_siteid = "siteid";
	static final int sites_categ_i_siteid = 0;
	static final int sites_categ_i_name = 1;
	/**
	 * Stores category names against a siteid, with no key, so duplicate names for one site are
	 * kept.
	 */
	private final String q_create_sites_qcateg = new String("CREATE TABLE "+tb_sites_qcateg+" ("+
			sites_qcateg_siteid+" TEXT NOT NULL,"+sites_qcateg_name+" TEXT NOT NULL)");
	static final String tb_sites_qcateg = "sites_qcateg";
	private final String q_create_idx_qcat_siteid = new String("CREATE INDEX "+sites_qcateg_idx_siteid+" on "+tb_sites_qcateg+"("+sites_qcateg_siteid+")");
	
	// ***** таблица sites_templs_cat
	static final String sites_templs_cat_siteid = "siteid";
	static final int sites_templs_cat_i_siteid = 0;
	static final String sites_templs_cat_id = "id";
	static final int sites_templs_cat_i_id = 1;
	static final String sites_templs_cat_descr = "descr";
	static final int sites_templs_cat_i_descr = 2;
	/**
	 * Template categories keyed in practice by (siteid, id); the index below covers that pair in
	 * the same order.
	 */
	private final String q_create_sites_templs_cat = new String("CREATE TABLE "+tb_sites_templs_cat+" ("+
					sites_templs_cat_siteid+" TEXT NOT NULL,"+sites_templs_cat_id+" TEXT NOT NULL,"+sites_templs_cat_descr+" TEXT NOT NULL)");
	static final String tb_sites_templs_cat = "sites_templs_cat";
	private final String sites_templs_cat_idx_id_siteid = "sites_templs_idx_id_siteid";
	private final String q_create_idx_templs_cat_id_siteid = new String("CREATE INDEX "+sites_templs_cat_idx_id_siteid+" on "+tb_sites_templs_cat+
			"("+sites_templs_cat_siteid+", "+sites_templs_cat_id+")");
	
	// ***** таблица sites_templs
	static final String sites_templs_catid = "cat_id";
	static final int sites_templs_i_catid = 0;
	static final String sites_templs_messtype = "mess_type";
	static final int sites_templs_i_messtype = 1;
	static final String sites_templs_id = "id";
	static final int sites_templs_i_id = 2;
	static final String sites_templs_text = "text";
	static final int sites_templs_i_text = 3;
	static final String sites_templs_system = "system";
	static final int sites_templs_i_system = 4;
	static final String sites_templs_name = "name";
	static final int sites_templs_i_name = 5;
	static final String sites_templs_block = "block";
	static final int sites_templs_i_block = 6;
	static final String sites_templs_html = "html";
	static final int sites_templs_i_html = 7;
	static final String sites_templs_type = "type";
	static final int sites_templs_i_type = 8;
	static final String sites_templs_siteid = "siteid";
	static final int sites_templs_i_siteid = 9;
	/**
	 * Templates with ten columns, of which id, name and block are NOT NULL; the index covers (id,
	 * cat_id) in that order, so a lookup on cat_id alone cannot use it as a prefix.
	 */
	private final String q_create_sites_templs = new String("CREATE TABLE "+tb_sites_templs+" ("+
			sites_templs_catid+" TEXT,"+sites_templs_messtype+" TEXT,"+sites_templs_id+" TEXT NOT NULL,"+
			sites_templs_text+" TEXT,"+sites_templs_system+" TEXT,"+sites_templs_name+" TEXT NOT NULL,"+sites_templs_block+" INTEGER NOT NULL,"+
			sites_templs_html+" TEXT,"+sites_templs_type+" TEXT,"+sites_templs_siteid+" TEXT)");
	static final String tb_sites_templs = "sites_templs";
	private final String sites_templs_idx_id_catid = "sites_templs_idx_id_catid";
	private final String q_create_idx_templs_id_catid = new String("CREATE INDEX "+sites_templs_idx_id_catid+" on "+tb_sites_templs+"("+sites_templs_id+", "+
			sites_templs_catid+")");

	
	/**
	 * Has neither a key nor an index, so repeated ids are stored as separate rows.
	 */
	private final String q_create_chat_tabs = new String("CREATE TABLE "+tb_chat_tabs+" ("+
			chat_tabs_id+" TEXT NOT NULL,"+chat_tabs_title+" TEXT NOT NULL,"+
			chat_tabs_sum_type+" TEXT,"+chat_tabs_sum_fixed+" TEXT,"+chat_tabs_type+" TEXT,"+chat_tabs_siteid+" TEXT"+")");
	static final String tb_chat_tabs = "chat_tabs";
	static final String chat_tabs_id = "id";
	static final int chat_tabs_i_id = 0;
	static final String chat_tabs_title = "title";
	static final int chat_tabs_i_title = 1;
	static final String chat_tabs_sum_type = "sum_type";
	static final int chat_tabs_i_sum_type = 2;
	static final String chat_tabs_sum_fixed = "sum_fixed";
	static final int chat_tabs_i_sum_fixed = 3;
	static final String chat_tabs_type = "type";
	static final int chat_tabs_i_type = 4;
	static final String chat_tabs_siteid = "siteid";
	static final int chat_tabs_i_siteid = 5;
	
	// ***** таблица sources
	private final String q_create_sources = new String("CREATE TABLE "+ tb_sources +" ("+
			sources_type+" TEXT NOT NULL,"+sources_s1+" TEXT DEFAULT '',"+
			sources_s2+" TEXT DEFAULT ''"+
			")");
	static final String tb_sources = "sources";
	static final String sources_type = "type";
	static final int sources_i_type = 0;
	static final String sources_s1 = "s1";
	static final int sources_i_s1 = 1;
	static final String sources_s2 = "s2";
	static final int sources_i_s2 = 2;
	/**
	 * Values written into sources.type to tell phone entries from email entries.
	 */
	static final String src_type_phone = "phone";
	static final String src_type_email = "email";
	
	/**
	 * Columns of the messengers table, which is created with inline SQL in onCreate and in the
	 * upgrades from versions 10 to 13; every column is TEXT DEFAULT ''.
	 */
	public static final String messengers_key = "key";
	public static final int messengers_key_i = 0;
	public static final String messengers_descr = "descr";
	public static final int messengers_descr_i = 1;
	public static final String messengers_iconClass = "iconClass";
	public static final int messengers_iconClass_i = 2;
	public static final String messengers_color = "color";
	public static final int messengers_color_i = 3;
	public static final String tb_messengers = "messengers";

	// Столбцы, добавляемые при обновлении, если их ещё нет: [имя столбца, SQL]
	private final List<List<String>> usersUpdateFields;
	private final List<List<String>> sitesUpdateFields;
	private final List<List<String>> messagesUpdateFields;
	private final List<List<String>> opersUpdateFields;
	
	/**
	 * Package-private; SQLiteOpenHelper opens the file lazily, so onCreate and onUpgrade run on
	 * the first getReadableDatabase or getWritableDatabase call, not here.
	 */
	DBHelper(Context context, String usernameHash) {
		super(context, db_name + usernameHash, null, version);

		usersUpdateFields = new ArrayList<>();
		sitesUpdateFields = new ArrayList<>();
		messagesUpdateFields = new ArrayList<>();
		opersUpdateFields = new ArrayList<>();

		// Each entry is [column name, ALTER statement]; most definitions repeat the ones in
		// q_create_u, so an upgraded users table ends up with the same defaults as a freshly
		// created one.
		usersUpdateFields.add(Arrays.asList(u_cc, "ALTER TABLE `users` ADD COLUMN `"+u_cc+"` INTEGER DEFAULT 0"));
		usersUpdateFields.add(Arrays.asList(u_displayDescr, "ALTER TABLE `users` ADD COLUMN `"+u_displayDescr+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_flag, "ALTER TABLE `users` ADD COLUMN `"+u_flag+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_answerVariants, "ALTER TABLE `users` ADD COLUMN `"+u_answerVariants+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_utcTimeZone, "ALTER TABLE `users` ADD COLUMN `"+u_utcTimeZone+"` INTEGER NOT NULL DEFAULT -1"));
		usersUpdateFields.add(Arrays.asList(u_deviceType, "ALTER TABLE `users` ADD COLUMN `"+u_deviceType+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_device, "ALTER TABLE `users` ADD COLUMN `"+u_device+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_utm, "ALTER TABLE `users` ADD COLUMN `"+u_utm+"` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList(u_dialog, "ALTER TABLE `users` ADD COLUMN `"+u_dialog+"` TEXT NOT NULL DEFAULT ''"));

		sitesUpdateFields.add(Arrays.asList(sites_clientdatakeys, "ALTER TABLE `sites` ADD COLUMN `"+sites_clientdatakeys+"` TEXT DEFAULT ''"));
		// An upgraded sites table gets free with DEFAULT 1, while q_create_sites declares it NOT
		// NULL with no default, so inserts into a fresh table must supply it.
		sitesUpdateFields.add(Arrays.asList(sites_free, "ALTER TABLE `sites` ADD COLUMN `"+sites_free+"` INTEGER DEFAULT 1"));
		sitesUpdateFields.add(Arrays.asList(sites_weight, "ALTER TABLE `sites` ADD COLUMN `"+sites_weight+"` INTEGER NOT NULL DEFAULT 0"));
		sitesUpdateFields.add(Arrays.asList(sites_crm_manual_export, "ALTER TABLE `sites` ADD COLUMN `"+sites_crm_manual_export+"` INTEGER NOT NULL DEFAULT 0"));

		// An upgraded messages table gets this column as NOT NULL DEFAULT '', while a fresh one
		// declares it as plain TEXT that accepts null.
		messagesUpdateFields.add(Arrays.asList(m_answerVariantId, "ALTER TABLE `messages` ADD COLUMN `"+m_answerVariantId+"` TEXT NOT NULL DEFAULT ''"));

		// On upgrade canViewTyping gets NOT NULL DEFAULT 1; q_create_opers declares it as plain
		// INTEGER with no default.
		opersUpdateFields.add(Arrays.asList(opers_canViewTyping, "ALTER TABLE `opers` ADD COLUMN `"+opers_canViewTyping+"` INTEGER NOT NULL DEFAULT 1"));
	} 
	
	/**
	 * Runs once for a file with no schema and builds every table in its current shape, so none of
	 * the onUpgrade steps apply; SQLiteOpenHelper runs it in a transaction, so a failing statement
	 * leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(q_create_u);
		
		db.execSQL(q_create_m);
		// Each CREATE INDEX comes after its own table, because SQLite requires the table to exist
		// first.
		db.execSQL(q_create_idx_m_user);
		db.execSQL(q_create_idx_m_tsid);
		db.execSQL(q_create_idx_m_un_sid);
		db.execSQL(q_create_idx_m_status);
		
		db.execSQL(q_create_mlh);
		db.execSQL(q_create_idx_mlh_user);
		
		db.execSQL(q_create_opers);
		db.execSQL(q_create_sites_opers);
		db.execSQL(q_create_idx_site_opers_jabber);
		db.execSQL(q_create_idx_site_opers_siteid);
		db.execSQL(q_create_sites_qcateg);
		db.execSQL(q_create_idx_qcat_siteid);
		db.execSQL(q_create_sites);
		db.execSQL(q_create_sites_templs);
		db.execSQL(q_create_idx_templs_id_catid);
		db.execSQL(q_create_sites_templs_cat);
		db.execSQL(q_create_idx_templs_cat_id_siteid);
		
		db.execSQL(q_create_chat_tabs);
		
		db.execSQL(q_create_sources);
		
		db.execSQL(q_create_chatopers);
		
		// Inline SQL here and in onUpgrade; all four columns are TEXT DEFAULT ''.
		db.execSQL(String.format("CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')", tb_messengers, messengers_key, messengers_descr, messengers_iconClass, messengers_color));
	}
	
	/**
	 * Copies one messages row into ContentValues by position, leaving out id so an insert gets a
	 * new autoincrement value; phones, emails, links and answer_variant_id are not copied and take
	 * their defaults.
	 */
	private ContentValues fill_m(Cursor c) {
		ContentValues cv = new ContentValues();
		cv.put(m_user, c.getString(m_i_user));
		cv.put(m_oper, c.getString(m_i_oper));
		cv.put(m_type, c.getInt(m_i_type));
		cv.put(m_text, c.getString(m_i_text));
		cv.put(m_time, c.getString(m_i_time));
		cv.put(m_date, c.getString(m_i_date));
		cv.put(m_tsl, c.getLong(m_i_tsl));
		cv.put(m_tss, c.getLong(m_i_tss));
		cv.put(m_tsid, c.getLong(m_i_tsid));
		cv.put(m_status, c.getInt(m_i_status));
		cv.put(m_sid, c.getString(m_i_sid));
		return cv;
	}
	
	/**
	 * Reads every row of from_tb with SELECT * and inserts each into to_tb through fill_m, so
	 * from_tb must have the messages column layout up to s_id.
	 */
	private void copyTo_m(SQLiteDatabase db, String from_tb, String to_tb) {
		StringBuilder sb = new StringBuilder();
	    sb.append("SELECT * FROM ");
	    sb.append(from_tb);
	    String q = sb.toString();
	    sb.setLength(0);
	    Cursor c = db.rawQuery(q, null);
	    if (c.moveToFirst()) {
	      do {
	        ContentValues cv = fill_m(c);
	        // SQLiteDatabase.insert reports a constraint conflict, such as a repeated s_id, by
	        // returning -1, and the catch drops any other exception, so the loop goes on to the
	        // next row.
	        try { db.insert(to_tb, null, cv); } catch (Exception e) {}
	      } while (c.moveToNext());
	      c.close();
	    }
	}
	
	/**
	 * Copies a users row by position: orgid is set to '' whatever the source holds, custom_data is
	 * not copied, and haveNoAnswer, lastMessageFromUser, photo, messenger_opt and the columns
	 * after dialog are left to their defaults.
	 */
	private ContentValues fill_u(Cursor c) {
		ContentValues cv = new ContentValues();
		cv.put(u_username, c.getString(u_i_username));
		cv.put(u_talkid, c.getString(u_i_talkid));
		cv.put(u_type, c.getInt(u_i_type));
		cv.put(u_online, c.getInt(u_i_online));
		cv.put(u_switch, c.getInt(u_i_switch));
		cv.put(u_descr, c.getString(u_i_descr));
		cv.put(u_siteid, c.getString(u_i_siteid));
		cv.put(u_mess, c.getString(u_i_mess));
		cv.put(u_mess_date, c.getString(u_i_mess_date));
		cv.put(u_mess_notif, c.getInt(u_i_mess_notif));
		cv.put(u_phone, c.getString(u_i_phone));
		cv.put(u_email, c.getString(u_i_email));
		cv.put(u_last_title, c.getString(u_i_last_title));
		cv.put(u_last_url, c.getString(u_i_last_url));
		cv.put(u_referrer, c.getString(u_i_referrer));
		cv.put(u_referrerFull, c.getString(u_i_referrerFull));
		cv.put(u_target, c.getString(u_i_target));
		cv.put(u_ip, c.getString(u_i_ip));
		cv.put(u_query, c.getString(u_i_query));
		cv.put(u_mess_ts, c.getInt(u_i_mess_ts));
		cv.put(u_browser, c.getString(u_i_browser));
		cv.put(u_country, c.getString(u_i_country));
		cv.put(u_city, c.getString(u_i_city));
		cv.put(u_ban, c.getInt(u_i_ban));
		cv.put(u_custom, c.getString(u_i_custom));
		cv.put(u_category, c.getString(u_i_category));
		cv.put(u_skype, c.getString(u_i_skype));
		cv.put(u_loadhist, c.getInt(u_i_loadhist));
		cv.put(u_orgid, "");
		cv.put(u_cc, c.getLong(u_i_cc));
		cv.put(u_displayDescr, c.getString(u_i_displayDescr));
		cv.put(u_flag, c.getString(u_i_flag));
		cv.put(u_answerVariants, c.getString(u_i_answerVariants));
		cv.put(u_utcTimeZone, c.getInt(u_i_utcTimeZone));
		cv.put(u_deviceType, c.getString(u_i_deviceType));
		cv.put(u_device, c.getString(u_i_device));
		cv.put(u_utm, c.getString(u_i_utm));
		cv.put(u_dialog, c.getString(u_i_dialog));
		return cv;
	}
	
	/**
	 * Same loop as copyTo_m, building rows with fill_u, so from_tb must have the users column
	 * layout at least up to dialog.
	 */
	private void copyTo_u(SQLiteDatabase db, String from_tb, String to_tb) {
		StringBuilder sb = new StringBuilder();
	    sb.append("SELECT * FROM ");
	    sb.append(from_tb);
	    String q = sb.toString();
	    sb.setLength(0);
	    Cursor c = db.rawQuery(q, null);
	    if (c.moveToFirst()) {
	      do {
	        ContentValues cv = fill_u(c);
	        try { db.insert(to_tb, null, cv); } catch (Exception e) {}
	      } while (c.moveToNext());
	      c.close();
	    }
	}
	
	/**
	 * For example, moving from 21 to 22 skips every oldVersion branch, runs the newVersion == 22
	 * branch and then the column checks; moving from 10 runs both the oldVersion == 10 branch and
	 * the 22 branch.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creates sites when it is missing, whatever the old version, as long as the target is 10
		// or above; isTableExist keeps CREATE TABLE from failing on files that already have it.
		if(newVersion >= 10 && !isTableExist(tb_sites, db))
			db.execSQL(q_create_sites);
		// The oldVersion checks are exact matches, so at most one of the 10–13 branches runs; each
		// later starting version needs a shorter subset of the same steps.
		if(oldVersion == 10) {
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_haveNoAnswer+" INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_lastMessageFromUser+" INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_photo+" TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_messenger_opt+" TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_cc+" INTEGER DEFAULT 0");
			db.execSQL(q_create_idx_m_status);
			db.execSQL(String.format("CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')", tb_messengers, messengers_key, messengers_descr, messengers_iconClass, messengers_color));
		}
		// Starting from 11 the users columns up to messenger_opt already exist, so this branch
		// adds only the status index, cc and the messengers table.
		if(oldVersion == 11) {
			db.execSQL(q_create_idx_m_status);
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_cc+" INTEGER DEFAULT 0");
			db.execSQL(String.format("CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')", tb_messengers, messengers_key, messengers_descr, messengers_iconClass, messengers_color));
		}
		if(oldVersion == 12) {
			db.execSQL("ALTER TABLE `users` ADD COLUMN "+u_cc+" INTEGER DEFAULT 0");
			db.execSQL(String.format("CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')", tb_messengers, messengers_key, messengers_descr, messengers_iconClass, messengers_color));
		}
		if(oldVersion == 13) {
			db.execSQL(String.format("CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')", tb_messengers, messengers_key, messengers_descr, messengers_iconClass, messengers_color));
		}
		// Applies only when the target is exactly 16: coming from 15 it adds only sites.weight,
		// and from any other version it adds six users columns plus weight.
		if(oldVersion == 15 && newVersion == 16) {
			db.execSQL("ALTER TABLE `sites` ADD COLUMN `"+sites_weight+"` INTEGER NOT NULL DEFAULT 0");
		}else if(newVersion == 16) {
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_displayDescr+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_flag+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_answerVariants+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_utcTimeZone+"` INTEGER NOT NULL DEFAULT -1");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_deviceType+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_device+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `sites` ADD COLUMN `"+sites_weight+"` INTEGER NOT NULL DEFAULT 0");
		}
		// Applies only when the target is exactly 17; coming from 15 it also adds the columns the
		// 16 step would have added, then adds answer_variant_id to messages.
		if(newVersion == 17) {
			if(oldVersion == 15) {
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_displayDescr+"` TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_flag+"` TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_answerVariants+"` TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_utcTimeZone+"` INTEGER NOT NULL DEFAULT -1");
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_deviceType+"` TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_device+"` TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `sites` ADD COLUMN `"+sites_weight+"` INTEGER NOT NULL DEFAULT 0");
			}
			db.execSQL("ALTER TABLE `messages` ADD COLUMN `"+m_answerVariantId+"` TEXT NOT NULL DEFAULT ''");
		}
		// These three columns are not in usersUpdateFields, so this branch is what adds them;
		// SQLite rejects ADD COLUMN for a name that already exists, and that exception leaves
		// onUpgrade and rolls back its transaction.
		if(newVersion == 22) {
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_lastReferer+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_linkToClientInApplication+"` TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE `users` ADD COLUMN `"+u_lastMessageSender+"` TEXT NOT NULL DEFAULT ''");
		}

		// Runs on every upgrade after the fixed steps and adds only the listed columns that are
		// still absent; for example, a users table that has dialog but no utm gets just the utm
		// ALTER.
		checkTableColumns(tb_u, usersUpdateFields, db);
		checkTableColumns(tb_sites, sitesUpdateFields, db);
		checkTableColumns(tb_m, messagesUpdateFields, db);
		checkTableColumns(tb_opers, opersUpdateFields, db);
	}

	/**
	 * Reads the table's columns once before the loop, so a name listed twice would be seen as
	 * missing both times; both the key and any executed statement are passed to Main.AddDrawLog.
	 */
	private void checkTableColumns(final String table, final List<List<String>> fields, final SQLiteDatabase db) {
		final Map<String, Boolean> tableColumns = getColumns(db, table);

		for (final List<String> field : fields) {
			final String fieldKey = field.get(0);
			final String fieldSql = field.get(1);

			Main.AddDrawLog(fieldKey);

			// The map holds only true values, so null here means the column is absent; a missing
			// table gives an empty map, and every ALTER in the list is then attempted.
			if (tableColumns.get(fieldKey) == null) {
				db.execSQL(fieldSql);
				Main.AddDrawLog(fieldSql);
			}
		}

	}

	/**
	 * A query with every argument null is SELECT * on the table; getColumnNames needs only the
	 * result header, not the rows, and any exception, such as a missing table, yields an empty
	 * map.
	 */
	public Map<String, Boolean> getColumns(final SQLiteDatabase db, final String table) {
		final Map<String, Boolean> result = new HashMap<>();
		try {
			Cursor dbCursor = db.query (table, null, null, null, null, null, null);
			String[] columnNames = dbCursor.getColumnNames();
			dbCursor.close();
			for (String columnName : columnNames)
				result.put(columnName, true);
		} catch (Exception e) {

		}

		return result;
	}


	/**
	 * Looks for a row of type table with this name in sqlite_master, and moveToFirst is true only
	 * if one exists; the name is formatted inside single quotes, so it must contain no single
	 * quote.
	 */
	private boolean isTableExist(String tb, SQLiteDatabase db) {
		Cursor cursor=db.rawQuery(String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", tb), null);
	    boolean tableExists=cursor.moveToFirst();
	    cursor.close();
	    return tableExists;
	}
}
