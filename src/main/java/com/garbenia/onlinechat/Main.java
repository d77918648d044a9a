/*
 * Runs the operator's main screen after login, coordinating static shared state and background
 * work. onCreate builds the list fragments, tabs and search form, loads the session into
 * G.uiCollection under its lock, and only then sets ready, which every later lifecycle hook, the
 * menu and search check first. Other classes reach the screen through the static Instance with
 * hCmd and hUsers, which hop onto the UI thread. Network calls run on a background thread and post
 * back with AndroidUtilities.runOnUIThread, where a result is dropped for drawing if Instance is
 * no longer this activity. Chat.curUser, operAuth and App.sr are static or app-wide, and CloseApp
 * resets them for the next login.
 */
package com.garbenia.onlinechat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.garbenia.onlinechat.core.Avatar;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.dialog.BatteryOptimization;
import com.garbenia.onlinechat.core.dialog.CloseApp;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.face.chat.users.AllUsersExpandableListAdapter;
import com.garbenia.onlinechat.core.face.chat.users.UsersAllFragment;
import com.garbenia.onlinechat.core.face.chat.users.UsersLastFragment;
import com.garbenia.onlinechat.core.face.chat.users.operschat.OpersChatAdapter;
import com.garbenia.onlinechat.core.face.chat.users.search.AdapterSpWhithHint;
import com.garbenia.onlinechat.core.face.chat.users.search.Status;
import com.garbenia.onlinechat.core.face.chat.users.search.adapter.Adapter;
import com.garbenia.onlinechat.core.face.chat.users.search.adapter.Item;
import com.garbenia.onlinechat.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.NotifDump;
import com.garbenia.onlinechat.core.notif.PushNotif;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.core.service.PushService;
import com.garbenia.onlinechat.main.DumpMain;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructGetAuthData;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The operator's home screen after login: tabs with the recent dialogs, the online visitors by
 * site and the operators, the search of past chats, and the chat with the selected visitor (Chat)
 * placed over them in R.id.flChat. The action bar holds the operator's status and the menu
 * (search, settings, battery, logout).
 * <p>
 * Opened by Auth (the session is Config.getInstance().data; a fresh process reads the stored one),
 * with the deep link's visitor in openClientByUsername, and by the notifications with the
 * NOTIF_*_OPEN actions, which open the dialog concerned. While it is on screen the push websocket
 * is paused and the operator's events come through the foreground poller G.in.
 */
public class Main extends AppCompatActivity {
	/**
	 * Set at the start of onCreate and cleared in onDestroy only while it still points here; entry
	 * points and background callbacks compare against it to skip work for a destroyed screen.
	 */
	public static Main Instance;
	/**
	 * Filled from G.uiCollection.Load in onCreate and nulled in CloseApp; the menu, polling and
	 * search spinners dereference it, so they run only once ready is true.
	 */
	public static UICollection.OperatorAuth operAuth;
	/** Visitor of the deep link onlinechat://open-client/?username=X, opened once; "" when none. */
	public static String openClientByUsername = "";
	/**
	 * True only between onResume and onPause.
	 */
	private static boolean activityVisible = false;

	/** The chat fragment shown in R.id.flChat, else null. */
	public Chat chat;

	/**
	 * Indices into tabViews; tab_search has no button, because tabButtons holds three, so it is
	 * reached only from the menu.
	 */
	private static final int tab_last = 0, tab_all = 1, tab_opers = 2, tab_search = 3;
	/**
	 * Item ids matched in onOptionsItemSelected; the first three set the statuses 1, -1 and 2.
	 */
	private static final int menu_online = 1, menu_invisible = 2, menu_away = 3, menu_search = 4,
			menu_settings = 5, menu_battery = 6, menu_logout = 7;

	private Users users;
	private OpersChatAdapter opersAdapter;
	private View flChat;
	private View[] tabViews;
	private Button[] tabButtons;
	private int tab = tab_last;
	/**
	 * Becomes true only after operAuth is loaded; while false, the resume, pause, new-intent, menu
	 * and search code return early because the session data does not exist.
	 */
	private boolean ready = false;

