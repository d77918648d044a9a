package com.garbenia.onlinechat.core.notif

import android.app.job.JobParameters
import android.app.job.JobService

class RepeatNotificationNewDialogJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        RepeatNotificationsNewDialog.showNotification()
        // The work is done at once, so the job is finished on return.
        return false
    }

    /**
     * Returning true asks the system to reschedule this job if it is stopped.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
