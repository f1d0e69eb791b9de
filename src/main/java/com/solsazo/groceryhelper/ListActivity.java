/*
 * Shows one shopping or inventory checklist as an expandable list of categories and their items.
 * The user can switch, create, rename, delete, sort, search, mass-edit, copy between and sync
 * these lists. Every path works on the single Checklist held in the field list: the spinner,
 * context menu, dialogs and drag-and-drop change it in place, dataHelper.loadList refills it under
 * list.getName(), and saveList writes it back while the save listener refreshes
 * categoryItemAdapter. Dialogs go through showDialog, so onCreateDialog builds each one once and
 * onPrepareDialog resets it before every showing. Child screens are started for a result and
 * reconciled in onActivityResult; uploads and downloads pair a run callback that calls
 * contentResolverHelper with a finished callback that updates the views.
 */
package com.solsazo.groceryhelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.FileUtility;
import com.solsazo.common.ItemCompareIgnoreCase;
import com.solsazo.common.LongWaitingThread;
import com.solsazo.common.MovableExpandableListView;
import com.solsazo.common.MovableExpandableListView.DropListener;
import com.solsazo.common.NotificationUtility;
import com.solsazo.common.OnFinishedListener;
import com.solsazo.common.OnListSavedListener;
import com.solsazo.common.OnRunListener;
import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ListActivity extends AppCompatActivity {
    /**
     * Context-menu item ids, starting at Menu.FIRST (1) and ending with ACTIVE at 9. Both
     * onCreateContextMenu and onContextItemSelected switch on them, so each must stay distinct.
     */
    private static final int EDIT = Menu.FIRST;
    private static final int DELETE = Menu.FIRST + 1;
    private static final int CHECKALL = Menu.FIRST + 2;
    private static final int UNCHECKALL = Menu.FIRST + 3;
    private static final int CHANGECATEGORY = Menu.FIRST + 4;
    private static final int NEWITEM = Menu.FIRST + 5;
    private static final int COPY = Menu.FIRST + 6;
    private static final int PASTE = Menu.FIRST + 7;
    private static final int ACTIVE = Menu.FIRST + 8;

    /**
     * These numbers serve two purposes. CATEGORY_DETAIL, CATEGORY_DETAIL_NEW, MASS_CHANGE,
     * CHECK_IN_INVENTORY_MODE, CHECK_IN_SHOPPING_MODE and INVENTORY_LEVEL are showDialog ids,
     * handled in the same switch as the R.id menu ids. ITEM_DETAIL, SETTINGS, ATTRIBUTE_LIST and
     * ATTRIBUTE_ITEM_LIST are startActivityForResult request codes. ITEM_DETAIL_NEW is only a flag
     * passed to showItemDetail; its result still comes back under ITEM_DETAIL.
     */
    private static final int CATEGORY_DETAIL = 20;
    private static final int ITEM_DETAIL = 21;
    private static final int CATEGORY_DETAIL_NEW = 22;
    public static final int ITEM_DETAIL_NEW = 23;
    public static final int CHECK_IN_INVENTORY_MODE = 27;
    public static final int CHECK_IN_SHOPPING_MODE = 28;
    private static final int MASS_CHANGE = 26;
    private static final int ATTRIBUTE_LIST = 24;
    private static final int ATTRIBUTE_ITEM_LIST = 25;
    private static final int SETTINGS = 30;
    public static final int INVENTORY_LEVEL = 29;
    private ApplicationUtility applicationUtility;
    private GroceryHelperApplication groceryHelperApplication;

    private DataHelper dataHelper;
    private FileUtility fileUtility;
    private ContentProviderClient contentProviderClient;
    private ContentResolverHelper contentResolverHelper;

    private Spinner listSpinner;
    private Button addButton;
    private Button massChangeButton;
    private Button deleteButton;
    private Button addItemsButton;
    private EditText newEditText;
    private MovableExpandableListView listView;
    private LinearLayout massChangeLinearLayout;
    private LinearLayout quickEditLinearLayout;
    private LinearLayout quickAccessLinearLayout;
    private LinearLayout sortLinearLayout;
    private ImageButton closeButton;
    private ImageButton closeSortButton;
    private ImageButton exitButton;
    private TextView warningTextView;
    /**
     * The one checklist being shown, passed to the helper and the adapter in onCreate. After
     * onCreate assigns it, loads and saves fill and write this same object by name instead of
     * replacing it, so the code that received it keeps referring to the list on screen.
     */
    private Checklist list;
    private CategoryItemAdapter categoryItemAdapter;
    private String currentPath;
    /**
     * Holds a reference to the item chosen with Copy, not a snapshot. pasteItem reads its name,
     * quantity and location only when Paste is chosen, so edits made to that item in between are
     * carried over.
     */
    private Item clipboard = null;
    /**
     * Search cursor paired with findChild: the group and child index of the last match. The
     * starting state (0, -1) means no match yet, and searchItem returns to it when it finds
     * nothing further.
     */
    private int findGroup = 0;

    /**
     * Current selection, set by the context menu, by expanding a group (category only), by tapping
     * a child (item only) and from the restored extras. The ITEM_DETAIL result edits selectedItem
     * or adds to selectedCategory, so both must still point into list when the detail screen
     * returns.
     */
    public Item selectedItem;
    public int selectedItemPosition;
    public Category selectedCategory;
    public int selectedCategoryPosition;

    private ImageButton imageButtonExpand;
    private ImageButton imageButtonCollapse;
    private ImageButton imageButtonUpdateOtherList;
    private ImageButton imageButtonMassChange;
    private ImageButton imageButtonSearch;
    private ImageButton imageButtonOpenOtherList;

    public static boolean showLocationIcon = true;
    public boolean isShoppingList = false;
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;
    /**
     * Static, so one value is shared across instances of this activity; onCreate resets it. While
     * it is true, check and uncheck commands set each item's selected flag instead of its checked
     * flag, and hasCheckedItems tests selected.
     */
    public static boolean inMassChangeMode;
    private MovableExpandableListView.DropListener dropListener;
    public ListActivityHelper listActivityHelper;
    /**
     * Name captured when the rename dialog is created or prepared. The OK handler renames from
     * this value, because renameList itself changes list.getName().
     */
    private String previousListName;
    private int findChild = -1;

    /**
     * Cleared before starting the settings, item detail and attribute screens, and set again in
     * onActivityResult. This keeps onStop from auto-uploading while one of those screens is on
     * top.
     */
    private boolean needSync = true;
    /**
     * Written in the run callbacks and read in the matching finished callbacks of uploadList and
     * downloadList; downloadList resets it to false before starting, so an earlier result is not
     * read.
     */
    private boolean isSuccess = false;
    private String displayMessage = "";
    /**
     * Server list entries fetched by downloadList(); the picker's chosen index indexes this list,
     * so it must not change between showing the picker and the tap.
     */
    private ArrayList<ListContent> lists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        
        // The theme is set after super.onCreate on HoneyComb and above and before it on older
        // versions. In both branches it is set before setContentView, so the layout is inflated
        // with the theme applied.
        if(ApplicationUtility.isAndroidHoneyCombAndAbove()) {
            super.onCreate(savedInstanceState);
            applicationUtility.setActivityTheme(this);
        }
        else {
            applicationUtility.setActivityTheme(this);
            super.onCreate(savedInstanceState);
        }

        setContentView(R.layout.list);
        applicationUtility.setBackground(this);
        groceryHelperApplication = (GroceryHelperApplication) GroceryHelperApplication.getInstance();
        // Because the flag is static, a value left over from an earlier instance would otherwise
        // carry into this one.
        inMassChangeMode = false;

        // Saved state takes priority over the intent. onSaveInstanceState writes the same keys
        // (listType, selectedCategoryPosition, selectedItemPosition, selectedItem), so a recreated
        // activity reads them the same way as a fresh launch.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            // With no saved state and no intent, setup stops here after the layout is shown.
            if (getIntent() == null) return;
            extras = getIntent().getExtras();
        }
        listSpinner = (Spinner) findViewById(R.id.listSpinner);
        fileUtility = new FileUtility(this);
        dataHelper = new DataHelper(this);
        contentResolverHelper = new ContentResolverHelper(this, GroceryHelperApplication.CONTENT_URI, GroceryHelperApplication.PROVIDER_NAME);

        // Only SHOPPING_LIST opens a shopping list; any other value, including a missing extra (0),
        // opens the inventory view.
        isShoppingList = extras.getInt("listType") == MainMenuActivity.SHOPPING_LIST;

        groceryHelperApplication.setDisplayTitleAndIcon(this, applicationUtility.getText(isShoppingList
                ? R.string.labelShoppingList
                : R.string.labelInventoryList), "", R.mipmap.grocery_helper, true);
        // currentPath is the folder for this list type; the spinner entries, file deletion,
        // renaming and the content read for syncing all use it.
        currentPath = isShoppingList ? DataHelper.FULLPATH_SHOPPING
                : DataHelper.FULLPATH_INVENTORY;
        spinnerArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        // The local lists shadows the field of the same name; it holds only the file names in
        // currentPath.
        ArrayList<String> lists = DataHelper.getFiles(currentPath);
        if (lists != null && lists.size() > 0) {
            for (String list : lists) {
                spinnerArrayAdapter.add(list);
            }
        }

        // Ensures the spinner has at least one entry, so getSelectedItem() below always has
        // something to return, even when the folder is empty.
        if (spinnerArrayAdapter.getCount() <= 0) {
            String defaultList = isShoppingList ? "my_shoppinglist"
                    : getString(R.string.foodInventoryListName);
            spinnerArrayAdapter.add(defaultList);
        }
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listSpinner.setAdapter(spinnerArrayAdapter);

        // The last-used list name comes from preferences, defaulting to the same name used for an
        // empty folder.
        String defaultName = applicationUtility.getPreferences().getString(
                isShoppingList ? PreferencesActivity.SELECTED_SHOPPING_LIST_NAME
                        : PreferencesActivity.SELECTED_INVENTORY_LIST_NAME,
                isShoppingList ? "my_shoppinglist"
                        : getString(R.string.foodInventoryListName));
        // findFileName matches without regard to case; on a hit, defaultName takes the spinner's
        // own spelling. For example, a stored "My_ShoppingList" becomes "my_shoppinglist" if that
        // is the file name. With no match, the first entry is used.
        int pos = findFileName(defaultName);
        if (pos >= 0) {
            listSpinner.setSelection(pos);
            defaultName = listSpinner.getSelectedItem().toString();
        } else {
            listSpinner.setSelection(0);
            defaultName = listSpinner.getSelectedItem().toString();
        }
        if (list == null) {
            list = new Checklist(defaultName);
        }
        // Loaded before the adapter is built, so the first draw shows the list's contents. The
        // spinner listener registered below may also fire for the initial selection once laid out,
        // which loads the same list again.
        dataHelper.loadList(list.getName(), list, isShoppingList);
        listActivityHelper = new ListActivityHelper(this, applicationUtility, dataHelper, list);

        // A save notification from dataHelper redraws the list. Many edit paths below call only
        // saveList() and rely on this callback to refresh the rows.
        dataHelper.setOnListSavedListener(new OnListSavedListener() {
            public void onListSaved() {
                categoryItemAdapter.notifyDataSetChanged();
            }
        });

        listView = (MovableExpandableListView) findViewById(R.id.myList);
        categoryItemAdapter = new CategoryItemAdapter(this, list, dataHelper, isShoppingList);
        listView.setAdapter(categoryItemAdapter);
        // Long-pressing a group or child row now goes through onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(listView);

        warningTextView = (TextView) findViewById(R.id.textViewWarning);
        // No menu item exists yet at this point, so only the warning text is updated;
        // onPrepareOptionsMenu handles the menu item later.
        listActivityHelper.updateHideCheckedItems(null, warningTextView);

        massChangeLinearLayout = (LinearLayout) findViewById(R.id.massChangeLinearLayout);
        quickEditLinearLayout = (LinearLayout) findViewById(R.id.quickEditLinearLayout);
        exitButton = (ImageButton) findViewById(R.id.exitButton);
        // Leaving mass change mode restores the quick-access bar and the preference-controlled
        // edit box. Items keep their selected flags; enterMassChangeMode clears them the next time
        // it starts.
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                massChangeLinearLayout.setVisibility(View.GONE);
                quickAccessLinearLayout.setVisibility(View.VISIBLE);
                updateQuickEditBox();
                inMassChangeMode = false;
            }
        });
        massChangeButton = (Button) findViewById(R.id.massChangeButton);
        // In mass change mode hasCheckedItems looks for selected items and shows an alert when
        // there are none. The dialog is built once and reset by onPrepareDialog on each showing.
        massChangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(hasCheckedItems(R.string.labelMassChange)) {
                    showDialog(MASS_CHANGE);
                }
            }
        });

        deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(hasCheckedItems(R.string.labelMassChange)) {
                    applicationUtility.showAlertDialog(R.string.labelMassChange, R.string.messageDeleteAllSelectedItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Items are scanned from the end so a removal never shifts an item
                            // that has not yet been visited. With [A*, B*, C] and A and B
                            // selected, i=2 keeps C, i=1 removes B and i=0 removes A. Categories
                            // stay even when emptied.
                            for (Category cat : list.getCategories()) {
                                if (cat.getItems() != null) {
                                    for (int i = cat.getItems().size() - 1; i >= 0; i--) {
                                        if (cat.getItems().get(i).isSelected()) {
                                            cat.getItems().remove(i);
                                        }
                                    }
                                }
                            }
                            saveList();
                        }
                    });
                }

            }
        });

        addItemsButton = (Button) findViewById(R.id.addItemsButton);
        // Copies the selected items into another list of the same type; see
        // addItemsToExistingList.
        addItemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(hasCheckedItems(R.string.labelMassChange)) {
                    addItemsToExistingList();
                }

            }
        });

        newEditText = (EditText) findViewById(R.id.categoryEditText);
        addButton = (Button) findViewById(R.id.addButton);
        // The button's current label chooses the action; see buttonClicked.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonClicked();
            }
        });
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        // Leaves search mode. The label goes back to Add Category and the close button is hidden;
        // hiding it also re-enables the label changes made by the spinner and group listeners. The
        // search cursor is not reset.
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                addButton.setText(applicationUtility.getText(R.string.labelAddCategory));
                closeButton.setVisibility(View.GONE);
                updateQuickEditBox();
            }
        });
        // Enter on key-down runs the same action as the button. Returning false lets the key event
        // continue to the default handling.
        newEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            buttonClicked();
                            break;
                    }
                }
                return false;
            }
        });
        // Switching lists renames the shared list object and reloads it in place; loadList also
        // stores the name as the last-used list for this type.
        listSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (list == null) list = new Checklist();
                list.setName(spinnerArrayAdapter.getItem(position).toString());
                loadList();
                // A visible close button means the search panel is open, so the Find Next label is
                // left alone.
                if (closeButton.getVisibility() != View.VISIBLE) addButton.setText(applicationUtility.getText(R.string.labelAddCategory));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Expanding a group makes it the target for Add Item, so a new item goes to the most
        // recently expanded category even if other groups are open.
        listView.setOnGroupExpandListener(new OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                selectedCategory = list.getCategories().get(groupPosition);
                if (closeButton.getVisibility() != View.VISIBLE) addButton.setText(applicationUtility.getText(R.string.labelAddItem));
            }
        });
        // Collapsing resets the label only. selectedCategory keeps the collapsed group, but with
        // the label back to Add Category, addNewItem is not reached from the button.
        listView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                if (closeButton.getVisibility() != View.VISIBLE) addButton.setText(applicationUtility.getText(R.string.labelAddCategory));
            }
        });

        // Tapping a different item first saves and closes any open edit panel. Returning false
        // leaves the click to the list's default handling.
        listView.setOnChildClickListener(new OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                Item item = list.getCategories().get(groupPosition).getItems().get(childPosition);
                if (item != selectedItem) {
                    saveAndHideExpandablePanel();
                    selectedItem = item;
                }
                return false;
            }
        });

        sortLinearLayout = (LinearLayout) findViewById(R.id.sortLinearLayout);
        closeSortButton = (ImageButton) findViewById(R.id.closeSortModeButton);
        // Turning manual sort off from the panel also refreshes the options menu on HoneyComb and
        // above, so the Sort Manually check mark is read again in onPrepareOptionsMenu.
        closeSortButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                turnOffManualSort();
                if(ApplicationUtility.isAndroidHoneyCombAndAbove()) {
                    invalidateOptionsMenu();
                }
            }
        });

        // Installed on the list only while manual sort is on. from and to arrive as flat row
        // positions and are converted to packed group and child positions here.
        dropListener = new DropListener() {
            @Override
            public void drop(int from, int to) {
                // For a group row, getPackedPositionChild gives -1. The item moves below clamp
                // that to 0, so dropping an item on a category header puts it at the top of that
                // category.
                long fromPos = listView.getExpandableListPosition(from);
                long toPos = listView.getExpandableListPosition(to);
                int fromType = ExpandableListView.getPackedPositionType(fromPos);
                int toType = ExpandableListView.getPackedPositionType(toPos);
                int fromGroupPos = ExpandableListView.getPackedPositionGroup(fromPos);
                int toGroupPos = ExpandableListView.getPackedPositionGroup(toPos);
                int fromChildPos = ExpandableListView.getPackedPositionChild(fromPos);
                int toChildPos = ExpandableListView.getPackedPositionChild(toPos);
                Category toCat = list.getCategories().get(toGroupPos);
                // The target category may have no item list yet; creating one lets the cross-group
                // move insert into it.
                if (toCat.getItems() == null) toCat.setItems(new ArrayList<Item>());

                // Categories move only when dropped on another category row; dropping a category
                // on an item row does nothing.
                if (fromType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    if (toType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        dragDropCategory(list.getCategories(), fromGroupPos, toGroupPos);
                    }
                } else {
                    // Within one group the item is reordered; dropped on another group's header or
                    // item, it is moved into that group.
                    if (fromGroupPos == toGroupPos) dragDropItem(list.getCategories().get(fromGroupPos).getItems(), fromChildPos, toChildPos);
                    else if (toType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        dragDropItem(fromGroupPos, toGroupPos, fromChildPos, toChildPos);
                    } else {
                        dragDropItem(fromGroupPos, toGroupPos, fromChildPos, toChildPos);
                    }
                }
            }

            // Rotates the range between from and to by one place and puts the moved element at to.
            // For [A,B,C,D] with from 0 and to 2, the loop gives B, C in slots 0 and 1 and A lands
            // in slot 2: [B,C,A,D]. With from 3 and to 1 the result is [A,D,B,C]. A target past
            // the end is clamped to the last index.
            private void dragDropCategory(ArrayList<Category> lst, int from, int to) {
                if (to >= lst.size()) to = lst.size() - 1;
                Category obj = lst.get(from);
                if (from < to) for (; from <= to - 1; from++) lst.set(from, lst.get(from + 1));
                else if (from > to) for (; from >= to + 1; from--) lst.set(from, lst.get(from - 1));
                lst.set(to, obj);
                saveList();
            }

            // Same rotation as dragDropCategory, with one more clamp: a header drop arrives as -1
            // and becomes 0.
            private void dragDropItem(ArrayList<Item> lst, int from, int to) {
                if (to >= lst.size()) to = lst.size() - 1;
                if (to < 0) to = 0;
                Item obj = lst.get(from);
                if (from < to) for (; from <= to - 1; from++) lst.set(from, lst.get(from + 1));
                else if (from > to) for (; from >= to + 1; from--) lst.set(from, lst.get(from - 1));
                lst.set(to, obj);
                saveList();
            }

            // Moves an item between two categories. It is inserted into the target at to (before
            // the item now at that index, or first for a header drop), then removed from the
            // source at from. The two lists are different, so neither index disturbs the other.
            // The item's category name is updated to match its new group.
            private void dragDropItem(int fromGroup, int toGroup, int from, int to) {
                if (to < 0) to = 0;
                Item item = list.getCategories().get(fromGroup).getItems().get(from);
                item.setCategory(list.getCategories().get(toGroup).getName());
                list.getCategories().get(toGroup).getItems().add(to, item);
                list.getCategories().get(fromGroup).getItems().remove(from);
                saveList();
            }
        };

        // The quick-edit box starts hidden or shown according to the SHOW_EDITBOX preference,
        // which defaults to shown.
        updateQuickEditBox();

        imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
        imageButtonCollapse = (ImageButton) findViewById(R.id.imageButtonCollapse);
        imageButtonUpdateOtherList = (ImageButton) findViewById(R.id.imageButtonUpdateOtherList);
        imageButtonMassChange = (ImageButton) findViewById(R.id.imageButtonMassChange);
        imageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        imageButtonOpenOtherList = (ImageButton) findViewById(R.id.imageButtonOpenOtherList);
        quickAccessLinearLayout = (LinearLayout) findViewById(R.id.quickAccessLinearLayout);

        // Quick-access icons are tinted with the theme accent on HoneyComb and above only.
        if(ApplicationUtility.isAndroidHoneyCombAndAbove()) {
            int themeColor = applicationUtility.getThemeAccentColor();
            imageButtonExpand.setColorFilter(themeColor);
            imageButtonCollapse.setColorFilter(themeColor);
            imageButtonUpdateOtherList.setColorFilter(themeColor);
            imageButtonMassChange.setColorFilter(themeColor);
            imageButtonSearch.setColorFilter(themeColor);
            imageButtonOpenOtherList.setColorFilter(themeColor);
        }

        imageButtonExpand.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) { expandAll(); }
        });

        imageButtonCollapse.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                collapseAll();
            }
        });

        imageButtonSearch.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                showSearchPanel();
            }
        });

        // Where isLiteVersion() is true, the purchase prompt page is shown instead of entering
        // mass change mode; the menu command does the same.
        imageButtonMassChange.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                if(applicationUtility.isLiteVersion()) {
                    applicationUtility.showHTMLView(R.raw.purchaseprompt);
                } else {
                    enterMassChangeMode();
                }
            }
        });

        // The icon shows the opposite list type, since the button updates that other list from the
        // checked items.
        if (isShoppingList){imageButtonUpdateOtherList.setImageResource(R.drawable.inventory_update);
        }else{imageButtonUpdateOtherList.setImageResource(R.drawable.shopping_update);}

        imageButtonUpdateOtherList.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                updateShoppingInventoryList();
            }
        });

        if (isShoppingList){imageButtonOpenOtherList.setImageResource(R.drawable.inventory);}
        else {imageButtonOpenOtherList.setImageResource(R.drawable.shopping_green);}
        imageButtonOpenOtherList.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // Opens the other list type in a fresh activity and closes this one; onPause saves
                // this list as it goes.
                Intent intent = new Intent(ListActivity.this, ListActivity.class);

                if (isShoppingList) {intent.putExtra("listType", MainMenuActivity.INVENTORY_LIST);}
                else{intent.putExtra("listType", MainMenuActivity.SHOPPING_LIST);}
                startActivity(intent);
                finish();
            }
        });

        // getInt gives 0 for a missing key, so a fresh launch selects the first category and its
        // first item when they exist. Positions out of range leave the selection null.
        selectedCategoryPosition = extras.getInt("selectedCategoryPosition");
        selectedItemPosition = extras.getInt("selectedItemPosition");
        if (list.getCategories() != null && list.getCategories().size() > 0) {
            if(selectedCategoryPosition < 0 || selectedCategoryPosition >= list.getCategories().size()) {

            }
            else {
                selectedCategory = list.getCategories().get(selectedCategoryPosition);
            }
        }

        if (selectedCategory != null && selectedCategory.getItems() != null && selectedCategory.getItems().size() > 0) {
            if(selectedItemPosition < 0 || selectedItemPosition >= selectedCategory.getItems().size()) {

            }
            else {
                selectedItem = selectedCategory.getItems().get(selectedItemPosition);
            }
        }
        // ListActivityHelper.selectedItem is static and is restored from the same extras bundle;
        // it can be null.
        ListActivityHelper.selectedItem = extras.getParcelable("selectedItem");
        applicationUtility.getOverflowMenu();
        applicationUtility.loadAds(this);
        applicationUtility.hideSoftKeyboard(this);
        // A null client marks the provider as unavailable: sync menus then show the prompt, onStop
        // skips auto-upload, and deleting or renaming a list skips the cached cloud row. It is
        // released in onDestroy.
        contentProviderClient = getContentResolver().acquireContentProviderClient(GroceryHelperApplication.PROVIDER_NAME);
        // Manual sort mode is a persisted preference, so the drag handler is attached again on
        // every start.
        if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.MANUAL_SORT_MODE, false))
            turnOnManualSort();

        // Shopping lists open either grouped by store or fully expanded.
        if(isShoppingList) {
            // Grouping by store opens AttributeItemList for a result; when it returns,
            // onActivityResult reloads the list.
            if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.GROUP_BY_STORES, false))
                groupByAttribute(Attribute.ATTRIBUTE_STORE);
            else
                expandAll();
        }

        // Focusable views inside rows, such as an item's edit panel, can take focus before the
        // list itself does.
        listView.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
        listView.setOnScrollListener(new OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A scroll state change closes and saves the open panel, except when the adapter's
                // last row is visible, so a panel near the end of the list stays open.
                if (listView.getLastVisiblePosition() != view.getAdapter().getCount() - 1) {
                    saveAndHideExpandablePanel();
                }
            }
        });

        // The listener is stored on the application object, so the most recently created instance
        // of this activity reloads when an attribute is renamed elsewhere.
        groceryHelperApplication.onAttributeRenamedListener = new OnAttributeRenamedListener() {
            public void onAttributeRenamed(int type, String oldAttributeName, String newAttributeName) {
                loadList();
            }
        };

        applicationUtility.handleEdgeToEdgeDisplay(this, R.id.backgroundLayout);
    }

    /**
     * Shows the sort panel, persists the mode and attaches dropListener, which enables dragging in
     * MovableExpandableListView. The adapter is notified so rows are redrawn for the new mode.
     */
    private void turnOnManualSort() {
        sortLinearLayout.setVisibility(View.VISIBLE);
        applicationUtility.savePreferences(PreferencesActivity.MANUAL_SORT_MODE, true);
        listView.setDropListener(dropListener);
        categoryItemAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the spinner index of the name, compared without regard to case, or -1; cnt always
     * equals i here.
     */
    private int findFileName(String name) {
        int cnt = 0;
        if (spinnerArrayAdapter.getCount() > 0) {
            for (int i = 0; i < spinnerArrayAdapter.getCount(); i++) {
                Object obj = spinnerArrayAdapter.getItem(i);
                String val = obj.toString();
                if (name.equalsIgnoreCase(val)) return cnt;
                cnt++;
            }
        }
        return -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the client acquired in onCreate; it is null when no provider was found.
        if (contentProviderClient != null) contentProviderClient.release();

    }

    @Override
    protected void onPause() {
        // Every time the activity leaves the foreground, including before a child screen opens or
        // before finish, the list is written to its file.
        saveList();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Auto-upload runs only when no child screen of this activity is open, a user id is saved,
        // a provider client exists and AUTO_SYNC is on. It runs silently: no progress dialog, with
        // a notification instead.
        if (needSync && groceryHelperApplication.getSavedUserId() != null && !groceryHelperApplication.getSavedUserId().isEmpty() && contentProviderClient != null) {
            if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.AUTO_SYNC, false)) {
                uploadList(false);
            }
        }
        super.onStop();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // The hardware search key opens the same panel as the search button and menu item.
                showSearchPanel();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void updateQuickEditBox() {
        // The edit box is shown unless SHOW_EDITBOX has been turned off.
        if(applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_EDITBOX, true)) {
            quickEditLinearLayout.setVisibility(View.VISIBLE);
        }
        else {
            quickEditLinearLayout.setVisibility(View.GONE);
        }
    }

    private void buttonClicked() {
        // Dispatches on the button label. The spinner and group listeners, the close button and
        // showSearchPanel set that label; a label matching none of the three strings does nothing.
        String command = addButton.getText().toString();
        if (command.equals(applicationUtility.getText(R.string.labelAddCategory))) addNewCategory();
        else if (command.equals(applicationUtility.getText(R.string.labelAddItem))) addNewItem();
        else if (command.equals(applicationUtility.getText(R.string.labelFindNext))) searchItem();
    }

    private void addNewCategory() {
        // Blank text and names that match an existing category without regard to case are ignored
        // silently. The text is cleared only when a category is added.
        if (newEditText.getText().toString().equals("")) return;
        for (Category cat : list.getCategories()) {
            if (cat.getName().equalsIgnoreCase(newEditText.getText().toString())) return;
        }
        Category category = new Category(newEditText.getText().toString());
        list.getCategories().add(category);
        newEditText.setText("");
        saveList();
    }

    private void addNewItem() {
        // The item list is created before hasDuplicateItem iterates it. A duplicate shows an alert
        // and keeps the typed text. With no selected category, the text is cleared and the
        // unchanged list is saved.
        if (newEditText.getText().toString().equals("")) return;
        if (selectedCategory != null) {
            Item item = new Item(newEditText.getText().toString());
            if (selectedCategory.getItems() == null) selectedCategory.setItems(new ArrayList<Item>());
            if (hasDuplicateItem(selectedCategory, newEditText.getText().toString())) return;
            item.setCategory(selectedCategory.getName());
            selectedCategory.getItems().add(item);
        }
        newEditText.setText("");
        saveList();
    }

    private boolean hasDuplicateItem(Category cat, String itemName) {
        // Compares names without regard to case and shows the duplicate alert itself before
        // returning true; callers must make sure cat.getItems() is not null.
        for (Item item : cat.getItems()) {
            if (item.getName().equalsIgnoreCase(itemName)) {
                applicationUtility.showAlertDialog(R.string.messageDuplicateItem);
                return true;
            }
        }

        return false;
    }

    /**
     * Searches onward from the last match (findGroup, findChild; findChild -1 when there is none).
     * When none is found, they reset to 0 and -1, so the next search starts again from the top.
     */
    private void searchItem() {
        applicationUtility.hideSoftKeyboardForced(this);
        // 0 means no match. A packed child position has its type bit set, so even group 0 child 0
        // is non-zero and cannot be confused with it.
        long pos = 0;
        int childCnt = 0;
        for (int i = 0; i < list.getCategories().size(); i++) {
            // Groups before the last match's group are skipped entirely, so the search moves
            // forward from the previous match.
            if (i >= findGroup) {
                if (list.getCategories().get(i).getItems() != null) {
                    childCnt = 0;
                    for (Item item : list.getCategories().get(i).getItems()) {
                        // Skip everything up to the previous match so the search continues after it
                        if (findGroup + findChild >= 0) {
                            if (i == findGroup && childCnt <= findChild) {
                                childCnt++;
                                continue;
                            }
                        }
                        // A case-insensitive substring match; with an empty search box every item
                        // matches, so each press steps to the next item.
                        if (item.getName().toLowerCase().contains(newEditText.getText().toString().toLowerCase())) {
                            findGroup = i;
                            findChild = childCnt;
                            pos = ExpandableListView.getPackedPositionForChild(i, childCnt);
                            // The group is expanded first, because getFlatListPosition below has
                            // no visible row for a child of a collapsed group.
                            listView.expandGroup(i);
                            break;
                        }
                        childCnt++;
                    }
                }
                if (pos != 0) break;
            }
        }

        if (pos != 0) {
            int flatPos = listView.getFlatListPosition(pos);
            listView.smoothScrollToPosition(flatPos);
            return;
        } else {
            // With no further match the cursor returns to the start, so the next Find Next begins
            // again from the first group.
            findGroup = 0;
            findChild = -1;
            applicationUtility.showToast(listView, applicationUtility.getText(R.string.labelSearch), applicationUtility.getText(R.string.messageNoMoreFound));
        }
    }

    public static Attribute findAttribute(ArrayList<Attribute> list, String attributeName) {
        // Matches without regard to case. A null name or no match falls back to the first element,
        // so the list must not be empty.
        if (attributeName != null) {
            for (Attribute attr : list) {
                if (attr.getName().equalsIgnoreCase(attributeName)) return attr;
            }
        }

        return list.get(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The soft keyboard is hidden first, whichever screen returned.
        applicationUtility.hideSoftKeyboardForced(this);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ITEM_DETAIL:
                if (resultCode == RESULT_OK) {

                    Bundle extras = data.getExtras();
                    // isNew false means the item came back from editing selectedItem, so its
                    // fields are copied into that same object. isNew true adds it to
                    // selectedCategory under that category's name.
                    if (data.hasExtra("item")) {
                        Item item = extras.getParcelable("item");

                        boolean isNew = extras.getBoolean("isNew");
                        if (!isNew) {
                            selectedItem.copy(item);

                        } else {
                            if(selectedCategory.getItems() == null) {
                                selectedCategory.setItems(new ArrayList<Item>());
                            }
                            item.setCategory(selectedCategory.getName());
                            selectedCategory.getItems().add(item);
                            // For a shopping list the user is asked whether to add the new item to
                            // an inventory list too. With a single inventory file it goes there
                            // directly; otherwise a picker chooses one.
                            if (isShoppingList) {
                                applicationUtility.showConfirmationDialog(R.string.labelNewItem, R.string.labelPromptNewItemInShoppingList, ApplicationUtility.DialogButtonType.YesNo,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                final ArrayList<String> lists = DataHelper.getFiles(DataHelper.FULLPATH_INVENTORY);
                                                if (lists.size() == 1) {
                                                    addItemToInventoryList(lists.get(0), selectedCategory, item);
                                                } else {
                                                    CharSequence[] sequential = new CharSequence[lists.size()];
                                                    for (int i = 0; i < lists.size(); i++) {
                                                        sequential[i] = lists.get(i);
                                                    }
                                                    applicationUtility.showListDialog(R.string.labelPickList, sequential, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            addItemToInventoryList(lists.get(whichButton), selectedCategory, item);
                                                        }
                                                    });
                                                }

                                            }
                                        }
                                );
                            }
                        }
                        // The shopping list is saved right away, before the inventory question is
                        // answered; the inventory copy is written separately to its own file.
                        saveList();
                    }
                }
                break;
            case SETTINGS:
                // Settings return whatever the result code: the activity is recreated on HoneyComb
                // and above, and the edit box visibility is re-read from the preference.
                if (ApplicationUtility.isAndroidHoneyCombAndAbove()) {
                    recreate();
                }

                updateQuickEditBox();

                break;
            case ATTRIBUTE_LIST:
                // The edited attribute list replaces the application's list of the returned type,
                // is persisted, and the checklist is reloaded so items show the changed
                // attributes.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    ArrayList<Attribute> lst = extras.getParcelableArrayList("attributes");
                    int type = extras.getInt("attributeType");
                    switch (type) {
                        case Attribute.ATTRIBUTE_LOCATION:
                            groceryHelperApplication.setLocations(lst);
                            break;
                        case Attribute.ATTRIBUTE_STORE:
                            groceryHelperApplication.setStores(lst);
                            break;
                        case Attribute.ATTRIBUTE_UNIT:
                            groceryHelperApplication.setUnits(lst);
                            break;
                    }
                    dataHelper.saveAttribute(lst, type);
                    loadList();
                }
                break;
            case ATTRIBUTE_ITEM_LIST:
                // AttributeItemList received the whole checklist, so the list is reloaded from its
                // file whatever the result code.
                loadList();
                break;
        }

        // Any returning screen turns auto-upload back on for the next onStop.
        needSync = true;
    }

    private void addItemToInventoryList(String listName, Category category, Item item) {
        // Loads the chosen inventory list into a separate object and merges one item into it by
        // category and item name, compared without regard to case.
        Checklist localList = new Checklist(listName);
        dataHelper.loadList(listName, localList, false);
        // Both a missing and an empty category list are replaced by a fresh list, so the add below
        // never meets null.
        if (localList.getCategories() == null || localList.getCategories().size() == 0) {
            localList.setCategories(new ArrayList<Category>());
        }
        Category localCategory = findCategory(localList.getCategories(), category.getName());
        if (localCategory != null) {
            if (localCategory.getItems() == null || localCategory.getItems().size() == 0) {
                localCategory.setItems(new ArrayList<Item>());
            }
            Item localItem = findItem(localCategory.getItems(), item.getName());
            if (localItem != null) {
                localItem.copy(item);
                // The inventory quantity becomes the shopping item's quantity plus its shop
                // quantity; for example, quantity 2 and shop quantity 3 give 5. The shop quantity
                // then drops to 0, the item is unchecked and its expiration date is cleared.
                localItem.setQuantity(item.getQuantity() + item.getShopQuantity());
                localItem.setShopQuantity(0);
                localItem.setChecked(false);
                localItem.setExpirationDate(null);
            } else {
                // An existing category receives a clone; a new category (the else branch below)
                // receives the item object itself.
                localCategory.getItems().add(item.clone());
            }
        } else {
            localCategory = new Category(category.getName());
            localCategory.setItems(new ArrayList<Item>());
            localCategory.getItems().add(item);
            localList.getCategories().add(localCategory);
        }

        // Saved as an inventory list (false) under the chosen name; the shopping list in list is
        // not touched.
        dataHelper.saveList(listName, localList, false);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. listType is stored as SHOPPING_LIST or
        // INVENTORY_LIST, so the recreated activity opens the same kind of list.
        outState.putBoolean("started", true);
        outState.putInt("listType", isShoppingList ? MainMenuActivity.SHOPPING_LIST : MainMenuActivity.INVENTORY_LIST);
        outState.putInt("selectedCategoryPosition", selectedCategoryPosition);
        outState.putInt("selectedItemPosition", selectedItemPosition);
        outState.putParcelable("selectedItem", ListActivityHelper.selectedItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an id is shown and reuses the dialog
        // afterwards; onPrepareDialog resets the contents for each showing. Unknown ids return
        // null.
        switch (id) {
            case CATEGORY_DETAIL:
                return getCategoryDetail(false);
            case CATEGORY_DETAIL_NEW:
                return getCategoryDetail(true);
            case R.id.newList:
                return editListName(R.id.newList, null);
            case R.id.renameList:
                previousListName = list.getName();
                return editListName(R.id.renameList, previousListName);
            case R.id.generateShoppingList:
                return editListName(R.id.generateShoppingList, null);
            case MASS_CHANGE:
                return massChange();
            case CHECK_IN_INVENTORY_MODE:
                return listActivityHelper.createCheckInInventoryModeDialog();
            case CHECK_IN_SHOPPING_MODE:
                return listActivityHelper.createCheckInShoppingModeDialog();
            case INVENTORY_LEVEL:
                return listActivityHelper.createInventoryLevelDialog();
            default:
                break;
        }
        return null;
    }

    private void addItemsToExistingList() {
        // The array has one slot fewer than the spinner because the current list's name is left
        // out, compared without regard to case. For spinner [A, B, C] with B open, the choices are
        // [A, C].
        final CharSequence[] lists = new CharSequence[spinnerArrayAdapter.getCount() - 1];

        int idx = 0;
        for (int i = 0; i < spinnerArrayAdapter.getCount(); i++) {
            if (!spinnerArrayAdapter.getItem(i).toString().equalsIgnoreCase(list.getName())) {
                lists[idx] = spinnerArrayAdapter.getItem(i).toString();
                idx++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick a list");
        builder.setSingleChoiceItems(lists, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String listName = lists[which].toString();
                if (listName == list.getName()) return;
                Checklist localList = new Checklist(listName);
                // The target is loaded with the same list type as the current list and receives
                // copies of the selected items only.
                dataHelper.loadList(listName, localList, isShoppingList);

                for (Category cat : list.getCategories()) {
                    // The target category is looked up once per source category. A category
                    // created for the first selected item is reused by the rest, and missing
                    // categories are created only when something selected goes into them.
                    Category localCat = localList.findCategory(cat);
                    if (cat.getItems() != null) {
                        for (Item sourceItem : cat.getItems()) {
                            if (sourceItem.isSelected()) {
                                if (localCat == null) {
                                    localCat = new Category (cat.getName());
                                    localList.getCategories().add(localCat);
                                }
                                if (localCat.getItems() == null) {
                                    localCat.setItems(new ArrayList<Item>());
                                }
                                // Items the target category already has are skipped. New copies
                                // arrive unchecked and unselected, with the target category's
                                // name; the source items keep their selected flags.
                                if (localCat.findItem(sourceItem) == null) {
                                    Item item = sourceItem.clone();
                                    item.setChecked(false);
                                    item.setSelected(false);
                                    item.setCategory(localCat.getName());
                                    localCat.getItems().add(item);
                                }

                            }
                        }
                    }
                }
                // Only the target file is written; the choice dialog is dismissed after saving.
                dataHelper.saveList(listName, localList, isShoppingList);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * One simple_edit layout serves both new and edit. onPrepareDialog fills or clears the text
     * each time, so this builder only wires the buttons.
     */
    private Dialog getCategoryDetail(final boolean isNew) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View detailView = inflater.inflate(R.layout.simple_edit, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        if (isNew)
            adb.setTitle(R.string.labelNewCategory);
        else
            adb.setTitle(R.string.labelEditCategory);

        adb.setView(detailView);
        final AlertDialog dialog = adb.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.simpleEditText);
                // Blank text does nothing. A new category is appended to list, while an edit
                // renames selectedCategory; with no selected category the edit is dropped.
                if (editText.getText().toString().equals("")) return;
                else {
                    if (isNew)
                        list.getCategories().add(new Category(editText.getText().toString()));
                    else {
                        if (selectedCategory == null) return;
                        selectedCategory.setName(editText.getText().toString());
                    }
                    saveList();
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        return dialog;
    }

    /**
     * Builds the mass-change form once. The OK handler applies only the fields whose check boxes
     * are ticked to every selected item.
     */
    private AlertDialog massChange() {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.mass_change, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.labelMassChange);
        adb.setView(view);
        AlertDialog dialog = adb.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                AlertDialog dialog = (AlertDialog) dlg;
                CheckBox checkBoxQty = (CheckBox) dialog.findViewById(R.id.checkBoxQuantity);
                CheckBox checkBoxMaxQty = (CheckBox) dialog.findViewById(R.id.checkBoxMaxQuantity);
                CheckBox checkBoxShopQty = (CheckBox) dialog.findViewById(R.id.checkBoxShopQuantity);
                CheckBox checkBoxCategory = (CheckBox) dialog.findViewById(R.id.checkBoxCategory);
                CheckBox checkBoxUnit = (CheckBox) dialog.findViewById(R.id.checkBoxUnit);
                CheckBox checkBoxLocation = (CheckBox) dialog.findViewById(R.id.checkBoxLocation);
                CheckBox checkBoxStore = (CheckBox) dialog.findViewById(R.id.checkBoxStore);
                CheckBox checkBoxActive = (CheckBox) dialog.findViewById(R.id.checkBoxActive);
                EditText quantityEditText = (EditText) dialog.findViewById(R.id.quantityEditText);
                EditText maxQuantityEditText = (EditText) dialog.findViewById(R.id.maxQuantityEditText);
                EditText shopQuantityEditText = (EditText) dialog.findViewById(R.id.shopQuantityEditText);
                Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.categorySpinner);
                Spinner unitSpinner = (Spinner) dialog.findViewById(R.id.unitSpinner);
                Spinner locationSpinner = (Spinner) dialog.findViewById(R.id.locationSpinner);
                Spinner storeSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);
                RadioButton radioButtonYes = (RadioButton) dialog.findViewById(R.id.radioButtonYes);

                double qty = 0;
                double maxQty = 0;
                double shopQty = 0;
                // A ticked quantity field is parsed with its label and 0 as the fallback value;
                // unticked fields stay 0 and are not applied.
                if (checkBoxQty.isChecked()) qty = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelQuantity),
                        quantityEditText.getText().toString(), 0);
                if (checkBoxMaxQty.isChecked()) maxQty = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelMaxQuantity),
                        maxQuantityEditText.getText().toString(), 0);
                if (checkBoxShopQty.isChecked())
                    shopQty = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelShopQuantity),
                            shopQuantityEditText.getText().toString(), 0);
                for (Category category: list.getCategories()) {
                    if (category.getItems() != null) {
                        // Runs backwards because a category change removes the item from this
                        // category; removing at i leaves positions 0 to i-1, which are still to be
                        // visited, where they were.
                        for (int i=category.getItems().size()-1; i >=0; i--) {
                            Item item = category.getItems().get(i);
                            if (item.isSelected()) {
                                if (checkBoxQty.isChecked()) item.setQuantity(qty);
                                if (checkBoxMaxQty.isChecked()) item.setMaxQuantity(maxQty);
                                if (checkBoxShopQty.isChecked()) item.setShopQuantity(shopQty);
                                if (checkBoxCategory.isChecked()) {
                                    category.getItems().remove(i);
                                    // The category spinner's adapter in onPrepareDialog is built
                                    // over list.getCategories(), so its position indexes that same
                                    // list.
                                    if (categorySpinner.getSelectedItemPosition() >= 0) {
                                        Category cat = list.getCategories().get(categorySpinner.getSelectedItemPosition());
                                        item.setCategory(cat.getName());
                                        if (cat.getItems() == null) cat.setItems(new ArrayList<Item>());
                                        cat.getItems().add(item);
                                    }
                                }
                                // Unit, location and store positions index the application's
                                // attribute lists, because setAttributeSpinnerAdapter fills the
                                // spinners from those lists in order. A position below 0 clears
                                // the value (empty unit, null location or store).
                                if (checkBoxUnit.isChecked())
                                    item.setUnit((unitSpinner.getSelectedItemPosition() >= 0 ?
                                            groceryHelperApplication.getUnits().get(unitSpinner.getSelectedItemPosition()).getName() : ""));
                                if (checkBoxLocation.isChecked())
                                    item.setLocation((locationSpinner.getSelectedItemPosition() >= 0 ?
                                            (Location) groceryHelperApplication.getLocations().get(locationSpinner.getSelectedItemPosition()) : null));
                                if (checkBoxStore.isChecked())
                                    item.setStore(storeSpinner.getSelectedItemPosition() >= 0 ?
                                            (Store) groceryHelperApplication.getStores().get(storeSpinner.getSelectedItemPosition()) : null);
                                // With Active ticked, the item becomes active only when Yes is
                                // checked; No or neither makes it inactive.
                                if(checkBoxActive.isChecked()) {
                                    item.setActive(radioButtonYes.isChecked());
                                }
                            }
                        }
                    }
                }
                // One save covers all the changes; the save listener redraws the list.
                saveList();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        return dialog;
    }

    /**
     * Shared by New List, Rename List and Generate Shopping List; id chooses the title here and
     * the action on OK.
     */
    private AlertDialog editListName(final int id, String preName) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View detailView = inflater.inflate(R.layout.simple_edit, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        if (id == R.id.newList)
            adb.setTitle(R.string.labelNewList);
        else if (id == R.id.renameList)
            adb.setTitle(R.string.labelRenameList);
        else if (id == R.id.generateShoppingList)
            adb.setTitle(R.string.labelGenerateShoppingList);

        adb.setView(detailView);
        final AlertDialog dialog = adb.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                EditText editText = (EditText) ((AlertDialog) dlg).findViewById(R.id.simpleEditText);

                String newName = editText.getText().toString();
                // checkFileName must accept the text first; when it returns false, nothing else
                // happens.
                if(!dataHelper.checkFileName(editText.getText().toString())) return;
                // checkFileName looks for duplicates in the root folder; the lists are in this one.
                if (id != R.id.generateShoppingList && findFileName(newName) >= 0) {
                    applicationUtility.showAlertDialog(R.string.messageDuplicateListName);
                    return;
                }
                // A new list reuses the shared object: its id is cleared and its categories
                // emptied in place. The name is added to the spinner and selected, which fires the
                // spinner listener and loads under the new name. The file is first written by a
                // later saveList, such as the one in onPause.
                if (id == R.id.newList) {
                    if (list == null) {
                        list = new Checklist();
                    } else {
                        list.setId("");
                    }

                    if (list.getCategories() == null) {
                        list.setCategories(new ArrayList<Category>());
                    } else {
                        list.getCategories().clear();
                    }

                    list.setName(editText.getText().toString());
                    spinnerArrayAdapter.add(list.getName());
                    listSpinner.setSelection(spinnerArrayAdapter.getCount() - 1);
                } else if (id == R.id.renameList) {
                    // Renames from the name captured when the dialog was prepared; the cloud row
                    // is also updated when the list has an id.
                    renameList(previousListName, newName, true);
                } else if (id == R.id.generateShoppingList) {
                    // Generation writes to the typed name without the spinner duplicate check
                    // above, because the shopping folder is a different folder from the inventory
                    // one shown here.
                    generateShoppingList(editText.getText().toString(), null);
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case R.id.newList: {
                EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.simpleEditText);
                editText.setText("");
                break;
            }
            case CATEGORY_DETAIL:
            case CATEGORY_DETAIL_NEW: {
                AlertDialog alertDialog = (AlertDialog) dialog;

                EditText editText = (EditText) alertDialog.findViewById(R.id.simpleEditText);
                if (id == CATEGORY_DETAIL_NEW) {
                    editText.setText("");
                } else {
                    // Editing with no category selected leaves whatever text the dialog showed
                    // last.
                    if (list.getCategories() == null || list.getCategories().size() <= 0 || selectedCategory == null)
                        break;
                    editText.setText(selectedCategory.getName());
                }
                break;
            }
            case R.id.renameList: {
                EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.simpleEditText);
                editText.setText(list.getName());
                // The name is captured again at each showing, because onCreateDialog runs only the
                // first time.
                previousListName = list.getName();
                break;
            }
            case MASS_CHANGE: {
                AlertDialog alertDialog = (AlertDialog) dialog;
                final CheckBox checkBoxQty = (CheckBox) alertDialog.findViewById(R.id.checkBoxQuantity);
                final CheckBox checkBoxMaxQty = (CheckBox) alertDialog.findViewById(R.id.checkBoxMaxQuantity);
                final CheckBox checkBoxShopQty = (CheckBox) alertDialog.findViewById(R.id.checkBoxShopQuantity);
                final CheckBox checkBoxCategory = (CheckBox) alertDialog.findViewById(R.id.checkBoxCategory);
                final CheckBox checkBoxUnit = (CheckBox) alertDialog.findViewById(R.id.checkBoxUnit);
                final CheckBox checkBoxLocation = (CheckBox) alertDialog.findViewById(R.id.checkBoxLocation);
                final CheckBox checkBoxStore = (CheckBox) alertDialog.findViewById(R.id.checkBoxStore);
                final CheckBox checkBoxActive = (CheckBox) alertDialog.findViewById(R.id.checkBoxActive);
                final EditText quantityEditText = (EditText) alertDialog.findViewById(R.id.quantityEditText);
                final EditText maxQuantityEditText = (EditText) alertDialog.findViewById(R.id.maxQuantityEditText);
                final EditText shopQuantityEditText = (EditText) alertDialog.findViewById(R.id.shopQuantityEditText);
                final Spinner categorySpinner = (Spinner) alertDialog.findViewById(R.id.categorySpinner);
                final Spinner unitSpinner = (Spinner) alertDialog.findViewById(R.id.unitSpinner);
                final Spinner locationSpinner = (Spinner) alertDialog.findViewById(R.id.locationSpinner);
                final Spinner storeSpinner = (Spinner) alertDialog.findViewById(R.id.storeSpinner);
                final RadioButton radioButtonYes = (RadioButton)alertDialog.findViewById(R.id.radioButtonYes);
                final RadioButton radioButtonNo = (RadioButton)alertDialog.findViewById(R.id.radioButtonNo);

                // Every tick box, text field and radio button is cleared, so no field from the
                // previous mass change is applied again by accident.
                checkBoxQty.setChecked(false);
                checkBoxMaxQty.setChecked(false);
                checkBoxShopQty.setChecked(false);
                checkBoxCategory.setChecked(false);
                checkBoxUnit.setChecked(false);
                checkBoxLocation.setChecked(false);
                checkBoxStore.setChecked(false);
                checkBoxActive.setChecked(false);
                quantityEditText.setText("");
                maxQuantityEditText.setText("");
                shopQuantityEditText.setText("");
                unitSpinner.setSelected(false);
                locationSpinner.setSelected(false);
                storeSpinner.setSelected(false);
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(false);

                // The category adapter is rebuilt over the current categories each time, so added
                // or removed categories appear and positions match list.getCategories() when OK is
                // pressed.
                ArrayAdapter<Category> categorySpinnerArrayAdapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, list.getCategories());
                categorySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(categorySpinnerArrayAdapter);
                categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only a position above 0 ticks the box, so the initial selection event at
                        // position 0 after setting a new adapter leaves it unticked; the first
                        // category has to be ticked by hand.
                        if (position > 0) checkBoxCategory.setChecked(true);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        checkBoxCategory.setChecked(false);
                    }
                });

                // Each radio click ticks Active and clears the other button, so exactly one of Yes
                // and No is on once the user has chosen.
                radioButtonYes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBoxActive.setChecked(true);
                        radioButtonNo.setChecked(false);
                    }
                });

                radioButtonNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBoxActive.setChecked(true);
                        radioButtonYes.setChecked(false);
                    }
                });

                // Typing a value ticks the matching box. The fields were cleared above, and empty
                // text does not tick, so clearing does not re-tick them.
                setTextWatcher(checkBoxQty, quantityEditText);
                setTextWatcher(checkBoxMaxQty, maxQuantityEditText);
                setTextWatcher(checkBoxShopQty, shopQuantityEditText);
                setAttributeSpinnerAdapter(groceryHelperApplication.getUnits(), unitSpinner, checkBoxUnit);
                setAttributeSpinnerAdapter(groceryHelperApplication.getLocations(), locationSpinner, checkBoxLocation);
                setAttributeSpinnerAdapter(groceryHelperApplication.getStores(), storeSpinner, checkBoxStore);
                break;
            }
            case CHECK_IN_INVENTORY_MODE: {
                listActivityHelper.prepareCheckInInventoryModeDialog(dialog);
                break;
            }
            case CHECK_IN_SHOPPING_MODE: {
                listActivityHelper.prepareCheckInShoppingModeDialog(dialog);
                break;
            }
            case INVENTORY_LEVEL: {
                listActivityHelper.prepareInventoryLevelDialog(dialog);
                break;
            }
            default:
        }
    }

    private void setAttributeSpinnerAdapter(ArrayList<Attribute> lst, Spinner spinner, final CheckBox checkbox) {
        // Names are added in list order, so a spinner position is the index into the attribute
        // list that massChange reads. As with categories, only a position above 0 ticks the box.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.clear();
        for (Attribute attr : lst) {
            spinnerArrayAdapter.add(attr.getName());
        }
        checkbox.setChecked(false);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) checkbox.setChecked(true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                checkbox.setChecked(false);
            }
        });
    }

    private void setTextWatcher(final CheckBox cbQty, EditText quantityEditText) {
        quantityEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Non-blank text ticks the box; clearing the field does not untick it.
                if(!s.toString().trim().equalsIgnoreCase("")) cbQty.setChecked(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.list_options, menu);
        // The menu is inflated once; per-showing states are set in onPrepareOptionsMenu.
        MenuItem syncListsItem = menu.findItem(R.id.syncLists);
        // syncListsItem is the sync menu. It is hidden when the cloud is shut down and emptied for
        // the lite version or when there is no provider.
        if(GroceryHelperApplication.shutdownCloud) syncListsItem.setVisible(false);
        if(applicationUtility.isLiteVersion() || contentProviderClient == null) {
            syncListsItem.getSubMenu().clear();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem hideCheckedItemsItem = menu.findItem(R.id.hideCheckedItems);
        MenuItem massChangeItem = menu.findItem(R.id.massChangeMode);
        MenuItem generateListItem = menu.findItem(R.id.generateShoppingList);
        MenuItem syncListsItem = menu.findItem(R.id.syncLists);
        MenuItem manageListsItem = menu.findItem(R.id.manageLists);
        MenuItem groupbyListsItem = menu.findItem(R.id.groupby);
        MenuItem showActiveItemsItem = menu.findItem(R.id.showActiveItemsOnly);
        MenuItem checkLowStockItemsItem = menu.findItem(R.id.checkLowStockItems);
        MenuItem expiredItemsItem = menu.findItem(R.id.expiredItems);
        hideCheckedItemsItem.setEnabled(!inMassChangeMode);
        checkLowStockItemsItem.setVisible(!isShoppingList);
        expiredItemsItem.setVisible(!isShoppingList);
        listActivityHelper.updateHideCheckedItems(hideCheckedItemsItem, null);
        boolean hideChecked = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false);
        massChangeItem.setEnabled(!hideChecked);

        showActiveItemsItem.setEnabled(!inMassChangeMode);
        showActiveItemsItem.setChecked(applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, false));
        generateListItem.setEnabled(!inMassChangeMode);
        // The same menu entry generates a shopping list from an inventory list and updates
        // inventory from a shopping list; only its title changes.
        generateListItem.setTitle(isShoppingList ? R.string.labelUpdateInventoryList : R.string.labelGenerateShoppingList);
        syncListsItem.setEnabled(!inMassChangeMode);
        manageListsItem.setEnabled(!inMassChangeMode);
        groupbyListsItem.setEnabled(!inMassChangeMode);
        menu.findItem(R.id.sortManually).setChecked(applicationUtility.getPreferences().getBoolean(PreferencesActivity.MANUAL_SORT_MODE, false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any open edit panel is saved and closed before a menu command runs, so the command sees
        // the edited values. Every command returns true.
        saveAndHideExpandablePanel();
        super.onOptionsItemSelected(item);
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.newList) {
            showDialog(R.id.newList);
        } else if (item.getItemId() == R.id.renameList) {
            showDialog(R.id.renameList);
        } else if (item.getItemId() == R.id.deleteList) {
            // Deletion needs a selected spinner entry and a confirmation; deleteList then picks
            // the next list to show.
            if (listSpinner.getSelectedItemPosition() >= 0) {
                applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelList), list.getName(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteList();
                    }
                });
            }
        } else if (item.getItemId() == R.id.massChangeMode) {
            if(applicationUtility.isLiteVersion()) {
                applicationUtility.showHTMLView(R.raw.purchaseprompt);
            } else {
                enterMassChangeMode();
            }
        } else if (item.getItemId() == R.id.generateShoppingList) {
            updateShoppingInventoryList();
        } else if (item.getItemId() == R.id.editLocation) {
            editAttribute(Attribute.ATTRIBUTE_LOCATION, groceryHelperApplication.getLocations());
        } else if (item.getItemId() == R.id.editStore) {
            editAttribute(Attribute.ATTRIBUTE_STORE, groceryHelperApplication.getStores());
        } else if (item.getItemId() == R.id.editUnit) {
            editAttribute(Attribute.ATTRIBUTE_UNIT, groceryHelperApplication.getUnits());
        } else if (item.getItemId() == R.id.groupByLocation) {
            groupByAttribute(Attribute.ATTRIBUTE_LOCATION);
        } else if (item.getItemId() == R.id.groupByStore) {
            groupByAttribute(Attribute.ATTRIBUTE_STORE);
        } else if (item.getItemId() == R.id.uncheckAll) {
            // In mass change mode checkAll sets selected flags, which are temporary, so nothing is
            // saved; otherwise the checked state is persisted.
            checkAll(list.getCategories(), false);
            if(!inMassChangeMode) saveList();
        } else if (item.getItemId() == R.id.checkAll) {
            checkAll(list.getCategories(), true);
            if(!inMassChangeMode) saveList();
        } else if(item.getItemId() == R.id.checkLowStockItems) {
            CharSequence[] items = {"0%", "25%", "50%", "75%", "100%" };
            applicationUtility.showListDialog(R.string.messageCheckLowStockItems, items, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped index picks the threshold fraction. Items with a maximum of 0 are
                    // skipped, which also avoids dividing by zero.
                    double[] standard = { 0, .25, 0.50, 0.75, 1 };
                    boolean showActiveItemsOnly = applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, false);
                    if(list.getCategories() != null && list.getCategories().size() > 0) {
                        for(Category category : list.getCategories()) {
                            if(category.getItems() != null && category.getItems().size() > 0) {
                                for(Item item : category.getItems()) {
                                    if(item.getMaxQuantity() != 0) {
                                        double currentStock = item.getQuantity();
                                        double maxStock = item.getMaxQuantity();
                                        // The stock ratio is current over maximum. With quantity 1
                                        // and maximum 4 the ratio is 0.25, so "25%" and above flag
                                        // the item and "0%" does not. When SHOW_ACTIVE_ITEMS_ONLY
                                        // is on, inactive items are never flagged.
                                        double percentBelow = currentStock/maxStock;
                                        if ((percentBelow <= standard[which]) && (showActiveItemsOnly && item.isActive() || !showActiveItemsOnly)) {
                                            // In mass change mode a low item is only selected.
                                            // Otherwise it is checked, and an empty shop quantity
                                            // is set to the shortfall: quantity 1 and maximum 4
                                            // give a shop quantity of 3.
                                            if (inMassChangeMode) {
                                                item.setSelected(true);
                                            } else {
                                                item.setChecked(true);
                                                if (item.getShopQuantity() <= 0 &&
                                                        item.getMaxQuantity() > item.getQuantity()) {
                                                    item.setShopQuantity(item.getMaxQuantity() - item.getQuantity());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    categoryItemAdapter.notifyDataSetChanged();
                    if(!inMassChangeMode) saveList();
                }
            });
        } else if(item.getItemId() == R.id.expiredItems) {
            // Shows the expired and expiring view, or an alert when no item has an expiration date
            // that qualifies.
            boolean hasExpiredItems = showExpiringItemList();
            if(!hasExpiredItems) applicationUtility.showAlertDialog(R.string.labelNoItemsFound);
        } else if (item.getItemId() == R.id.sortList) {
            // Items within each category are sorted, then the categories themselves, both with
            // ItemCompareIgnoreCase, and the order is saved.
            if (list.getCategories() != null && list.getCategories().size() > 0) {
                ItemCompareIgnoreCase comparator = new ItemCompareIgnoreCase();
                for (Category cat : list.getCategories()) {
                    if (cat.getItems() != null && cat.getItems().size() > 0) Collections.sort(cat.getItems(), comparator);
                }
                Collections.sort(list.getCategories(), comparator);
                saveList();
            }
        } else if (item.getItemId() == R.id.sortManually) {
            // The check mark, set from the MANUAL_SORT_MODE preference in onPrepareOptionsMenu,
            // decides which way to toggle; it is flipped afterwards to match.
            if (item.isChecked()) {
                turnOffManualSort();
            } else {
                turnOnManualSort();
            }
            item.setChecked(!item.isChecked());
        } else if (item.getItemId() == R.id.sendList) {
            if (list.getCategories() != null && list.getCategories().size() > 0) {
                // Builds a plain-text body: a "[category]" line, then one indented line per item
                // with its name and quantities. Inventory lists show quantity/maximum and shopping
                // lists show shop quantity, each followed by the unit; shopping lists add the
                // store name when set. A blank line follows each category.
                StringBuilder output = new StringBuilder();
                for (Category category : list.getCategories()) {
                    output.append("[" + category.getName() + "]\n");
                    if (category.getItems() != null && category.getItems().size() > 0) {
                        for (Item listItem : category.getItems()) {
                            output.append("    " + listItem.getName() + " - ");
                            if (!isShoppingList) {
                                output.append(ApplicationUtility.doubleToString(listItem.getQuantity()));
                                output.append("/");
                                output.append(ApplicationUtility.doubleToString(listItem.getMaxQuantity()));
                            } else {
                                output.append(
                                        ApplicationUtility.doubleToString(listItem.getShopQuantity()));
                            }
                            if (listItem.getUnit() != null)
                                output.append(" " + listItem.getUnit());
                            if (isShoppingList) {
                                if (listItem.getStore() != null && !listItem.getStore().getName().equalsIgnoreCase(""))
                                    output.append(" - " + listItem.getStore().getName());
                            }
                            output.append("\n");
                        }
                    }
                    output.append("\n");
                }
                // The email goes to no preset recipient, with the list name as subject; an empty
                // list sends nothing.
                applicationUtility.sendEmail(null, list.getName(), output.toString(), "");
            }
        } else if (item.getItemId() == R.id.expandAll) {
            expandAll();
        } else if (item.getItemId() == R.id.collapseAll) {
            collapseAll();
        } else if (item.getItemId() == R.id.newCategory) {
            showDialog(CATEGORY_DETAIL_NEW);
        } else if(item.getItemId() == R.id.hideCheckedItems) {
            // The preference is flipped, the rows are redrawn, and both the menu item and the
            // warning text are updated to the new state.
            applicationUtility.savePreferences(PreferencesActivity.HIDE_CHECKED_ITEMS, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false));
            categoryItemAdapter.notifyDataSetChanged();
            listActivityHelper.updateHideCheckedItems(item, warningTextView);
        } else if(item.getItemId() == R.id.showActiveItemsOnly) {
            applicationUtility.savePreferences(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, false));
            categoryItemAdapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.settings) {
            // Settings come back through onActivityResult, which recreates the activity on
            // HoneyComb and above.
            needSync = false;
            startActivityForResult(new Intent(this, PreferencesActivity.class), SETTINGS);
        } else if (item.getItemId() == R.id.recoverMasterList) {
            applicationUtility.showAlertDialog(R.string.labelRecoverSystemList, R.string.messageRecoverSystemList,
                new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    boolean nonfoodCreated = fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.nonfoodInventoryListName), R.raw.nonfoodinventorylist,true);
                    // The food list is created only if the non-food list was created, because &&
                    // stops at the first false.
                    boolean foodCreated = nonfoodCreated && fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.foodInventoryListName), R.raw.foodinventorylist,true);
                    if(nonfoodCreated && foodCreated) {
                        // Each name is removed and added again, so it appears once and at the end,
                        // with the food list last; selecting the last entry then shows the food
                        // list.
                        spinnerArrayAdapter.remove(getString(R.string.nonfoodInventoryListName));
                        spinnerArrayAdapter.add(getString(R.string.nonfoodInventoryListName));
                        spinnerArrayAdapter.remove(getString(R.string.foodInventoryListName));
                        spinnerArrayAdapter.add(getString(R.string.foodInventoryListName));
                        listSpinner.setSelection(spinnerArrayAdapter.getCount() - 1);
                        // No selection event comes when Food was shown already, so it is loaded here.
                        list.setName(getString(R.string.foodInventoryListName));
                        loadList();
                    }
                }
            });
        } else if (item.getItemId() == R.id.help) {
            applicationUtility.showWebSite(R.string.labelHelp, "https://helpdocs.example/p/grocery-helper-user-guideandroid.html");
        } else if (item.getItemId() == R.id.releaseNotes) {
            applicationUtility.showHTMLView(R.raw.releasenotes);
        } else if (item.getItemId() == R.id.about) {
            applicationUtility.showAbout();
        } else if (item.getItemId() == R.id.search) {
            showSearchPanel();
        } else if (item.getItemId() == R.id.syncLists) {
            // Where isLiteVersion() is true or no provider client exists, the purchase prompt page
            // is shown instead.
            if(applicationUtility.isLiteVersion() || contentProviderClient == null) {
                applicationUtility.showHTMLView(R.raw.purchaseprompt);
            }
            else {
                String versionName = "true";
                applicationUtility.showTipHTMLView(R.raw.oldcloud, "OldCloud", versionName, null);
            }
        } else if (item.getItemId() == R.id.uploadList) {
            // The list is saved first, because uploadList reads the content to sync from the file,
            // not from the object in memory.
            saveList();
            groceryHelperApplication.checkForLogin(this, new OnAfterLoginListener() {
                @Override
                public void onAfterLogin() {
                    uploadList(true);
                }
            });
        } else if (item.getItemId() == R.id.downloadList) {
            groceryHelperApplication.checkForLogin(this, new OnAfterLoginListener() {
                @Override
                public void onAfterLogin() {
                    downloadList();
                }
            });
        } else if (item.getItemId() == R.id.login) {
            groceryHelperApplication.login(this);
        }

        return true;
    }


    private void updateShoppingInventoryList() {
        // Nothing happens unless some item is checked, or selected in mass change mode;
        // hasCheckedItems shows the alert with this title.
        if (hasCheckedItems(isShoppingList ?
                R.string.labelUpdateInventoryList
                : R.string.labelGenerateShoppingList))
        {
            if (!isShoppingList) {
                final ArrayList<String> lists = DataHelper.getFiles(DataHelper.FULLPATH_SHOPPING);
                if (lists != null && lists.size() > 0) {
                    // For an inventory list with existing shopping lists, the three buttons are
                    // Create (name a new list), Update (merge the checked items into a chosen
                    // list) and Overwrite (regenerate a chosen list, keeping its id). A single
                    // shopping list skips the picker.
                    applicationUtility.showAlertDialog(R.string.labelGenerateShoppingList,
                            R.string.messageGenerateShoppingList, R.string.labelCreate,
                            R.string.labelUpdate, R.string.labelOverwrite, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showDialog(R.id.generateShoppingList);
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (lists.size() == 1) {
                                        updateShoppingList(
                                                lists.get(0), false);
                                    } else {
                                        CharSequence[] sequential = new CharSequence[lists.size()];
                                        for (int i = 0; i < lists.size(); i++) {
                                            sequential[i] = lists.get(i);
                                        }
                                        applicationUtility.showListDialog(R.string.labelPickList, sequential, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                updateShoppingList(
                                                        lists.get(whichButton), false);
                                            }
                                        });
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (lists.size() == 1) {
                                        updateShoppingList(
                                                lists.get(0),true);
                                    } else {
                                        CharSequence[] sequential = new CharSequence[lists.size()];
                                        for (int i = 0; i < lists.size(); i++) {
                                            sequential[i] = lists.get(i);
                                        }
                                        applicationUtility.showListDialog(R.string.labelPickList, sequential, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                updateShoppingList(lists.get(whichButton), true);
                                            }
                                        });
                                    }
                                }
                            });
                } else {
                    // With no shopping list yet, one is generated under the default name without
                    // asking.
                    generateShoppingList("my_shoppinglist", null);
                    applicationUtility.showAlertDialog(R.string.messageShoppingListGenerated);
                }
            } else {
                final ArrayList<String> lists = DataHelper.getFiles(DataHelper.FULLPATH_INVENTORY);
                if (lists != null && lists.size() > 0) {
                    // From a shopping list, every inventory list is updated with the checked items
                    // before the user is asked anything.
                    for(String list : lists) {
                        updateInventoryList(list);
                    }
                    applicationUtility.showAlertDialog(R.string.labelUpdateInventoryList, R.string.messageUpdateInventoryList,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // This list is the field: the loop variable named list above is
                                // out of scope here. Checked items are removed from the end
                                // backwards, and any category left without items is dropped as
                                // well.
                                for (int i = list.getCategories().size() -1; i >= 0; i--) {
                                    Category category = list.getCategories().get(i);
                                    if (category.getItems() != null && category.getItems().size() > 0) {
                                        for (int j = category.getItems().size() -1; j >= 0; j--) {
                                            if (category.getItems().get(j).isChecked()) {
                                                category.getItems().remove(j);
                                            }
                                        }
                                    }
                                    if (category.getItems() == null || category.getItems().size() <= 0) {
                                        list.getCategories().remove(i);
                                    }
                                }
                                saveList();
                            }
                        });
                }
            }
        }
    }

    private void enterMassChangeMode() {
        // The flag is set before checkAll, so checkAll clears the selected flags instead of the
        // checked ones.
        quickAccessLinearLayout.setVisibility(View.GONE);
        massChangeLinearLayout.setVisibility(View.VISIBLE);
        quickEditLinearLayout.setVisibility(View.GONE);
        inMassChangeMode = true;
        checkAll(list.getCategories(), false);
    }

    private void collapseAll() {
        // Runs over the adapter's group count, so groups the adapter does not show are not
        // touched.
        for (int i = 0; i < categoryItemAdapter.getGroupCount(); i++)
            listView.collapseGroup(i);
    }

    private void expandAll() {
        for (int i = 0; i < categoryItemAdapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    private void downloadList() {
        // Credentials are read before the task starts; the run callback only fetches the list
        // names of this list type into the field lists.
        final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageGetListsFromServer), true);
        final String userId = groceryHelperApplication.getSavedUserId();
        final String password = groceryHelperApplication.getPassword();
        final LongWaitingThread task = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                lists = contentResolverHelper.getListsName(userId, password, isShoppingList ? "Shoppinglist" : "Inventorylist", "");
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                if(lists != null) {
                    CharSequence[] sequential = new CharSequence[lists.size()];
                    int i = 0;
                    for (ListContent item : lists) {
                        String listName = item.getListName();
                        // Lists created by another user are labelled "<name> by <creator>", with
                        // ids compared without regard to case; the label is for display only, and
                        // the picked index selects the ListContent.
                        if(item.getCreatedBy() != null && !item.getCreatedBy().equalsIgnoreCase(userId)) {
                            listName += " by " + item.getCreatedBy();
                        }
                        sequential[i++] = listName;
                    }

                    applicationUtility.showListDialog(applicationUtility.getText(R.string.titlePickListToDownload), sequential, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloadList(userId, password, lists.get(whichButton));
                        }
                    });
                }
            }
        });
        task.start();
    }

    private void downloadList(final String userId, final String password, final ListContent selectedList) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageDownloadListFromServer), true);
        final ParameterHelper parameterHelper = new ParameterHelper();
        isSuccess = false;
        final LongWaitingThread task = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // pos is the index of a local file with the same name, compared without regard to
                // case, found before downloading; it decides below whether an existing spinner
                // entry is reselected.
                parameterHelper.pos = dataHelper.findFileNameIgnoreCase(selectedList.getListName());
                isSuccess = contentResolverHelper.downloadList(userId, password, selectedList, parameterHelper);
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                if(isSuccess) {
                    boolean found = false;
                    // When the downloaded list's name differs from the local file name and this
                    // user created the list, the old spinner entry and file named listName are
                    // removed. found then makes the new name go onto the spinner as a new entry.
                    if(!parameterHelper.listName.equalsIgnoreCase("")
                            && !parameterHelper.listName.equals(parameterHelper.fileName)
                            && userId.equalsIgnoreCase(selectedList.getCreatedBy())) {
                        spinnerArrayAdapter.remove(parameterHelper.listName);
                        fileUtility.deleteXmlFile(currentPath, parameterHelper.listName);
                        found = true;
                    }

                    // The downloaded content goes into the shared list under fileName; the last
                    // argument is true when someone else created the list.
                    boolean result = dataHelper.setContentFromSyncing(parameterHelper.fileName, selectedList.getListID(), parameterHelper.listContent, list, isShoppingList, !userId.equalsIgnoreCase(selectedList.getCreatedBy()));
                    if(result) {
                        // An existing same-named file is reselected; otherwise fileName is
                        // appended and selected. In either case the list then takes fileName as
                        // its name.
                        if(parameterHelper.pos >= 0 && !found) {
                            listSpinner.setSelection(parameterHelper.pos);

                        }
                        else {
                            spinnerArrayAdapter.add(parameterHelper.fileName);
                            listSpinner.setSelection(spinnerArrayAdapter.getCount() - 1);
                        }

                        list.setName(parameterHelper.fileName);
                        categoryItemAdapter.notifyDataSetChanged();
                        displayMessage = applicationUtility.getText(R.string.messageListIsDownloaded);
                    }
                    else {
                        displayMessage = applicationUtility.getText(R.string.messageListIsDownloadedButFailedToSave);
                    }
                }
                else {
                    // A failed download shows the generic message followed by any detail the
                    // helper returned.
                    displayMessage = applicationUtility.getText(R.string.messageFailToDownloadList) + " " + parameterHelper.displayMessage;
                }

                if(displayMessage != null && !displayMessage.equalsIgnoreCase("")) {
                    applicationUtility.showAlertDialog(displayMessage);
                }
            }
        });

        task.start();
    }

    private void uploadList(boolean showProgress) {
        // A visible upload gets a progress dialog; a silent one from onStop gets a notification
        // utility instead, which syncList receives.
        final ProgressDialog dialog = showProgress ? ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageUploadListToServer), true) : null;
        final ParameterHelper parameterHelper = new ParameterHelper();
        final NotificationUtility syncNotification = (!showProgress) ? new NotificationUtility(this) : null;
        final LongWaitingThread task = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // The content comes from the saved file in currentPath, so the list must have been
                // saved first, as onPause and the upload command do. A successful sync stores the
                // id it returns on the list.
                parameterHelper.listId = list.getId();
                parameterHelper.listName = list.getName();
                parameterHelper.listContent = dataHelper.getContentForSyncing(currentPath, list.getName());
                isSuccess = contentResolverHelper.syncList(groceryHelperApplication.getSavedUserId(), groceryHelperApplication.getPassword(),
                                    isShoppingList ? "Shoppinglist" : "Inventorylist", parameterHelper, false, null, syncNotification);
                if(isSuccess) {
                    list.setId(parameterHelper.listId);
                }

            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                // A message is shown as an alert for a visible upload. A silent upload shows a
                // notification only on failure, with an id built from the current date-time.
                if(parameterHelper.displayMessage != null && !parameterHelper.displayMessage.equalsIgnoreCase("")) {
                    if(showProgress) {
                        applicationUtility.showAlertDialog(parameterHelper.displayMessage);
                    }
                    else if(!isSuccess) {
                        NotificationUtility syncNotification = new NotificationUtility(ListActivity.this);
                        String id = String.valueOf(DateTime.now().getDateTimeId(true));
                        syncNotification.showSyncNotification(id, R.mipmap.grocery_helper, applicationUtility.getText(R.string.messageFailToUploadList), parameterHelper.displayMessage);
                    }
                }

                if(isSuccess) {
                    // After success the list is read back from the local cache by id. If the
                    // cached name differs, the local file is renamed without another cloud update,
                    // then the content is applied and the list reloaded.
                    ListContent content = contentResolverHelper.getListFromLocalDB(list.getId());
                    if(content != null) {
                        boolean result = false;
                        if(!parameterHelper.listName.equalsIgnoreCase("")
                                && !parameterHelper.listName.equalsIgnoreCase(content.getListName())) {
                            renameList(parameterHelper.listName, content.getListName(), false);
                        }

                        list.setName(content.getListName());
                        result = dataHelper.setContentFromSyncing(list.getName(), list.getId(), content.getListContent(), list, isShoppingList,
                                    !groceryHelperApplication.getSavedUserId().equalsIgnoreCase(content.getCreatedBy()));
                        if(result) {
                            loadList();
                        }
                    }
                }
                // The dialog is dismissed only while the activity is not finishing, since the task
                // can end after the user has left.
                if(dialog != null && !ListActivity.this.isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if(syncNotification != null) {
                    syncNotification.cancelSyncNotification();
                }
            }
        });

        task.start();
    }

    private void showSearchPanel() {
        // The edit box is shown even if the SHOW_EDITBOX preference hides it. The visible close
        // button marks search mode for the spinner and group listeners, and the label is what
        // buttonClicked compares with labelFindNext.
        quickEditLinearLayout.setVisibility(View.VISIBLE);
		addButton.setText("Find Next");
        closeButton.setVisibility(View.VISIBLE);
        newEditText.requestFocus();
        applicationUtility.showSoftKeyboard(this);
    }

    private void updateInventoryList(String listName) {
        // Merges checked shopping items into one inventory list, matching category and item names
        // without regard to case. An inventory list with no categories is left unsaved.
        Checklist inventoryList = new Checklist(listName);
        dataHelper.loadList(listName, inventoryList, false);
        if (inventoryList.getCategories().size() <= 0) return;
        for (Category shoppingCategory : list.getCategories()) {
            if (shoppingCategory.getItems() != null && shoppingCategory.getItems().size() > 0) {
                Category inventoryCategory = findCategory(inventoryList.getCategories(), shoppingCategory.getName());
                if (inventoryCategory != null && inventoryCategory.getItems() != null && inventoryCategory.getItems().size() > 0) {
                    for (Item shoppingItem : shoppingCategory.getItems()) {
                        if (shoppingItem.isChecked()) {
                            // Unlike addItemToInventoryList, items and categories not already in
                            // the inventory are not added. A matched item gets the same update:
                            // quantity plus shop quantity (2 and 3 give 5), shop quantity 0,
                            // unchecked and no expiration date.
                            Item inventoryItem = findItem(inventoryCategory.getItems(), shoppingItem.getName());
                            if (inventoryItem != null) {
                                inventoryItem.copy(shoppingItem);
                                inventoryItem.setQuantity(shoppingItem.getQuantity() + shoppingItem.getShopQuantity());
                                inventoryItem.setShopQuantity(0);
                                inventoryItem.setChecked(false);
                                inventoryItem.setExpirationDate(null);
                            }
                        }
                    }
                }
            }
        }
        dataHelper.saveList(listName, inventoryList, false);
    }

    /**
     * First category whose name matches without regard to case, or null.
     */
    private Category findCategory(ArrayList<Category> categories, String catName) {
        for (Category category : categories) {
            if (category.getName().equalsIgnoreCase(catName))
                return category;
        }
        return null;
    }

    /**
     * First item whose name matches without regard to case, or null.
     */
    private Item findItem(ArrayList<Item> items, String itemName) {
        for (Item item : items) {
            if (item.getName().equalsIgnoreCase(itemName))
                return item;
        }
        return null;
    }

    /**
     * Applies the category-level setter to each category: selected in mass change mode, checked
     * otherwise. The adapter is redrawn even when pList is not the list on screen.
     */
    private void checkAll(ArrayList<Category> pList, boolean chk) {
        if (pList != null && pList.size() > 0) {
            for (Category category : pList) {
                if(inMassChangeMode) {
                    category.setSelected(chk);
                }
                else {
                    category.setChecked(chk);
                }
            }
        }
        categoryItemAdapter.notifyDataSetChanged();
    }

    /**
     * The whole checklist goes as a parcel with its name, type flag and attribute type; the result
     * reloads the list from its file.
     */
    private void groupByAttribute(int attributeType) {
        needSync = false;
        Intent i = new Intent(this, AttributeItemList.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("checklist", list);
        i.putExtras(bundle);
        i.putExtra("listname", list.getName());
        i.putExtra("isShoppingList", isShoppingList);
        i.putExtra("attributeType", attributeType);

        startActivityForResult(i, ATTRIBUTE_ITEM_LIST);
    }

    /**
     * The current attribute list goes out as a parcel; the edited copy comes back under
     * ATTRIBUTE_LIST and replaces the application's list.
     */
    private void editAttribute(int attributeType, ArrayList<Attribute> lst) {
        needSync = false;
        Intent i = new Intent(this, AttributeList.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attributes", lst);
        i.putExtras(bundle);
        i.putExtra("attributeType", attributeType);
        startActivityForResult(i, ATTRIBUTE_LIST);
    }

    private boolean hasCheckedItems(int title) {
        boolean found = false;
        for (Category category: list.getCategories()) {
            if (category.getItems() != null) {
                for (Item item: category.getItems()) {
                    if(inMassChangeMode) {
                        // found is overwritten for each item, and the loops stop as soon as it is
                        // true, so a single checked (or selected) item is enough.
                        found = item.isSelected();
                    }
                    else {
                        found = item.isChecked();
                    }
                    if(found) break;
                }
            }

            if (found) break;
        }

        if (!found) {
            applicationUtility.showAlertDialog(title, R.string.messageHaveNotSelectItem);
        }

        return found;
    }

    private void deleteList() {
        // The entry is removed from the spinner and its XML file deleted. When a provider exists,
        // the cached cloud row for this list's id is deleted too.
        int pos = listSpinner.getSelectedItemPosition();
        spinnerArrayAdapter.remove(spinnerArrayAdapter.getItem(pos));
        fileUtility.deleteXmlFile(currentPath, list.getName());
        if (contentProviderClient != null)
            getContentResolver().delete(Uri.withAppendedPath(GroceryHelperApplication.CONTENT_URI, UriHelper.URI_ID + "/" + list.getId()), "cache='true'", null);
        // The next list shown is the one now at the same index, or the one before it when the last
        // entry was deleted. For [A, B, C], deleting C shows B and deleting A shows B. With
        // nothing left, the old contents stay in memory.
        if (spinnerArrayAdapter.getCount() > 0) {
            if(pos < spinnerArrayAdapter.getCount()) {
                list.setName(spinnerArrayAdapter.getItem(pos).toString());
            }
            else {
                list.setName(spinnerArrayAdapter.getItem(pos-1).toString());
            }
            // The load goes straight through dataHelper, so the last-used list preference is not
            // updated here.
            dataHelper.loadList(list.getName(), list, isShoppingList);
        }
        categoryItemAdapter.notifyDataSetChanged();
    }

    private void loadList() {
        // Any open edit panel is saved before the object is refilled; otherwise the edit would be
        // applied to the reloaded list or lost.
        saveAndHideExpandablePanel();
        dataHelper.loadList(list.getName(), list, isShoppingList);
        categoryItemAdapter.notifyDataSetChanged();
        applicationUtility.savePreferences(isShoppingList ? PreferencesActivity.SELECTED_SHOPPING_LIST_NAME : PreferencesActivity.SELECTED_INVENTORY_LIST_NAME, list.getName());
        // For inventory lists the expiring-items view opens at most once per day.
        // showExpiringItemList stores today's date, and the check compares it with today.
        if(!isShoppingList && !applicationUtility.getPreferences().getString(PreferencesActivity.SHOW_EXPIRING_ITEM_LIST, "").equalsIgnoreCase(DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()))) {
            showExpiringItemList();
        }
    }

    private boolean showExpiringItemList() {
        // The date is stored before anything is found, so a day with nothing expiring still counts
        // as shown.
        applicationUtility.savePreferences(PreferencesActivity.SHOW_EXPIRING_ITEM_LIST, DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()));
        String aboutToExpireList = "";
        String expiredItemList = "";
        if(list != null && list.getCategories() != null) {
            for(Category category : list.getCategories()) {
                if(category != null && category.getItems() != null) {
                    for(Item item : category.getItems()) {
                        // Only items with an expiration date and a quantity above 0 are listed;
                        // names are HTML-escaped because they go into markup.
                        if(item.getExpirationDate() != null && item.getQuantity() > 0) {
                            if(item.isExpired()) {
                                expiredItemList += "<li>" + TextUtils.htmlEncode(String.valueOf(item.getName())) + "</li>";
                            }
                            else if(item.isAboutToExpire()) {
                                aboutToExpireList += "<li>" + TextUtils.htmlEncode(String.valueOf(item.getName())) + "</li>";
                            }
                        }
                    }
                }
            }
        }

        // When both lists are empty nothing is shown and false is returned. Otherwise both
        // sections appear, with the none entry standing in for an empty one.
        if(expiredItemList.isEmpty() && aboutToExpireList.isEmpty()) {
            return false;
        }
        else {
            String none = "<li>"+ applicationUtility.getText(R.string.labelNoItemsFound) + "</li>";
            StringBuilder content = new StringBuilder();
            content.append("<head></head><h4 style='color:#B41D13'>" + applicationUtility.getText(R.string.labelExpiredItems) + ":</h4>")
                    .append("<p><ul>")
                    .append(expiredItemList.isEmpty() ? none : expiredItemList)
                    .append("</ul></p>");

            content.append("<head></head><h4 style='color:#D57B29'>" + applicationUtility.getText(R.string.labelItemsWillBeExpired) + ":</h4>")
                    .append("<p><ul>")
                    .append(aboutToExpireList.isEmpty() ? none : aboutToExpireList)
                    .append("</ul></p>");

            applicationUtility.showHTMLView(content.toString());
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Edit and Delete appear for every row. The long-pressed group becomes the selected
        // category before any choice is made, and onContextItemSelected sets it again from the
        // menu info.
        menu.add(0, EDIT, 0, applicationUtility.getText(R.string.labelEdit));
        menu.add(0, DELETE, 0, applicationUtility.getText(R.string.labelDelete));
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        long pos = info.packedPosition;
        int grpPos = ExpandableListView.getPackedPositionGroup(pos);
        if (grpPos >= 0) {
            selectedCategoryPosition = grpPos;
            selectedCategory = list.getCategories().get(grpPos);
        }

        // Group rows offer Paste (only with something copied), New Item and Check or Uncheck All.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            menu.setHeaderTitle(R.string.titleSelectedCategory);
            if (clipboard != null) menu.add(0, PASTE, 0, R.string.labelPaste);

            menu.add(0, NEWITEM, 0, R.string.labelNewItem);
            menu.add(0, CHECKALL, 0, R.string.labelCheckAll);
            menu.add(0, UNCHECKALL, 0, R.string.labelUncheckAll);
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int childPos = ExpandableListView.getPackedPositionChild(pos);
            menu.setHeaderTitle(R.string.titleSelectedItem);
            menu.add(0, COPY, 0, R.string.labelCopy);
            if (clipboard != null) menu.add(0, PASTE, 0, R.string.labelPaste);

            menu.add(0, NEWITEM, 0, R.string.labelNewItem);
            menu.add(0, CHANGECATEGORY, 0, R.string.labelChangeCategory);
            // Item rows also set the selected item and add a checkable Active entry that shows the
            // item's current state.
            if (childPos >= 0) {
                selectedItemPosition = childPos;
                selectedItem = selectedCategory.getItems().get(childPos);
                MenuItem itemActive = menu.add(0, ACTIVE, 0, R.string.labelActive);
                itemActive.setCheckable(true);
                itemActive.setChecked(selectedItem.isActive());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The selection is recomputed from the menu's own position info, so the action applies to
        // the row that was long-pressed.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int grpPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        if (grpPos >= 0) {
            selectedCategoryPosition = grpPos;
            selectedCategory = list.getCategories().get(grpPos);
        }

        int childPos;
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            if(grpPos >= 0) {
                switch (item.getItemId()) {
                    case EDIT:
                        showDialog(CATEGORY_DETAIL);
                        break;
                    case DELETE:
                        // The category is removed by index after confirmation, together with all
                        // its items.
                        applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelCategory), selectedCategory.getName(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                list.getCategories().remove(grpPos);
                                saveList();
                            }
                        });
                        break;
                    case CHECKALL:
                        // In mass change mode this selects or deselects the category without
                        // saving; see checkItems.
                        checkItems(true);
                        break;
                    case UNCHECKALL:
                        checkItems(false);
                        break;
                    case PASTE:
                        pasteItem();
                        break;
                }
            }
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            if (childPos >= 0) {
                selectedItemPosition = childPos;
                selectedItem = selectedCategory.getItems().get(childPos);
                switch (item.getItemId()) {
                    case EDIT:
                        showItemDetail(ITEM_DETAIL, selectedItem);
                        break;
                    case DELETE:
                        applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelItem), selectedItem.getName(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        selectedCategory.getItems().remove(childPos);
                                        saveList();
                                    }
                                });
                        break;
                    case CHANGECATEGORY:
                        // Lists every category except the item's own; for categories [A, B, C]
                        // with the item in B, the choices are [A, C].
                        CharSequence[] items = new CharSequence[list.getCategories().size() - 1];
                        int count = 0;
                        for (int i = 0; i < list.getCategories().size(); i++) {
                            if (i != grpPos) {
                                items[count] = list.getCategories().get(i).getName();
                                count++;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.titlePickCategory);
                        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen name is matched back to a category without regard to
                                // case. A duplicate name in the target shows an alert and leaves
                                // the item where it is; the dialog closes either way.
                                Category tmpCategory = findCategory(items, which);
                                if (tmpCategory != null) {
                                    if (tmpCategory.getItems() == null)
                                        tmpCategory.setItems(new ArrayList<Item>());
                                    if (!hasDuplicateItem(tmpCategory, selectedItem.getName())) {
                                        selectedCategory.getItems().remove(selectedItem);
                                        selectedItem.setCategory(tmpCategory.getName());
                                        tmpCategory.getItems().add(selectedItem);
                                        saveList();
                                    }
                                    dialog.dismiss();
                                }
                            }

                            private Category findCategory(CharSequence[] items, int which) {
                                for (Category tmpCategory : list.getCategories()) {
                                    if (tmpCategory.getName().equalsIgnoreCase(items[which].toString()))
                                        return tmpCategory;
                                }
                                return null;
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case COPY:
                        // Stores a reference, so changes to this item before pasting are reflected
                        // in the pasted copy.
                        clipboard = selectedItem;
                        break;
                    case PASTE:
                        pasteItem();
                        break;
                    case ACTIVE:
                        // Making an item inactive also sets its quantity to 0; making it active
                        // leaves the quantity alone.
                        selectedItem.setActive(!selectedItem.isActive());
                        if (!selectedItem.isActive())
                            selectedItem.setQuantity(0);
                        saveList();
                        categoryItemAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }

        // New Item is handled after both branches, so it works from group and item rows alike; the
        // result is added to selectedCategory.
        if(item.getItemId() == NEWITEM) showItemDetail(ITEM_DETAIL_NEW, new Item());
        return true;
    }

    private void pasteItem() {
        // Only name, quantity and location are copied into a fresh item in the selected category;
        // a name already there shows the duplicate alert instead.
        if (clipboard != null && selectedCategory != null) {
            if (selectedCategory.getItems() == null)
                selectedCategory.setItems(new ArrayList<Item>());
            if (hasDuplicateItem(selectedCategory, clipboard.getName()))
                return;
            Item item = new Item();
            item.setName(clipboard.getName());
            item.setQuantity(clipboard.getQuantity());
            item.setLocation(clipboard.getLocation());
            item.setCategory(selectedCategory.getName());
            selectedCategory.getItems().add(item);
            saveList();
        }
    }

    private void checkItems(boolean chk) {
        // Checking or unchecking a category's items is saved; in mass change mode the selection is
        // only redrawn.
        if (selectedCategory != null) {
            if(inMassChangeMode) {
                selectedCategory.setSelected(chk);
                categoryItemAdapter.notifyDataSetChanged();
            }
            else {
                selectedCategory.setChecked(chk);
                saveList();
            }
        }
    }

    private void saveList() {
        // Writes the shared list under its current name and type; the save listener then redraws
        // the rows.
        dataHelper.saveList(list.getName(), list, isShoppingList);
    }

    public void showItemDetail(int detailType, Item item) {
        // Auto-upload is suspended while the detail screen is open. Its result always comes back
        // under ITEM_DETAIL, with isNew telling new items from edits.
        needSync = false;
        Intent i = new Intent(this, ItemDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        bundle.putBoolean("isNew", detailType == ITEM_DETAIL_NEW);
        i.putExtras(bundle);
        startActivityForResult(i, ITEM_DETAIL);
    }

    public static Attribute getAttribute(ArrayList<Attribute> lst, String attributeName) {
        // Matches without regard to case; a null list or no match gives null, unlike
        // findAttribute.
        if(lst != null){
            for (Attribute attr : lst) {
                if (attr.getName().equalsIgnoreCase(attributeName)) {
                    return attr;
                }
            }
        }

        return null;
    }

    private void generateShoppingList(String listName, String listId) {
        Checklist newList = new Checklist(listName);
        // A non-empty id is kept, so overwriting an existing shopping list stays linked to the
        // same cloud list.
        if(listId != null && !listId.isEmpty()) {
            newList.setId(listId);
        }

        newList.setCategories(new ArrayList<Category>());
        for (Category category : list.getCategories()) {
            Category newCategory = null;
            // A checked category is cloned whole. Otherwise only its checked items are cloned into
            // a new category, and categories with nothing checked are left out.
            if (category.isChecked()) {
                newCategory = category.clone();
            } else if (category.getItems() != null && category.getItems().size() > 0) {
                for (Item item : category.getItems()) {
                    if (item.isChecked()) {
                        if (newCategory == null) {
                            newCategory = new Category(category.getName());
                            newCategory.setItems(new ArrayList<Item>());
                        }
                        newCategory.getItems().add (
                                item.clone());
                    }
                }
            }
            if (newCategory != null) {
                newList.getCategories().add(newCategory);
            }
        }
        // checkAll clears the copied flags, or the selected flags while in mass change mode, and
        // then writes the result as a shopping list, replacing any file of that name.
        checkAll(newList.getCategories(), false);
        dataHelper.saveList(listName, newList, true);
    }

    private void updateShoppingList(String listName, boolean newShoppingList) {
        // Overwrite loads the existing list only to reuse its id, then regenerates it from the
        // checked items.
        if(newShoppingList) {
            Checklist shoppingList = new Checklist(listName);
            dataHelper.loadList(listName, shoppingList, true);
            generateShoppingList(listName, shoppingList.getId());
        } else {
            Checklist shoppingList = new Checklist(listName);
            dataHelper.loadList(listName, shoppingList, true);
            ArrayList<Category> checkedCategories = new ArrayList<Category>();
            // Merge first builds categories holding unchecked clones of the checked items.
            for (Category category : list.getCategories()) {
                if (category.getItems() != null && category.getItems().size() > 0 && category.hasItemsChecked()) {
                    Category newCategory = new Category(category.getName());
                    newCategory.setItems(new ArrayList<Item>());
                    for (Item item : category.getItems()) {
                        if (item.isChecked()) {
                            Item newItem = item.clone();
                            newItem.setChecked(false);
                            newCategory.getItems().add (newItem);
                        }
                    }
                    checkedCategories.add(newCategory);
                }
            }

            for (Category category : checkedCategories) {
                if (category.getItems() != null && category.getItems().size() > 0) {
                    // A matching category with items takes field updates for same-named items and
                    // clones of new ones. Otherwise the built category is appended as a whole.
                    Category tmpCategory = findCategory(shoppingList.getCategories(), category.getName());
                    if (tmpCategory != null && tmpCategory.getItems() != null && tmpCategory.getItems().size() > 0) {
                        for (Item item : category.getItems()) {
                            Item tmpItem = findItem(tmpCategory.getItems(), item.getName());
                            if (tmpItem != null) {
                                tmpItem.copy(item);
                            } else {
                                tmpCategory.getItems().add(item.clone());
                            }
                        }
                    } else {
                        shoppingList.getCategories().add(category);
                    }
                }
            }
            dataHelper.saveList(listName, shoppingList, true);
        }
    }

    private void renameList(String previousName, String newName, boolean updateCloud) {
        // The new name replaces the old one at the spinner's selected position.
        spinnerArrayAdapter.remove(previousName);
        int itemPosition = listSpinner.getSelectedItemPosition();
        spinnerArrayAdapter.insert(newName, itemPosition);
        if(fileUtility.renameFile(currentPath, previousName, newName)) {
            // The cached cloud row is renamed only when the file rename succeeded, a provider
            // exists, the list has an id and updateCloud is true. uploadList passes false because
            // the new name already comes from the cache.
            if(contentProviderClient != null && list.getId() != null && !list.getId().equalsIgnoreCase("") && updateCloud) {
                ContentResolver contentResolver = getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("listname", newName);
                contentResolver.update(Uri.withAppendedPath(GroceryHelperApplication.CONTENT_URI, UriHelper.URI_ID + "/" + list.getId()), cv, "cache='true'", null);
            }
        }
        // The in-memory name changes even when the file rename fails.
        list.setName(newName);
    }

    private void turnOffManualSort() {
        // Hides the panel, detaches the drop listener so dragging stops, persists the mode and
        // redraws the rows.
        sortLinearLayout.setVisibility(View.GONE);
        listView.setDropListener(null);
        applicationUtility.savePreferences(PreferencesActivity.MANUAL_SORT_MODE, false);
        categoryItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // With an edit panel open, Back first saves and closes it; only a second Back leaves the
        // activity.
        if(categoryItemAdapter.previousPanelLinearLayout == null) {
            super.onBackPressed();
        }
        else {
            saveAndHideExpandablePanel();
        }
    }

    private void saveAndHideExpandablePanel() {
        // The panel reference is cleared only when the save succeeds, so a panel whose edit was
        // not saved stays open.
        if(categoryItemAdapter.savePreviousPanelEdit()) {
            categoryItemAdapter.previousPanelLinearLayout = null;
        }
    }

    public void setExpirationDate(Item itemSelected) {
        // The item is recorded in ListActivityHelper.selectedItem, which onSaveInstanceState also
        // preserves. The picker opens on the item's date, or today when it has none.
        ListActivityHelper.selectedItem = itemSelected;
        applicationUtility.showDatePicker(itemSelected.getExpirationDate() != null ?
                itemSelected.getExpirationDate() : DateTime.today(), R.string.labelExpirationDate);
    }
}
