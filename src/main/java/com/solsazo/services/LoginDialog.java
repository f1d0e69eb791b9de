/*
 * Builds a login form in code and shows it in an AlertDialog. When OK is pressed, it rejects an
 * empty user id at once; otherwise it checks the credentials with the sync provider on a worker
 * thread. Back on the UI thread, a failure shows its reason in the dialog, and a success dismisses
 * the dialog and passes the user id and password to the listener. setDefault only takes effect
 * when called before show(), since show() reads the defaults while building the fields.
 */
package com.solsazo.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.common.R;

/**
 * Asks for the user id and password and checks them with the sync provider before reporting a
 * login; a failed check keeps the dialog open and says why.
 */
public class LoginDialog {

    private final Activity activity;
    private final Uri uri;
    private final ContentResolver contentResolver;
    /**
     * Never null: setDefault maps null to "", so setText always gets a string.
     */
    private String defaultUser = "";
    private String defaultPassword = "";
    /**
     * Read only when a check succeeds, so it may be set after show() as long as that happens
     * before the check finishes.
     */
    private OnLoginListener onLoginListener = null;

    public LoginDialog(Activity activity, Uri uri, ContentResolver contentResolver) {
        this.activity = activity;
        this.uri = uri;
        this.contentResolver = contentResolver;
    }

    public void setDefault(String user, String password) {
        defaultUser = (user == null) ? "" : user;
        defaultPassword = (password == null) ? "" : password;
    }

    public void setOnLoginListener(OnLoginListener l) {
        onLoginListener = l;
    }

    public void show() {
        // Converts 16dp to pixels, e.g. 32 on a density-2.0 screen; the cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        final EditText userEditText = new EditText(activity);
        userEditText.setHint(R.string.servicesLabelUserId);
        userEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        userEditText.setSingleLine(true);
        userEditText.setText(defaultUser);
        layout.addView(userEditText);

        final EditText passwordEditText = new EditText(activity);
        passwordEditText.setHint(R.string.servicesLabelPassword);
        // The password variation masks the text and only applies together with TYPE_CLASS_TEXT.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setSingleLine(true);
        passwordEditText.setText(defaultPassword);
        layout.addView(passwordEditText);

        final TextView messageTextView = new TextView(activity);
        // Takes no space until showMessage makes it visible.
        messageTextView.setVisibility(View.GONE);
        layout.addView(messageTextView);

        // Both buttons get null listeners here; OK gets its own click handler after show().
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.servicesTitleLogin)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        // Set after show() so that a failed check does not close the dialog.
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is trimmed but the password is not, so spaces in a password are
                // kept.
                final String user = userEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString();
                // An empty id never reaches the provider.
                if (user.isEmpty()) {
                    showMessage(messageTextView, activity.getString(R.string.servicesMessageInvalidLogin));
                    return;
                }
                // Blocks a second check while one runs; re-enabled when the result arrives.
                okButton.setEnabled(false);
                messageTextView.setVisibility(View.GONE);
                // The provider may ask a server, so the check runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // "" means success; anything else is the message to show.
                        final String error = checkLogin(user, password);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may finish, or the dialog may be cancelled, during
                                // the check. The result is then dropped and the listener is not
                                // called.
                                if (activity.isFinishing() || !dialog.isShowing()) {
                                    return;
                                }
                                okButton.setEnabled(true);
                                if (!error.isEmpty()) {
                                    showMessage(messageTextView, error);
                                    return;
                                }
                                // The dialog closes before the listener runs, so the listener may
                                // open other UI.
                                dialog.dismiss();
                                if (onLoginListener != null) {
                                    onLoginListener.onLogin(user, password);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void showMessage(TextView messageTextView, String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Empty when the provider knows the user id and password (its answer has a row), otherwise the
     * reason for the failure.
     */
    private String checkLogin(String user, String password) {
        ContentProviderClient client = null;
        try {
            if (uri != null) {
                // With no provider for the URI this gives null, and any exception is treated the
                // same way, as an absent provider.
                client = contentResolver.acquireContentProviderClient(uri);
            }
        } catch (Exception ex) {
            client = null;
        }
        if (client == null) {
            return activity.getString(R.string.servicesMessageProviderNotAvailable);
        }
        Cursor cur = null;
        try {
            // Uses the same user-and-password selection as ContentResolverHelper, on the base URI
            // itself. Any returned row counts as a valid login.
            cur = client.query(uri, null, ContentResolverHelper.CREDENTIALS_SELECTION, new String[] { user, password }, null);
            if (cur != null && cur.moveToFirst()) {
                return "";
            }
            return activity.getString(R.string.servicesMessageInvalidLogin);
        } catch (Exception ex) {
            // Adds the exception's message, when there is one, after a space.
            return activity.getString(R.string.servicesMessageInvalidLogin) + (ex.getMessage() == null ? "" : " " + ex.getMessage());
        } finally {
            // Runs on every return, including the early ones inside try, so the cursor and client
            // are always released.
            ContentResolverHelper.close(cur, client);
        }
    }
}
