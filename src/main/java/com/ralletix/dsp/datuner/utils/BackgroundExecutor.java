/*
 * Runs posted tasks one at a time on a single background-priority HandlerThread, which is started
 * in the constructor and never stopped here. Each task is wrapped so that an exception it throws
 * is logged instead of ending the thread, and later tasks still run.
 */
package com.ralletix.dsp.datuner.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import app.tuner.dsp.AppLog;

/**
 * Runs tasks on a dedicated background thread, logging any exceptions they throw.
 */
public class BackgroundExecutor {

    private final HandlerThread thread;
    private Handler handler = null;

    public BackgroundExecutor() {
        thread = new HandlerThread(
                "BackgroundThread",
                Process.THREAD_PRIORITY_BACKGROUND
        );
        thread.start();
        // getLooper waits until the started thread has a looper. It returns null only if the
        // thread is not alive; handler then stays null and every post is silently dropped.
        Looper looper = thread.getLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(new SafeRunnable(runnable));
        }
    }

    public void postDelayed(Runnable runnable, int delayMillis) {
        if (handler != null) {
            Runnable safeRunnable = new SafeRunnable(runnable);
            // A zero or negative delay is posted as an ordinary immediate task.
            if (delayMillis > 0) {
                handler.postDelayed(safeRunnable, delayMillis);
            }
            else {
                handler.post(safeRunnable);
            }
        }
    }

    private class SafeRunnable implements Runnable {

        private final Runnable task;

        SafeRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                try {
                    task.run();
                } catch (Exception e){
                    AppLog.errorWithThrowable(
                            "BackgroundThread",
                            "Exception when executing runnable.",
                            e
                    );
                }
            }
        }
    }

}
