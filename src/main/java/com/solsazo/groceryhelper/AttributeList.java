/*
 * Lets the user edit a list of attributes passed in through the "attributes" and "attributeType"
 * extras, then returns the edited list as the activity result. onCreate reads the list from the
 * intent, or from the saved state on re-creation, and binds it to a ListView. The add button and
 * the Enter key both call addNewAttribute. A long press offers edit and delete: edit renames the
 * attribute in a managed dialog, and delete asks for confirmation before removing it. Both pass
 * the old and new names to DataHelper.updateAllExistingList and the application's rename listener,
 * and every change is made in place on the one list shared by the adapter and finish.
 */
package com.solsazo.groceryhelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsazo.common.ApplicationUtility;

import java.util.ArrayList;

/**
 * This the activity that lists Categories, Locations, Stores or Units and
 * manages them.
 * 
 * 
 */
public class AttributeList extends AppCompatActivity {
    private ListView attributeListView;
    /**
     * The single list backing the adapter; additions, renames and removals all change it in place,
     * and finish and onSaveInstanceState send this same list back.
     */
    private ArrayList<Attribute> attributes;
    /**
     * One of the Attribute type constants; it picks the subclass created on add, the application
     * list updated on rename and the type string passed to DataHelper.
     */
    private int attributeType;
    private AttributeAdapter attributeAdapter;
    private EditText attributeEditText;
    private GroceryHelperApplication groceryHelperApplication;
    private DataHelper dataHelper;
    private ApplicationUtility applicationUtility;

    /*
     * Context menu static constants
     */
    private static final int EDIT = Menu.FIRST;
    /**
     * Item ids for the context menu; onContextItemSelected switches on them.
     */
    private static final int DELETE = Menu.FIRST + 1;
    
    /*
     * Dialog static constants
     */
    static final private int ATTRIBUTE_DETAIL = 1;
   
