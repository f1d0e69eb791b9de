/*
 * Robolectric tests that drive the attribute editor and the grouped item screen as a user would,
 * then read the list XML files on disk to see what was saved. Each test starts the app through
 * AppTestSupport and opens a screen from a menu. It builds the started activity from a parcelled
 * copy of its intent and hands results back the same way, so the values must survive a Parcel
 * round trip. The helpers find list rows by their shown text after forcing a layout, because a
 * ListView has no row views until it is laid out.
 */
package com.solsazo.groceryhelper;

import static com.solsazo.groceryhelper.AppTestSupport.clickMenu;
import static com.solsazo.groceryhelper.AppTestSupport.idle;
import static com.solsazo.groceryhelper.AppTestSupport.latestAlert;
import static com.solsazo.groceryhelper.AppTestSupport.listFile;
import static com.solsazo.groceryhelper.AppTestSupport.parcelled;
import static com.solsazo.groceryhelper.AppTestSupport.press;
import static com.solsazo.groceryhelper.AppTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/** Jobs 4 (edit locations, stores, units) and 16 (group by location / store), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AttributeTest {
    /** Job 4: add (empty and duplicate refused), rename and delete in every list, result saved. */
    @Test
    public void editLocationsFromTheListMenu() {
        // Runs the first-start seeding; the Food and Nonfood inventory lists read below come from
        // this start.
        AppTestSupport.startMain();
        ActivityController<ListActivity> controller = openInventory();
        ListActivity list = controller.get();
        clickMenu(list, R.id.editLocation);
        // The editor must be started for a result with request code ATTRIBUTE_LIST; the edited set
        // comes back through receiveResult further down.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(GroceryHelperApplication.ATTRIBUTE_LIST, started.requestCode);
        AttributeList edit = Robolectric.buildActivity(AttributeList.class, parcelled(started.intent)).setup().get();
        ListView rows = edit.findViewById(R.id.attributeListView);
        // The seeded set shows 8 rows, counting the empty entry (name='') that the saved location
        // file still holds at the end of the test.
        assertEquals(8, rows.getCount());

        // An empty name and fRIDGE, a case-only variant of the existing Fridge, are both refused,
        // so the count stays 8; only Cellar raises it to 9.
        add(edit, "");
        add(edit, "fRIDGE");
        assertEquals(8, rows.getCount());
        add(edit, "Cellar");
        assertEquals(9, rows.getCount());

        // Edit prefills the dialog with the current name, and confirming a rename rewrites the
        // list files at once, before the editor returns its result.
        contextMenu(rows, "Fridge", "Edit");
        EditText name = latestAlert().findViewById(R.id.simpleEditText);
        assertEquals("Fridge", name.getText().toString());
        name.setText("Cooler");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(listFile(false, "Food")).contains("location='Cooler'"));

        // The empty entry's row shows no context menu, so contextMenu finds no dialog and returns
        // null.
        assertNull(contextMenu(rows, "", null));
        // Deleting Garage drops the count from 9 back to 8 and removes that location from
        // Nonfood's items on disk.
        contextMenu(rows, "Garage", "Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(8, rows.getCount());
        assertFalse(read(listFile(false, "Nonfood")).contains("location='Garage'"));

        edit.finish();
        // The result intent is parcelled like the request, so the list screen receives copies of
        // the edited attributes rather than the editor's objects.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, parcelled(shadowOf(edit).getResultIntent()));
        idle();
        // Pausing lets the list screen write its in-memory list; Food must still show Cooler
        // afterwards, so that copy took the rename too instead of writing Fridge back.
        controller.pause();
        String food = read(listFile(false, "Food"));
        assertTrue(food.contains("location='Cooler'"));
        assertFalse(food.contains("location='Fridge'"));
        // The saved location set keeps the added Cellar, the renamed Cooler and the empty entry,
        // and drops the old Fridge and the deleted Garage.
        String saved = read(new File(DataHelper.FULLPATH, "system_location.xml"));
        assertTrue(saved.contains("'Cooler'") && saved.contains("'Cellar'") && saved.contains("name=''"));
        assertFalse(saved.contains("'Fridge'") || saved.contains("'Garage'"));
    }

    /** Job 16: grouped rows with counts, hide checked, uncheck all, expand/collapse, sort, send. */
    @Test
    public void groupByLocation() {
        AppTestSupport.startMain();
        File food = listFile(false, "Food");
        // Checks the first unchecked item in Food and every Kitchen cabinet item; the $1 group
        // puts the matched attributes back, so only isChecked changes.
        write(food, read(food).replaceFirst("isChecked='false'", "isChecked='true'")
                .replaceAll("isChecked='false'( isActive='true' location='Kitchen cabinet')", "isChecked='true'$1"));
        ListActivity list = openInventory().get();
        clickMenu(list, R.id.groupByLocation);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AttributeItemList.class.getName(), started.getComponent().getClassName());
        AttributeItemList grouped = Robolectric.buildActivity(AttributeItemList.class, parcelled(started)).setup().get();
        ExpandableListView view = grouped.findViewById(R.id.myList);
        ExpandableListAdapter groups = view.getExpandableListAdapter();
        // Headers read checked/total per location: Fridge shows 1 of 8 from the first replacement,
        // and Kitchen cabinet 3 of 3 from the second.
        assertEquals("Fridge(1/8) Kitchen cabinet(3/3) Freezer(0/5) Pantry(0/7)", groupTexts(view));

        // Hiding checked items hides the fully checked Kitchen cabinet group (index 1) and shows a
        // warning; the second click turns hiding off again.
        clickMenu(grouped, R.id.hideCheckedItems);
        assertEquals(View.GONE, groups.getGroupView(1, false, null, view).getVisibility());
        assertEquals(View.VISIBLE, grouped.findViewById(R.id.textViewWarning).getVisibility());
        clickMenu(grouped, R.id.hideCheckedItems);

        // Uncheck all writes the file at once, and every header drops to 0 checked.
        clickMenu(grouped, R.id.uncheckAll);
        assertFalse(read(food).contains("isChecked='true'"));
        assertEquals("Fridge(0/8) Kitchen cabinet(0/3) Freezer(0/5) Pantry(0/7)", groupTexts(view));

        clickMenu(grouped, R.id.expandAll);
        assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(3));
        clickMenu(grouped, R.id.collapseAll);
        assertFalse(view.isGroupExpanded(0) || view.isGroupExpanded(3));

        // Sorting orders the groups by name, so Freezer comes first, and Bagels is the first child
        // of Freezer.
        clickMenu(grouped, R.id.sortList);
        assertEquals("Freezer(0/5) Fridge(0/8) Kitchen cabinet(0/3) Pantry(0/7)", groupTexts(view));
        assertEquals("Bagels", ((Item) groups.getChild(0, 0)).getName());

        // Send starts a chooser; the ACTION_SEND it wraps carries the list name as subject and, as
        // text, each location in brackets over its items on indented lines, in sorted order.
        clickMenu(grouped, R.id.sendList);
        Intent send = shadowOf(grouped).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Food", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("[Freezer]\n    Bagels - 0/6 each\n"));
        assertTrue(text, text.contains("[Fridge]\n    Apples - 3/6 each\n"));
    }

    /** Rule: a check-in popup that Android brings back after the grouped screen turns still saves its item. */
    @Test
    public void groupedPopupSavesItsItemAfterTheScreenTurns() {
        AppTestSupport.startMain();
        // With popup prompts on, checking an item opens the check-in dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferencesActivity.USE_POPUP_FOR_PROMPT, true).commit();
        ListActivity list = openInventory().get();
        clickMenu(list, R.id.groupByLocation);
        ActivityController<AttributeItemList> grouped = Robolectric.buildActivity(AttributeItemList.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup();
        ExpandableListView view = grouped.get().findViewById(R.id.myList);
        String name = ((Item) view.getExpandableListAdapter().getChild(0, 0)).getName();
        // Checking the first child opens the check-in popup for that item.
        view.getExpandableListAdapter().getChildView(0, 0, false, null, view).findViewById(R.id.itemCheckedTextView).performClick();
        idle();
        // recreate destroys and rebuilds the activity as a rotation does; showDialog then brings
        // the dialog back the way Android restores a managed dialog, on an instance that never saw
        // the click.
        grouped.recreate();
        grouped.get().showDialog(AttributeItemList.CHECK_IN_INVENTORY_MODE);
        idle();
        ((EditText) latestAlert().findViewById(R.id.shopQuantityEditText)).setText("3");
        press(AlertDialog.BUTTON_POSITIVE);
        String food = read(listFile(false, "Food"));
        // The regex needs shopQuantity 3.0 and isChecked true inside the same item element as the
        // clicked name, so the restored popup still knew its item.
        assertTrue(food, food.matches("(?s).*name='" + name + "'[^>]*shopQuantity='3.0'[^>]*isChecked='true'.*"));
    }

    /**
     * Rule: the edited locations come back as Location objects after the intents are parcelled
     * (Item.fromXml and ItemDetailActivity cast them), and a list's location resolves by name
     * ignoring case, an unknown one to the empty default entry.
     */
    @Test
    public void locationsStayLocationsThroughTheIntentsAndResolveByName() {
        MainMenuActivity main = AppTestSupport.startMain();
        File food = listFile(false, "Food");
        // Three Fridge items become FRIDGE (case only), Attic (not yet a location) and Nowhere
        // (never one), in that order; the asserts below read them as the first three children of
        // group 0.
        write(food, read(food).replaceFirst("location='Fridge'", "location='FRIDGE'")
                .replaceFirst("location='Fridge'", "location='Attic'").replaceFirst("location='Fridge'", "location='Nowhere'"));
        // This time the editor opens from the main menu, and the result handed back there updates
        // the application's shared location list.
        clickMenu(main, R.id.editLocation);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AttributeList edit = Robolectric.buildActivity(AttributeList.class, parcelled(started.intent)).setup().get();
        add(edit, "Attic");
        edit.finish();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, parcelled(shadowOf(edit).getResultIntent()));

        GroceryHelperApplication app = (GroceryHelperApplication) RuntimeEnvironment.getApplication();
        ArrayList<Attribute> locations = app.getLocations();
        // The 8 seeded entries plus Attic make 9.
        assertEquals(9, locations.size());
        for (Attribute location : locations) {
            // Every entry must still be a Location after the parcel round trip, not a plain
            // Attribute.
            assertTrue(location.getName(), location instanceof Location);
        }
        assertTrue(read(new File(DataHelper.FULLPATH, "system_location.xml")).contains("'Attic'"));

        ListActivity list = openInventory().get();
        ExpandableListAdapter items = ((ExpandableListView) list.findViewById(R.id.myList)).getExpandableListAdapter();
        // FRIDGE resolves to the very object found for Fridge, so matching ignores case and yields
        // the shared instance.
        assertSame(ListActivity.findAttribute(locations, "Fridge"), ((Item) items.getChild(0, 0)).getLocation());
        assertEquals("Attic", ((Item) items.getChild(0, 1)).getLocation().getName());
        // Nowhere matches no entry and falls back to element 0, the empty default entry.
        assertSame(locations.get(0), ((Item) items.getChild(0, 2)).getLocation());
    }

    /**
     * Rule: a rename rewrites the attribute of that type and exact name in inventory and shopping
     * lists (names with &amp; or ' are written encoded there, in the old and the new name), and
     * leaves categories, other types, longer names and the attribute files alone; an empty new
     * name changes nothing.
     */
    @Test
    public void renameTouchesOnlyMatchingNamesInEveryList() {
        MainMenuActivity main = AppTestSupport.startMain();
        File shopping = listFile(true, "Weekly");
        // In this shopping list Pantry is also a category, an item name and a store, while Jam has
        // the longer location Pantry shelf and a store name encoded with &amp;.
        write(shopping, "<inventoryList >\n\t<category name='Pantry'>\n"
                + "\t\t<item name='Pantry' quantity='0.0' maxQuantity='1.0' shopQuantity='1.0' isChecked='false'"
                + " isActive='true' location='Pantry' store='Pantry'>\n\t\t</item>\n"
                + "\t\t<item name='Jam' quantity='0.0' maxQuantity='1.0' shopQuantity='1.0' isChecked='false'"
                + " isActive='true' location='Pantry shelf' store='Mom &amp; Pop'>\n"
                + "\t\t<storePrice store='Mom &amp; Pop' quantity='1.0' price='2.0' unit='each' boughtOn='2024-01-01'/>\n"
                + "\t\t</item>\n</category>\n</inventoryList>\n");

        AttributeList locations = editAttributes(main, R.id.editLocation);
        ListView rows = locations.findViewById(R.id.attributeListView);
        contextMenu(rows, "Pantry", "Edit");
        ((EditText) latestAlert().findViewById(R.id.simpleEditText)).setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(shopping).contains("location='Pantry' "));
        contextMenu(rows, "Pantry", "Edit");
        ((EditText) latestAlert().findViewById(R.id.simpleEditText)).setText("Larder");
        press(AlertDialog.BUTTON_POSITIVE);

        String food = read(listFile(false, "Food"));
        // The Pantry category keeps its name while its items' location becomes Larder, in Food and
        // in Nonfood alike.
        assertTrue(food.contains("<category name='Pantry'>") && food.contains("location='Larder'"));
        assertFalse(food.contains("location='Pantry'"));
        assertFalse(read(listFile(false, "Nonfood")).contains("location='Pantry'"));
        String weekly = read(shopping);
        // In the shopping list only the location attribute changes: the item named Pantry,
        // store='Pantry' and Pantry shelf all stay.
        assertTrue(weekly.contains("name='Pantry'") && weekly.contains("location='Larder' store='Pantry'"));
        assertTrue(weekly.contains("location='Pantry shelf'"));
        // The location file still holds Pantry, because the editor's result is never handed back
        // here.
        assertTrue(read(new File(DataHelper.FULLPATH, "system_location.xml")).contains("'Pantry'"));

        AttributeList stores = editAttributes(main, R.id.editStore);
        // Mom & Pop is stored as Mom &amp; Pop and the new name's apostrophe as &apos;, so the
        // rename must match the encoded old name, storePrice included.
        add(stores, "Mom & Pop");
        contextMenu(stores.findViewById(R.id.attributeListView), "Mom & Pop", "Edit");
        ((EditText) latestAlert().findViewById(R.id.simpleEditText)).setText("Bob's deli");
        press(AlertDialog.BUTTON_POSITIVE);
        weekly = read(shopping);
        assertFalse(weekly, weekly.contains("Mom &amp; Pop"));
        assertTrue(weekly, weekly.contains("<storePrice store='Bob&apos;s deli'"));
    }

    /**
     * Only builds the inventory screen (listType 1); callers start the app first so the seeded
     * files exist.
     */
    private static ActivityController<ListActivity> openInventory() {
        return Robolectric.buildActivity(ListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("listType", 1)).setup();
    }

    /**
     * Builds the editor from the intent the menu started for a result; that result is never
     * delivered back, so only the immediate file rewrites show.
     */
    private static AttributeList editAttributes(Activity caller, int menuId) {
        clickMenu(caller, menuId);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AttributeList.class, parcelled(started)).setup().get();
    }

    /**
     * Types the name and presses Add; idle runs what the click posted.
     */
    private static void add(AttributeList activity, String name) {
        ((EditText) activity.findViewById(R.id.attributeEditText)).setText(name);
        activity.findViewById(R.id.addButton).performClick();
        idle();
    }

    /** Long-presses the row showing name and picks the context menu entry; returns the menu dialog. */
    private static AlertDialog contextMenu(ListView rows, String name, String entry) {
        // Clearing the shadow's dialog record makes latestAlert null unless this long press shows
        // a menu, which the empty row's check relies on.
        ShadowAlertDialog.reset();
        // A ListView creates row views only on layout; 480 by 4000 pixels is tall enough for every
        // attribute row to become a child.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.attributeTextView)).getText().toString().equals(name)) {
                row.performLongClick();
                idle();
                AlertDialog menu = latestAlert();
                if (menu != null && entry != null) {
                    ListView entries = menu.getListView();
                    // Clicks every entry whose label equals entry, so a label listed twice would
                    // be clicked twice.
                    for (int j = 0; j < entries.getAdapter().getCount(); j++) {
                        if (entries.getAdapter().getItem(j).toString().equals(entry)) {
                            shadowOf(menu).clickOnItem(j);
                            idle();
                        }
                    }
                }
                return menu;
            }
        }
        // Reached when no laid-out row shows exactly the given name.
        throw new AssertionError("no row " + name);
    }

    /**
     * Joins each group header's text with one space, in adapter order, building a fresh header
     * view for each group.
     */
    private static String groupTexts(ExpandableListView view) {
        ExpandableListAdapter groups = view.getExpandableListAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < groups.getGroupCount(); i++) {
            View row = groups.getGroupView(i, false, null, view);
            texts.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.attributeTextView)).getText());
        }
        return texts.toString();
    }

    /**
     * Replaces the whole file with text in FileWriter's default charset.
     */
    private static void write(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
