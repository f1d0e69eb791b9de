package com.solsazo.common;

/**
 * Told when a sync of the selected lists has finished.
 */
public interface OnListsSyncedListener {
    void onListsSynced();
}
