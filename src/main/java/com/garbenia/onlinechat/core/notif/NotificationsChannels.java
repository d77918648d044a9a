/*
 * Keeps the Android notification channels for four kinds of alerts (new dialog, message, target
 * and status) and maps each logical key to the id of its system channel, loading and saving that
 * map through Config. Construction runs checkChannels, which makes sure each key has a registered
 * channel: it keeps the stored id if the system knows it, adopts a channel whose description
 * contains that id, or creates a new one. Changing a sound deletes the channel and registers a
 * copy under a fresh id, then saves the new mapping. A cached copy of the system channel list
 * serves the description search and is dropped after every check.
 */
package com.garbenia.onlinechat.core.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

import java.util.Arrays;
import java.util.List;

class NotificationsChannels {

    /**
     * These keys serve both as entries in the saved channel map and as the cases chosen in
     * getNewNotificationChannel; the real system ids are whatever the map holds for them.
     */
    static final String NEW_DIALOG_ID = "com.garbenia.onlinechat.NEW_DIALOG";
    static final String MESSAGE_ID = "com.garbenia.onlinechat.MESSAGE";
    static final String TARGET_ID = "com.garbenia.onlinechat.TARGET";
    static final String STATUS_ID = "com.garbenia.onlinechat.STATUS";

    private NotificationManager mManager;
    /**
     * Snapshot of the system channel list read by searchChannel; it is set back to null after each
     * check so a later search sees channels created in between.
     */
    private List<NotificationChannel> toolNotificationChannels;
    /**
     * Maps each of the four keys to its current channel id; checkChannel and setSound rewrite
     * entries, and each rewrite is persisted through SaveNotificationsChannels.
     */
    private final MyJSONObject channels = Config.getInstance().GetNotificationsChannels(
            Arrays.asList(NEW_DIALOG_ID, MESSAGE_ID, TARGET_ID, STATUS_ID));


    NotificationsChannels() {

        checkChannels();
    }

