/*
 * Builds the settings screen from the preference XML resource and defines the key strings under
 * which these settings are stored. The lite version disables every color option and auto sync; the
 * full version enables the item and category color options only while the stored theme is the
 * custom one. Checkbox, color and list options are set up through the superclass helpers. A change
 * listener on the popup-prompt checkbox saves its value and turns the two popup options that
 * depend on it on or off.
 */
package com.solsazo.groceryhelper;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.Preferences;

public class PreferencesActivity extends Preferences {
	/**
	 * Keys of stored settings, also used by findPreference to look options up in the XML; the
	 * inventory list selection is stored under selectedFileName.
	 */
	public static String AUTO_SYNC = "autoSyncPref";
	public static String PRICE_HISTORY_LIMIT = "priceHistoryLimit";
	public static String USE_POPUP_FOR_PROMPT = "usePopupForPrompt";
	public static String SHOW_CALENDAR_IN_DATEPICKER = "showCalendarInDatePickerPref";
	public static String SHOW_QUANTITY = "showQuantity";
	public static String SHOW_EDITBOX = "showEditBox";
	public static String GROUP_BY_STORES = "groupByStores";
	public static String SHOW_EXPIRING_ITEM_LIST = "showExpiringItemListPref";
	public static String ITEM_BACKGROUND_COLOR = "itemBackgroundColorPref";
	public static String ITEM_TEXT_COLOR = "itemTextColorPref";
	public static String CATEGORY_BACKGROUND_COLOR = "regularCategoryBackgroundColorPref";
	public static String CATEGORY_TEXT_COLOR = "regularCategoryTextColorPref";
	public static String PARTIAL_BACKGROUND_COLOR = "partialBackgroundColorPref";
	public static String PARTIAL_TEXT_COLOR = "partialTextColorPref";
	public static String CHECKED_BACKGROUND_COLOR = "checkedBackgroundColorPref";
	public static String CHECKED_TEXT_COLOR = "checkedTextColorPref";
	public static String LIST_SPINNER_COLOR = "listSpinnerColorPref";
	public static String EXPIRED_ITEM_TEXT_COLOR = "expiredItemTextColorPref";
	public static String EXPIRE_SOON_ITEM_TEXT_COLOR = "expireSoonItemTextColorPref";
	public static String SHOW_SHOP_QUANTITY_POPUP = "showShopQuantityPopup";
	public static String SHOW_STORE_PRICE_POPUP = "showStorePricePopup";
	public static String SELECTED_SHOPPING_LIST_NAME = "selectedShoppingListName";
	public static String SELECTED_INVENTORY_LIST_NAME = "selectedFileName";
    public static String SHOW_ACTIVE_ITEMS_ONLY = "showActiveItemsOnly";
    public static String HIDE_CHECKED_ITEMS = "hideCheckedItems";
	
