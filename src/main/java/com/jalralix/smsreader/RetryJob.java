/*
 * The periodic retry job. Every fifteen minutes or so, when any network is up, the system runs it
 * and it uploads whatever the queue still holds as pending or error, then drops handled rows
 * older than thirty days. The work runs on a plain worker thread because onStartJob is called on
 * the main thread.
 */
package com.jalralix.smsreader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic upload of the queue and Store.prune(). */
public class RetryJob extends JobService {

    /** The one id of this job, so each schedule replaces the earlier one. */
    private static final int JOB_ID = 1;

    /** Schedules the periodic job, replacing the one scheduled before. */
    static void schedulePeriodic(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, RetryJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .build());
    }

    /** Uploads and prunes on a worker thread, then reports the job done. */
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Uploader.flush(RetryJob.this);
                    Store.get(RetryJob.this).prune();
                } finally {
                    jobFinished(params, false);
                }
            }
        }).start();
        // The work goes on after this returns, until jobFinished.
        return true;
    }

    /** Asks for the job to run again when the system stopped it early. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
