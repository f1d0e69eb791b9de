package com.solsazo.common;

/**
 * Told when one list has been synced, with the list's name.
 */
public interface OnListSyncedListener {
    void onListSynced(String listName);
}
