/*
 * Schedules a persisted 12-hour periodic job that needs any network connection. When the job runs,
 * it calls Kreta.keepAlive and then Stats.alive off the main thread before reporting completion.
 */
package hu.melnelix.app.bg;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import hu.melnelix.app.data.Kreta;
import hu.melnelix.app.data.Stats;
import hu.melnelix.app.util.Async;

/**
 * 12 óránként futó, hálózatot igénylő, újraindítást túlélő háttérmunka:
 * Kreta.keepAlive(), majd Stats.alive().
 */
public final class KeepAlive extends JobService {

    private static final int JOB_ID = 177377;
    private static final long PERIOD_MS = 12L * 3600000L;

    public static void ensure(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return;
            // Returning when a job with this id is already pending keeps the existing schedule,
            // instead of replacing it on every app start.
            if (js.getPendingJob(JOB_ID) != null) return;   /* már be van ütemezve */
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, KeepAlive.class))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException e) {
            Log.w("Melnelix", "keepalive ütemezés", e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Async.bg(() -> {
            boolean ok = true;
            try {
                ok = Kreta.keepAlive();
            } catch (RuntimeException e) {
                Log.w("Melnelix", "keepalive", e);
            }
            try {
                Stats.alive(this);
            } catch (RuntimeException ignored) { }
            // A false result from Kreta.keepAlive requests a retry. An exception leaves ok true,
            // so no retry is requested, and Stats.alive still runs.
            jobFinished(params, !ok);
        });
        // Returning true tells the system that the work continues on the background thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
