package com.solsazo.groceryhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

import java.util.ArrayList;

/**
 * Work that ListActivity and AttributeItemList share on the item a row picked (selectedItem): the
 * expiration date chosen in the date picker, and the popups that stand in for CategoryItemAdapter's
 * inline panels when "use popup for prompt" is on (dialog ids 27, 28 and 29). Every change is saved
 * to the list, and the save redraws the list through the activity's OnListSavedListener.
 */
public class ListActivityHelper {
    // The stock levels of the inline level panel, from empty to full, as fractions of the item's
    // max quantity, and their labels in the same order.
    private static final double[] LEVELS = {0, 0.25, 0.5, 0.75, 1};
    /**
     * LEVELS and LEVEL_LABELS share an index: the row chosen in the level popup picks both the
     * label and the fraction.
     */
    private static final int[] LEVEL_LABELS = {R.string.levelEmpty, R.string.levelNearEmpty,
            R.string.levelHalf, R.string.levelNearFull, R.string.levelFull};

    /**
     * The item that the date picker result and the popups apply to; the row that opens them sets
     * it first.
     */
    public static Item selectedItem;

    /**
     * Run when the popup it was set for is cancelled (Cancel or back), then cleared, so a later
     * popup that sets none does not run it again. OK clears it too.
     */
    public OnDialogCancelListener onDialogCancelListener;

    private Activity activity;
    private ApplicationUtility applicationUtility;
    private DataHelper dataHelper;
    private Checklist list;
    private GroceryHelperApplication groceryHelperApplication;
    // The price popup's bought-on button while it waits for the date picker; the picked date goes
    // to it instead of to the item's expiration date.
    private Button boughtOnButton;

