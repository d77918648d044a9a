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

class RepeatNotificationsNewDialog {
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

                // Job id 4 is also cancelled in stop(); it must differ from id 3 used for
                // new-message repeats.
                val jobBuilder = JobInfo.Builder(4, ComponentName(App.applicationContext, RepeatNotificationNewDialogJobService::class.java)).apply {
                    setMinimumLatency(milliseconds)
                    // Fires 0 to 5000 ms after the minimum delay. Example: 15 minutes gives 900000
                    // to 905000 ms.
                    setOverrideDeadline(milliseconds + 5000)
                }

                (jobScheduler as JobScheduler).schedule(jobBuilder.build())
                Config.getInstance().startNotificationNewDialogRepeate()
            }
            else {
                AndroidUtilities.runOnUIThread(delayRunnable, milliseconds)
            }
        }

        fun start() {
            // The setting is in minutes. Example: 15 becomes 900000 ms.
            start((Config.getInstance().getNotificationNewDialogRepeate() * 60 * 1000).toLong())
        }

        fun stop() {
            if (Build.VERSION.SDK_INT >= 21) {
                if (jobScheduler == null) jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                (jobScheduler as JobScheduler).cancel(4)
            }
            else {
                AndroidUtilities.cancelRunOnUIThread(delayRunnable)
            }

            Config.getInstance().stopNotificationNewDialogRepeate()
        }

        /** Обновление параметров повтора уведомлений о новых диалогах */
        fun update() {
            if (Config.getInstance().getNotificationNewDialogRepeate() == 0) {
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

        fun showNotification() {
            // Nothing is shown unless DialogStatus has at least one user flagged with a new
            // dialog.
            if (!DialogStatus.needShowNewDialog()) return
            val count = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
            if (count > 0) {
                NotifCreator.getInstance().NeedRepeate()
                NotifCreator.getInstance().SetPrioritySoundNewDialog()
                NotifCreator.getInstance().Notify(true)
            }
        }

        fun showNotificationIfNeed() {
            // Повтор уведомлений о новых диалогах настроен?
            val repeatMinutes = Config.getInstance().getNotificationNewDialogRepeate()
            if (repeatMinutes == 0) return

            // Есть не прочитанные сообщения?
            val count = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
            if (count == 0) return

            // Время до повтора задано?
            val alarmTimestamp = Config.getInstance().getRemainingTimeBeforeRepeatingNewDialog()
            // Zero means no repeat time is stored.
            if (alarmTimestamp == 0L) return

            // Оставшееся время до повтора больше интервала повтора?
            if (alarmTimestamp > repeatMinutes.toLong() * 60 * 1000) {
                showNotification()
            }
        }
    }
}
