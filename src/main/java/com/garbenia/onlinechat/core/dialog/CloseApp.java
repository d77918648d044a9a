/*
 * Closes the app only after logging the operator out on the server. Main starts the flow. If
 * Config says to, it first shows an info dialog with a do-not-show-again checkbox, whose OK button
 * continues; otherwise logout starts at once. Logout shows a progress dialog and runs
 * OperatorLogout in the background, which calls the API, saves a logged-out flag and waits for
 * authorization to clear. On success the main activity's CloseApp is called. On failure the
 * progress dialog is hidden and an error dialog shows the server's description or a default cause.
 */
package com.garbenia.onlinechat.core.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.StrGen;
import com.garbenia.onlinechat.core.query.API;

import java.lang.ref.WeakReference;

public class CloseApp {
    private Context context;
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Receives the final CloseApp call once logout succeeds.
     */
    private Main mainActivity;
    private String login;
    private String token;
    private ProgressDialog dialog = null;

    public CloseApp(Context _context, LayoutInflater _inflater, ViewGroup _container,
                    Main _mainActivity, String _login, String _token) {
        context = _context;
        inflater = _inflater;
        container = _container;
        mainActivity = _mainActivity;
        login = _login;
        token = _token;
    }

    /**
     * container is not required. When it is null, the dialog layouts are simply inflated with no
     * parent.
     */
    private boolean isInit() { return context !=null && inflater !=null && mainActivity !=null; }

    private boolean isShowInfoDialog() {
        return isInit() && Config.getInstance().IsShowCloseAppInfo();
    }

    private void showProcessDialog(String message) {
        if (!isInit()) return;

        // One ProgressDialog per CloseApp. hideProcessDialog dismisses it, and a later attempt
        // shows the same one again.
        if (dialog == null) {
            dialog = ProgressDialog.show(context, "", message, true);
        } else dialog.show();
    }

    private void hideProcessDialog() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The progress dialog is shown before the task starts so that it covers the whole network
     * call; onPostExecute hides it.
     */
    private void showLogoutAndCloseApp() {
        showProcessDialog(StrGen.G(LocaleController.getString("logout_message", R.string.logout_message),
                ".."));
        new OperatorLogout(this, login, token).execute();
    }

    private void showInfoDialog() {
        if (!isInit()) return;

        View view = inflater.inflate(R.layout.dialog_info, container, false);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        CheckBox chbDoNotShow = (CheckBox) view.findViewById(R.id.chbDoNotShow);

        chbDoNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means "do not show again", so the stored flag is the inverse of the
                // checked state.
                Config.getInstance().SetShowCloseAppInfo(!isChecked);
            }
        });

        tvMessage.setText(LocaleController.getString("show_close_app_info_message",
                R.string.show_close_app_info_message));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
        alertDialog.setView(view);
        alertDialog.setTitle(LocaleController.getString("attention", R.string.attention));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Logout starts only from the OK button. Cancelling the dialog with back or an
                // outside touch just dismisses it and leaves the app open.
                showLogoutAndCloseApp();
                dialog.cancel();
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    private void showErrorDialog(String message) {
        if (!isInit()) return;

        View view = inflater.inflate(R.layout.dialog_info, container, false);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        CheckBox chbDoNotShow = (CheckBox) view.findViewById(R.id.chbDoNotShow);

        // The error dialog reuses the info layout but hides the checkbox, so errors cannot be
        // switched off.
        chbDoNotShow.setVisibility(View.GONE);

        tvMessage.setText(message);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
        alertDialog.setView(view);
        alertDialog.setTitle(LocaleController.getString("attention", R.string.attention));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless context, inflater and mainActivity are all set.
     */
    public void Main() {
        if (!isInit()) return;

        if (isShowInfoDialog()) showInfoDialog();
        else showLogoutAndCloseApp();
    }

    /**
     * The class is static and holds CloseApp only through a WeakReference, so a running task does
     * not keep CloseApp or its activity from being collected.
     */
    private static class OperatorLogout extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<CloseApp> mCloseApp;
        private String login;
        private String token;
        private String errorMessage = "";

        private OperatorLogout(CloseApp _closeApp, String _login, String _token) {
            mCloseApp = new WeakReference<CloseApp>(_closeApp);
            login = _login;
            token = _token;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Only a code of "1" counts as success. Any other code ends the task, with the
            // server's descr text kept as the error message.
            MyJSONObject jsonResp = API.OperatorLogout(token);
            if (!jsonResp.Get_str("code").equals("1")) {
                errorMessage = jsonResp.Get_str("descr");
                return false;
            }
            Config.getInstance().SavePrefAuth(login, "main_logout", true);
            int cnt = 0;
            // wait up to 5 seconds for the authorization state to be cleared
            do {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                cnt++;
            } while (Config.getInstance().IsAuthorized() && cnt < 5);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean res) {
            CloseApp closeApp = mCloseApp.get();
            // If the CloseApp has been collected, there is nothing left to update.
            if (closeApp == null) return;
            // The progress dialog is hidden before the isInit check, so it is not left on screen
            // when the error dialog cannot be shown.
            closeApp.hideProcessDialog();

            if (!closeApp.isInit()) return;
            // res is false only on an API error. An empty descr is replaced by the localized
            // default cause in the error text.
            if (res!=null && res) closeApp.mainActivity.CloseApp();
            else closeApp.showErrorDialog(StrGen.G(LocaleController.getString("logout_error_message", R.string.logout_error_message),
                    ": ", errorMessage.isEmpty() ? LocaleController.getString("logout_error_def_cause_message",
                            R.string.logout_error_def_cause_message) : errorMessage));
        }
    }
}
