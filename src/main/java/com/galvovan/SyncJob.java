/*
 * Schedules a periodic background job that, on each run, prepares the account, runs SyncEngine
 * with the false flag and refreshes RemoteConfig on its own worker thread.
 */
package com.galvovan;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Periodic background sync: the steps of CollectorService.sync, off the main thread. */
public final class SyncJob extends JobService {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /** Scheduling again replaces the pending job, so each service start keeps one. */
  public static void schedule(Context context) {
    // The fixed id 710 identifies the job. It runs every 15 minutes and only when a network of any
    // kind is available.
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(710, new ComponentName(context, SyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    Store store = Store.get(this);
    // finally calls jobFinished even when a step throws, and false asks for no retry; returning
    // true tells the system the work goes on in the worker.
    worker.execute(() -> { try { MobileAccount.prepare(store); SyncEngine.run(store, false); RemoteConfig.refresh(store); } finally { jobFinished(params, false); } });
    return true;
  }
  /**
   * Returning true asks the system to reschedule a job that was stopped early.
   */
  @Override public boolean onStopJob(JobParameters params) { return true; }
  @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