    /*
     * The current selected attribute.
     */
    private Attribute selectedAttribute;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);
        applicationUtility.setActivityTheme(this);
        
        groceryHelperApplication = (GroceryHelperApplication)GroceryHelperApplication.getInstance();
        
        // The up arrow is only shown when isAndroidIceCreamAndAbove is true; pressing it reaches
        // onOptionsItemSelected, which treats it like back.
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        Bundle extras;

        // Get current bundle
        if (savedInstanceState == null) {
            // Without an intent the method returns before the list, adapter and layout are set up.
            if (getIntent() == null) {
                // If there is no intent to start this activity, just return
                return;
            }
            extras = getIntent().getExtras();

        } else {
            // On re-creation the saved state is read instead of the intent. onSaveInstanceState
            // writes the same two keys, so edits made before a rotation are kept.
            extras = savedInstanceState;

        }
        
        // Add attributes from intent
        attributes = extras.getParcelableArrayList("attributes");
        
        // Add attribute type from intent
        attributeType = extras.getInt("attributeType");

        // Builds a title from the edit label plus the type's display string, for example "Edit"
        // followed by the store type's name.
        setTitle(applicationUtility.getText(R.string.labelEdit) + " "
                + Attribute.getAttributeTypeString(attributeType, applicationUtility));

        dataHelper = new DataHelper(this);

        setContentView(R.layout.attribute_list);

        attributeListView = (ListView) findViewById(R.id.attributeListView);
        attributeEditText = (EditText) findViewById(R.id.attributeEditText);
        
        applicationUtility.hideSoftKeyboard(this);

        // The adapter holds the same list object, so every in-place change only needs
        // notifyDataSetChanged to show up.
        attributeAdapter = new AttributeAdapter(this, R.layout.attribute, attributes);

        attributeListView.setAdapter(attributeAdapter);
        
        //The add button click event
        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addNewAttribute();
            }
        });
        
        //edit text on enter key listener
        attributeEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press adds once rather than on both down
                // and up. Returning false lets the key event continue to its default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode)
                    {
                    case KeyEvent.KEYCODE_ENTER:
                        addNewAttribute();
                        break;
                    }
                return false;
            }
        });
        
        //Register for context menu for the list view
        registerForContextMenu(attributeListView);
        
        //Handle edge to edge for bottom view edit text and button
        applicationUtility.handleEdgeToEdgeDisplay(this, R.id.backgroundLayout);
    }//onCreate(Bundle savedInstanceState)
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused afterwards, so the edit field is filled
        // in onPrepareDialog, not here.
        AlertDialog dialog = null;
        View simpleEditView = null;
        switch (id)
        {
        case ATTRIBUTE_DETAIL:
            LayoutInflater factory = LayoutInflater.from(this);
            simpleEditView = factory.inflate(R.layout.simple_edit, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.labelEdit);
            builder.setView(simpleEditView);
            dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    EditText editText = (EditText)alertDialog.findViewById(R.id.simpleEditText);
                    // An empty name is ignored and the attribute is left unchanged.
                    if (!editText.getText().toString().equals(""))
                    {
                        if (selectedAttribute == null)
                            return;
                        
                        // The old name must be read before setName overwrites it, because
                        // DataHelper and the rename listener both need the old and new names.
                        String oldName = selectedAttribute.getName();
                        selectedAttribute.setName(editText.getText().toString());
                        dataHelper.updateAllExistingList(oldName, editText.getText().toString(), Attribute.getAttributeTypeString(attributeType));

                        // Only locations, stores and units are pushed back to the application
                        // object; other type values change only the local list.
                        switch(attributeType) {
                        case Attribute.ATTRIBUTE_LOCATION:
                            groceryHelperApplication.setLocations(attributes);
                            break;
                        case Attribute.ATTRIBUTE_STORE:
                            groceryHelperApplication.setStores(attributes);
                            break;
                        case Attribute.ATTRIBUTE_UNIT:
                            groceryHelperApplication.setUnits(attributes);
                            break;
                        }//switch(attributeType)
                        
                        //Notify listener
                        if (groceryHelperApplication.onAttributeRenamedListener != null)
                        {
                            groceryHelperApplication.onAttributeRenamedListener.onAttributeRenamed(attributeType, oldName, selectedAttribute.getName());
                        }//if (groceryHelperApplication.onAttributeRenamedListener != null)
                        
                        // The renamed object is still in the list, so refreshing the adapter is
                        // enough to show the new name.
                        attributeAdapter.notifyDataSetChanged();
                    }//if (!editText.getText().toString().equals(""))
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Nothing to do on cancel
           
                }
            });
            break;
        }
        return dialog;
    }//onCreateDialog(int id)

    @Override
    public void finish() {
        // The result reuses the launching intent and always reports RESULT_OK with the current
        // list, whether the user left by back, up or any other path.
        Intent data = getIntent();
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("attributes", attributes);
        extras.putInt("attributeType", attributeType);
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        super.finish();
    }//finish()

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //save the attributes
        outState.putParcelableArrayList("attributes", attributes);

        outState.putInt("attributeType", attributeType);
        
        super.onSaveInstanceState(outState);
    }//onSaveInstanceState(Bundle outState)
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time the dialog is shown, so the reused edit field is refilled with the
        // currently selected attribute's name.
        switch (id)
        {
        case ATTRIBUTE_DETAIL:
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText editText = (EditText)alertDialog.findViewById(R.id.simpleEditText);
            
            if (selectedAttribute == null)
                return;
            
            editText.setText(selectedAttribute.getName());
            break;
        }//switch (id)
    }//onPrepareDialog(int id, Dialog dialog)
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position indexes straight into attributes, which works because the adapter is
        // backed by that same list.
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        Attribute attribute = attributes.get(position);

        //Check whether the attribute is the default (empty) item.
        if (!attribute.getName().equalsIgnoreCase(""))
        {
            menu.add(0, EDIT, 0, applicationUtility.getText(R.string.labelEdit));
            menu.add(0, DELETE, 0, applicationUtility.getText(R.string.labelDelete));
        }
    }//onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int index = info.position;
        // A negative position yields no action but still marks the selection as handled.
        if (index < 0)
            return true;
        
        
        switch (item.getItemId()) {
        
        case EDIT:
            // Stored in a field because the dialog's OK handler runs later and reads it from
            // there.
            selectedAttribute = attributes.get(index);
            showDialog(ATTRIBUTE_DETAIL);
            return true;
        case DELETE:
            // The name and index are captured now for the confirmation callback. Nothing changes
            // until the user confirms the delete dialog.
            final String deletedName = attributes.get(index).getName();
            applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelDelete), deletedName,  new Dialog.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A delete is passed on as a rename to the empty string, both to DataHelper
                    // and to the rename listener.
                    dataHelper.updateAllExistingList(deletedName, "", Attribute.getAttributeTypeString(attributeType));
                    //Notify listeners
                    if (groceryHelperApplication.onAttributeRenamedListener != null)
                    {
                        groceryHelperApplication.onAttributeRenamedListener.onAttributeRenamed(attributeType, deletedName, "");
                    }//if (groceryHelperApplication.onAttributeRenamedListener != null)
                    // Removal comes after the data update and the listener call, so both still see
                    // the entry at this index.
                    attributes.remove(index);
                    attributeAdapter.notifyDataSetChanged();
                }
            });
        }
        return true;
    }//onContextItemSelected(MenuItem item)
    
    /**
     * Adds a new Category, Location, Store or Unit.
     */
    private void addNewAttribute()
    {
        if (attributeEditText.getText().toString().equals(""))
            return;
        
        //Check for duplicates
        for (Attribute attribute : attributes)
        {
            // Duplicates are checked case-insensitively: with "Milk" already listed, typing "milk"
            // returns silently and leaves the text in the field.
            if (attribute.getName().equalsIgnoreCase(attributeEditText.getText().toString()))
            {
                return;
            }
        }

        Attribute attribute = null;

        // Locations and stores get their own subclasses, while units use the plain Attribute
        // class.
        switch (attributeType) {
        case Attribute.ATTRIBUTE_LOCATION:
            attribute = new Location(attributeEditText.getText().toString());
            break;
        case Attribute.ATTRIBUTE_STORE:
            attribute = new Store(attributeEditText.getText().toString());
            break;
        case Attribute.ATTRIBUTE_UNIT:
            attribute = new Attribute(attributeEditText.getText().toString());
            break;
        default:
            break;
        }//switch (attributeType)

        attributes.add(attribute);

        // The input is cleared only after a successful add, ready for the next entry.
        attributeEditText.setText("");
        attributeAdapter.notifyDataSetChanged();

    }//addNewAttribute()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
        case android.R.id.home:
            // Up goes through onBackPressed, so it ends in the overridden finish and returns the
            // edited list just as back does.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected(MenuItem item)
}//public class AttributeList extends AppCompatActivity