    private NotificationManager getManager() {

        if (mManager == null) {
            mManager = (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    private List<NotificationChannel> managerGetNotificationChannels() {

        if (toolNotificationChannels == null) {
            toolNotificationChannels = getManager().getNotificationChannels();
        }
        return toolNotificationChannels;
    }

    /**
     * Returns the first channel whose description contains the given text, or null when the list
     * is null or empty, the text is null or nothing matches.
     */
    private NotificationChannel searchChannel(String description) {

        List<NotificationChannel> channels = managerGetNotificationChannels();
        if (channels != null && !channels.isEmpty() && description != null)
            for (NotificationChannel channel : channels)
                if (channel != null && channel.getDescription() != null && channel.getDescription().contains(description))
                    return channel;
        return null;
    }

    /**
     * Builds an unregistered channel under the new id, carrying over name, importance, sound with
     * its audio attributes, DND bypass, badge, description, group, light colour, vibration pattern
     * and lockscreen visibility, so setSound can replace a channel instead of editing it.
     */
    private NotificationChannel copy(String id, NotificationChannel channel1) {

        NotificationChannel tmp = new NotificationChannel(id, channel1.getName(), channel1.getImportance());
        tmp.setSound(channel1.getSound(), channel1.getAudioAttributes());
        tmp.setBypassDnd(channel1.canBypassDnd());
        tmp.setShowBadge(channel1.canShowBadge());
        tmp.setDescription(channel1.getDescription());
        tmp.setGroup(channel1.getGroup());
        tmp.setLightColor(channel1.getLightColor());
        tmp.setVibrationPattern(channel1.getVibrationPattern());
        tmp.setLockscreenVisibility(channel1.getLockscreenVisibility());
        return tmp;
    }

    /**
     * Builds, without registering, the channel for one key; for example MESSAGE_ID gives a
     * default-importance channel titled by set_sound_mess, with the sound read for
     * key_notif_sound_mess, lights, vibration, a badge and public lockscreen visibility.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getNewNotificationChannel(String field, String id) {

        NotificationChannel tmp;
        // Settings are only needed for the sound-enabled channels
        if (!field.equals(STATUS_ID)) {
            // The sound lookups below read pref_settings, so it is filled once when empty, under
            // the same lock that guards those reads.
            synchronized (Config.pref_settings) {
                if (Config.pref_settings.length() == 0) {
                    Config.FillSettings();
                }
            }
        }
        switch (field) {
            case NEW_DIALOG_ID:
                tmp = new NotificationChannel(id, LocaleController.getString("novyy_dialog",R.string.novyy_dialog), NotificationManager.IMPORTANCE_DEFAULT);
                synchronized (Config.pref_settings) {
                    tmp.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_new_dialog"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                }
                break;
            case TARGET_ID:
                tmp = new NotificationChannel(id, LocaleController.getString("novyy_celevoy_klient",R.string.novyy_celevoy_klient), NotificationManager.IMPORTANCE_DEFAULT);
                synchronized (Config.pref_settings) {
                    tmp.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_target"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                }
                break;
            case MESSAGE_ID:
                tmp = new NotificationChannel(id, LocaleController.getString("set_sound_mess",R.string.set_sound_mess), NotificationManager.IMPORTANCE_DEFAULT);
                synchronized (Config.pref_settings) {
                    tmp.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_mess"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                }
                break;
            // The status channel is low importance and silent, with no lights, vibration or badge,
            // and it returns early so it skips the shared settings below.
            case STATUS_ID:
                tmp = new NotificationChannel(id, "Status", NotificationManager.IMPORTANCE_LOW);
                tmp.enableLights(false);
                tmp.enableVibration(false);
                tmp.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                tmp.setShowBadge(false);
                tmp.setSound(null, null);
                return tmp;
            // An unknown key yields null, which checkChannel treats as nothing to create.
            default:
                return null;
        }
        tmp.enableLights(true);
        tmp.enableVibration(true);
        tmp.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        tmp.setShowBadge(true);
        return tmp;
    }

    /**
     * The name argument is the stored id for the key; the method only changes the map when it
     * adopts an existing channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void checkChannel(String channel, String name) {

        NotificationChannel tmp;

        // A channel already registered under the stored id means the key is set up and nothing
        // changes.
        if (getManager().getNotificationChannel(name) != null) {
            return;
        }

        tmp = searchChannel(name);

        // A channel found by description is adopted as it is: the key now points at its id and
        // nothing new is created.
        if (tmp != null) {
            channels.Put(channel, tmp.getId());
        } else {

            // Otherwise a fresh channel is registered under the stored id itself.
            tmp = getNewNotificationChannel(channel, name);

            if (tmp == null) {
                return;
            }

            getManager().createNotificationChannel(tmp);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void checkChannels() {

        checkChannel(NEW_DIALOG_ID, getNewDialogId());
        checkChannel(MESSAGE_ID, getMessageId());
        checkChannel(TARGET_ID, getTargetId());
        checkChannel(STATUS_ID, getStatusId());
        // Cleared so later description searches see the channels just created.
        toolNotificationChannels = null;
        // Saved because checkChannel may have remapped keys to adopted channels.
        Config.getInstance().SaveNotificationsChannels(channels);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void checkChannels(String channel, String name) {

        checkChannel(channel, name);
        toolNotificationChannels = null;
        Config.getInstance().SaveNotificationsChannels(channels);
    }

    /**
     * The platform does not let an app change the sound of a channel it has already created, so
     * the old channel is deleted and a copy with the new sound is registered under another id.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSound(Uri sound, String channel, String name) {

        NotificationChannel curr = getManager().getNotificationChannel(name);

        if (curr == null) {
            checkChannels(channel, name);
            // A channel found by description is adopted under its own id.
            name = channels.Get_str(channel);
            curr = getManager().getNotificationChannel(name);
        }

        getManager().deleteNotificationChannel(name);
        // The new id comes from AndroidUtilities.generateHash applied to the key, and the old
        // channel's audio attributes are kept with the new sound.
        NotificationChannel tmp = copy(AndroidUtilities.generateHash(channel, 10), curr);
        tmp.setSound(sound, curr.getAudioAttributes());
        getManager().createNotificationChannel(tmp);
        // The map must follow the new id, or later lookups by key would ask for the deleted
        // channel.
        channels.Put(channel, tmp.getId());
        Config.getInstance().SaveNotificationsChannels(channels);
    }

    /**
     * Returns null when no channel is registered under the id, including before checkChannels has
     * created it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Uri getSound(String name) {
        NotificationChannel curr = getManager().getNotificationChannel(name);
        if (curr != null) {
            return curr.getSound();
        }
        return null;
    }

    String getNewDialogId() {

        return channels.Get_str(NEW_DIALOG_ID);
    }

    String getMessageId() {

        return channels.Get_str(MESSAGE_ID);
    }

    String getTargetId() {

        return channels.Get_str(TARGET_ID);
    }

    String getStatusId() {

        return channels.Get_str(STATUS_ID);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void setNewDialogSound(Uri sound) {

        setSound(sound, NEW_DIALOG_ID, getNewDialogId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void setMessageSound(Uri sound) {

        setSound(sound, MESSAGE_ID, getMessageId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void setTargetSound(Uri sound) {

        setSound(sound, TARGET_ID, getTargetId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    Uri getNewDialogSound() {

        return getSound(getNewDialogId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    Uri getMessageSound() {

        return getSound(getMessageId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    Uri getTargetSound() {

        return getSound(getTargetId());
    }

    /**
     * Below API 26 the result stays null.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel getChannel(String id) {

        NotificationChannel res = null;

        if (Build.VERSION.SDK_INT >= 26) {
            res = getManager().getNotificationChannel(id);
        }

        return res;
    }
}
