package com.solsazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shared helpers of the list apps: preferences, themes, keyboard, number formatting, dialogs and
 * info screens. Dialogs are built on the context given to the constructor, so it must be an
 * Activity for them. loadAds is only the stand-in for the ad service, which this build does not
 * have: it shows no ad.
 */
public class ApplicationUtility {

    public enum DialogButtonType {
        YesNo
    }

    private final Context context;
    /**
     * Stays null until onDateSetListener is called; while it is null, a picked date is dropped.
     */
    private OnDateSetListener dateSetListener = null;

    public ApplicationUtility(Context context) {
        this.context = context;
    }

    // =====================================================start of Android version =============

    public static boolean isAndroidHoneyCombAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAndroidIceCreamAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isAndroidJellyBeanAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Build.VERSION_CODES.R is API level 30, the first level with WindowInsets.Type and
     * getInsets(int), which handleEdgeToEdgeDisplay needs.
     */
    public static boolean isAndroid30AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    // =====================================================start of numbers ======================

    /**
     * Rounds half up to the given number of decimal places, e.g. 2.345 to 2 places gives 2.35.
     */
    public static double roundDouble(double value, int places) {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so they are
        // returned unrounded.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through Double.toString, so 2.345 is taken as written and rounds to 2.35;
        // new BigDecimal(2.345) would hold 2.34499... and give 2.34. Negative places round to tens
        // and beyond: 125 with -1 gives 130.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Up to 2 decimals without trailing zeros: 2.0 gives "2", 2.5 gives "2.5".
     */
    public static String doubleToString(double value) {
        return doubleToString(value, true);
    }

    /**
     * With stripZeros 2.5 gives "2.5" and 2.0 gives "2"; without it both keep 2 decimals ("2.50").
     * A dot is always the decimal separator, so parseDouble reads the text back.
     */
    public static String doubleToString(double value, boolean stripZeros) {
        // NaN and infinities take this path because BigDecimal would throw on them; they print as
        // "NaN" and "Infinity". Locale.US keeps the dot whatever the device language.
        if (!stripZeros || Double.isNaN(value) || Double.isInfinite(value)) {
            return String.format(Locale.US, "%.2f", value);
        }
        // toPlainString keeps whole values out of exponent form: 100.0 strips to 1E+2, which
        // prints as "100".
        return BigDecimal.valueOf(roundDouble(value, 2)).stripTrailingZeros().toPlainString();
    }

    /**
     * Always 2 decimals, e.g. 2.5 gives "2.50"; the currency symbol is not added.
     */
    public static String currencyToString(double value) {
        return doubleToString(value, false);
    }

    /**
     * Empty text gives defaultValue. Text that is not a number, or a negative number, is refused
     * with an alert naming the label, and a negative result is returned for the caller to abort.
     */
    public double parseDouble(String label, String text, double defaultValue) {
        // Null or blank text is not an error and shows no alert.
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        double value;
        try {
            value = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            // Unreadable text becomes -1, so it meets the same negative check and alert below.
            value = -1;
        }
        // Double.parseDouble accepts "NaN" and "Infinity", so those are refused here as well.
        if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            showAlertDialog(context.getString(R.string.messageInvalidNumber, label, text.trim()));
            // The result is negative in every refused case (-1 for NaN and infinities), so callers
            // only need to test for below zero.
            return value < 0 ? value : -1;
        }
        return value;
    }

    // =====================================================start of preferences ==================

