package com.garbenia.onlinechat.core.notif

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.garbenia.onlinechat.App
import com.garbenia.onlinechat.G
import com.garbenia.onlinechat.core.Config
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities

class RepeatNotificationsNewMessage {
    companion object {
        private var jobScheduler: Any? = null

        /**
         * Below API 21 a delayed UI-thread runnable is used instead of JobScheduler. It is a
         * single instance so stop() can cancel it.
         */
        private val delayRunnable: Runnable? = if (Build.VERSION.SDK_INT < 21) {
            Runnable { showNotification() }
        } else {
            null
        }

        fun start(milliseconds: Long) {
            // A zero interval means repetition is off, so nothing is cancelled or scheduled.
            if (milliseconds == 0L) return

            // Cancels any pending repeat first, so at most one is ever pending.
            stop()

            if (Build.VERSION.SDK_INT >= 21) {
                if (jobScheduler == null) jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

                // Job id 3 is also cancelled in stop(); it must differ from id 4 used for
                // new-dialog repeats.
                val jobBuilder = JobInfo.Builder(3, ComponentName(App.applicationContext, RepeatNotificationNewMessageJobService::class.java)).apply {
                    setMinimumLatency(milliseconds)
                    // Fires 0 to 5000 ms after the minimum delay. Example: 10 minutes gives 600000
                    // to 605000 ms.
                    setOverrideDeadline(milliseconds + 5000)
                }

                (jobScheduler as JobScheduler).schedule(jobBuilder.build())
                Config.getInstance().startNotificationNewMessageRepeate()
            }
            else {
                AndroidUtilities.runOnUIThread(delayRunnable, milliseconds)
            }
        }

        fun start() {
            // The setting is in minutes. Example: 10 becomes 600000 ms.
            start((Config.getInstance().getNotificationNewMessageRepeate() * 60 * 1000).toLong())
        }

        fun stop() {
            if (Build.VERSION.SDK_INT >= 21) {
                if (jobScheduler == null) jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                (jobScheduler as JobScheduler).cancel(3)
            }
            else {
                AndroidUtilities.cancelRunOnUIThread(delayRunnable)
            }

            Config.getInstance().stopNotificationNewMessageRepeate()
        }

        /** Обновление параметров повтора уведомлений о новых сообщениях */
        fun update() {
            if (Config.getInstance().getNotificationNewMessageRepeate() == 0) {
                stop()
            }
            else {
                val count = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }

                if (count == 0) {
                    stop()
                }
                else {
                    start()
                }
            }
        }

        /**
         * Unlike new-dialog repeats, there is no DialogStatus check; any user with notifications
         * is enough.
         */
        fun showNotification() {
            val count = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
            if (count > 0) {
                NotifCreator.getInstance().NeedRepeate()
                NotifCreator.getInstance().SetPrioritySoundNewMessage()
                NotifCreator.getInstance().Notify(true)
            }
        }

        fun showNotificationIfNeed() {
            // Повтор уведомлений о сообщениях настроен?
            val repeatMinutes = Config.getInstance().getNotificationNewMessageRepeate()
            if (repeatMinutes == 0) return

            // Есть не прочитанные сообщения?
            val count = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
            if (count == 0) return

            // Время до повтора задано?
            val alarmTimestamp = Config.getInstance().getRemainingTimeBeforeRepeatingNewMessage()
            // Zero means no repeat time is stored.
            if (alarmTimestamp == 0L) return

            // Оставшееся время до повтора больше интервала повтора?
            if (alarmTimestamp > repeatMinutes.toLong() * 60 * 1000) {
                showNotification()
            }
        }
    }
}
