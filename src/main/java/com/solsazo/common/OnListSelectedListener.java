package com.solsazo.common;

/**
 * Told when the user has chosen the lists for an action.
 */
public interface OnListSelectedListener {
    void onListSelected();
}
