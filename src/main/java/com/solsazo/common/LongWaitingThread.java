/*
 * Hands the work to a new named thread and reports completion back through a Handler on the main
 * looper, so OnFinished can safely touch views. Each call to start makes its own thread, and
 * nothing stops two runs of the same listeners from overlapping.
 */
package com.solsazo.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs OnRun on a worker thread, then OnFinished on the main thread. Either listener may be null.
 */
public class LongWaitingThread {

    private final OnRunListener onRunListener;
    private final OnFinishedListener onFinishedListener;

    public LongWaitingThread(OnRunListener onRunListener, OnFinishedListener onFinishedListener) {
        this.onRunListener = onRunListener;
        this.onFinishedListener = onFinishedListener;
    }

    public void start() {
        // The Handler is tied to the main looper, not the caller's thread, so start may be called
        // from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (onRunListener != null) {
                    onRunListener.OnRun();
                }
                if (onFinishedListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFinishedListener.OnFinished();
                        }
                    });
                }
            }
        }, "LongWaitingThread");
        thread.start();
    }
}
