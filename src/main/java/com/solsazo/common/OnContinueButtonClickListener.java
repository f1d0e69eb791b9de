package com.solsazo.common;

/**
 * Runs when the user continues past a tip (ApplicationUtility.showTips, showTipHTMLView).
 */
public interface OnContinueButtonClickListener {
    void OnButtonClickListener();
}
