package com.solsazo.common;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Locale;

/**
 * Base of the settings screen: the keys shared across the app and helpers that show the saved
 * values in the preferences the subclass inflates.
 */
public class Preferences extends PreferenceActivity {

    /**
     * These names are the keys in the preferences file. Renaming one loses what was saved under
     * the old name.
     */
    public static String APP_THEME = "appThemePref";
    /** The APP_THEME value of the custom theme; the others are "dark" and "light". */
    public static String CUSTOM_THEME = "custom";
    public static String INACTIVE_ITEM_TEXT_COLOR = "inactiveItemTextColorPref";
    public static String MANUAL_SORT_MODE = "manualSortMode";
    public static String SELECTED_LISTS_FOR_AUTOSYNC = "selectedListsForAutoSync";

    protected ApplicationUtility applicationUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        // Set before the views are made, like the other screens.
        applicationUtility.setActivityTheme(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Checks the box from the saved value, or from defaultValue when nothing is saved.
     */
    protected void setCheckBoxPreference(String key, boolean defaultValue) {
        Preference preference = findPreference(key);
        // instanceof is also false for null, so a key the screen lacks is skipped.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(applicationUtility.getPreferences().getBoolean(key, defaultValue));
        }
    }

    protected void setEnabledPreference(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    /**
     * Shows the current colour (the saved one, else the colour resource) as #RRGGBB.
     */
    protected void setColorPreference(String key, int colorRes) {
        Preference preference = findPreference(key);
        if (preference != null) {
            int color = applicationUtility.getColor(key, colorRes);
            // The alpha byte is dropped: 0x80336699 shows as #336699.
            preference.setSummary(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
        }
    }

    /**
     * Selects the saved value (or defaultValue) in the list; with showSummary the chosen entry is
     * shown as the summary and kept up to date when the choice changes.
     */
    protected void setListPreferenceForString(String key, String defaultValue, final boolean showSummary) {
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) {
            return;
        }
        final ListPreference listPreference = (ListPreference) preference;
        // A saved value that is not among the entries marks no entry and leaves the summary empty.
        listPreference.setValue(applicationUtility.getPreferences().getString(key, defaultValue));
        if (showSummary) {
            listPreference.setSummary(listPreference.getEntry());
        }
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (showSummary) {
                    int index = listPreference.findIndexOfValue(String.valueOf(newValue));
                    listPreference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                }
                // True lets the list store the new string under the key itself.
                return true;
            }
        });
    }

    /**
     * For a list whose values are numbers kept as an int under the key (read with getInt). The
     * list itself does not store anything: a string under the same key would break getInt. The
     * shown choice and summary come from the saved int, else from the list's own value (its
     * android:defaultValue) or its first value.
     */
    protected void setListPreferenceForInt(final String key) {
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) {
            return;
        }
        final ListPreference listPreference = (ListPreference) preference;
        // Turned off before setValue below, which would otherwise write the value as a string
        // under the key.
        listPreference.setPersistent(false);
        String defaultValue = listPreference.getValue();
        CharSequence[] values = listPreference.getEntryValues();
        if ((defaultValue == null || defaultValue.isEmpty()) && values != null && values.length > 0) {
            defaultValue = values[0].toString();
        }
        String shownValue = readIntAsString(key, defaultValue);
        // Null only when nothing is saved and the list has neither a value nor entries. The list
        // is then left as it is.
        if (shownValue != null) {
            listPreference.setValue(shownValue);
        }
        listPreference.setSummary(listPreference.getEntry());
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Trimmed, so " 10" saves 10. Text that is not an int, or is too large for
                    // one, is refused.
                    int value = Integer.parseInt(String.valueOf(newValue).trim());
                    applicationUtility.getPreferences().edit().putInt(key, value).apply();
                    // With persistence off, this only moves the shown choice.
                    listPreference.setValue(String.valueOf(value));
                    listPreference.setSummary(listPreference.getEntry());
                } catch (NumberFormatException e) {
                    // Not a number: nothing is saved and the shown choice stays.
                }
                // False so the list does not store the value itself.
                return false;
            }
        });
    }

    private String readIntAsString(String key, String defaultValue) {
        try {
            // Checked first, so a missing key gives the default rather than getInt's 0.
            if (applicationUtility.getPreferences().contains(key)) {
                return String.valueOf(applicationUtility.getPreferences().getInt(key, 0));
            }
        } catch (ClassCastException e) {
            // A string under the key (stored by the list itself): kept as an int from now on, so
            // getInt can read it.
            String saved = applicationUtility.getPreferences().getString(key, defaultValue);
            try {
                // A stored "7" is rewritten as the int 7.
                int value = Integer.parseInt(saved.trim());
                applicationUtility.getPreferences().edit().putInt(key, value).apply();
                return String.valueOf(value);
            } catch (Exception notANumber) {
                // Removed, so later reads fall back to the default instead of failing again.
                applicationUtility.getPreferences().edit().remove(key).apply();
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
