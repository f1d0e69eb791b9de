/*
 * Shows one checklist regrouped by store, location or unit in an expandable list. Menu actions
 * hide checked items, uncheck all, expand, collapse, sort, and send the grouped list as text.
 * Setup reads the checklist, grouping type, list name and shopping flag from the intent extras or
 * saved state, builds attribute groups from every category's items, and binds them through the
 * attribute adapter. Item dialogs are delegated to ListActivityHelper, which shares the selected
 * item through a static field that this activity saves and restores. A list-saved callback redraws
 * the view whenever the data helper saves.
 */
package com.solsazo.groceryhelper;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnListSavedListener;

import java.util.ArrayList;
import java.util.Collections;

public class AttributeItemList extends AppCompatActivity {
    /**
     * Dialog ids routed to the helper by onCreateDialog and onPrepareDialog.
     */
    public final static int CHECK_IN_INVENTORY_MODE = 27;
    public final static int CHECK_IN_SHOPPING_MODE = 28;
    public final static int INVENTORY_LEVEL = 29;

    private DataHelper dataHelper;
    private AttributeItemAdapter attributeItemAdapter;
    /**
     * Groups built in onCreate. The adapter holds this same list, so sorting or unchecking here
     * shows after notifyDataSetChanged.
     */
    private ArrayList<Attribute> attributes = new ArrayList<>();
    private Checklist list;
    private String listName;
    private boolean isShoppingList;
    private ExpandableListView listView;
    private TextView warningTextView;
    private ApplicationUtility applicationUtility;
    public ListActivityHelper listActivityHelper;
    private int attributeType;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);

        super.onCreate(savedInstanceState);

        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.itemlist);
        applicationUtility.setBackground(this);

        // create data helper
        dataHelper = new DataHelper(this);

        // Either a fresh intent or the saved state supplies the same keys.
        Bundle bundle = null;
        // read intent
        if (savedInstanceState == null)
        {
            // Without an intent the activity stops after setting its layout, leaving no adapter
            // bound to the list view.
            if(getIntent() == null)
                return;

            bundle = getIntent().getExtras();
        }
        else
        {
            bundle = savedInstanceState;
        }

        attributeType = bundle.getInt("attributeType");
        list = bundle.getParcelable("checklist");

        // group items by attribute
        if(list.getCategories() != null) {
            // Each item joins exactly one group by its grouping value. Items without a store,
            // location or unit go into a group whose name is an empty string, and an unrecognized
            // attribute type sends every item into that one group.
            for (Category category : list.getCategories()) {
                if(category.getItems() != null && category.getItems().size() > 0) {
                    for (Item item : category.getItems()) {
                        String name = "";
                        switch (attributeType){
                            case Attribute.ATTRIBUTE_STORE:
                                if (item.getStore() != null)
                                    name = item.getStore().getName();
                                break;
                            case Attribute.ATTRIBUTE_LOCATION:
                                if (item.getLocation() != null)
                                    name = item.getLocation().getName();
                                break;
                            case Attribute.ATTRIBUTE_UNIT:
                                if (item.getUnit() != null)
                                    name = item.getUnit();
                                break;
                        }
                        // Group lookup ignores case, so "Aisle 1" and "aisle 1" share the group
                        // created with whichever spelling is met first.
                        Attribute attribute = getAttribute(item, name);
                        attribute.getItems().add(item);
                    }
                }
            }
        }

        listName = bundle.getString("listname");
        isShoppingList = bundle.getBoolean("isShoppingList");

        // set title
        String title = applicationUtility.getText(R.string.labelGroupBy) + " "
                + Attribute.getAttributeTypeString(attributeType, applicationUtility);
        // display action bar
        ((GroceryHelperApplication)GroceryHelperApplication.getInstance()).setDisplayTitleAndIcon(
                this, listName, title, R.mipmap.grocery_helper, true);

        // Must be built before updateHideCheckedItems below and before the options menu is
        // created, since both call into it.
        listActivityHelper = new ListActivityHelper(this, applicationUtility, dataHelper, list);

        attributeItemAdapter = new AttributeItemAdapter(this, attributes,
                list, attributeType, dataHelper, isShoppingList);
        listView = (ExpandableListView) findViewById(R.id.myList);
        listView.setAdapter(attributeItemAdapter);

        this.registerForContextMenu(listView);


        // Any save by the data helper redraws the groups, keeping counts and colors in step with
        // item check changes.
        dataHelper.setOnListSavedListener(new OnListSavedListener() {
            @Override
            public void onListSaved() {
                attributeItemAdapter.notifyDataSetChanged();
            }
        });

        // Restored from the intent or saved state.
        ListActivityHelper.selectedItem = bundle.getParcelable("selectedItem");

        warningTextView = (TextView)findViewById(R.id.textViewWarning);
        // Here only the warning text view is passed; onCreateOptionsMenu later makes the same call
        // with the menu item instead.
        listActivityHelper.updateHideCheckedItems(null, warningTextView);

        // expand all if it's shopping list
        if (isShoppingList) {
            // Shopping lists open with every group expanded, while other lists start collapsed.
            for (int i = 0; i < attributeItemAdapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

        applicationUtility.handleEdgeToEdgeDisplay(this, R.id.backgroundLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids map to helper-built dialogs; any other id yields null.
        switch (id) {
            case CHECK_IN_INVENTORY_MODE:
                return listActivityHelper.createCheckInInventoryModeDialog();
            case CHECK_IN_SHOPPING_MODE:
                return listActivityHelper.createCheckInShoppingModeDialog();
            case INVENTORY_LEVEL:
                return listActivityHelper.createInventoryLevelDialog();
            default:
                return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a dialog is shown, unlike onCreateDialog, so per-showing setup is
        // handed to the helper here.
        switch(id) {
            case CHECK_IN_INVENTORY_MODE:
                listActivityHelper.prepareCheckInInventoryModeDialog(dialog);
                break;
            case CHECK_IN_SHOPPING_MODE:
                listActivityHelper.prepareCheckInShoppingModeDialog(dialog);
                break;
            case INVENTORY_LEVEL:
                listActivityHelper.prepareInventoryLevelDialog(dialog);
                break;
        }
    }

    /**
     * Returns the group whose name matches ignoring case. When none exists, it creates and appends
     * one with an empty item list, so groups appear in first-seen order until sorted.
     */
    private Attribute getAttribute(Item item, String name)
    {
        int index = findAttribute(name);
        Attribute attribute;
        if (index < 0)
        {
            attribute = new Attribute();
            attribute.setName(name);
            attribute.setItems(new ArrayList<Item>());
            attributes.add(attribute);
        }
        else{
            attribute = attributes.get(index);
        }

        return attribute;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same keys onCreate reads, including the static selected item, so a recreated
        // activity rebuilds the same grouping.
        outState.putParcelable("checklist", list);
        outState.putString("listname", listName);
        outState.putBoolean("isShoppingList", isShoppingList);
        outState.putInt("attributeType", attributeType);
        outState.putParcelable("selectedItem", ListActivityHelper.selectedItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attribute_options, menu);

        // update hide checked items check
        MenuItem hideCheckedItemsMenu = menu.findItem(R.id.hideCheckedItems);
        // Only the menu item is passed here; the warning text was already handled in onCreate.
        listActivityHelper.updateHideCheckedItems(hideCheckedItemsMenu, null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else if (item.getItemId() == R.id.hideCheckedItems) {
            // The preference is flipped from its stored value (default false) and saved before the
            // redraw, so getGroupView reads the new value.
            boolean hideCheckedItems = !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false);
            applicationUtility.savePreferences(PreferencesActivity.HIDE_CHECKED_ITEMS, hideCheckedItems);

            attributeItemAdapter.notifyDataSetChanged();
            listActivityHelper.updateHideCheckedItems(item, warningTextView);
        } else if (item.getItemId() == R.id.uncheckAll) {
            // Categories are unchecked and the list is saved. Then each group is unchecked with
            // the cascading setChecked, which also clears its items' flags.
            for (Category category : list.getCategories()) {
                category.setChecked(false);
            }
            dataHelper.saveList(list.getName(), list, isShoppingList);
            for (Attribute attribute : attributes) {
                attribute.setChecked(false);
            }
            attributeItemAdapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.expandAll) {
            for (int i = 0; i < attributeItemAdapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        } else if (item.getItemId() == R.id.collapseAll) {
            for (int i = 0; i < attributeItemAdapter.getGroupCount(); i++) {
                listView.collapseGroup(i);
            }
        } else if (item.getItemId() == R.id.sortList) {
            // Items are sorted within each group first, then the groups by name with
            // Attribute.compareTo, which is case-sensitive.
            if (attributes != null && attributes.size() > 0) {
                // sort items in each attribute
                for (Attribute attribute: attributes ){
                    if (attribute.getItems() != null && attribute.getItems().size() > 0)
                        Collections.sort(attribute.getItems());
                }
                // sort attributes in a list
                Collections.sort(attributes);

                attributeItemAdapter.notifyDataSetChanged();
            }
        } else if (item.getItemId() == R.id.sendList ) {
            // generate email text message to send
            if (this.attributes != null && this.attributes.size() > 0) {
                // Builds one block per group: a bracketed name line, an indented line per item,
                // then a blank line. For an inventory item named Milk with unit L, the line reads
                // "    Milk - quantity/maximum L"; a shopping item shows its shopping quantity
                // alone instead.
                StringBuilder listText = new StringBuilder();

                for (Attribute attribute: this.attributes) {
                    listText.append("[" + attribute.getName() + "]\n");

                    // loop through items
                    if (attribute.getItems() != null && attribute.getItems().size() > 0) {
                        for (Item listItem : attribute.getItems()) {
                            listText.append("    " + listItem.getName() + " - ");
                            if (!isShoppingList) {
                                listText.append(ApplicationUtility.doubleToString(listItem.getQuantity()));
                                listText.append("/");
                                listText.append(ApplicationUtility.doubleToString(listItem.getMaxQuantity()));
                            } else {
                                listText.append(ApplicationUtility.doubleToString(listItem.getShopQuantity()));
                            }
                            if (listItem.getUnit() != null)
                                listText.append(" " + listItem.getUnit());

                            // The store is appended only for shopping lists not already grouped by
                            // store, and only when its name is non-empty.
                            if (isShoppingList && attributeType != Attribute.ATTRIBUTE_STORE && listItem.getStore() != null
                                    && !listItem.getStore().getName().equalsIgnoreCase(""))
                                listText.append(" - " + listItem.getStore().getName());

                            listText.append("\n");
                        }
                    }
                    listText.append("\n");
                }

                // Sends the built text together with the list name; when there are no groups, the
                // whole send step is skipped.
                applicationUtility.sendEmail(null, list.getName(), listText.toString(),"");
            }
        }

        // Every selection reports handled, including ids this activity does not recognize.
        return true;
    }

    private int findAttribute(String name)
    {
        if (name != null) {
            // A null name never matches; otherwise the first case-insensitive match wins, and -1
            // tells getAttribute to create a group.
            for (int i = 0; i < this.attributes.size(); i++) {
                if (this.attributes.get(i).getName().equalsIgnoreCase(name))
                    return i;
            }
        }
        return -1;
    }

    public void setExpirationDate(Item item)
    {
        // Stores the item in the shared static field, which onSaveInstanceState also persists. It
        // then opens the picker at the item's expiration date, or at today when the item has none.
        ListActivityHelper.selectedItem = item;

        applicationUtility.showDatePicker(
                item.getExpirationDate() != null ? item.getExpirationDate() : DateTime.today(), R.string.labelExpirationDate);
    }
}
