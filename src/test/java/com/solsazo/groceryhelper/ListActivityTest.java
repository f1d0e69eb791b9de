/*
 * Robolectric tests that drive ListActivity by its options menu, the quick box with its add
 * button, long-pressed rows, row icons and dialogs, then check the result in the saved list XML
 * (read back as a string) or in views, toasts, alerts and started intents. Each test gets the
 * spinner property from deviceHost and loses it in restore, and most begin with openList or open,
 * the latter writing a one-category Food file before the screen starts. The helpers chain
 * together: packed finds a row's position, contextMenu expands, lays out and long-presses that
 * row, and pick clicks the named entry. category, item and has slice the file text so the
 * assertions can look inside one category or one item tag.
 */
package com.solsazo.groceryhelper;

import static com.solsazo.groceryhelper.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 6 (recover from the list menu), 7, 8, 9, 12, 14, 15 and 17 through ListActivity: menu, quick box, rows, context menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    /**
     * Robolectric system property; every test gets it from deviceHost, and a test that clears it
     * early runs only its own body with the host's immediate selection.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    /** As on a device: spinners select on layout. */
    @Before
    public void deviceHost() {
        // With this on, a selection change lands only after a layout pass, which is why tests call
        // layout(a) before reading the spinner or the file.
        System.setProperty(REAL_SPINNER, "true");
    }

    @After
    public void restore() {
        // Cleared rather than set to false, so nothing lingers past the test whatever the runner's
        // default is.
        System.clearProperty(REAL_SPINNER);
    }

    @Test
    public void job7_switchNewRenameDeleteList() {
        ListActivity a = openList(1);
        Spinner spinner = a.findViewById(R.id.listSpinner);
        // The switch takes effect only at the layout below, so the file check must come after it.
        spinner.setSelection(indexOf(spinner, "Nonfood"));
        layout(a);
        // The first group the adapter now shows must appear as a category tag in the Nonfood file;
        // the trailing > matches only category tags, as item tags carry more attributes after the
        // name.
        assertTrue(read(listFile(false, "Nonfood")).contains("name='" + group(a, 0) + "'>"));

        clickMenu(a, R.id.newList);
        typeAndOk("Weekly");
        layout(a);
        assertEquals("Weekly", spinner.getSelectedItem());
        // A new list starts with no categories, so the quick box below has no group to add into
        // and makes a category.
        assertEquals(0, lv(a).getExpandableListAdapter().getGroupCount());
        quickBox(a, "Snacks");
        assertTrue(read(listFile(false, "Weekly")).contains("name='Snacks'>"));

        clickMenu(a, R.id.renameList);
        // The rename dialog opens prefilled with the current list name.
        assertEquals("Weekly", dialogText().getText().toString());
        typeAndOk("Weekly2");
        // Renaming moves the file: the old name's file is gone and the new one holds the same
        // Snacks category.
        assertFalse(listFile(false, "Weekly").exists());
        assertTrue(read(listFile(false, "Weekly2")).contains("name='Snacks'>"));
        assertEquals(-1, indexOf(spinner, "Weekly"));

        clickMenu(a, R.id.deleteList);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(listFile(false, "Weekly2").exists());
        assertEquals(-1, indexOf(spinner, "Weekly2"));
    }

    @Test
    public void job6_recoverMasterListsFromTheListScreenKeepsTheRecoveredList() {
        startMain();
        // Built by hand rather than through openList so the controller is kept for the pause and
        // stop below.
        ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("listType", 1)).setup();
        ListActivity a = screen.get();
        // A probe category that a real recovery must throw away.
        quickBox(a, "Probe corner");
        clickMenu(a, R.id.recoverMasterList);
        press(AlertDialog.BUTTON_POSITIVE);
        layout(a);
        assertEquals("Food", ((Spinner) a.findViewById(R.id.listSpinner)).getSelectedItem());
        // Reading only after pause and stop lets the assertion cover the file as it stands once
        // the screen has left the foreground.
        screen.pause().stop();
        String food = read(listFile(false, "Food"));
        // Milk present and the probe absent shows the recovered Food list replaced what the screen
        // had.
        assertTrue(food.contains("'Milk'") && !food.contains("Probe corner"));
    }

    @Test
    public void job8_categoriesFromQuickBoxContextMenuAndPlusButton() {
        ListActivity a = openList(2);
        // listType 2 works on this shopping file rather than a named inventory file.
        File file = listFile(true, "my_shoppinglist");
        quickBox(a, "Dairy");
        quickBox(a, "Other");
        // + on a shopping category offers the inventory lists' items of that category.
        lv(a).getExpandableListAdapter().getGroupView(0, false, null, lv(a)).findViewById(R.id.imageViewAdd).performClick();
        idle();
        assertEquals("Milk", String.valueOf(shadowOf(latestAlert()).getItems()[0]));
        // Clicking the first offered entry marks it, and the positive button adds the marked items
        // to Dairy.
        shadowOf(latestAlert()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(has(file, "Dairy", "Milk"));

        contextMenu(a, "Dairy", "Milk", R.string.labelCopy);
        // Pasting onto the Other category row puts the copied Milk there; the rename below then
        // carries it into Snacks.
        contextMenu(a, "Other", null, R.string.labelPaste);
        contextMenu(a, "Other", null, R.string.labelEdit);
        typeAndOk("Snacks");
        assertTrue(has(file, "Snacks", "Milk"));
        assertFalse(read(file).contains("'Other'"));

        contextMenu(a, "Dairy", null, R.string.labelCheckAll);
        // item returns the opening tag only, so this reads Milk's own isChecked attribute.
        assertTrue(item(file, "Dairy", "Milk").contains("isChecked='true'"));
        contextMenu(a, "Dairy", null, R.string.labelUncheckAll);
        assertTrue(item(file, "Dairy", "Milk").contains("isChecked='false'"));

        contextMenu(a, "Snacks", null, R.string.labelDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(read(file).contains("'Snacks'"));
    }

    @Test
    public void job9_itemsFromQuickBoxAndContextMenu() {
        ListActivity a = openList(1);
        File file = listFile(false, "Food");
        // With Dairy expanded, quick box text becomes an item of Dairy rather than a new category,
        // as the next assertion checks.
        lv(a).expandGroup(0);
        quickBox(a, "Cream");
        assertTrue(has(file, "Dairy", "Cream"));

        contextMenu(a, "Dairy", "Cream", R.string.labelCopy);
        // Pasting onto an item row puts the copy into that row's category, Produce, and active.
        contextMenu(a, "Produce", "Apples", R.string.labelPaste);
        assertTrue(item(file, "Produce", "Cream").contains("isActive='true'"));

        contextMenu(a, "Dairy", "Cream", R.string.labelChangeCategory);
        // Chooses the target category by its text in the dialog.
        pick("Bakery");
        assertFalse(has(file, "Dairy", "Cream"));
        assertTrue(has(file, "Bakery", "Cream"));

        contextMenu(a, "Dairy", "Eggs", R.string.labelActive);
        // The " max" right after quantity='0.0' makes the regex match the quantity attribute that
        // comes before maxQuantity, not shopQuantity='0.0'.
        assertTrue(item(file, "Dairy", "Eggs").matches(".*quantity='0.0' max.*isActive='false'.*"));

        contextMenu(a, "Dairy", "Butter", R.string.labelDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(has(file, "Dairy", "Butter"));
    }

    @Test
    public void job12_checkAllLowStockAndExpiredItems() {
        ListActivity a = openList(1);
        File file = listFile(false, "Food");
        clickMenu(a, R.id.checkAll);
        // After check all, no false value is left anywhere in the file; the uncheck below is the
        // reverse.
        assertFalse(read(file).contains("isChecked='false'"));
        clickMenu(a, R.id.uncheckAll);
        assertFalse(read(file).contains("isChecked='true'"));

        // Entry 1 of the low-stock dialog; the rows are read from fresh adapter views, so no
        // layout is needed.
        lowStock(a, 1);
        assertTrue(row(a, "Pantry", "Sugar").isChecked());
        assertTrue(item(file, "Pantry", "Sugar").contains("isChecked='true'"));
        assertTrue(row(a, "Dairy", "Cheddar cheese").isChecked());
        assertFalse(row(a, "Pantry", "Rice").isChecked());

        clickMenu(a, R.id.expiredItems);
        // Food holds nothing expired or soon to expire, so the alert carries the no-items message.
        assertEquals(a.getString(R.string.labelNoItemsFound), shadowOf(latestAlert()).getMessage());
    }

    @Test
    public void job14_searchSortDragAndExpand() {
        ListActivity a = openList(1);
        // Search mode turns the quick box into a find box: each add-button press looks for the
        // next match.
        clickMenu(a, R.id.search);
        quickBox(a, "chee");
        assertTrue("Find next opens the match's category", lv(a).isGroupExpanded(0));
        quickBox(a, "chee");
        // A second search for chee finds no further match and shows the search label plus the
        // no-more message.
        assertEquals(a.getString(R.string.labelSearch) + "\n" + a.getString(R.string.messageNoMoreFound), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        quickBox(a, "milk");
        quickBox(a, "milk");
        // Two searches for milk must add exactly one toast: the first finds Milk at the very first
        // item, the second reports there are no more.
        assertEquals("a match at the first item is not found twice", toasts + 1, ShadowToast.shownToastCount());

        clickMenu(a, R.id.sortList);
        // inOrder compares first occurrences in the file, so categories and the items inside Dairy
        // are checked in one pass.
        assertTrue(inOrder("Bakery", "Dairy", "Butter", "Cheddar cheese", "Eggs", "Frozen", "Pantry", "Produce"));

        clickMenu(a, R.id.collapseAll);
        // Collapsing first makes flat positions 0 and 2 category rows, so the drag moves
        // categories.
        clickMenu(a, R.id.sortManually);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sortLinearLayout).getVisibility());
        // Drags Bakery from position 0 to 2: Bakery, Dairy, Frozen, Meat becomes Dairy, Frozen,
        // Bakery, Meat.
        drag(a, 0, 2);
        assertTrue(inOrder("Dairy", "Frozen", "Bakery", "Meat"));

        clickMenu(a, R.id.expandAll);
        // Group 5 checks a later category as well as the first.
        assertTrue(lv(a).isGroupExpanded(0) && lv(a).isGroupExpanded(5));
        clickMenu(a, R.id.collapseAll);
        assertFalse(lv(a).isGroupExpanded(0) || lv(a).isGroupExpanded(5));
    }

    @Test
    public void job14_hideCheckedActiveOnlyAndDateFromRow() {
        // One category A holding a checked item, an inactive item and a plain one, in that order
        // as children 0, 1 and 2.
        ListActivity a = open(item("Done", 1, 2, "isChecked='true'") + item("Off", 1, 2, "isActive='false'") + item("Keep", 1, 2, ""));
        clickMenu(a, R.id.hideCheckedItems);
        // The menu is rebuilt and the queue run so the checkable item shows its new state.
        a.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.hideCheckedItems).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewWarning).getVisibility());
        // child builds each row from the adapter, so its visibility is the adapter's binding for
        // that item.
        assertEquals(View.GONE, child(a, 0, 0).getVisibility());
        assertEquals(View.VISIBLE, child(a, 0, 1).getVisibility());
        clickMenu(a, R.id.showActiveItemsOnly);
        assertEquals(View.GONE, child(a, 0, 1).getVisibility());
        assertEquals(View.VISIBLE, child(a, 0, 2).getVisibility());

        // The expiration icon on Keep's row records Keep as the selected item and opens a date
        // picker.
        child(a, 0, 2).findViewById(R.id.expirationImageView).performClick();
        idle();
        assertEquals("Keep", ListActivityHelper.selectedItem.getName());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 0 is January.
        picker.updateDate(2030, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the date part is matched; the stored value carries more text after the space.
        assertTrue(item(listFile(false, "Food"), "A", "Keep").contains("expirationDate='Sat, Jan 05, 2030 "));
    }

    @Test
    public void job15_sendListAsText() {
        ListActivity a = openList(1);
        clickMenu(a, R.id.sendList);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Food", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text starts with the category in brackets, then each item indented four spaces.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Dairy]\n    Milk - 1/2 gallon\n    Eggs - 1/1 dozen\n"));
    }

    @Test
    public void job17_litePurchasePromptAndNoCloudItems() {
        ListActivity a = openList(1);
        Menu menu = shadowOf(a).getOptionsMenu();
        // None of the three cloud menu items exist in this build.
        assertNull(menu.findItem(R.id.uploadList));
        assertNull(menu.findItem(R.id.downloadList));
        assertNull(menu.findItem(R.id.login));
        clickMenu(a, R.id.massChangeMode);
        // The notice is HTML loaded into a WebView inside the alert, and the mass-change bar stays
        // hidden.
        assertTrue(html().contains("Available in the full version"));
        assertEquals(View.GONE, a.findViewById(R.id.massChangeLinearLayout).getVisibility());
        // Dismissed so the next html() reads the sync notice, not this one.
        latestAlert().dismiss();
        clickMenu(a, R.id.syncLists);
        assertTrue(html().contains("Available in the full version"));
    }

    @Test
    public void rules_listNameEmptySpecialOrDuplicateRefused() {
        ListActivity a = openList(1);
        Spinner spinner = a.findViewById(R.id.listSpinner);
        // A blank name, a name with a slash, and an existing name, each paired with the message it
        // must raise.
        String[][] cases = {{" ", a.getString(R.string.messageMissingListName)},
            {"a/b", a.getString(R.string.messageSpecialCharacterInListName)},
            {"Food", a.getString(R.string.messageDuplicateListName)}};
        for (String[] c : cases) {
            clickMenu(a, R.id.newList);
            typeAndOk(c[0]);
            // The input is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], shadowOf(latestAlert()).getMessage());
            // Food and Nonfood only: no refused name reaches the spinner.
            assertEquals(2, spinner.getCount());
        }
    }

    /** The host's own spinner selects at once, so an index past the last entry fails. */
    @Test
    public void rules_newListIsSelectedByAValidIndex() {
        // Cleared before the screen starts, so this test runs with immediate selection.
        System.clearProperty(REAL_SPINNER);
        ListActivity a = openList(1);
        clickMenu(a, R.id.newList);
        typeAndOk("Weekly");
        assertEquals("Weekly", ((Spinner) a.findViewById(R.id.listSpinner)).getSelectedItem());
    }

    @Test
    public void rules_duplicateCategoryAndItemRefused() {
        ListActivity a = openList(1);
        File file = listFile(false, "Food");
        quickBox(a, "dairy");
        // Case is ignored: dairy matches Dairy and no new category is written.
        assertFalse(read(file).contains("'dairy'"));
        lv(a).expandGroup(0);
        quickBox(a, "MILK");
        assertEquals(a.getString(R.string.messageDuplicateItem), shadowOf(latestAlert()).getMessage());
        // The refused text stays in the box rather than being cleared.
        assertEquals("MILK", ((EditText) a.findViewById(R.id.categoryEditText)).getText().toString());
        assertFalse(read(file).contains("'MILK'"));
        contextMenu(a, "Dairy", "Milk", R.string.labelCopy);
        contextMenu(a, "Dairy", null, R.string.labelPaste);
        assertEquals(a.getString(R.string.messageDuplicateItem), shadowOf(latestAlert()).getMessage());
        String dairy = category(file, "Dairy");
        // The first and last index of Milk coincide only if Dairy holds one Milk.
        assertEquals(dairy.indexOf("'Milk'"), dairy.lastIndexOf("'Milk'"));
    }

    @Test
    public void rules_lowStockThresholds() {
        // Quantity to max: Quarter 1 of 4 (0.25), Above 1.1 of 4 (0.275), NoMax 0 of 0, Empty 0 of
        // 2.
        ListActivity a = open(item("Quarter", 1, 4, "") + item("Above", 1.1, 4, "") + item("NoMax", 0, 0, "") + item("Empty", 0, 2, ""));
        // Entry 0 checks only the empty item; Quarter at 0.25 stays unchecked.
        lowStock(a, 0);
        assertTrue(row(a, "A", "Empty").isChecked());
        assertFalse(row(a, "A", "Quarter").isChecked());
        lowStock(a, 1);
        assertTrue(row(a, "A", "Quarter").isChecked());
        // Quarter's row shows (3), which is its max 4 less its quantity 1.
        assertEquals("(3)", ((TextView) child(a, 0, 0).findViewById(R.id.storeTextView)).getText().toString());
        assertFalse(row(a, "A", "Above").isChecked());
        // Entry 4 reaches Above, but NoMax with a max of 0 is never checked.
        lowStock(a, 4);
        assertTrue(row(a, "A", "Above").isChecked());
        assertFalse(row(a, "A", "NoMax").isChecked());
    }

    @Test
    public void rules_expiredVersusNotExpired() {
        // Dates relative to today; Used has quantity 0 and an old date.
        ListActivity a = open(item("Old", 1, 2, date(-1)) + item("Today", 1, 2, date(0)) + item("Soon", 1, 2, date(2))
                + item("Later", 1, 2, date(10)) + item("Used", 0, 2, date(-1)));
        clickMenu(a, R.id.expiredItems);
        // The HTML splits on the will-expire label: parts[0] holds expired items, parts[1] those
        // expiring soon.
        String[] parts = html().split(a.getString(R.string.labelItemsWillBeExpired));
        assertTrue(parts[0].contains("Old") && parts[0].contains("Today") && !parts[0].contains("Soon"));
        assertTrue(parts[1].contains("Soon") && !parts[1].contains("Later") && !parts[1].contains("Old"));
        // An item with no quantity left is reported in neither part.
        assertFalse(parts[0].contains("Used") || parts[1].contains("Used"));
    }

    /** Starts the app, makes Food one category A of these items, and opens it. */
    private static ListActivity open(String items) {
        AppTestSupport.startMain();
        try {
            String xml = "<inventoryList><category name='A'>" + items + "</category></inventoryList>";
            // Overwrites the Food file that startMain left, before the screen reads it.
            Files.write(listFile(false, "Food").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Wraps the checked I/O error so the test fails instead of needing a throws clause.
            throw new AssertionError(e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("listType", 1);
        return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
    }

    private static String item(String name, double quantity, double max, String more) {
        // Adds isChecked='false' only when the extra text has no isChecked, so the tag never holds
        // it twice.
        String checked = more.contains("isChecked") ? "" : " isChecked='false'";
        // item("Keep", 1, 2, "") gives quantity='1.0' maxQuantity='2.0', since doubles print with
        // a decimal point.
        return "<item name='" + name + "' quantity='" + quantity + "' maxQuantity='" + max + "' shopQuantity='0.0' " + more + checked + "></item>";
    }

    private static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // US locale keeps day and month names in English whatever the host locale, e.g. date(0) is
        // today in the form the stored dates use.
        return "expirationDate='" + new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).format(c.getTime()) + "'";
    }

    private static ExpandableListView lv(ListActivity a) {
        return a.findViewById(R.id.myList);
    }

    /** A layout pass of the screen, then of the list tall enough to hold every row. */
    private static void layout(ListActivity a) {
        // The decor view gets a screen-sized pass, then the list a 5000 px pass so every row has
        // an attached child view.
        layout(a.getWindow().getDecorView(), 800);
        layout(lv(a), 5000);
    }

    private static void layout(View view, int height) {
        // Runs queued work first, and again after layout for anything the pass posts, such as a
        // spinner selection.
        idle();
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
        idle();
    }

    private static int indexOf(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares each entry's text; returns the first matching position.
            if (name.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static String group(ListActivity a, int g) {
        // Adapter groups are Category objects; their name is what the tests match on.
        return ((Category) lv(a).getExpandableListAdapter().getGroup(g)).getName();
    }

    private static EditText dialogText() {
        return latestAlert().findViewById(R.id.simpleEditText);
    }

    private static void typeAndOk(String text) {
        dialogText().setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void quickBox(ListActivity a, String text) {
        idle();
        ((EditText) a.findViewById(R.id.categoryEditText)).setText(text);
        a.findViewById(R.id.addButton).performClick();
        idle();
    }

    private static void lowStock(ListActivity a, int threshold) {
        clickMenu(a, R.id.checkLowStockItems);
        // threshold is the position of the entry clicked in the low-stock list dialog.
        shadowOf(latestAlert()).clickOnItem(threshold);
        idle();
    }

    private static String html() {
        // The alert's view is a WebView; this returns the last HTML it was given.
        return shadowOf((WebView) shadowOf(latestAlert()).getView()).getLastLoadDataWithBaseURL().data;
    }

    /** Clicks the entry with this text in the list or context menu dialog on top. */
    private static void pick(String text) {
        ShadowAlertDialog dialog = shadowOf(latestAlert());
        for (int i = 0; i < dialog.getAdapter().getCount(); i++) {
            Object entry = dialog.getAdapter().getItem(i);
            // Context menu dialogs hold MenuItem entries and list dialogs hold plain objects, so
            // the title or the text is compared.
            if (text.equals(entry instanceof MenuItem ? ((MenuItem) entry).getTitle().toString() : entry.toString())) {
                dialog.clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no entry matched.
        fail("no entry " + text);
    }

    /** Packed position of a category row, or of an item row when item is not null. */
    private static long packed(ListActivity a, String category, String item) {
        int g = 0;
        // Scans groups from 0 until the name matches; the category must exist.
        while (!category.equals(group(a, g))) {
            g++;
        }
        int c = 0;
        // With item null the loop never runs and the category row is used.
        while (item != null && !item.equals(((Item) lv(a).getExpandableListAdapter().getChild(g, c)).getName())) {
            c++;
        }
        return item == null ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, c);
    }

    /** Long-presses the row and picks the context menu entry. */
    private static void contextMenu(ListActivity a, String category, String item, int entry) {
        long packed = packed(a, category, item);
        ExpandableListView lv = lv(a);
        // Expanding puts the child rows into the flat list, and the layout gives them attached
        // views.
        lv.expandGroup(ExpandableListView.getPackedPositionGroup(packed));
        layout(a);
        // getChildAt counts from the first visible row, so the flat position is offset by it.
        lv.showContextMenuForChild(lv.getChildAt(lv.getFlatListPosition(packed) - lv.getFirstVisiblePosition()));
        idle();
        pick(a.getString(entry));
    }

    private static View child(ListActivity a, int g, int c) {
        // A fresh view bound by the adapter, not the one shown on screen.
        return lv(a).getExpandableListAdapter().getChildView(g, c, false, null, lv(a));
    }

    private static CheckedTextView row(ListActivity a, String category, String item) {
        long p = packed(a, category, item);
        return child(a, ExpandableListView.getPackedPositionGroup(p), ExpandableListView.getPackedPositionChild(p))
                .findViewById(R.id.itemCheckedTextView);
    }

    /** Touches the handle of the row at flat position from and releases it over the row at to. */
    private static void drag(ListActivity a, int from, int to) {
        layout(a);
        ExpandableListView lv = lv(a);
        View row = lv.getChildAt(from);
        View handle = row.findViewById(R.id.draggerImageView);
        // Touches the handle's horizontal middle at the row's vertical middle, then releases 5 px
        // below the target row's top.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float toY = lv.getChildAt(to).getTop() + 5;
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** Whether these categories and items come in this order in the Food file. */
    private static boolean inOrder(String... names) {
        String xml = read(listFile(false, "Food"));
        for (int i = 1; i < names.length; i++) {
            // Fails as soon as one name does not come strictly after the one before it.
            if (xml.indexOf("name='" + names[i - 1] + "'") >= xml.indexOf("name='" + names[i] + "'")) {
                return false;
            }
        }
        return true;
    }

    private static boolean has(File file, String category, String item) {
        // Looks for the item tag only within that category's slice.
        return category(file, category).contains("<item name='" + item + "'");
    }

    private static String category(File file, String name) {
        String xml = read(file);
        // The trailing > matches only a category tag; the slice then runs to the first closing tag
        // after it, leaving later categories out.
        int start = xml.indexOf("name='" + name + "'>");
        assertTrue("no category " + name, start >= 0);
        return xml.substring(start, xml.indexOf("</category>", start));
    }

    private static String item(File file, String category, String name) {
        String block = category(file, category);
        int start = block.indexOf("<item name='" + name + "'");
        assertTrue("no item " + name, start >= 0);
        // Ends at the first >, so only the opening tag with its attributes is returned.
        return block.substring(start, block.indexOf('>', start));
    }
}
