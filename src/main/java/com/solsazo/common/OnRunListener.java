package com.solsazo.common;

/**
 * The work a LongWaitingThread runs on its worker thread.
 */
public interface OnRunListener {
    /**
     * Runs off the main thread, so views must not be touched here.
     */
    void OnRun();
}
