/*
 * Asks the user to exempt the app from Android battery optimization. Show does nothing below API
 * 23, when the app is already exempt, or when the user has turned the prompt off in Config.
 * Otherwise it either opens the system exemption request at once or first shows an explanatory
 * dialog with a do-not-show-again checkbox. A single lazily created instance holds a
 * LayoutInflater taken from the application context.
 */
package com.garbenia.onlinechat.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;

public class BatteryOptimization {
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built object to other
     * threads.
     */
    private static volatile BatteryOptimization Instance;
    private LayoutInflater inflater;

    public static BatteryOptimization getInstance() {
        BatteryOptimization localInstance = Instance;
        if (localInstance == null) {
            synchronized (BatteryOptimization.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new BatteryOptimization();
                }
            }
        }
        return localInstance;
    }

    private BatteryOptimization() {
        // App.applicationContext must already be set when getInstance is first called.
        inflater = (LayoutInflater) App.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reports whether the app is already exempt. It returns false below API 23, when there is no
     * PowerManager, or when the query throws.
     */
    private boolean GetBatteryOptimizationParam() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        PowerManager powerManager = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
        if(powerManager == null) return false;

        try {
            return powerManager.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
        } catch (Exception e) {}

        return false;
    }

    public void Show(Context context, boolean isForce) {
        if (inflater == null) return;
        if (Build.VERSION.SDK_INT < 23) return;

        PowerManager powerManager = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName())) {
            return;
        }
        // This setting is switched off by the checkbox below, which stores the inverse of its
        // checked state.
        if (!Config.getInstance().IsShowBatteryOptimization()) {
            return;
        }

        // isForce skips the explanation and the checkbox and goes straight to the system request.
        if (isForce) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The activity is started from the application context, not from an Activity, and
                // starting it that way requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                App.applicationContext.startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }

        // The view is inflated with no parent, so layout params declared on the layout's root are
        // ignored.
        View view = inflater.inflate(R.layout.dialog_info, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        CheckBox chbDoNotShow = (CheckBox) view.findViewById(R.id.chbDoNotShow);

        chbDoNotShow.setOnCheckedChangeListener((b, v) -> {
            Config.getInstance().SetShowBatteryOptimiztaion(!v);
        });

        tvMessage.setText(LocaleController.getString("battery_optimization_message",
                R.string.battery_optimization_message));
        // The dialog is built on the caller's context, while both intents use the application
        // context.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(view);
        alertDialog.setTitle(LocaleController.getString("attention",
                R.string.attention));;
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(LocaleController.getString("prodolghity",
                R.string.prodolghity), (dialog, which) -> {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                        App.applicationContext.startActivity(intent);
                    } catch (Exception e) {}
                    // The dialog closes whether or not the settings screen could be opened.
                    dialog.cancel();
        });
        // Any exception from showing the dialog is swallowed, so this prompt never throws to the
        // caller.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }
}