	// Search of past chats; its results are kept in App.sr.
	private App app;
	/**
	 * Form state of the search, written to JSON in onSaveInstanceState and rebuilt from it in
	 * initSearch.
	 */
	private Status status;
	private Adapter searchAdapter;
	private EditText edSearch;
	private Button btnDateStart, btnDateEnd;
	private AdapterSpWhithHint siteAdapter, operAdapter;
	/**
	 * Parallel to the spinner entries: index 0 is "" for all, and the trailing hint has no entry,
	 * so a hint position maps to "" in search.
	 */
	private final List<String> siteIds = new ArrayList<>(), operJabbers = new ArrayList<>();
	/**
	 * Lets one page request run at a time, since the scroll listener can call search many times
	 * while a request is pending.
	 */
	private boolean searchLoading = false;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the fragments are made so that hCmd and hUsers calls from them find this
		// screen.
		Instance = this;
		app = (App) getApplication();
		setContentView(R.layout.activity_main);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores fragments by tag; if either is missing,
		// both are replaced so the pair stays consistent.
		UsersLastFragment last = (UsersLastFragment) fm.findFragmentByTag("last");
		UsersAllFragment all = (UsersAllFragment) fm.findFragmentByTag("all");
		if (last == null || all == null) {
			last = new UsersLastFragment();
			all = new UsersAllFragment();
			fm.beginTransaction().replace(R.id.flLast, last, "last").replace(R.id.flAll, all, "all").commit();
		}

		// Starts with no data; Users fills it.
		opersAdapter = new OpersChatAdapter(this, null, null);
		ExpandableListView lvOpers = (ExpandableListView) findViewById(R.id.lvOpers);
		lvOpers.setAdapter(opersAdapter);
		// Returning false leaves the click to the list's default handling after the selection is
		// marked.
		lvOpers.setOnChildClickListener((parent, v, g, c, id) -> {
			UICollection.ChatOperator o = opersAdapter.getChild(g, c);
			if (o != null) {
				opersAdapter.SetSelected(o.sJabber);
				opersAdapter.notifyDataSetChanged();
			}
			return false;
		});

		// Users is the one object this class drives for the recent, online and operator lists,
		// through Update, Load, SavePosition, ExpandCollapseGroup and GetNoAnswer.
		users = new Users(last, all, opersAdapter);