	 /**
	  * super.onCreate runs before the utility is built and before the XML is loaded; every
	  * findPreference call below needs the loaded XML, otherwise it returns null.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        applicationUtility = new ApplicationUtility(this);
	        addPreferencesFromResource(R.xml.preference);
	        // In the lite version all eleven color options are disabled, and so is auto sync.
	        if (applicationUtility.isLiteVersion()) {
	            findPreference(ITEM_BACKGROUND_COLOR).setEnabled(false);
	            findPreference(ITEM_TEXT_COLOR).setEnabled(false);
	            findPreference(CATEGORY_BACKGROUND_COLOR).setEnabled(false);
	            findPreference(CATEGORY_TEXT_COLOR).setEnabled(false);
	            findPreference(PARTIAL_BACKGROUND_COLOR).setEnabled(false);
	            findPreference(PARTIAL_TEXT_COLOR).setEnabled(false);
	            findPreference(CHECKED_BACKGROUND_COLOR).setEnabled(false);
	            findPreference(CHECKED_TEXT_COLOR).setEnabled(false);  
	            findPreference(EXPIRED_ITEM_TEXT_COLOR).setEnabled(false);
	            findPreference(EXPIRE_SOON_ITEM_TEXT_COLOR).setEnabled(false);
	            findPreference(INACTIVE_ITEM_TEXT_COLOR).setEnabled(false);
	            setEnabledPreference(AUTO_SYNC, false);
	        }
	        else {
	            setListPreferenceForString(APP_THEME, CUSTOM_THEME, true);
                // The stored theme defaults to CUSTOM_THEME when unset and is compared without
                // regard to case, so only the custom theme enables the item and category color
                // options; the partial, checked and expiry colors are not gated here.
                boolean useCustomTheme = applicationUtility.getPreferences().getString(APP_THEME, CUSTOM_THEME).equalsIgnoreCase(CUSTOM_THEME);
	            setEnabledPreference(ITEM_BACKGROUND_COLOR, useCustomTheme);
	            setEnabledPreference(ITEM_TEXT_COLOR, useCustomTheme);
	            setEnabledPreference(CATEGORY_BACKGROUND_COLOR, useCustomTheme);
	            setEnabledPreference(CATEGORY_TEXT_COLOR, useCustomTheme);

	            // Each color option is paired with a color resource; all eleven are set up only in
	            // the full version.
	            setColorPreference(ITEM_BACKGROUND_COLOR, R.color.child_background);
	            setColorPreference(ITEM_TEXT_COLOR, R.color.normal_text);
	            setColorPreference(CATEGORY_BACKGROUND_COLOR, R.color.group_background);
	            setColorPreference(CATEGORY_TEXT_COLOR, R.color.normal_text);
	            setColorPreference(PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected);
	            setColorPreference(PARTIAL_TEXT_COLOR, R.color.normal_text);
	            setColorPreference(CHECKED_BACKGROUND_COLOR, R.color.group_background_checked);
	            setColorPreference(CHECKED_TEXT_COLOR, R.color.normal_text);
	            setColorPreference(INACTIVE_ITEM_TEXT_COLOR, R.color.inactive_text);
	            setColorPreference(EXPIRED_ITEM_TEXT_COLOR, R.color.expired_text);
	            setColorPreference(EXPIRE_SOON_ITEM_TEXT_COLOR, R.color.expire_soon_text);
	        }
	        // These checkbox options are set up in both versions, each key with its own boolean.
	        setCheckBoxPreference(SHOW_QUANTITY, true);
	        setCheckBoxPreference(SHOW_EDITBOX, true);
	        setCheckBoxPreference(SHOW_SHOP_QUANTITY_POPUP, true);
            setCheckBoxPreference(SHOW_STORE_PRICE_POPUP, true);
            setCheckBoxPreference(SHOW_ACTIVE_ITEMS_ONLY, false);
	        setCheckBoxPreference(GROUP_BY_STORES, false);
	        // The calendar option is enabled and set up only when isAndroidJellyBeanAndAbove
	        // returns true; otherwise it stays as the XML defines it.
	        if (ApplicationUtility.isAndroidJellyBeanAndAbove()) {
	            setEnabledPreference(SHOW_CALENDAR_IN_DATEPICKER, true);
	            setCheckBoxPreference(SHOW_CALENDAR_IN_DATEPICKER, false);
            }
	        // Auto sync is set up in both versions, even after the lite branch has disabled it.
	        setCheckBoxPreference(AUTO_SYNC, false);
	        // The cast requires the XML to declare this key as a checkbox. Its state comes from
	        // the stored boolean, which defaults to false, so both popup options start disabled
	        // when nothing is stored.
	        CheckBoxPreference usePopupForPromptPreference = (CheckBoxPreference) findPreference(USE_POPUP_FOR_PROMPT);
	        usePopupForPromptPreference.setChecked(applicationUtility.getPreferences().getBoolean(USE_POPUP_FOR_PROMPT,
	                false));
	        
	        // Both popup options are enabled only while the prompt checkbox is checked.
	        setEnabledPreference(SHOW_SHOP_QUANTITY_POPUP, usePopupForPromptPreference.isChecked());
            setEnabledPreference(SHOW_STORE_PRICE_POPUP, usePopupForPromptPreference.isChecked());

	        
	        
	        // The listener saves the value itself and updates the dependent options at once, since
	        // onPreferenceChange runs before the framework stores the new value.
	        usePopupForPromptPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                // newValue is parsed from its text, so only the text true, in any case, gives
	                // true; Boolean.TRUE gives true and every other value gives false.
	                boolean useCustomPrompt = Boolean.parseBoolean(newValue.toString());
	                applicationUtility.savePreferences(PreferencesActivity.USE_POPUP_FOR_PROMPT, useCustomPrompt);
	                
	                setEnabledPreference(SHOW_SHOP_QUANTITY_POPUP, useCustomPrompt);
                    setEnabledPreference(SHOW_STORE_PRICE_POPUP, useCustomPrompt);
                    
	                // Returning true accepts the change, so the checkbox shows the new state.
	                return true;
	            }
	        });
	        
	        // The price history limit is set up last, as an integer list option.
	        setListPreferenceForInt(PRICE_HISTORY_LIMIT);
	 }
}
