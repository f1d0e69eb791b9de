package com.solsazo.common;

/**
 * Receives the date picked in ApplicationUtility.showDatePicker.
 */
public interface OnDateSetListener {
    /**
     * In ListActivityHelper a waiting bought-on button takes the date ahead of the item's
     * expiration date.
     */
    void onDateSet(DateTime date);
}