		// The chat is shown while it is on the back stack.
		flChat = findViewById(R.id.flChat);
		chat = (Chat) fm.findFragmentByTag("chat");
		// A restored chat fragment without Chat.curUser, as after a fresh process where the static
		// is null, cannot show a visitor, so it is popped at once.
		if (chat != null && Chat.curUser == null) {
			fm.popBackStackImmediate();
			chat = null;
		}
		flChat.setVisibility(chat != null ? View.VISIBLE : View.GONE);
		// Fires on every back-stack change; a count of 0 means the chat closed, so the container
		// hides and the lists redraw.
		fm.addOnBackStackChangedListener(() -> {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				chat = null;
				flChat.setVisibility(View.GONE);
				users.Update();
			}
		});

		// The order must match the tab_* constants, because showTab shows tabViews[t].
		tabViews = new View[]{findViewById(R.id.flLast), findViewById(R.id.flAll), lvOpers, findViewById(R.id.llSearch)};
		tabButtons = new Button[]{(Button) findViewById(R.id.btnTabLast), (Button) findViewById(R.id.btnTabAll), (Button) findViewById(R.id.btnTabOpers)};
		for (int i = 0; i < tabButtons.length; i++) {
			final int t = i;
			tabButtons[i].setOnClickListener(v -> showTab(t));
		}
		// Runs before the session check below because onSaveInstanceState reads status and
		// edSearch even when the screen leaves for Auth.
		initSearch(savedInstanceState != null ? savedInstanceState.getString("search") : null);
		showTab(savedInstanceState != null ? savedInstanceState.getInt("tab", tab_last) : tab_last);

		StructAuthData data = Config.getInstance().data;
		// A fresh process has no data in memory; the stored session is read, and on an error or
		// with launch_main false the operator goes back to Auth before ready is set, so the
		// lifecycle hooks do nothing.
		if (data == null) {
			StructGetAuthData ad = Config.getInstance().GetAuthData(" (Main)");
			if (!ad.errMess.isEmpty() || !ad.data.launch_main) {
				startActivity(new Intent(this, Auth.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return;
			}
			data = Config.getInstance().data = ad.data;
		}
		// Every access to G.uiCollection in this class holds its lock, because background
		// callbacks such as finishNoAnswer and closeDialog change it too.
		synchronized (G.uiCollection) {
			operAuth = G.uiCollection.Load(data);
		}
		ready = true;

		PushService.Start();
		users.Update();
		users.Load();
		// Needs operAuth, so it runs after the session is loaded.
		fillSearchSpinners();
		// Comes last so a notification's visitor is opened with the lists already loaded.
		handleIntent();
		// Shown only on the first creation, not again after a rotation.
		if (savedInstanceState == null)
			BatteryOptimization.getInstance().Show(this, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes handleIntent read the new action; before ready this screen is finishing
		// toward Auth, so nothing is opened.
		setIntent(intent);
		if (ready) handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
		if (!ready) return;

		// In the foreground the websocket pauses, and the events come by polling instead.
		PushService.Start();
		// Stopped by G.in.Stop in onPause; it depends on operAuth, which ready guarantees.
		startPoll();
		users.Update();
		invalidateOptionsMenu();

		// The deep link is cleared before it is opened, so a later resume does not open it again;
		// askServer is true, so the server is asked even when the visitor is stored.
		if (openClientByUsername != null && !openClientByUsername.isEmpty()) {
			String username = openClientByUsername;
			openClientByUsername = "";
			openClient(username, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		if (!ready) return;

		// Polling stops before PushService.Start runs, and activityVisible is already false at
		// that call, as it is already true at the call in onResume.
		G.in.Stop();
		users.SavePosition();
		PushService.Start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", tab);
		// The field is copied into status only when a search runs, so it is taken here to keep
		// unsent text across recreation.
		status.searchText = edSearch.getText().toString();
		outState.putString("search", status.GetJson());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer Main may already have replaced Instance; it is left untouched.
		if (Instance == this) Instance = null;
	}

	@Override
	public void onBackPressed() {
		// Popping empties the back stack, and the listener from onCreate then hides the chat
		// container.
		if (chat != null)
			getSupportFragmentManager().popBackStack();
		else
			// The operator stays reachable: the app goes to the background instead of back to Auth.
			moveTaskToBack(true);
	}

	//===========================
	//  static entry points
	//===========================

	/**
	 * Commands of the lists and dialogs, run on the UI thread:
	 * 8 {group, child, username, description, badge, site id}: menu of an answered recent dialog;
	 * 15 [user, screen]: SMS to that visitor in that screen, else to the chat's; 21 user: menu of a visitor waiting for an answer;
	 * 35 user: menu of an online visitor; 36: the site's hidden visitors were shown again;
	 * 37 group: expand or collapse that site of the online list; 40 [user, screen]: e-mail, as with 15.
	 */
	public static void hCmd(int code, Object... args) {
		// Instance is read once into a local, so the posted command runs on the screen seen now;
		// with no screen the command is dropped.
		Main main = Instance;
		if (main == null) return;
		main.runOnUiThread(() -> main.cmd(code, args));
	}

	/**
	 * Opens the chat with this visitor.
	 */
	public static void hUsers(UICollection.User user) {
		Main main = Instance;
		if (main == null || user == null) return;
		main.runOnUiThread(() -> main.showChat(user));
	}

	/**
	 * Trace of list and database drawing steps, into the log.
	 */
	public static void AddDrawLog(String s) {
		FileLog.d("DrawLog: " + s);
	}

	/**
	 * The task was removed: the list positions are kept and the screen closes; the push service
	 * goes on in the background.
	 */
	public void Trim() {
		// users exists before ready, but its positions are saved only once a session was loaded.
		if (ready) users.SavePosition();
		finish();
	}

	/**
	 * After a successful logout (CloseApp): the session is dropped and Auth shows the form.
	 */
	public void CloseApp() {
		// Polling and the push service stop first, so no incoming event refills the stores and
		// notifications cleared below.
		G.in.Stop();
		PushService.Stop();
		NotifCreator.getInstance().ResetAll();
		NotifCreator.getInstance().CancleAllNotifications();

		synchronized (G.uiCollection) {
			G.uiCollection.Release();
		}
		operAuth = null;
		Config.getInstance().data = null;
		App.login = "";
		Chat.curUser = null;
		// Static selections and the stored search results are reset so the next operator to log in
		// starts clean.
		UsersLastFragment.ResetStatic();
		UsersAllFragment.ResetStatic();
		AllUsersExpandableListAdapter.select_username = "";
		OpersChatAdapter.ResetStatic();
		app.sr.Reset();

		// NEW_TASK with CLEAR_TOP lets Auth start even though this task may be in the background.
		startActivity(new Intent(this, Auth.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	//===========================
	//  chat and commands
	//===========================

	private void showChat(UICollection.User user) {
		FragmentManager fm = getSupportFragmentManager();
		// A commit after the state is saved would throw IllegalStateException, so the request is
		// dropped instead.
		if (fm.isStateSaved()) return;
		// The popBackStackImmediate call fires the back-stack listener, which hides flChat and
		// sets chat to null; the visibility and chat fields are set again after it, so only one
		// chat is ever on the back stack.
		if (chat != null) fm.popBackStackImmediate();

		// Set before the commit, since a chat fragment without curUser is discarded in onCreate.
		Chat.curUser = user;
		chat = new Chat();
		flChat.setVisibility(View.VISIBLE);
		fm.beginTransaction().replace(R.id.flChat, chat, "chat").addToBackStack("chat").commit();
		clearNotif(user.username);
	}

	/**
	 * Opens a visitor by username: a stored one directly, else (or always when askServer) as the
	 * server gives it through API.OpenClientByUsername.
	 */
	private void openClient(String username, boolean askServer) {
		// With a stored user and askServer false the chat opens at once; otherwise the server is
		// asked on a background thread.
		UICollection.User user;
		synchronized (G.uiCollection) {
			user = G.uiCollection.GetUser(username);
		}
		if (user != null && !askServer) {
			showChat(user);
			return;
		}

		AndroidUtilities.runOnBackgroundThread(() -> {
			MyJSONObject data = API.OpenClientByUsername(username);
			UICollection.User opened = new DumpMain().OpenClientByUsername(data);
			// The toast uses the application context, so it shows even if this screen was
			// replaced, but the lists are drawn only for the current one.
			AndroidUtilities.runOnUIThread(() -> {
				if (Instance != this) return;
				if (opened != null) {
					users.Update();
					showChat(opened);
				} else toast(data.Get_str("descr", Auth.msg_error));
			});
		});
	}

	/**
	 * The dialog of a pressed notification (its last one).
	 */
	private void handleIntent() {
		// Each NOTIF_*_OPEN action picks the last visitor of that notification kind; any other
		// action leaves username empty and opens nothing.
		String action = getIntent().getAction();
		if (action == null) return;

		String username = "";
		switch (action) {
			case "com.garbenia.onlinechat.NOTIF_MESS_OPEN":
				username = NotifCreator.getInstance().GetLastMessUn();
				break;
			case "com.garbenia.onlinechat.NOTIF_TARGET_OPEN":
				username = NotifCreator.getInstance().GetLastTargetUn();
				break;
			case "com.garbenia.onlinechat.NOTIF_NOANS_OPEN":
				username = NotifCreator.getInstance().GetLastNoAnsUn();
				break;
		}
		// The action is cleared so a recreation with the same intent does not open the dialog
		// again.
		getIntent().setAction(null);
		if (!username.isEmpty()) openClient(username, false);
	}

	/**
	 * The visitor's dialog is seen: its notifications go.
	 */
	private void clearNotif(String username) {
		NotifCreator.getInstance().DeleteLast(username);
		NotifCreator.getInstance().Notify(false);
	}

	/**
	 * args layouts follow hCmd; for 15 and 40, missing arguments fall back to Chat.curUser and
	 * this activity, so hCmd(15) with no args sends an SMS to the open chat's visitor.
	 */
	private void cmd(int code, Object[] args) {
		switch (code) {
			case 8:
				// args[4] is unboxed as an Integer; -1 means the dialog has no unread mark, so
				// menuDialog offers no mark-as-read item.
				menuDialog((String) args[2], String.valueOf(args[3]), (Integer) args[4]);
				break;
			case 15:
				sendSms(args.length > 0 ? (UICollection.User) args[0] : Chat.curUser, args.length > 1 ? (Context) args[1] : this);
				break;
			case 21:
				menuNoAnswer((UICollection.User) args[0]);
				break;
			case 35:
				menuOnline((UICollection.User) args[0]);
				break;
			case 36:
				users.Update();
				break;
			case 37:
				users.ExpandCollapseGroup((Integer) args[0]);
				break;
			case 40:
				sendEmail(args.length > 0 ? (UICollection.User) args[0] : Chat.curUser, args.length > 1 ? (Context) args[1] : this);
				break;
		}
	}

	private void menuDialog(String username, String descr, int notif) {
		// Titles and actions are kept index-aligned, since showMenu runs actions.get(i) for the
		// tapped title i.
		List<String> titles = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();
		titles.add(str("otkryty", R.string.otkryty));
		actions.add(() -> openClient(username, false));
		if (notif != -1) {
			titles.add(str("main_mark_read", R.string.main_mark_read));
			actions.add(() -> {
				synchronized (G.uiCollection) {
					G.uiCollection.UpdateUserNotif(username, -1);
				}
				clearNotif(username);
				users.Update();
			});
		}
		titles.add(str("main_close_dialog", R.string.main_close_dialog));
		actions.add(() -> closeDialog(username));
		titles.add(str("chat_menu_info", R.string.chat_menu_info));
		actions.add(() -> openCard(username));
		showMenu(descr, titles, actions);
	}

	private void menuNoAnswer(UICollection.User user) {
		// The finish-all item calls users.GetNoAnswer when it is tapped, so it uses the waiting
		// visitors at that moment.
		showMenu(user.getDisplayDescr(),
				Arrays.asList(str("otkryty", R.string.otkryty),
						str("main_finish_no_answer", R.string.main_finish_no_answer),
						str("main_finish_all_no_answer", R.string.main_finish_all_no_answer), str("chat_menu_info", R.string.chat_menu_info)),
				Arrays.asList(() -> showChat(user),
						() -> finishNoAnswer(Arrays.asList(user.username), () -> API.FinishNotAnswered(user.username)),
						() -> finishNoAnswer(users.GetNoAnswer(), API::FinishAllNotAnswered), () -> openCard(user.username)));
	}

	private void menuOnline(UICollection.User user) {
		showMenu(user.getDisplayDescr(),
				Arrays.asList(str("otkryty", R.string.otkryty), str("main_hide_visitor", R.string.main_hide_visitor), str("chat_menu_info", R.string.chat_menu_info)),
				Arrays.asList(() -> showChat(user), () -> {
					// The visitor is hidden in Config for its site, and the redraw then leaves it
					// out.
					Config.getInstance().HideUser(user.siteid, user.username);
					users.Update();
				}, () -> openCard(user.username)));
	}

	private void openCard(String username) {
		startActivity(new Intent(this, NewUserInfo.class).putExtra("username", username));
	}

	private void showMenu(String title, List<String> titles, List<Runnable> actions) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(titles.toArray(new String[0]), (d, i) -> actions.get(i).run())
				.show();
	}

	private void closeDialog(String username) {
		// The callback may run off the UI thread: the user is deleted from the store under its
		// lock there, and only the screen work is posted to the UI thread.
		API.CloseDialog(username, (code, descr, data) -> {
			if (code == 1) synchronized (G.uiCollection) {
				G.uiCollection.DeleteUser(username);
			}
			AndroidUtilities.runOnUIThread(() -> {
				// A failure toasts even if the screen is gone; success work below needs this
				// screen.
				if (code != 1) {
					toast(descr.isEmpty() ? Auth.msg_error : descr);
					return;
				}
				if (Instance != this) return;
				clearNotif(username);
				// If the closed dialog is the open chat, popping the back stack closes it.
				if (chat != null && Chat.curUser != null && username.equals(Chat.curUser.username))
					getSupportFragmentManager().popBackStack();
				users.Update();
			});
		});
	}

	private interface Request {
		MyJSONObject send();
	}

	/**
	 * Dialogs finished without an answer: on success they lose the waiting mark and its
	 * notification.
	 */
	private void finishNoAnswer(List<String> usernames, Request request) {
		// request.send runs off the UI thread; only code 1 in the reply counts as success.
		AndroidUtilities.runOnBackgroundThread(() -> {
			MyJSONObject res = request.send();
			boolean ok = res.Get_int("code", 0) == 1;
			if (ok) synchronized (G.uiCollection) {
				for (String username : usernames) G.uiCollection.UpdateUserNoAnswer(username, false);
			}
			AndroidUtilities.runOnUIThread(() -> {
				if (!ok) {
					toast(res.Get_str("descr", Auth.msg_error));
					return;
				}
				// Notifications are removed even if the screen was replaced, because they do not
				// depend on it; the lists redraw only for the current screen.
				NotifCreator.getInstance().DeleteNotif(usernames.toArray(new String[0]), true);
				NotifCreator.getInstance().Notify(false);
				if (Instance == this) users.Update();
			});
		});
	}

	private interface Sender {
		MyJSONObject send(String recipient, String subject, String text);
	}

	private void sendSms(UICollection.User user, Context context) {
		// A null user, as with no args and no open chat, shows nothing.
		if (user == null) return;
		showSendDialog(context, str("otpravity_sms", R.string.otpravity_sms), user.phone, false,
				(recipient, subject, text) -> API.SendSms(user.username, recipient, subject, text));
	}

	private void sendEmail(UICollection.User user, Context context) {
		if (user == null) return;
		showSendDialog(context, str("otpravity_email", R.string.otpravity_email), user.email, true,
				(recipient, subject, text) -> API.SendEmail(user.username, recipient, subject, text));
	}

	/**
	 * Recipient (the visitor's, editable), subject for e-mail, and text; sent off the UI thread.
	 */
	private void showSendDialog(Context context, String title, String recipient, boolean withSubject, Sender sender) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		// 16 dp as pixels: with density 2.0, pad is 32 px and the top padding 16 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		ll.setPadding(pad, pad / 2, pad, 0);

		EditText edRecipient = addField(ll, recipient, str("main_recipient", R.string.main_recipient));
		// Only e-mail gets a subject field; an SMS sends an empty subject.
		EditText edSubject = withSubject ? addField(ll, "", str("main_subject", R.string.main_subject)) : null;
		EditText edText = addField(ll, "", str("main_text", R.string.main_text));
		edText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(ll)
				.setPositiveButton(str("main_send", R.string.main_send), (d, w) -> {
					// The fields are read on the UI thread before the send moves to a background
					// thread.
					String r = edRecipient.getText().toString();
					String s = edSubject != null ? edSubject.getText().toString() : "";
					String t = edText.getText().toString();
					AndroidUtilities.runOnBackgroundThread(() -> {
						MyJSONObject res = sender.send(r, s, t);
						AndroidUtilities.runOnUIThread(() -> toast(res.Get_int("code", 0) == 1
								? str("main_sent", R.string.main_sent)
								: res.Get_str("descr", Auth.msg_error)));
					});
				})
				.setNegativeButton(str("main_cancel", R.string.main_cancel), null)
				.show();
	}

	private EditText addField(LinearLayout ll, String text, String hint) {
		EditText ed = new EditText(ll.getContext());
		ed.setText(text);
		ed.setHint(hint);
		ll.addView(ed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return ed;
	}

	//===========================
	//  foreground events
	//===========================

	/**
	 * Polls the operator channel from the stored time; each event is handled as a push (data and
	 * notifications), then the lists and the open chat are redrawn.
	 */
	private void startPoll() {
		// Polling restarts from the time stored for this operator's login, so events missed while
		// in the background are fetched.
		String login = operAuth.sJabber;
		G.in.Start(operAuth.sOperatorChannel, login, Config.getInstance().GetTagTime().Get_obj(login).Get_str("time"), items -> {
			List<String> usernames = new ArrayList<>();
			NotifDump notifDump = new NotifDump();
			notifDump.notifTag = " POLL ";
			for (MyJSONObject item : items) {
				// Each event's payload is its "text" object; empty ones are skipped, and the
				// item's time and tag, defaulting to "0", are copied into it before handling.
				MyJSONObject r = item.Get_obj("text");
				if (r.length() == 0) continue;
				r.Put("time", item.Get_str("time"));
				r.Put("tag", item.Get_str("tag", "0"));
				if (r.Get_str("action").equals("operatorStatusChangedInAnotherApp")) {
					// -100 is the default for a missing status; it and 100 are not saved.
					int st = r.Get_int("status", -100);
					if (st != 100 && st != -100) new DumpMain().SaveOperStatus(st, "Main");
				}
				// A failing event is logged, so the rest of the batch is still handled.
				try {
					notifDump.Main(r);
				} catch (Exception e) {
					FileLog.e(e);
				}
				usernames.add(r.Get_str("username"));
			}
			// The poller's current time is stored after each batch so the next start resumes from
			// there.
			Config.getInstance().SaveTagTime(login, MyJSONObject.create().Put("time", G.in.GetTime()));

			AndroidUtilities.runOnUIThread(() -> {
				if (Instance != this || !ready) return;
				users.Update();
				invalidateOptionsMenu();
				// Only when an event names the open chat's visitor are its notifications cleared
				// and its history reloaded.
				if (chat != null && Chat.curUser != null && usernames.contains(Chat.curUser.username)) {
					clearNotif(Chat.curUser.username);
					chat.UpdateHistory();
				}
			});
		});
	}

	//===========================
	//  tabs and menu
	//===========================

	private void showTab(int t) {
		tab = t;
		// Only the chosen tab view shows; for tab_search no button is bold because that index has
		// none.
		for (int i = 0; i < tabViews.length; i++)
			tabViews[i].setVisibility(i == t ? View.VISIBLE : View.GONE);
		for (int i = 0; i < tabButtons.length; i++)
			tabButtons[i].setTypeface(null, i == t ? Typeface.BOLD : Typeface.NORMAL);
	}

	private void setStatus(int st) {
		PushService.SetOperStatus(st);
		// The status is kept locally so the menu title changes at once.
		if (operAuth != null) operAuth.status = st;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before ready operAuth is null, so no menu is made.
		if (!ready) return false;

		String statusTitle;
		// 1 shows online, -1 invisible, and any other value, including 2, departed.
		switch (operAuth.status) {
			case 1:
				statusTitle = str("mymenu_online", R.string.mymenu_online);
				break;
			case -1:
				statusTitle = str("mymenu_invisible", R.string.mymenu_invisible);
				break;
			default:
				statusTitle = str("mymenu_departed", R.string.mymenu_departed);
				break;
		}
		SubMenu sub = menu.addSubMenu(Menu.NONE, Menu.NONE, 0, statusTitle);
		sub.add(Menu.NONE, menu_online, 0, str("mymenu_online", R.string.mymenu_online));
		sub.add(Menu.NONE, menu_invisible, 1, str("mymenu_invisible", R.string.mymenu_invisible));
		sub.add(Menu.NONE, menu_away, 2, str("mymenu_departed", R.string.mymenu_departed));
		MenuItem statusItem = sub.getItem();
		statusItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		Avatar.Set(operAuth, statusItem);

		menu.add(Menu.NONE, menu_search, 1, str("main_menu_search", R.string.main_menu_search));
		menu.add(Menu.NONE, menu_settings, 2, str("nastroyki", R.string.nastroyki));
		// isIgnoringBatteryOptimizations exists from API 23, so older devices never see the
		// battery item.
		if (Build.VERSION.SDK_INT >= 23) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName()) && Config.getInstance().IsShowBatteryOptimization())
				menu.add(Menu.NONE, menu_battery, 3, str("main_menu_battery", R.string.main_menu_battery));
		}
		menu.add(Menu.NONE, menu_logout, 4, str("main_menu_logout", R.string.main_menu_logout));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case menu_online:
				setStatus(1);
				return true;
			case menu_invisible:
				setStatus(-1);
				return true;
			case menu_away:
				setStatus(2);
				return true;
			case menu_search:
				showTab(tab_search);
				return true;
			case menu_settings:
				startActivity(new Intent(this, Settings.class));
				return true;
			case menu_battery:
				BatteryOptimization.getInstance().Show(this, true);
				return true;
			case menu_logout:
				// CloseApp is given this screen, the operator's login and the push token for the
				// logout request.
				new CloseApp(this, getLayoutInflater(), null, this, operAuth.sJabber,
						new PushNotif(getApplicationContext()).GetToken()).Main();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//===========================
	//  search of past chats
	//===========================

	private void initSearch(String json) {
		try {
			status = json == null ? new Status() : new Status(json);
		} catch (JSONException e) {
			// The JSON was written by onSaveInstanceState, so a parse error is treated as a
			// program error.
			throw new IllegalStateException(e);
		}

		edSearch = (EditText) findViewById(R.id.edSearch);
		edSearch.setText(status.searchText);
		edSearch.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
			search(false);
			return true;
		});
		findViewById(R.id.btnSearch).setOnClickListener(v -> search(false));

		// Each spinner only records its position; search maps the position to an id when it runs.
		siteAdapter = initSpinner(R.id.spSearchSite, pos -> status.spSitePos = pos);
		operAdapter = initSpinner(R.id.spSearchOper, pos -> status.spOperPos = pos);

		btnDateStart = (Button) findViewById(R.id.btnDateStart);
		btnDateEnd = (Button) findViewById(R.id.btnDateEnd);
		btnDateStart.setText(status.btnDateStart);
		btnDateEnd.setText(status.btnDateEnd);
		btnDateStart.setOnClickListener(v -> pickDate(true));
		btnDateEnd.setOnClickListener(v -> pickDate(false));

		searchAdapter = new Adapter(this);
		searchAdapter.selected = status.selectedUser;
		// Results kept in App.sr survive recreation and are shown without a new request.
		if (app.sr.items != null) searchAdapter.Update(app.sr.items);
		ListView lvSearch = (ListView) findViewById(R.id.lvSearch);
		lvSearch.setAdapter(searchAdapter);
		lvSearch.setOnItemClickListener((parent, view, position, id) -> {
			Item item = searchAdapter.getItem(position);
			if (item == null) return;
			// The selection is kept in status too, so it is restored after recreation.
			searchAdapter.selected = status.selectedUser = item.u.username;
			searchAdapter.notifyDataSetChanged();
			// A result holds only the name and date of the visitor: one not stored comes from the server.
			openClient(item.u.username, false);
		});
		// The next page loads when the end of the results comes into view.
		lvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// For example, with total 20, first 12 and visible 8, 12 + 8 >= 20 asks for the
				// next page; search ignores repeats while one loads or when no page remains.
				if (total > 0 && first + visible >= total) search(true);
			}
		});
	}

	private interface OnPos {
		void set(int pos);
	}

	private AdapterSpWhithHint initSpinner(int id, OnPos onPos) {
		// The empty string passed to the adapter is left as is, and the hint is appended by
		// fillSearchSpinners.
		AdapterSpWhithHint adapter = new AdapterSpWhithHint(this, android.R.layout.simple_spinner_item, "");
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sp = (Spinner) findViewById(id);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
				onPos.set(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return adapter;
	}

	/**
	 * Sites and operators (the operator himself first) of the session; the first entry of each
	 * means all of them, and the hint (last entry) shows until one is chosen.
	 */
	private void fillSearchSpinners() {
		// With two sites, sites becomes [all, A, B, hint] and siteIds ["", idA, idB]; a saved
		// position outside 0..getCount-1 selects getCount, the hint, and search maps it to ""
		// because it is not below siteIds.size().
		StructGetChatOpers chatOpers;
		synchronized (G.uiCollection) {
			chatOpers = G.uiCollection.GetChatOpers();
		}
		List<String> sites = new ArrayList<>(), opers = new ArrayList<>();
		siteIds.clear();
		operJabbers.clear();
		siteIds.add("");
		sites.add(str("main_all_sites", R.string.main_all_sites));
		operJabbers.add("");
		opers.add(str("main_all_opers", R.string.main_all_opers));
		operJabbers.add(operAuth.sJabber);
		opers.add(operAuth.sFio.isEmpty() ? operAuth.sJabber : operAuth.sFio);
		for (UICollection.Site s : chatOpers.sites) {
			siteIds.add(s.sId);
			sites.add(s.sDomain);
		}
		// Operators appear in several groups, so they are de-duplicated by login; the operator
		// himself is already second.
		for (List<UICollection.ChatOperator> l : chatOpers.chatOpers)
			for (UICollection.ChatOperator o : l)
				if (!operJabbers.contains(o.sJabber)) {
					operJabbers.add(o.sJabber);
					opers.add(o.sFio);
				}
		sites.add(str("main_site", R.string.main_site));
		opers.add(str("main_oper", R.string.main_oper));
		siteAdapter.Update(sites.toArray(new String[0]));
		operAdapter.Update(opers.toArray(new String[0]));

		// Set anew after the change of their data: else the pending change pins the hint (one past
		// the count) to the last site and operator, and the search is narrowed to them unasked.
		Spinner spSite = (Spinner) findViewById(R.id.spSearchSite), spOper = (Spinner) findViewById(R.id.spSearchOper);
		spSite.setAdapter(siteAdapter);
		spOper.setAdapter(operAdapter);
		spSite.setSelection(status.spSitePos >= 0 && status.spSitePos < siteAdapter.getCount() ? status.spSitePos : siteAdapter.getCount());
		spOper.setSelection(status.spOperPos >= 0 && status.spOperPos < operAdapter.getCount() ? status.spOperPos : operAdapter.getCount());
	}

	private void pickDate(boolean start) {
		Calendar cal = Calendar.getInstance();
		// Only a positive parse result is taken as the stored date; otherwise the picker opens on
		// today.
		long ms = new MySimpleDateFormat(MySimpleDateFormat.pattern4).Parse(start ? status.btnDateStart : status.btnDateEnd);
		if (ms > 0) cal.setTimeInMillis(ms);
		new DatePickerDialog(this, (view, y, m, d) -> {
			Calendar picked = Calendar.getInstance();
			// set(y, m, d) keeps the current time of day, which the pattern4 formatting then
			// receives.
			picked.set(y, m, d);
			String date = new MySimpleDateFormat().Format(picked.getTimeInMillis(), MySimpleDateFormat.pattern4);
			if (start) {
				status.btnDateStart = date;
				btnDateStart.setText(date);
			} else {
				status.btnDateEnd = date;
				btnDateEnd.setText(date);
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Asks API.GetLastChats for a page of basic_lim chats: the first one, or with next the one
	 * after those shown (while the last page was full).
	 */
	private void search(boolean next) {
		if (searchLoading || !ready) return;
		// A next page needs bNextLoad and existing results; the first page has no such condition.
		if (next && (!status.bNextLoad || app.sr.items == null)) return;

		// For example, with 40 results shown and basic_lim 20, the request asks for 20 chats
		// starting at offset 40.
		int offset = next ? app.sr.items.size() : 0;
		status.limit = MyJSONArray.create(offset, status.basic_lim);
		status.searchText = edSearch.getText().toString();
		// Position 0 (all) and the hint position both give "", meaning no filter.
		String site = status.spSitePos > 0 && status.spSitePos < siteIds.size() ? siteIds.get(status.spSitePos) : "";
		String oper = status.spOperPos > 0 && status.spOperPos < operJabbers.size() ? operJabbers.get(status.spOperPos) : "";
		// Values are copied into locals so edits made while the request runs do not change it.
		String text = status.searchText;
		MyJSONArray limit = status.limit;
		MyJSONArray dateRange = MyJSONArray.create(status.btnDateStart, status.btnDateEnd);

		searchLoading = true;
		AndroidUtilities.runOnBackgroundThread(() -> {
			List<Item> found = new DumpMain().GetLastChats(API.GetLastChats(oper, text, site, limit, dateRange));
			AndroidUtilities.runOnUIThread(() -> {
				// The flag is cleared before the Instance check, so this screen can search again.
				searchLoading = false;
				if (Instance != this) return;

				List<Item> list = new ArrayList<>();
				if (next && app.sr.items != null) list.addAll(app.sr.items);
				list.addAll(found);
				// A full page may have more after it: with basic_lim 20, 20 found keeps paging on,
				// while 7 found stops it.
				status.bNextLoad = found.size() >= status.basic_lim;
				app.sr.items = list;
				searchAdapter.Update(list);
				if (list.isEmpty()) toast(str("main_nothing_found", R.string.main_nothing_found));
			});
		});
	}

	//===========================

	private static String str(String key, int id) {
		return LocaleController.getString(key, id);
	}

	private static void toast(String text) {
		// Uses the application context, so toasts from callbacks still show after this screen is
		// destroyed.
		Toast.makeText(App.applicationContext, text, Toast.LENGTH_LONG).show();
	}
}
