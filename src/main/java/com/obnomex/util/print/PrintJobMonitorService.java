/*
 * Keeps a started service alive while the app has print work in progress and stops it once that
 * work is gone. Each start records a start time and restarts a single check chain on the main
 * looper. Every two seconds the chain asks the PrintManager for the app's jobs and either posts
 * itself again or stops the service. The grace window keeps it alive even while no job is visible
 * yet.
 */
package com.obnomex.util.print;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintManager;

/**
 * Keeps the app's process alive while its print jobs run. Started just before a job is handed to
 * the PrintManager; checks the app's jobs every CHECK_INTERVAL_MS and stops itself once none is
 * queued, started or blocked (after a grace time for the job to show up).
 */
public class PrintJobMonitorService extends Service {

    static final long CHECK_INTERVAL_MS = 2000;
    static final long GRACE_MS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStartedAt;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            // Example: a start at uptime 0 with no job keeps polling at 2000, 4000, 6000 and 8000,
            // since less than 10000 ms has passed, then stops at the 10000 check unless a job is
            // queued, started or blocked.
            if (hasActiveJob() || SystemClock.uptimeMillis() - mStartedAt < GRACE_MS) {
                mHandler.postDelayed(this, CHECK_INTERVAL_MS);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start restarts the grace window, so a second job handed over right away gets its
        // own 10 seconds.
        mStartedAt = SystemClock.uptimeMillis();
        // Removing the pending check first means repeated starts never run two check chains at
        // once.
        mHandler.removeCallbacks(mCheck);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
        // The service is not recreated after its process is killed, so no empty monitor comes
        // back.
        return START_NOT_STICKY;
    }

    boolean hasActiveJob() {
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (pm == null) {
            return false;
        }
        // Completed, failed and cancelled jobs match none of the three states, so they let the
        // service stop.
        for (PrintJob job : pm.getPrintJobs()) {
            if (job.isQueued() || job.isStarted() || job.isBlocked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Stops a check that is already posted, so that it does not run on a destroyed service.
        mHandler.removeCallbacks(mCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
