package com.solsazo.common;

/**
 * Told when a list has been saved.
 */
public interface OnListSavedListener {
    void onListSaved();
}
