package com.solsazo.common;

/**
 * Runs on the main thread once a LongWaitingThread's work is done.
 */
public interface OnFinishedListener {
    /**
     * Posted to the main looper after OnRun has returned.
     */
    void OnFinished();
}
