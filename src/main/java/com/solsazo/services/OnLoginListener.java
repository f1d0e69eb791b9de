/*
 * Single-method callback that receives the user name and password given for a login.
 */
package com.solsazo.services;

public interface OnLoginListener {
    void onLogin(String user, String password);
}
