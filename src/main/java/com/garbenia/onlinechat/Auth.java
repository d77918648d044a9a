/*
 * Shows the operator login screen and performs sign-in. onCreate reads saved auth data from
 * Config: when it says to launch the main screen, that data goes to Main at once; otherwise
 * PushService is stopped and the login form is shown, prefilled from the saved data or from values
 * kept across a state save. Submitting runs AuthTask off the UI thread, which sends one batched
 * API request, parses and saves the result, and on success stores it in Config and opens Main.
 * release tears down the task, dialog and views when the activity stops or hands off to Main.
 */
package com.garbenia.onlinechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.Iconify;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.face.auth.EnableAuthButton;
import com.garbenia.onlinechat.core.notif.PushNotif;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.core.service.PushService;
import com.garbenia.onlinechat.icons.FontAwersome5BrandsModule;
import com.garbenia.onlinechat.icons.FontAwersome5LightModule;
import com.garbenia.onlinechat.icons.FontAwersome5SolidModule;
import com.garbenia.onlinechat.main.DumpMain;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructGetAuthData;

import java.lang.ref.WeakReference;

public class Auth extends Activity {

	private final DumpMain main = new DumpMain();
	Button btnAuth = null;
	private EditText edLogin = null, edPass = null;
	private ProgressDialog dialog;
	private EnableAuthButton enableAuthButton = null;
	private AuthTask authProcess = null;
	private PushNotif pn = null;
	/**
	 * Static so login and password survive activity re-creation: filled in onSaveInstanceState,
	 * then consumed and cleared by the next onCreate.
	 */
	private static String[] auth = null;
	/**
	 * Last received message id from the saved auth data; AuthTask asks for newer messages by this
	 * id when it is positive.
	 */
	static long lastMessID = -1;
	public final static String msg_error = LocaleController.getString("oshibka_poghaluysta_poprobuyte_povtority", R.string.oshibka_poghaluysta_poprobuyte_povtority);

	/**
	 * Wraps the checked lookup so a missing own package surfaces as a RuntimeException;
	 * getAppVerCode does the same for the version code.
	 */
	private String getAppVer(){
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private int getAppVerCode(){
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package code: " + e);
		}
	}

	private void setContentView(){
			setContentView(R.layout.auth_onlinechat);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Iconify
			    .with(new FontAwersome5LightModule())
			    .with(new FontAwersome5SolidModule())
				.with(new FontAwersome5BrandsModule());

		G.ver = getAppVer();
		G.verCode = getAppVerCode();

		Intent intent = getIntent();
		if(intent != null) {
			String mess = intent.getStringExtra("mess");
			String title = intent.getStringExtra("title");
			// The dialog is shown only when both extras are non-empty; afterwards both are blanked
			// so this intent does not carry the same message again.
			if(mess != null && !mess.isEmpty() && title != null && !title.isEmpty())
				showDialog(title, mess);
			intent.putExtra("mess", "");
			intent.putExtra("title", "");
		}
		if(pn == null)
            pn = new PushNotif(getApplicationContext());

		// An empty errMess means saved data was read; any error falls to the else branch, which
		// shows an unfilled form and returns before the deep-link handling.
		StructGetAuthData ad = Config.getInstance().GetAuthData(" (Auth)");
		if(ad.errMess.isEmpty()){
			StructAuthData data = ad.data;
			// Already signed in: release the form state and pass the saved data straight to Main
			// without showing the form.
			if(data.launch_main){
				release();

				Config.getInstance().data = data;
				Intent mainIntent = new Intent(getApplicationContext(), Main.class);
				startActivity(mainIntent);
			} else {
				// Stopped whenever the login form is shown instead of Main.
				PushService.Stop();

				setContentView();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				btnAuth = (Button) findViewById(R.id.btnAuth);
		        edLogin = (EditText) findViewById(R.id.edLogin);
		        edPass = (EditText) findViewById(R.id.edPass);
		        enableAuthButton = new EnableAuthButton(btnAuth, edLogin, edPass);
		        
		        edPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done on the password field submits
						// the form. Returning false keeps the default handling.
						if(actionId == EditorInfo.IME_ACTION_DONE) {
							Window window = getWindow();
							if(window != null) {
								View view = window.getDecorView();
								if(view != null)
									checkAuth(view);
							}
						}
	            		return false;
					}
				});

