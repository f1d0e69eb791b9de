/*
 * Callback invoked when a dialog is cancelled; it carries no data.
 */
package com.solsazo.groceryhelper;

public interface OnDialogCancelListener {
    void onDialogCancel();
}
