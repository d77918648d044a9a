package com.garbenia.onlinechat;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.service.PushService;

/**
 * Job (id 2) that PushService.Start schedules from API 23: it starts the push service while the
 * operator is authorized. The work is done at once, so the job is finished on return.
 */
public class JobStartPushService extends JobService {
	@Override
	public boolean onStartJob(JobParameters params) {
		if (Config.getInstance().IsAuthorized()) {
			try {
				startService(new Intent(getApplicationContext(), PushService.class));
			} catch (Exception e) {
				FileLog.e(e);
			}
		}
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