				lastMessID = data.last_mess_id;
				App.time = data.time;

				// Values saved by onSaveInstanceState take priority over the stored login and
				// password; auth is nulled after use so they apply only once.
				if(auth == null){
					edLogin.setText(data.login);
					edPass.setText(data.pass);
				} else {
					edLogin.setText(auth[0]);
					edPass.setText(auth[1]);
					auth = null;
				}
			}
		} else {
			setContentView();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			btnAuth = (Button) findViewById(R.id.btnAuth);
			edLogin = (EditText) findViewById(R.id.edLogin);
			edPass = (EditText) findViewById(R.id.edPass);
			enableAuthButton = new EnableAuthButton(btnAuth, edLogin, edPass);

			edPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						Window window = getWindow();
						if(window != null) {
							View view = window.getDecorView();
							if(view != null)
								checkAuth(view);
						}
					}
					return false;
				}
			});
			return;
		}

		Uri data = getIntent().getData();
		// For a hierarchical data URI, Main.openClientByUsername gets the parsed username, or an
		// empty string when none is found.
		if(data != null && data.isHierarchical()) {
			Main.openClientByUsername = getOpenClientUsername(getIntent().getDataString());
			if(Main.openClientByUsername == null)
				Main.openClientByUsername = "";
		}
	}

	private String getOpenClientUsername(String dataString) {
		if(dataString == null)
			return "";

		if(dataString.contains("open-client") && dataString.contains("username"))
			return dataString.replace("onlinechat://open-client/?username=", "");

		return "";
	}

	@Override
	protected void onStop() {
		super.onStop();
		release();
	}

	/**
	 * Cancels any running sign-in and copies the typed login and password into the static auth
	 * array; if release already nulled the fields, auth is cleared instead.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		if(authProcess != null) {
			authProcess.cancel(true);
			authProcess = null;
		}
		if(auth == null)
			auth = new String[2];
		if(edLogin != null && edPass != null) {
			auth[0] = edLogin.getText().toString();
			auth[1] = edPass.getText().toString();
		} else {
			auth = null;
		}
    }

	/**
	 * Creates the progress dialog on first use and reshows the same instance later; exceptions
	 * from showing are ignored.
	 */
	private void showPrcessDialog(){
		try {
			if (dialog == null){
				dialog = ProgressDialog.show(this, "",	String.format("%s...", LocaleController.getString("vypolnyaetsya_vhod", R.string.vypolnyaetsya_vhod)), true);
			} else
				dialog.show();

		}catch (Exception e){
		}
	}

	private void hideProcessDialog(){
		if(dialog != null)
			dialog.hide();
	}

	private void clearProcessDialog(){
		if(dialog != null){
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
	}

	private void showDialog(String title, String mess){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(mess)
		.setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}
		);

		AlertDialog alert = builder.create();
		if (alert == null)
			return;

		try {
			alert.show();
		} catch (Exception e){ }
	}

	private void hideSoftKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Submits the form, also reached from the Done action on the password field. Looks the fields
	 * up again if release nulled them, does nothing when either is empty, and otherwise hides the
	 * keyboard, shows progress and starts a new AuthTask with login and password.
	 */
	public void checkAuth(View view){
		if(view == null)
			return;
		if(edLogin == null)
			edLogin = (EditText) findViewById(R.id.edLogin);
        if(edPass == null)
        	edPass = (EditText) findViewById(R.id.edPass);

		if(edLogin.getText().toString().isEmpty() || edPass.getText().toString().isEmpty())
			return;

		hideSoftKeyboard(view);

		showPrcessDialog();
		authProcess = new AuthTask(Auth.this);
		if(edLogin != null && edPass != null)
			authProcess.execute(edLogin.getText().toString(), edPass.getText().toString());
	}

	/**
	 * Cancels any running AuthTask, releases the button-enabling helper, dismisses the dialog and
	 * drops the view references; called from onStop and before going straight to Main.
	 */
	private void release(){
		if(authProcess != null) {
			authProcess.cancel(true);
			authProcess = null;
		}
		if(enableAuthButton != null) {
			enableAuthButton.Release();
			enableAuthButton = null;
		}
		clearProcessDialog();

		edLogin = null;
		edPass = null;
		btnAuth = null;
	}

	/**
	 * Holds the activity only through a WeakReference; if it is gone, doInBackground returns null
	 * and onPostExecute does nothing.
	 */
	private static class AuthTask extends AsyncTask<String, Void, String> {
		private final WeakReference<Auth> mFrag;
		StructAuthData data;

		private AuthTask(Auth context) {
			mFrag = new WeakReference<>(context);
		}

		@Override
		protected String doInBackground(String... params) {
			Auth frag = mFrag.get();
			if (frag == null)
				return null;

			// One request carries operatorAuth, optionally clientsWithNewMessages, and
			// massGetHistory; after Send their results are read back from api.data by method name.
			API.CheckConnection();
			MyJSONObject dp = MyJSONObject.create().Put("login", params[0]).Put("password", params[1])
					.Put("token", frag.pn.GenerateToken(params[0], params[1]));

			API api = new API(dp);
			api.AddMethod("operatorAuth", MyJSONObject.create());

			MyJSONObject p_clientsWithNewMessages = MyJSONObject.create();
			// A positive lastMessID asks by message id; otherwise App.time, a number string, is
			// formatted as the start time; with neither, the method is left out because its params
			// stay empty.
			if(lastMessID > 0) {
				p_clientsWithNewMessages.Put("lastReceiveID", lastMessID);
			} else {
				if(!App.time.isEmpty())
					p_clientsWithNewMessages.Put("dtFrom", new MySimpleDateFormat(MySimpleDateFormat.pattern5).Format(Long.parseLong(App.time), true));
			}

			if(p_clientsWithNewMessages.length() > 0)
				api.AddMethod("clientsWithNewMessages", p_clientsWithNewMessages);

			MyJSONObject p_massGetHistory = MyJSONObject.create().Put("haveNoAnswer", 1).Put("limit", 10);
			api.AddMethod("massGetHistory", p_massGetHistory);
			api.Send();

			MyJSONObject operatorAuth = api.data.Get_obj("operatorAuth");
			MyJSONObject un = api.data.Get_obj("clientsWithNewMessages");
			StructGetAuthData ad = frag.main.GetAuthData(" (Auth)", operatorAuth, un, MyJSONObject.create(), api.data.Get_obj("massGetHistory"));
			if(!ad.errMess.isEmpty()) return ad.errMess;

			data = ad.data;

			// Saving must succeed before the tag and time fields are filled in; a failed save
			// reports the generic error instead.
			if(!Config.getInstance().SaveAuthData(data))
				return msg_error;
			data.auth_flag = true;

			// Per-login tag and time values come from the entry keyed by the operator's sJabber;
			// missing ones default to tag 0 and to -1 for local_time and last_mess_id.
			MyJSONObject tt = Config.getInstance().GetTagTime().Get_obj(data.operatorAuth.sJabber);
			data.tag= tt.Get_str("tag", "0");
			data.time= tt.Get_str("time");
			data.push_tag= tt.Get_str("push_tag");
			data.push_time= tt.Get_str("push_time");
			data.local_time= tt.Get_long("local_time", -1);
			data.last_mess_id= tt.Get_long("last_mess_id", -1);
			data.diff_msec = G.diffMSec;

			return "";
		}

		@Override
		protected void onPostExecute(final String msg) {
			Auth auth = mFrag.get();
			if (auth == null) return;

			// A cancelled task neither toasts nor opens Main, but the progress dialog is hidden in
			// both branches.
			if(!msg.isEmpty()){
				if(!isCancelled())
					Toast.makeText(auth.getBaseContext(), msg, Toast.LENGTH_LONG).show();

				auth.hideProcessDialog();
			} else {
				if(!isCancelled()) {
					Config.getInstance().data = data;

					Intent mainIntent = new Intent(auth.getApplicationContext(), Main.class);
					auth.startActivity(mainIntent);
				}
				auth.hideProcessDialog();
			}
		}
	}
}
