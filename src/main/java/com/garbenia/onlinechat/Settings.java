/*
 * Settings screen activity that loads the private "settings" preference file from an XML resource
 * and attaches listeners so sound, repeat-interval and background-activity choices show readable
 * summaries. On Android 8 (API 26) and later, sound choices are also written into the notification
 * channels through NotifCreator. Config.FillSettings is called under the Config.pref_settings lock
 * at creation, when the status category is clicked, and in onStop. onStop then compares the repeat
 * intervals with their recorded start values to stop or reschedule the repeat-notification jobs,
 * and finally calls API.SaveToken. A static flag records whether any instance is between onResume
 * and onPause.
 */
package com.garbenia.onlinechat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.face.SettingsActivity;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewDialog;
import com.garbenia.onlinechat.core.notif.RepeatNotificationsNewMessage;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.core.service.PushService;

public class Settings extends SettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private int curId = -1;

    /**
     * Static, so it is shared by every instance of this screen: onResume sets it after the battery
     * check, and onPause clears it.
     */
    private static boolean activityVisible = false;

    /**
     * Lets other code ask whether the settings screen is in the foreground, without holding a
     * reference to the activity.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    private static void activityResumed() {
        activityVisible = true;
    }

    private static void activityPaused() {
        activityVisible = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config.pref_settings is the same lock used below around Get_notif_sound_title and in
        // onStop, so these calls in this class never run FillSettings concurrently with each
        // other.
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }

        // Dereferenced without a null check, so the activity's theme must supply an action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // Inflated with a null parent, so the view takes its size from the MATCH_PARENT layout
        // params passed to setCustomView on the next line.
        View custom = LayoutInflater.from(getApplicationContext()).inflate(R.layout.settings_actionbar, null);
        actionBar.setCustomView(custom, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button btnBack = custom.findViewById(R.id.btnBack);
        // Routing through onBackPressed means the custom back button also sets the "id_notif"
        // result before the screen closes.
        btnBack.setOnClickListener(v -> onBackPressed());

        setContentView(R.layout.pref_act);

        PreferenceManager manager = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and persist values in "settings" rather than the default preference
        // file.
        manager.setSharedPreferencesName("settings");
        manager.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings);

        getListView().setBackgroundColor(Color.WHITE);

        // A Preference holds a single change listener, so the listeners set further down for these
        // three sound keys replace the ones set here.
        Preference btn = findPreference("key_notif_sound_new_dialog");
        btn.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary(newValue.toString());
            return true;
        });

        btn = findPreference("key_notif_sound_mess");
        btn.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary(newValue.toString());
            return true;
        });

        btn = findPreference("key_notif_sound_target");
        btn.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary(newValue.toString());
            return true;
        });

        // This listener rejects every change by returning false; the listener set later in
        // onCreate for the same key replaces it.
        btn = findPreference("key_delay_after_pong");
        if (btn != null) {
            btn.setOnPreferenceChangeListener((preference, newValue) -> false);
        }

        btn = findPreference("battery_optimization");
        if (btn != null) {
            // Does nothing below API 23. Returning true marks the click as handled in every case.
            btn.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= 23) {
                    PowerManager pm = (PowerManager)App.applicationContext.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                        try {
                            // If the app is already exempt, this opens the app details page.
                            // Otherwise it asks the system directly to exempt the app.
                            if (isIgnoringBatteryOptimizations) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                                startActivity(intent);
                            } else {
                                @SuppressLint("BatteryLife") Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The intent is started from the application context rather than
                                // this activity, which requires FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                                App.applicationContext.startActivity(intent);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }

                return true;
            });
        }

        btn = findPreference("set_categ_show_status");
        // After FillSettings runs under the shared lock, PushService is started.
        btn.setOnPreferenceClickListener(preference -> {
            synchronized (Config.pref_settings) {
                Config.FillSettings();
            }
            PushService.Start();
            return true;
        });

        btn = findPreference("key_notif_get_target");
        if (btn != null) {
            // Accepts every value, so it is persisted without any summary update.
            btn.setOnPreferenceChangeListener((preference, newValue) -> true);
        }

        btn = findPreference("key_notif_sound_new_dialog");
        if (btn != null) {
            // On API 26 and later, the current sound comes from the notification channel, with the
            // default notification URI as the fallback argument. Earlier versions read the stored
            // title from pref_settings under the shared lock.
            if (Build.VERSION.SDK_INT >= 26) {
                Uri sound = NotifCreator.getInstance().ChannelNewDialogGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

                btn.setSummary(AndroidUtilities.getRingtoneTitle(sound));
            } else {
                synchronized (Config.pref_settings) {
                    btn.setSummary(Config.pref_settings.Get_notif_sound_title("key_notif_sound_new_dialog"));
                }
            }
            // The ringtone string is turned into a Uri, again with the default notification URI as
            // the fallback argument. Its title becomes the summary, and on API 26 and later the
            // Uri is also written into the channel. Returning true lets the preference persist the
            // new string.
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                Uri uri = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

                preference.setSummary(AndroidUtilities.getRingtoneTitle(uri));

                if (Build.VERSION.SDK_INT >= 26) {
                    NotifCreator.getInstance().ChannelNewDialogSetSound(uri);
                }

                return true;
            });
        }

        btn = findPreference("key_notif_sound_mess");
        if (btn != null) {
            // Same initial-summary logic as the new-dialog sound, but for the message channel.
            if (Build.VERSION.SDK_INT >= 26) {
                Uri sound = NotifCreator.getInstance().ChannelMessageGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

                btn.setSummary(AndroidUtilities.getRingtoneTitle(sound));
            } else {
                synchronized (Config.pref_settings) {
                    btn.setSummary(Config.pref_settings.Get_notif_sound_title("key_notif_sound_mess"));
                }
            }
            // Same flow as the new-dialog handler, but it writes into the message channel.
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                Uri uri = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

                preference.setSummary(AndroidUtilities.getRingtoneTitle(uri));

                if (Build.VERSION.SDK_INT >= 26) {
                    NotifCreator.getInstance().ChannelMessageSetSound(uri);
                }

                return true;
            });
        }

        btn = findPreference("key_notif_sound_target");
        if (btn != null) {
            // Same initial-summary logic, but for the target channel.
            if (Build.VERSION.SDK_INT >= 26) {
                Uri sound = NotifCreator.getInstance().ChannelTargetGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                btn.setSummary(AndroidUtilities.getRingtoneTitle(sound));
            } else {
                synchronized (Config.pref_settings) {
                    btn.setSummary(Config.pref_settings.Get_notif_sound_title("key_notif_sound_target"));
                }
            }
            // Same flow again; the chosen Uri is written into the target channel.
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                Uri uri = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

                preference.setSummary(AndroidUtilities.getRingtoneTitle(uri));

                if (Build.VERSION.SDK_INT >= 26) {
                    NotifCreator.getInstance().ChannelTargetSetSound(uri);
                }

                return true;
            });
        }

        btn = findPreference("key_new_dialog_notification_repeat");
        if (btn != null) {
            // The initial summary is built from an empty argument. The change handler rebuilds it
            // from the chosen value string.
            btn.setSummary(Config.getInstance().getNotificationNewDialogRepeateDescr(""));
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(Config.getInstance().getNotificationRepeateDescr(newValue.toString()));
                return true;
            });
        }

        btn = findPreference("key_new_messages_notification_repeat");
        if (btn != null) {
            // Same pattern for the new-message repeat interval: an empty argument at start, the
            // chosen value on change.
            btn.setSummary(Config.getInstance().getNotificationRepeateDescr(""));
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(Config.getInstance().getNotificationRepeateDescr(newValue.toString()));
                return true;
            });
        }

        btn = findPreference("key_notif_sound_new_dialog_additional_settings");
        if (btn != null) {
            // On API 26 and later, opens the system settings page for this app's new-dialog
            // channel. On older versions the click is consumed and does nothing.
            btn.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelNewDialog());
                    startActivity(intent);
                }
                return true;
            });
        }

        btn = findPreference("key_notif_sound_mess_additional_settings");
        if (btn != null) {
            // Opens the system page for the message channel, under the same API 26 condition.
            btn.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelMessage());
                    startActivity(intent);
                }
                return true;
            });
        }

        btn = findPreference("key_notif_sound_target_additional_settings");
        if (btn != null) {
            // Opens the system page for the target channel, under the same API 26 condition.
            btn.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelTarget());
                    startActivity(intent);
                }
                return true;
            });
        }

        btn = findPreference("key_delay_after_pong");
        if (btn != null) {
            btn.setSummary(Config.GetBackgroundActivityName(""));
            // This listener replaces the one set earlier that returned false, so changes to this
            // key are now accepted and shown by name.
            btn.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(Config.GetBackgroundActivityName(newValue.toString()));
                return true;
            });
        }

        btn = findPreference("key_report_feedback");
        if (btn != null) {
            btn.setOnPreferenceClickListener(preference -> {
                try {
                    // Any failure to start the feedback chat activity is ignored, and the click
                    // still counts as handled.
                    startActivity(new Intent(this, OnlineChatActivity.class));
                } catch (Exception ignore) {
                }

                return true;
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the system exemption dialog removes the
        // battery option once the app is exempt.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager)App.applicationContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                if (isIgnoringBatteryOptimizations) {
                    Preference btn = findPreference("battery_optimization");
                    if (btn != null) {
                        btn.setShouldDisableView(false);
                        PreferenceScreen pref = getPreferenceScreen();
                        if (pref != null) {
                            pref.removePreference(btn);
                        }
                    }
                }
            }
        }
        // The visibility flag is set only after the battery preference check has run.
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared visibility flag as soon as the screen leaves the foreground.
        activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Called again under the shared lock before the interval comparisons below, which read
        // their values from Config.getInstance().
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }


        // The new-message jobs change only if the current interval differs from the recorded start
        // setting. A value of 0 stops them.
        int oldRepeateNewMessage = Config.getInstance().getNotificationNewMessageRepeate();

        if (oldRepeateNewMessage != Config.getInstance().getNotificationRepeatStartSettingsNewMessage()) {
            if (oldRepeateNewMessage == 0) {
                RepeatNotificationsNewMessage.Companion.stop();
            } else {
                // The interval is in minutes, and the long literal keeps the multiplication in
                // 64-bit arithmetic. Example: 5 minutes gives 300000 ms.
                long oldRepeateNewMessageMilis = Config.getInstance().getNotificationNewMessageRepeate() * 60000L;
                long alreadyWorkingMillis = Config.getInstance().getRemainingTimeBeforeRepeatingNewMessage();

                // Example: with an interval of 300000 ms and a returned value of 120000, this
                // branch is skipped and start(180000) runs. With a value of 300000 or more,
                // start() is called without a delay.
                if (alreadyWorkingMillis >= oldRepeateNewMessageMilis) {
                    RepeatNotificationsNewMessage.Companion.start();
                } else {
                    long needStart = oldRepeateNewMessageMilis - alreadyWorkingMillis;
                    RepeatNotificationsNewMessage.Companion.start(needStart);
                }
            }
        }

        int oldRepeateNewDialog = Config.getInstance().getNotificationNewDialogRepeate();

        // Same decision for new-dialog repeats: skipped if unchanged, stopped on 0, otherwise
        // restarted.
        if (oldRepeateNewDialog != Config.getInstance().getNotificationRepeatStartSettingsNewDialog()) {
            if (oldRepeateNewDialog == 0) {
                RepeatNotificationsNewDialog.Companion.stop();
            } else {
                long oldRepeateNewDialogMilis = Config.getInstance().getNotificationNewDialogRepeate() * 60000L;
                long alreadyWorkingMillis = Config.getInstance().getRemainingTimeBeforeRepeatingNewDialog();

                // Example: with a 10-minute interval (600000 ms) and a returned value of 450000,
                // start(150000) runs.
                if (alreadyWorkingMillis >= oldRepeateNewDialogMilis) {
                    RepeatNotificationsNewDialog.Companion.start();
                } else {
                    long needStart = oldRepeateNewDialogMilis - alreadyWorkingMillis;
                    RepeatNotificationsNewDialog.Companion.start(needStart);
                }
            }
        }



        // The callback is empty, so the outcome of saving the token does not affect this screen.
        API.SaveToken((what, str, obj) -> {
        });
    }

    /**
     * The result is set before back finishes the screen, since finish hands it to the caller
     * (onStop comes later). It always carries curId under "id_notif". Nothing in this class
     * assigns curId, so it stays -1.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("id_notif", curId);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * Has an empty body. Preference changes are handled by the per-preference listeners in
     * onCreate and by onStop.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
