/*
 * Robolectric tests for the item screen, checking items off, and turning checked items into a
 * shopping list and back into stock; each result is checked by loading the saved list file through
 * DataHelper. The item screen is reached by long-pressing a row and picking a context menu entry.
 * openDetail stores the start request in a field that close later uses to hand the result back, so
 * within a test the two must be called in that order. The tall screen qualifier lets the list lay
 * out many rows at once, because row() only finds rows the ExpandableListView has laid out.
 */
package com.solsazo.groceryhelper;

import static com.solsazo.groceryhelper.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 10, 11 and 13: item detail, checking items off, generating a shopping list and restocking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ItemFlowTest {
    /**
     * Set by openDetail and read by close; holds the request code the list screen used, which has
     * to come back with the result.
     */
    private IntentForResult request;

    /**
     * The name mixes &, quotes and angle brackets, so saving must encode them; every field of the
     * item screen is set, then read back from Food.
     */
    @Test
    public void job10_itemDetailSavesEveryFieldToTheListFile() {
        ListActivity list = listScreen(1).get();
        ItemDetailActivity detail = openDetail(list, "Milk", "Edit");
        type(detail, R.id.itemEditText, "Milk & 'Co' <2%>");
        type(detail, R.id.noteEditText, "skim");
        type(detail, R.id.quantityEditText, "3");
        type(detail, R.id.maxQuantityEditText, "4.5");
        type(detail, R.id.shopQuantityEditText, "1.25");
        select(detail.findViewById(R.id.locationSpinner), app().getLocations(), "Pantry");
        select(detail.findViewById(R.id.storeSpinner), app().getStores(), "Bakery");
        select(detail.findViewById(R.id.unitSpinner), app().getUnits(), "kg");
        ((CheckBox) detail.findViewById(R.id.shoppingCheckBox)).setChecked(true);
        ((CheckBox) detail.findViewById(R.id.activeCheckBox)).setChecked(false);
        detail.findViewById(R.id.DateButtonExpiration).performClick();
        // Picks year 2031, month index 4, day 17, which is May 17; DateTime also counts months
        // from 0, so the check below uses 4 as well.
        pickDate();
        addPrice(detail, "Farmers market", "2.49");
        close(list, detail, "Done");

        Item milk = saved(false, "Food", "Milk & 'Co' <2%>");
        // The fields are joined into one string so a mismatch shows all of them at once.
        assertEquals("skim 3.0 4.5 1.25 Pantry Bakery kg true false", milk.getNote() + " " + milk.getQuantity() + " "
                + milk.getMaxQuantity() + " " + milk.getShopQuantity() + " " + milk.getLocation().getName() + " "
                + milk.getStore().getName() + " " + milk.getUnit() + " " + milk.isChecked() + " " + milk.isActive());
        assertTrue(milk.getExpirationDate().isSame(new DateTime(2031, 4, 17), true));
        assertEquals("Farmers market 2.49", milk.getStorePrices().get(0).getStore() + " " + price(milk));
    }

    @Test
    public void job10_refusedQuantitiesKeepTheScreenOpenAndCancelChangesNothing() {
        ListActivity list = listScreen(1).get();
        String before = read(listFile(false, "Food"));
        ItemDetailActivity detail = openDetail(list, "Milk", "Edit");
        // -2 is refused as a quantity and lots as a shop quantity; each refusal shows an alert and
        // leaves the screen open.
        type(detail, R.id.quantityEditText, "-2");
        button(detail, "Done").performClick();
        assertEquals("Quantity: \"-2\" is not a valid number.", shadowOf(latestAlert()).getMessage().toString());
        type(detail, R.id.quantityEditText, "2");
        type(detail, R.id.shopQuantityEditText, "lots");
        button(detail, "Done").performClick();
        assertEquals("Shop quantity: \"lots\" is not a valid number.", shadowOf(latestAlert()).getMessage().toString());
        assertFalse(detail.isFinishing());

        // The name change and the price added after the refusals must be dropped by Cancel,
        // leaving Food byte for byte as before.
        type(detail, R.id.itemEditText, "Changed");
        addPrice(detail, "Bakery", "9");
        close(list, detail, "Cancel");
        assertEquals(before, read(listFile(false, "Food")));
    }

    @Test
    public void job10_priceHistoryAddEditDeleteKeepsTheNewestWithinTheLimit() {
        // With a limit of 2, three prices leave the two newest, Pharmacy above Bakery.
        prefs().putInt(PreferencesActivity.PRICE_HISTORY_LIMIT, 2).commit();
        ListActivity list = listScreen(1).get();
        ItemDetailActivity detail = openDetail(list, "Milk", "Edit");
        ViewGroup rows = detail.findViewById(R.id.priceHistoryLinearLayout);
        addPrice(detail, "Supermarket", "1");
        addPrice(detail, "Bakery", "2");
        addPrice(detail, "Pharmacy", "3");
        assertEquals(2, rows.getChildCount());
        assertTrue(text(rows, 0).contains("Pharmacy $3.00") && text(rows, 1).contains("Bakery $2.00"));

        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        // The second child of a price row opens its edit dialog; Bakery's price becomes 2.5.
        idle();
        ((EditText) latestAlert().findViewById(R.id.priceEditText)).setText("2.5");
        press(AlertDialog.BUTTON_POSITIVE);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        idle();
        // Neutral and then positive on Pharmacy's dialog removes that price, leaving one row, so
        // the saved item has 1 price of 2.5.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows.getChildCount());
        close(list, detail, "Done");
        Item milk = saved(false, "Food", "Milk");
        assertEquals("1 2.5", milk.getStorePrices().size() + " " + price(milk));

        // A second price for the same store and day replaces the first one; at the limit it must
        // not drop the other store's price as well.
        detail = openDetail(list, "Milk", "Edit");
        // Pharmacy 4 fills the second slot; Pharmacy 4.2 on the same day replaces it, so 2 rows
        // remain and Bakery's 2.5 is kept.
        addPrice(detail, "Pharmacy", "4");
        addPrice(detail, "Pharmacy", "4.2");
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.priceHistoryLinearLayout)).getChildCount());
    }

    @Test
    public void job10_expirationDateIsSetAfterAPriceDialogAndCleared() {
        ListActivity list = listScreen(1).get();
        ItemDetailActivity detail = openDetail(list, "Milk", "Edit");
        // A price dialog is opened and cancelled first, so the date picker must still open after
        // another dialog.
        detail.findViewById(R.id.newPricebutton).performClick();
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
        Button date = detail.findViewById(R.id.DateButtonExpiration);
        date.performClick();
        pickDate();
        // Month index 4 shows as May, and 17 May 2031 is a Saturday.
        assertEquals("Sat, May 17, 2031", date.getText().toString());
        detail.findViewById(R.id.DateButtonExpirationClear).performClick();
        // Clear empties the button, and the saved item then has no expiration date.
        assertEquals("", date.getText().toString());
        close(list, detail, "Done");
        assertNull(saved(false, "Food", "Milk").getExpirationDate());
    }

    @Test
    public void job10_newItemFromTheItemScreenStartsActiveInItsCategory() {
        ListActivity list = listScreen(1).get();
        // New item on the Dairy category row opens an empty item screen whose Active box starts
        // checked.
        ItemDetailActivity detail = openDetail(list, "Dairy", "New item");
        assertTrue(((CheckBox) detail.findViewById(R.id.activeCheckBox)).isChecked());
        type(detail, R.id.itemEditText, "Oat milk");
        close(list, detail, "Done");
        assertTrue(saved(false, "Food", "Oat milk").isActive());

        // On the grouped screen the row for Oat milk shows Dairy in its locationTextView, the
        // category it was created in.
        clickMenu(list, R.id.groupByLocation);
        AttributeItemList grouped = Robolectric.buildActivity(AttributeItemList.class, parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        ExpandableListView view = grouped.findViewById(R.id.myList);
        String category = null;
        for (int g = 0; g < view.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < view.getExpandableListAdapter().getChildrenCount(g); c++) {
                if ("Oat milk".equals(((Item) view.getExpandableListAdapter().getChild(g, c)).getName())) {
                    View row = view.getExpandableListAdapter().getChildView(g, c, false, null, view);
                    category = ((TextView) row.findViewById(R.id.locationTextView)).getText().toString();
                }
            }
        }
        assertEquals("Dairy", category);
    }

    @Test
    public void job11_checkingItemsOpensTheirPanelsAndTheLevelIconSetsStock() {
        // Copies Food into the shopping folder, so the shopping screen further down has the same
        // items.
        shoppingCopyOfFood();
        ActivityController<ListActivity> screen = listScreen(1);
        ListActivity inv = screen.get();
        check(inv, "Milk");
        // Checking opens the item's in-row shopping panel; shop quantity 3 with store Bakery shows
        // as Bakery(3).
        View milk = row(inv, "Milk");
        assertEquals(View.VISIBLE, milk.findViewById(R.id.shoppingLinearLayout).getVisibility());
        ((EditText) milk.findViewById(R.id.shopQuantityEditText)).setText("3");
        select(milk.findViewById(R.id.storeSpinner), app().getStores(), "Bakery");
        idle();
        assertEquals("Bakery(3)", ((TextView) milk.findViewById(R.id.storeTextView)).getText().toString());

        View eggs = row(inv, "Eggs");
        // The level icon opens a picker in the row, and its half image sets Eggs to 0.5.
        eggs.findViewById(R.id.inventoryLevelImageView).performClick();
        eggs.findViewById(R.id.halfImageView).performClick();
        idle();
        assertEquals("0.5 dozen", ((TextView) row(inv, "Eggs").findViewById(R.id.quantityTextView)).getText().toString());
        // After sorting, Milk's row shows Bagels; a quantity typed there goes to Bagels alone.
        clickMenu(inv, R.id.sortList);
        // Tapping the item text opens that row's panel for the quantity typed next.
        row(inv, "Bagels").findViewById(R.id.itemTextView).performClick();
        ((EditText) row(inv, "Bagels").findViewById(R.id.shopQuantityEditText)).setText("5");
        // Pausing saves the in-row edits: Milk keeps 3.0 and Bakery, Bagels alone gets 5, and Eggs
        // 0.5.
        screen.pause();
        Item saved = saved(false, "Food", "Milk");
        assertEquals("true 3.0 Bakery", saved.isChecked() + " " + saved.getShopQuantity() + " " + saved.getStore().getName());
        assertEquals(5, saved(false, "Food", "Bagels").getShopQuantity(), 0);
        assertEquals(0.5, saved(false, "Food", "Eggs").getQuantity(), 0);

        // On the shopping screen, checking Milk shows its price panel and is saved at once, with
        // no pause.
        ListActivity shopping = listScreen(2).get();
        check(shopping, "Milk");
        assertEquals(View.VISIBLE, row(shopping, "Milk").findViewById(R.id.priceLinearLayout).getVisibility());
        assertTrue(saved(true, "Food", "Milk").isChecked());
    }

    @Test
    public void job11_popupsSaveOnOkAndUncheckOnCancel() {
        // With popups on, each check opens a dialog in place of the row panel.
        prefs().putBoolean(PreferencesActivity.USE_POPUP_FOR_PROMPT, true).commit();
        shoppingCopyOfFood();
        ListActivity inv = listScreen(1).get();
        check(inv, "Milk");
        assertEquals(ListActivity.CHECK_IN_INVENTORY_MODE, (int) shadowOf(inv).getLastShownDialogId());
        ((EditText) latestAlert().findViewById(R.id.shopQuantityEditText)).setText("3");
        select(latestAlert().findViewById(R.id.storeSpinner), app().getStores(), "Bakery");
        // OK saves the typed shop quantity and the store together with the check.
        press(AlertDialog.BUTTON_POSITIVE);
        Item milk = saved(false, "Food", "Milk");
        assertEquals("true 3.0 Bakery", milk.isChecked() + " " + milk.getShopQuantity() + " " + milk.getStore().getName());

        check(inv, "Eggs");
        // Cancel undoes the check both on screen and in the file.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(((CheckedTextView) row(inv, "Eggs").findViewById(R.id.itemCheckedTextView)).isChecked());
        assertFalse(saved(false, "Food", "Eggs").isChecked());

        row(inv, "Butter").findViewById(R.id.inventoryLevelImageView).performClick();
        idle();
        assertEquals(ListActivity.INVENTORY_LEVEL, (int) shadowOf(inv).getLastShownDialogId());
        // Picking the fifth level entry and confirming sets Butter's quantity to 2.
        shadowOf(latestAlert()).clickOnItem(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, saved(false, "Food", "Butter").getQuantity(), 0);

        ListActivity shop = listScreen(2).get();
        check(shop, "Milk");
        assertEquals(ListActivity.CHECK_IN_SHOPPING_MODE, (int) shadowOf(shop).getLastShownDialogId());
        ((EditText) latestAlert().findViewById(R.id.priceEditText)).setText("2.49");
        // The shopping popup records the bought price 2.49 as a store price with quantity 1.0.
        press(AlertDialog.BUTTON_POSITIVE);
        Item bought = saved(true, "Food", "Milk");
        assertEquals("true 2.49 1.0", bought.isChecked() + " " + price(bought) + " " + bought.getStorePrices().get(0).getQuantity());
    }

    @Test
    public void job13_generateShoppingListThenRestockTheInventory() {
        ListActivity inv = listScreen(1).get();
        check(inv, "Milk");
        check(inv, "Eggs");
        // Checked Milk and Eggs go into a new my_shoppinglist in list order; Milk arrives
        // unchecked with shop quantity 1.0.
        clickMenu(inv, R.id.generateShoppingList);
        Item milk = saved(true, "my_shoppinglist", "Milk");
        assertEquals("Milk|Eggs false 1.0", names(true, "my_shoppinglist") + " " + milk.isChecked() + " " + milk.getShopQuantity());

        ListActivity shop = listScreen(2).get();
        check(shop, "Milk");
        ((ExpandableListView) shop.findViewById(R.id.myList)).collapseGroup(0);
        ((EditText) shop.findViewById(R.id.categoryEditText)).setText("Snacks");
        // An empty Snacks category is added on the shopping screen before restocking.
        shop.findViewById(R.id.addButton).performClick();
        clickMenu(shop, R.id.generateShoppingList);
        // Generating from the shopping screen asks first; OK moves the checked Milk into Food's
        // stock (2.0), resets its shop quantity and check, and leaves only Eggs on the shopping
        // list.
        press(AlertDialog.BUTTON_POSITIVE);
        milk = saved(false, "Food", "Milk");
        assertEquals("2.0 0.0 false", milk.getQuantity() + " " + milk.getShopQuantity() + " " + milk.isChecked());
        assertEquals("Eggs", names(true, "my_shoppinglist"));
    }

    @Test
    public void job13_existingShoppingListIsMergedOverwrittenOrCreated() {
        ListActivity inv = listScreen(1).get();
        check(inv, "Milk");
        clickMenu(inv, R.id.generateShoppingList);
        // Milk's row panel takes a new shop quantity of 3, then Butter is checked.
        row(inv, "Milk").findViewById(R.id.itemTextView).performClick();
        ((EditText) row(inv, "Milk").findViewById(R.id.shopQuantityEditText)).setText("3");
        check(inv, "Butter");
        clickMenu(inv, R.id.generateShoppingList);
        // The list already exists, so a choice is offered; neutral merges, keeping Milk with 3 and
        // adding Butter.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Milk|Butter", names(true, "my_shoppinglist"));
        assertEquals(3, saved(true, "my_shoppinglist", "Milk").getShopQuantity(), 0);

        // Clicking Milk again unchecks it, so overwriting with negative leaves only Butter.
        check(inv, "Milk");
        clickMenu(inv, R.id.generateShoppingList);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Butter", names(true, "my_shoppinglist"));

        clickMenu(inv, R.id.generateShoppingList);
        // Positive asks for a new list name, and the checked Butter goes into the new list
        // Weekend.
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) latestAlert().findViewById(R.id.simpleEditText)).setText("Weekend");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Butter", names(true, "Weekend"));
    }

    @Test
    public void job13_newShoppingItemJoinsAnInventoryList() {
        ListActivity first = listScreen(1).get();
        check(first, "Milk");
        clickMenu(first, R.id.generateShoppingList);
        ListActivity shop = listScreen(2).get();
        ItemDetailActivity detail = openDetail(shop, "Dairy", "New item");
        type(detail, R.id.itemEditText, "Oat milk");
        type(detail, R.id.shopQuantityEditText, "2");
        close(shop, detail, "Done");
        // After Done, OK on the next dialog offers the inventory lists; picking Food adds Oat milk
        // there with shop quantity 2, and it stays on the shopping list after Milk.
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(latestAlert()).clickOnItem(Arrays.asList(shadowOf(latestAlert()).getItems()).indexOf("Food"));
        idle();
        assertEquals(2, saved(false, "Food", "Oat milk").getShopQuantity(), 0);
        assertEquals("Milk|Oat milk", names(true, "my_shoppinglist"));
    }

    @Test
    public void listXmlRoundTripKeepsSpecialCharactersInNamesNotesUnitsAndPrices() {
        ListActivity list = listScreen(1).get();
        // Names, notes, units and stores hold &, quotes and angle brackets; saving a list Trip and
        // loading it back must return the same text.
        Item item = new Item("Ben & Jerry's <Cookie>");
        item.setNote("\"best\" > all");
        item.setUnit("6 pk & can");
        item.addStorePrice(new StorePrice("Bakery & Co's", 3.99, 2, "6 pk & can"), 5);
        Category category = new Category("Snacks & <Sweets>");
        category.setItems(new ArrayList<Item>(Arrays.asList(item)));
        Checklist checklist = new Checklist("Trip");
        checklist.setCategories(new ArrayList<Category>(Arrays.asList(category)));
        assertTrue(new DataHelper(list).saveList("Trip", checklist, false));

        Item back = saved(false, "Trip", "Ben & Jerry's <Cookie>");
        // saved gives null when the item cannot be read back from the file, hence the message.
        assertNotNull("the saved list cannot be read back", back);
        StorePrice price = back.getStorePrices().get(0);
        assertEquals("\"best\" > all|6 pk & can|Bakery & Co's|6 pk & can|3.99", back.getNote() + "|" + back.getUnit() + "|"
                + price.getStore() + "|" + price.getUnit() + "|" + price.getPrice());
    }

    // ---- helpers ----

    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static GroceryHelperApplication app() {
        // Gives the shared attribute lists that select turns names into spinner positions with.
        return (GroceryHelperApplication) GroceryHelperApplication.getInstance();
    }

    /** The list screen as the main menu opens it, with its first category expanded. */
    private static ActivityController<ListActivity> listScreen(int listType) {
        // Each call starts the main screen first, then the list screen of the given type (1
        // inventory, 2 shopping).
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("listType", listType);
        ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class, intent).setup();
        ((ExpandableListView) screen.get().findViewById(R.id.myList)).expandGroup(0);
        // Group 0 is expanded so its item rows exist for row to find.
        idle();
        return screen;
    }

    private static void shoppingCopyOfFood() {
        startMain();
        try {
            // Replaces any shopping Food list already there.
            Files.copy(listFile(false, "Food").toPath(), listFile(true, "Food").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown row of a category or item, by name. */
    private static View row(ListActivity activity, String name) {
        ViewGroup listView = activity.findViewById(R.id.myList);
        // Runs pending work first, so layout has finished before the rows are read.
        idle();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            // Item rows carry itemTextView, category rows categoryTextView.
            TextView text = row.findViewById(row.findViewById(R.id.itemTextView) != null ? R.id.itemTextView : R.id.categoryTextView);
            // Appending " (" to both sides matches the whole name, with or without a bracketed
            // suffix: Milk matches "Milk" and "Milk (2)" but not "Milkshake".
            if ((text.getText() + " (").startsWith(name + " (")) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void check(ListActivity activity, String name) {
        // Toggles the item's check, so a second call on the same row unchecks it.
        row(activity, name).findViewById(R.id.itemCheckedTextView).performClick();
        idle();
    }

    /** Long-presses the row, picks the context menu entry and starts the item screen it asks for. */
    private ItemDetailActivity openDetail(ListActivity list, String rowName, String menuEntry) {
        row(list, rowName).performLongClick();
        idle();
        ListView menu = latestAlert().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The entry is picked by label; the screen the list then starts for a result is built
            // from a parcelled copy of its intent.
            if (menu.getAdapter().getItem(i).toString().equals(menuEntry)) {
                shadowOf(latestAlert()).clickOnItem(i);
            }
        }
        idle();
        request = shadowOf(list).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ItemDetailActivity.class, parcelled(request.intent)).setup().get();
    }

    /** Presses Done or Cancel and hands the screen's result back to the list screen. */
    private void close(ListActivity list, ItemDetailActivity detail, String label) {
        // Done and Cancel both finish the screen; a refused value keeps it open and fails the
        // assert.
        button(detail, label).performClick();
        idle();
        assertTrue(detail.isFinishing());
        // A screen closed without a result intent hands back null instead of a parcelled copy.
        Intent result = shadowOf(detail).getResultIntent();
        shadowOf(list).callOnActivityResult(request.requestCode, shadowOf(detail).getResultCode(),
                result == null ? null : parcelled(result));
        idle();
    }

    /** Done and Cancel swap their view ids on Android 4 and later, so they are found by label. */
    private static Button button(ItemDetailActivity detail, String label) {
        Button done = detail.findViewById(R.id.ButtonDone);
        // Falls back to ButtonCancel whenever ButtonDone's label differs from the one asked for.
        return done.getText().toString().equals(label) ? done : (Button) detail.findViewById(R.id.ButtonCancel);
    }

    private static void type(ItemDetailActivity detail, int id, String text) {
        ((EditText) detail.findViewById(id)).setText(text);
    }

    private static void select(Spinner spinner, ArrayList<Attribute> attributes, String name) {
        // getAttributePosition turns the name into the index the spinner selects.
        spinner.setSelection(DataHelper.getAttributePosition(attributes, name));
    }

    /**
     * Sets the date picker on top to 17 May 2031 and confirms it.
     */
    private static void pickDate() {
        ((DatePickerDialog) latestAlert()).updateDate(2031, 4, 17);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Opens the new price dialog, picks the store and types the price, then confirms.
     */
    private static void addPrice(ItemDetailActivity detail, String store, String price) {
        detail.findViewById(R.id.newPricebutton).performClick();
        idle();
        select(latestAlert().findViewById(R.id.storeSpinner), app().getStores(), store);
        ((EditText) latestAlert().findViewById(R.id.priceEditText)).setText(price);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String text(ViewGroup rows, int index) {
        // The first child of a price history row holds its store and price text.
        return ((TextView) ((ViewGroup) rows.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    private static double price(Item item) {
        // Price of the first store price, the newest as the history lists it.
        return item.getStorePrices().get(0).getPrice();
    }

    private static Checklist load(boolean shopping, String listName) {
        // Reads the list from disk on every call, so it reflects only what was saved.
        Checklist checklist = new Checklist(listName);
        new DataHelper(RuntimeEnvironment.getApplication()).loadList(listName, checklist, shopping);
        return checklist;
    }

    /** The item as saved in the list file, or null. */
    private static Item saved(boolean shopping, String listName, String name) {
        for (Category category : load(shopping, listName).getCategories()) {
            // findItem gets an Item built from the name alone; the first category holding a match
            // wins.
            if (category.findItem(new Item(name)) != null) {
                return category.findItem(new Item(name));
            }
        }
        return null;
    }

    /** The names of the saved items of the first category. */
    private static String names(boolean shopping, String listName) {
        StringBuilder names = new StringBuilder();
        // Only the first category counts; items in other categories are left out.
        for (Item item : load(shopping, listName).getCategories().get(0).getItems()) {
            names.append(names.length() > 0 ? "|" : "").append(item.getName());
        }
        return names.toString();
    }
}