    public SharedPreferences getPreferences() {
        // All savePreferences overloads write to this one default file, so a key saved as a string
        // and read as an int clashes; getColor catches that.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void savePreferences(String key, String value) {
        // apply writes to disk in the background; a read through getPreferences sees the new value
        // at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public void savePreferences(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void deletePreferences(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * The colour saved under prefKey, else the colour resource.
     */
    public int getColor(String prefKey, int colorRes) {
        // Resolved first because it is both the missing-key default and the fallback below.
        int defaultColor = ContextCompat.getColor(context, colorRes);
        try {
            return getPreferences().getInt(prefKey, defaultColor);
        } catch (ClassCastException e) {
            return defaultColor;
        }
    }

    public String getText(int resId) {
        return context.getString(resId);
    }

    /**
     * This build is the lite one: its package is com.solsazo.groceryhelperlite.
     */
    public boolean isLiteVersion() {
        String packageName = context.getPackageName();
        // True for that application id or for any package name ending in "lite".
        return com.solsazo.groceryhelper.BuildConfig.APPLICATION_ID.equals(packageName)
                || packageName.endsWith("lite");
    }

    // =====================================================start of theme ========================

    private String getThemeName() {
        // Without a saved theme the custom theme is used.
        return getPreferences().getString(Preferences.APP_THEME, Preferences.CUSTOM_THEME);
    }

    /**
     * setTheme only affects views inflated afterwards, so this must run before setContentView.
     */
    public void setActivityTheme(Activity activity) {
        String theme = getThemeName();
        if ("dark".equals(theme)) {
            activity.setTheme(R.style.GroceryTheme_Dark);
        } else if ("light".equals(theme)) {
            activity.setTheme(R.style.GroceryTheme_Light);
        } else {
            // Any other saved value, the custom theme included, gets the custom style.
            activity.setTheme(R.style.GroceryTheme_Custom);
        }
    }

    /**
     * Window background matching the theme: light for the light and custom themes, else dark.
     */
    public void setBackground(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(
                isLightTheme() ? android.R.color.background_light : android.R.color.background_dark);
    }

    public boolean isLightTheme() {
        String theme = getThemeName();
        // The custom theme counts as light, so setBackground gives it the light window background.
        return "light".equals(theme) || Preferences.CUSTOM_THEME.equals(theme);
    }

    public boolean isCustomTheme() {
        return Preferences.CUSTOM_THEME.equals(getThemeName());
    }

    public int getThemeAccentColor() {
        TypedValue value = new TypedValue();
        // The AppCompat attribute is tried first; if neither resolves, value.data stays 0.
        if (!context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        }
        return value.data;
    }

    public int getPixels(int dp) {
        // Scaled by density and rounded: 16 dp gives 32 px at density 2.0 and 24 px at 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows the action bar's overflow button even on devices with a menu key.
     */
    public void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // The field is private, so it is reached by reflection; any failure lands in the catch
            // below.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Not there on this platform: the menu stays as the platform shows it.
        }
    }

