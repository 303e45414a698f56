/*
 * One daemon executor thread holds at most one pending finish task. Every onActivity replaces that
 * task with a fresh five-minute countdown, onPause cancels it, and shutdown cancels it and stops
 * the executor for good, after which onActivity schedules nothing. All three are synchronized, so
 * calls from different threads do not race over the pending task.
 */
package com.pelnovex.libzxing.decoding;

import android.app.Activity;

import com.pelnovex.libzxing.ScanCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan, to save the battery. Only an
 * activity that is itself the scanner is closed: a scanner shown in a fragment leaves its
 * activity open.
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final ScheduledExecutorService inactivityTimer =
            Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private final Activity activity;
    private ScheduledFuture<?> inactivityFuture = null;

    public InactivityTimer (Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public synchronized void onActivity () {
        cancel();
        // Nothing is scheduled for an activity that does not implement ScanCallback.
        if (!inactivityTimer.isShutdown() && activity instanceof ScanCallback) {
            inactivityFuture = inactivityTimer.schedule(new Runnable() {
                @Override
                public void run () {
                    // Runs on the executor thread, not the main thread.
                    activity.finish();
                }
            }, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void onPause () {
        cancel();
    }

    public synchronized void shutdown () {
        cancel();
        inactivityTimer.shutdown();
    }

    private void cancel () {
        if (inactivityFuture != null) {
            // True interrupts the task if it is already running.
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread (Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    }
}