    public ListActivityHelper(Activity activity, ApplicationUtility applicationUtility, DataHelper dataHelper, Checklist list) {
        this.activity = activity;
        this.applicationUtility = applicationUtility;
        this.dataHelper = dataHelper;
        this.list = list;
        groceryHelperApplication = (GroceryHelperApplication) GroceryHelperApplication.getInstance();

        // The activity's setExpirationDate shows the picker on this ApplicationUtility. Expiration
        // dates are only offered on inventory lists, so the list is saved as an inventory list.
        applicationUtility.onDateSetListener(new OnDateSetListener() {
            public void onDateSet(DateTime date) {
                // A waiting bought-on button takes the date and is released, so the next pick goes
                // to the expiration date again. The item is neither changed nor saved.
                if (boughtOnButton != null) {
                    boughtOnButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, date));
                    boughtOnButton = null;
                    return;
                }

                Item item = getSelectedItem();
                // If the list no longer holds the item, the date is dropped.
                if (item == null) return;

                item.setExpirationDate(date);
                dataHelper.saveList(list.getName(), list, false);
            }
        });
    }

    /**
     * Shows the "hide checked items" preference as the menu item's check and as the visibility of
     * the warning above the list; either may be null.
     */
    public void updateHideCheckedItems(MenuItem menuItem, TextView warningTextView) {
        // Off when never set.
        boolean hideCheckedItems = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false);

        if (menuItem != null) {
            menuItem.setChecked(hideCheckedItems);
        }

        if (warningTextView != null) {
            if (hideCheckedItems) {
                warningTextView.setText(R.string.messageCheckedItemsHidden);
                warningTextView.setVisibility(View.VISIBLE);
            } else {
                warningTextView.setVisibility(View.GONE);
            }
        }
    }

    //-----------------------------------------------------START: check in inventory mode (27)--------------

    /**
     * Shop quantity and store for an inventory item that was just checked, as the inline shopping
     * panel asks them.
     */
    public Dialog createCheckInInventoryModeDialog() {
        return createStorePriceDialog(R.string.labelShopQuantity, false);
    }

    public void prepareCheckInInventoryModeDialog(Dialog dialog) {
        Item item = getSelectedItem();
        if (item == null) return;

        // Title and fields are filled here on every showing, since the created popup is reused for
        // other items.
        dialog.setTitle(applicationUtility.getText(R.string.labelShopQuantity) + " - " + item.getName());

        EditText shopQuantityEditText = (EditText) dialog.findViewById(R.id.shopQuantityEditText);
        TextView unitTextView = (TextView) dialog.findViewById(R.id.unitTextView);
        Spinner storeSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);

        // Suggests the saved shop quantity, else the shortfall to the maximum, rounded.
        double shopQuantity = 0;
        if (item.getShopQuantity() > 0) {
            shopQuantity = item.getShopQuantity();
        } else if (item.getMaxQuantity() > item.getQuantity()) {
            // Max 6 and quantity 2.4 suggest 4 (3.6 rounded). At or above the max the suggestion
            // stays 0.
            shopQuantity = Math.round(item.getMaxQuantity() - item.getQuantity());
        }

        shopQuantityEditText.setText(ApplicationUtility.doubleToString(shopQuantity));
        unitTextView.setText(item.getUnit() != null ? item.getUnit() : "");
        // A store missing from the list selects the first entry.
        storeSpinner.setSelection(item.getStore() == null ? 0 :
                getPosition(groceryHelperApplication.getStores(), item.getStore().getName()));
        ((CheckBox) dialog.findViewById(R.id.doNotShowCheckBox)).setChecked(false);

        shopQuantityEditText.requestFocus();
    }

    /**
     * Returns false, keeping the popup open, when the shop quantity is refused.
     */
    private boolean saveCheckInInventoryMode(Dialog dialog) {
        Item item = getSelectedItem();
        // An item no longer in the list just closes the popup.
        if (item == null) return true;

        EditText shopQuantityEditText = (EditText) dialog.findViewById(R.id.shopQuantityEditText);
        Spinner storeSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);

        double quantity = applicationUtility.parseDouble(
                applicationUtility.getText(R.string.labelShopQuantity),
                shopQuantityEditText.getText().toString(),
                0);
        // A negative quantity is refused and the popup stays open.
        if (quantity < 0) return false;

        item.setShopQuantity(quantity);
        // A spinner with no selection reports a negative position; it is clamped to the first store.
        int position = storeSpinner.getSelectedItemPosition() > 0 ? storeSpinner.getSelectedItemPosition() : 0;
        item.setStore((Store) groceryHelperApplication.getStores().get(position));
        // Checked only once the input is accepted.
        item.setChecked(true);

        // Only a saved popup can turn itself off. Refused input never reaches this.
        saveDoNotShow(dialog, PreferencesActivity.SHOW_SHOP_QUANTITY_POPUP);
        dataHelper.saveList(list.getName(), list, false);
        return true;
    }

    //-----------------------------------------------------END: check in inventory mode (27)----------------

    //-----------------------------------------------------START: check in shopping mode (28)---------------

    /**
     * Price paid for a shopping item that was just checked, as the inline price panel asks it, with
     * the store and date of the price and the item's price history.
     */
    public Dialog createCheckInShoppingModeDialog() {
        return createStorePriceDialog(R.string.labelPrice, true);
    }

    public void prepareCheckInShoppingModeDialog(Dialog dialog) {
        Item item = getSelectedItem();
        if (item == null) return;

        dialog.setTitle(applicationUtility.getText(R.string.labelPrice) + " - " + item.getName());

        EditText priceEditText = (EditText) dialog.findViewById(R.id.priceEditText);
        EditText quantityEditText = (EditText) dialog.findViewById(R.id.priceQuantityEditText);
        Spinner unitSpinner = (Spinner) dialog.findViewById(R.id.unitPriceSpinner);
        Spinner storeSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);
        Button dateButton = (Button) dialog.findViewById(R.id.buttonBoughtOn);
        TextView priceHistoryTextView = (TextView) dialog.findViewById(R.id.priceHistoryTextView);

        // Cleared first so values from the item shown before do not carry over.
        priceEditText.setText("");
        quantityEditText.setText("");
        unitSpinner.setSelection(item.getUnit() == null ? 0 : getPosition(groceryHelperApplication.getUnits(), item.getUnit()));
        storeSpinner.setSelection(item.getStore() == null ? 0 :
                getPosition(groceryHelperApplication.getStores(), item.getStore().getName()));
        dateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()));

        // A price already recorded today is shown for editing, as the inline panel does; saving
        // it again for the same store and day replaces it.
        if (item.getStorePrices() != null) {
            // The walk runs backwards and each match from today overwrites the one before. With
            // several prices from today, the one nearest the start of the list is shown.
            for (int i = item.getStorePrices().size() - 1; i >= 0; i--) {
                StorePrice storePrice = item.getStorePrices().get(i);

                if (storePrice.getBoughtOn() != null && storePrice.getBoughtOn().isSame(DateTime.today(), true)) {
                    priceEditText.setText(ApplicationUtility.currencyToString(storePrice.getPrice()));
                    quantityEditText.setText(ApplicationUtility.doubleToString(storePrice.getQuantity()));
                    unitSpinner.setSelection(storePrice.getUnit() == null ? 0 :
                            getPosition(groceryHelperApplication.getUnits(), storePrice.getUnit()));
                    if (storePrice.getStore() != null) {
                        // A price without a store leaves the item's store selected.
                        storeSpinner.setSelection(getPosition(groceryHelperApplication.getStores(), storePrice.getStore()));
                    }
                }
            }
        }

        // With no price history the section is hidden.
        boolean hasHistory = item.getStorePrices() != null && item.getStorePrices().size() > 0;
        dialog.findViewById(R.id.priceHistoryLayout).setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        priceHistoryTextView.setText(hasHistory ? item.getPriceHistory() : "");
        ((CheckBox) dialog.findViewById(R.id.doNotShowCheckBox)).setChecked(false);

        priceEditText.requestFocus();
    }

    /**
     * Returns false, keeping the popup open, when the price or its quantity is refused. An empty
     * price records nothing, as in the inline panel, and still keeps the item checked.
     */
    private boolean saveCheckInShoppingMode(Dialog dialog) {
        Item item = getSelectedItem();
        if (item == null) return true;

        EditText priceEditText = (EditText) dialog.findViewById(R.id.priceEditText);
        EditText quantityEditText = (EditText) dialog.findViewById(R.id.priceQuantityEditText);
        Spinner unitSpinner = (Spinner) dialog.findViewById(R.id.unitPriceSpinner);
        Spinner storeSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);
        Button dateButton = (Button) dialog.findViewById(R.id.buttonBoughtOn);

        String price = priceEditText.getText().toString().trim();

        // A blank or all-space price records nothing.
        if (!price.equalsIgnoreCase("")) {
            // A blank quantity is taken as 1, so a price alone is the price of one unit.
            double quantity = applicationUtility.parseDouble(
                    applicationUtility.getText(R.string.labelQuantityForPrice),
                    quantityEditText.getText().toString(),
                    1);
            // Either refused number keeps the popup open, and nothing is recorded.
            if (quantity < 0) return false;

            double priceValue = applicationUtility.parseDouble(
                    applicationUtility.getText(R.string.labelPrice),
                    price,
                    0);
            if (priceValue < 0) return false;

            int storePosition = storeSpinner.getSelectedItemPosition() > 0 ? storeSpinner.getSelectedItemPosition() : 0;
            int unitPosition = unitSpinner.getSelectedItemPosition() > 0 ? unitSpinner.getSelectedItemPosition() : 0;
            // The date is read back from the button's text. Text that does not parse gives today.
            DateTime boughtOn = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, dateButton.getText().toString());

            StorePrice storePrice = new StorePrice();
            storePrice.setPrice(priceValue);
            storePrice.setQuantity(quantity);
            // Store and unit are kept by name, not as objects.
            storePrice.setStore(groceryHelperApplication.getStores().get(storePosition).getName());
            storePrice.setUnit(groceryHelperApplication.getUnits().get(unitPosition).getName());
            storePrice.setBoughtOn(boughtOn != null ? boughtOn : DateTime.today());

            // The history is capped at PRICE_HISTORY_LIMIT entries, 5 when the preference is unset.
            item.addStorePrice(storePrice, applicationUtility.getPreferences().getInt(PreferencesActivity.PRICE_HISTORY_LIMIT, 5));
        }

        // Checked even when no price was recorded.
        item.setChecked(true);

        saveDoNotShow(dialog, PreferencesActivity.SHOW_STORE_PRICE_POPUP);
        dataHelper.saveList(list.getName(), list, true);
        return true;
    }

    //-----------------------------------------------------END: check in shopping mode (28)-----------------

    //-----------------------------------------------------START: inventory level (29)----------------------

    /**
     * The stock levels of the inline level panel as a single-choice list; OK sets the item's
     * quantity to that share of its max quantity.
     */
    public Dialog createInventoryLevelDialog() {
        CharSequence[] levels = new CharSequence[LEVEL_LABELS.length];
        for (int i = 0; i < LEVEL_LABELS.length; i++) {
            levels[i] = applicationUtility.getText(LEVEL_LABELS[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.labelInventoryLevel);
        // -1 starts with no row marked. prepareInventoryLevelDialog marks the current level.
        builder.setSingleChoiceItems(levels, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is only marked here; OK applies it.
            }
        });
        builder.setPositiveButton(applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cleared first so a later popup that sets none cannot run this one's cancel
                // action.
                onDialogCancelListener = null;
                // With no row marked this is -1, which saveInventoryLevel ignores.
                saveInventoryLevel(((AlertDialog) dialog).getListView().getCheckedItemPosition());
            }
        });
        builder.setNegativeButton(applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runDialogCancelListener();
            }
        });
        // Back runs the same cancel action as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                runDialogCancelListener();
            }
        });

        return builder.create();
    }

    public void prepareInventoryLevelDialog(Dialog dialog) {
        Item item = getSelectedItem();
        if (item == null) return;

        dialog.setTitle(applicationUtility.getText(R.string.labelInventoryLevel) + " - " + item.getName());

        // The current level is marked with the thresholds of the row's level icon.
        double ratio = item.getQuantityLevel();
        int level;
        // Strict bounds: a ratio of 0.75 marks level 3, exactly 0.7 level 2, exactly 0.4 level 1.
        // Only 0 or less marks empty.
        if (ratio >= 1) level = 4;
        else if (ratio > 0.7) level = 3;
        else if (ratio > 0.4) level = 2;
        else if (ratio > 0.0) level = 1;
        else level = 0;

        ((AlertDialog) dialog).getListView().setItemChecked(level, true);
    }

    private void saveInventoryLevel(int level) {
        Item item = getSelectedItem();
        // Nothing chosen (-1) or no matching item: nothing changes.
        if (item == null || level < 0) return;

        // As in the inline panel: a missing max becomes 1, and a positive level reactivates an
        // inactive item.
        if (item.getMaxQuantity() <= 0) {
            // With no max, choosing half gives max 1 and quantity 0.5.
            item.setMaxQuantity(1);
        }

        // Max 8 and level 1 (0.25) give quantity 2.
        double quantity = LEVELS[level] * item.getMaxQuantity();
        item.setQuantity(quantity);

        // Level 0 leaves the active flag alone: an inactive item stays inactive and an active one
        // stays active.
        if (quantity > 0 && !item.isActive()) {
            item.setActive(true);
        }

        dataHelper.saveList(list.getName(), list, false);
    }

    //-----------------------------------------------------END: inventory level (29)------------------------

    /**
     * The store_price popup shared by 27 (shop quantity and store) and 28 (price, its store, unit
     * and date, and the price history). OK checks the input before closing, so a refused number
     * leaves the popup open.
     */
    private Dialog createStorePriceDialog(int titleRes, final boolean isShoppingMode) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.store_price, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // One layout serves both popups, so the sections of the other mode are hidden.
        dialogView.findViewById(R.id.shopQtyLayout).setVisibility(isShoppingMode ? View.GONE : View.VISIBLE);
        dialogView.findViewById(R.id.priceLayout).setVisibility(isShoppingMode ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.priceHistoryLayout).setVisibility(isShoppingMode ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.doNotShowLayout).setVisibility(View.VISIBLE);
        ((CheckBox) dialogView.findViewById(R.id.doNotShowCheckBox)).setText(R.string.labelDoNotShowAgain);

        ((Spinner) dialogView.findViewById(R.id.storeSpinner)).setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(activity, Attribute.ATTRIBUTE_STORE));

        if (isShoppingMode) {
            ((Spinner) dialogView.findViewById(R.id.unitPriceSpinner)).setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(activity, Attribute.ATTRIBUTE_UNIT));
            dialogView.findViewById(R.id.priceEditText).setOnFocusChangeListener(applicationUtility.selectAllText());
            dialogView.findViewById(R.id.priceQuantityEditText).setOnFocusChangeListener(applicationUtility.selectAllText());

            final Button dateButton = (Button) dialogView.findViewById(R.id.buttonBoughtOn);
            dateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DateTime date = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, dateButton.getText().toString());
                    // Remembered so the picked date lands on this button. It is cleared when the
                    // popup closes.
                    boughtOnButton = dateButton;
                    applicationUtility.showDatePicker(date != null ? date : DateTime.today());
                }
            });
        } else {
            dialogView.findViewById(R.id.shopQuantityEditText).setOnFocusChangeListener(applicationUtility.selectAllText());
        }

        // OK's own click handler is put on the button once it exists, so that the popup stays
        // open when the input is refused.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), (DialogInterface.OnClickListener) null);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                runDialogCancelListener();
                applicationUtility.hideSoftKeyboardForced(activity);
            }
        });
        // Back cancels without a button click, so the same cleanup runs here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                runDialogCancelListener();
                applicationUtility.hideSoftKeyboardForced(activity);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean saved = isShoppingMode ? saveCheckInShoppingMode(dialog) : saveCheckInInventoryMode(dialog);
                        // Refused input: the popup and the cancel action both stay.
                        if (!saved) return;

                        // dismiss() does not run the cancel listener, so the cancel action is
                        // dropped here by hand.
                        onDialogCancelListener = null;
                        dialog.dismiss();
                        applicationUtility.hideSoftKeyboardForced(activity);
                    }
                });
            }
        });
        // A date picker left without a date must not send the next picked date to this popup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                boughtOnButton = null;
            }
        });

        applicationUtility.showSoftKeyboard(dialog);

        return dialog;
    }

    /**
     * A checked "do not show again" box turns the popup off; the inline panel is used from then on.
     */
    private void saveDoNotShow(Dialog dialog, String preferenceKey) {
        if (((CheckBox) dialog.findViewById(R.id.doNotShowCheckBox)).isChecked()) {
            applicationUtility.savePreferences(preferenceKey, false);
        }
    }

    private void runDialogCancelListener() {
        // Copied and cleared before running, so a listener that sets a new cancel action, for
        // instance by opening another popup, keeps it.
        OnDialogCancelListener listener = onDialogCancelListener;
        onDialogCancelListener = null;
        if (listener != null) {
            listener.onDialogCancel();
        }
    }

    /**
     * The list's own object for selectedItem. After the activity is recreated selectedItem is an
     * unparcelled copy, so the item is then found by its category and name; null when the list does
     * not hold it.
     */
    private Item getSelectedItem() {
        if (selectedItem == null || list.getCategories() == null) return null;

        Item match = null;
        for (Category category : list.getCategories()) {
            if (category.getItems() == null) continue;

            for (Item item : category.getItems()) {
                // The same object wins at once. Otherwise the first item whose name and category
                // both match, ignoring case, is used.
                if (item == selectedItem) return item;

                // An item or category without a name never matches by name.
                if (match == null && item.getName() != null && item.getName().equalsIgnoreCase(selectedItem.getName())
                        && category.getName() != null && category.getName().equalsIgnoreCase(selectedItem.getCategory())) {
                    match = item;
                }
            }
        }

        if (match != null) {
            // The list's own object replaces the copy, so the next lookup matches by identity.
            selectedItem = match;
        }
        return match;
    }

    /**
     * Position of the named attribute in the spinner's list, the first (empty) entry when absent.
     */
    private static int getPosition(ArrayList<Attribute> attributes, String name) {
        int position = DataHelper.getAttributePosition(attributes, name);
        // Any result below 1, including a not-found one, selects entry 0.
        return position > 0 ? position : 0;
    }
}