    /**
     * On edge-to-edge screens the system bars' insets are added to the view's padding, so its
     * content is not drawn under them. Nothing happens when the activity has no such view.
     */
    public void handleEdgeToEdgeDisplay(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        // Below API 30 nothing is done, since WindowInsets.Type and Insets used below need it.
        if (view == null || !isAndroid30AndAbove()) {
            return;
        }
        // The padding is read once, so each insets pass sets the layout padding plus the bars
        // instead of adding again: 8 px with a 24 px status bar stays 32 px on every pass.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
                // Returned unconsumed, so child views still receive the insets.
                return insets;
            }
        });
        // Asks for a new pass, so the listener runs even if insets were dispatched before it was
        // set.
        view.requestApplyInsets();
    }

    // =====================================================start of keyboard =====================

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void hideSoftKeyboard(Activity activity) {
        // ALWAYS_HIDDEN also keeps the keyboard closed when the window regains the focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focus = activity.getCurrentFocus();
        // With no focused view there is no token to hide from; hideSoftKeyboardForced covers that
        // case.
        if (focus != null) {
            hideSoftKeyboard(focus.getWindowToken());
        }
    }

    public void hideSoftKeyboard(IBinder windowToken) {
        getInputMethodManager().hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Hides the keyboard even when no view has the focus.
     */
    public void hideSoftKeyboardForced(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // The decor view's window token lets the keyboard be hidden when no view has the
            // focus.
            focus = activity.getWindow().getDecorView();
        }
        getInputMethodManager().hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void showSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            getInputMethodManager().showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Without a focused view, the window is asked to show the keyboard when it next gets
            // the focus.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public void showSoftKeyboard(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Selects all text of an EditText when it gets the focus.
     */
    public View.OnFocusChangeListener selectAllText() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener may be set on any view; only an EditText has text to select.
                if (hasFocus && v instanceof EditText) {
                    ((EditText) v).selectAll();
                }
            }
        };
    }

    // =====================================================start of dialogs ======================

    private AlertDialog.Builder builder(CharSequence title, CharSequence message) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    public void showAlertDialog(String message) {
        showAlertDialog(null, message);
    }

    public void showAlertDialog(String title, String message) {
        // A null listener lets OK just close the dialog.
        builder(title, message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showAlertDialog(int messageRes) {
        showAlertDialog(getText(messageRes));
    }

    public void showAlertDialog(int titleRes, int messageRes) {
        showAlertDialog(getText(titleRes), getText(messageRes));
    }

    /**
     * OK runs the listener; Cancel closes.
     */
    public void showAlertDialog(int titleRes, int messageRes, OnClickListener okListener) {
        builder(getText(titleRes), getText(messageRes))
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showAlertDialog(String title, String message, String positive, String neutral,
                                OnClickListener positiveListener, OnClickListener neutralListener) {
        builder(title, message)
                .setPositiveButton(positive, positiveListener)
                .setNeutralButton(neutral, neutralListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Two buttons; closing the dialog with Back counts as the negative button.
     */
    public void showAlertDialog(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                OnClickListener positiveListener, final OnClickListener negativeListener) {
        builder(getText(titleRes), getText(messageRes))
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, negativeListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                })
                .show();
    }

    public void showAlertDialog(int titleRes, int messageRes, int positiveRes, int neutralRes, int negativeRes,
                                OnClickListener positiveListener, OnClickListener neutralListener,
                                OnClickListener negativeListener) {
        // Unlike the two-button form, Back here closes the dialog without running any listener.
        builder(getText(titleRes), getText(messageRes))
                .setPositiveButton(positiveRes, positiveListener)
                .setNeutralButton(neutralRes, neutralListener)
                .setNegativeButton(negativeRes, negativeListener)
                .show();
    }

    public void showConfirmationDialog(int titleRes, int messageRes, DialogButtonType buttonType,
                                       OnClickListener yesListener) {
        // YesNo is the only button type.
        builder(getText(titleRes), getText(messageRes))
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Asks to confirm deleting name, e.g. what "Item" and name "Milk" ask "Item: Milk?".
     */
    public void showDeleteDialog(String what, String name, OnClickListener yesListener) {
        builder(getText(R.string.labelDelete), what + ": " + name + "?")
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void showListDialog(int titleRes, CharSequence[] items, OnClickListener listener) {
        showListDialog(getText(titleRes), items, listener);
    }

    public void showListDialog(String title, CharSequence[] items, OnClickListener listener) {
        // A tap on an item closes the dialog and passes the item's index as which.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showMultiChoiceListDialog(int titleRes, CharSequence[] items, boolean[] checkedItems,
                                          OnMultiChoiceClickListener multiChoiceListener,
                                          OnClickListener okListener) {
        // checkedItems gives the starting state of each item. okListener gets no item index, so
        // the choices must be tracked through multiChoiceListener.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMultiChoiceItems(items, checkedItems, multiChoiceListener)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showMultiChoiceListDialog(int titleRes, CharSequence[] items, boolean[] checkedItems,
                                          OnMultiChoiceClickListener multiChoiceListener,
                                          int positiveRes, int neutralRes, int negativeRes,
                                          OnClickListener positiveListener, OnClickListener neutralListener,
                                          OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMultiChoiceItems(items, checkedItems, multiChoiceListener)
                .setPositiveButton(positiveRes, positiveListener)
                .setNeutralButton(neutralRes, neutralListener)
                .setNegativeButton(negativeRes, negativeListener)
                .show();
    }

    /**
     * The listener that showDatePicker reports the picked date to.
     */
    public void onDateSetListener(OnDateSetListener listener) {
        dateSetListener = listener;
    }

    public void showDatePicker(DateTime date) {
        // 0 keeps the picker's default title.
        showDatePicker(date, 0);
    }

    /**
     * Shows a date picker on date (today when null); titleRes 0 leaves the default title.
     */
    public void showDatePicker(DateTime date, int titleRes) {
        if (date == null) {
            date = DateTime.today();
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The listener is read when the date is picked, so one set after showing is still
                // used; with none set, the pick is dropped.
                if (dateSetListener != null) {
                    // The month goes through in the picker's 0-based form (0 = January) both ways,
                    // so DateTime must use the same base in getMonth and in its constructor.
                    dateSetListener.onDateSet(new DateTime(year, month, dayOfMonth));
                }
            }
        }, date.getYear(), date.getMonth(), date.getDayOfMonth());
        // 0 is never a valid resource id, so it serves as "no title".
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        dialog.show();
    }

    public void showToast(View view, String title, String text) {
        // Null or empty text shows the title alone; otherwise the title and the text are on two
        // lines.
        String message = text == null || text.isEmpty() ? title : title + "\n" + text;
        // Uses the view's context, not the one given to the constructor.
        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showBasicToast(int duration, String text) {
        // duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, text, duration).show();
    }

    // =====================================================start of info screens =================

    public void showWebSite(int titleRes, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the url, the address is shown in a dialog instead.
            showAlertDialog(getText(titleRes), url);
        }
    }

    public void showHTMLView(int rawRes) {
        showHTMLView(readRawResource(rawRes));
    }

    public void showHTMLView(String html) {
        new AlertDialog.Builder(context)
                .setView(createWebView(html))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A tip in HTML that the user can choose not to see again for this versionName.
     */
    public void showTipHTMLView(int rawRes, String key, String versionName, OnContinueButtonClickListener listener) {
        // The tip is remembered under key followed by versionName, so it shows again once for each
        // new versionName.
        showTip(createWebView(readRawResource(rawRes)), key + versionName, true, listener);
    }

    /**
     * A tip; with canHide the user can choose not to see it again, remembered under key.
     */
    public void showTips(String text, String key, boolean canHide, OnContinueButtonClickListener listener) {
        TextView textView = new TextView(context);
        textView.setText(text);
        showTip(textView, key, canHide, listener);
    }

    /**
     * The boolean under prefKey is false once the user chose not to see the tip again; then the
     * listener runs at once without the dialog.
     */
    private void showTip(View content, final String prefKey, boolean canHide,
                         final OnContinueButtonClickListener listener) {
        // The preference defaults to true, so the tip shows until hidden. Without canHide, it
        // shows whatever was saved.
        if (canHide && !getPreferences().getBoolean(prefKey, true)) {
            if (listener != null) {
                listener.OnButtonClickListener();
            }
            return;
        }
        int padding = getPixels(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(content);
        // Made even when it is not added, because the OK listener reads it; when not added it
        // stays unchecked and nothing is saved.
        final CheckBox doNotShowCheckBox = new CheckBox(context);
        doNotShowCheckBox.setText(R.string.labelDoNotShowAgain);
        if (canHide) {
            layout.addView(doNotShowCheckBox);
        }
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (doNotShowCheckBox.isChecked()) {
                            savePreferences(prefKey, false);
                        }
                        if (listener != null) {
                            listener.OnButtonClickListener();
                        }
                    }
                })
                .show();
    }

    private WebView createWebView(String html) {
        WebView webView = new WebView(context);
        // The base URL is null; the text is declared UTF-8, the charset readRawResource decodes
        // with.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return webView;
    }

    private String readRawResource(int rawRes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream also when reading fails.
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Shows what was read.
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void showAbout() {
        String name = getText(R.string.appName);
        // Stays empty when the package is not found, which leaves the name alone in the message,
        // followed by a space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Name only.
        }
        showAlertDialog(name, name + " " + version);
    }

    /**
     * Offers the apps that send mail; to and attachment (a file path) may be null or empty.
     */
    public void sendEmail(String to, String subject, String body, String attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (to != null && !to.isEmpty()) {
            // EXTRA_EMAIL takes an array of addresses.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null && !attachment.isEmpty()) {
            // The attachment is passed as a file: Uri built from the path.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment)));
        }
        // The subject doubles as the chooser's title.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Stand-in for the ad service: this build has no ad service, so no ad is shown.
     */
    public void loadAds(Activity activity) {
        // Stand-in for the ad service: shows no ad.
    }
}
