/*
 * Serves as the main menu screen: on creation it creates the data folders, writes any missing
 * system XML files from raw resources, and moves older files into the inventory and shopping
 * folders before wiring the menu buttons. The list buttons start ListActivity from a
 * LongWaitingThread while a progress dialog shows, and the list type reaches that thread through
 * the currentListType field. The options menu opens settings, backup and restore, help and the
 * attribute editor. AttributeList replies come back through onActivityResult, which replaces the
 * application's in-memory list and saves it through DataHelper. A login link appears only when a
 * content provider can be acquired outside the lite version.
 */
package com.solsazo.groceryhelper;

import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.FileUtility;
import com.solsazo.common.LongWaitingThread;
import com.solsazo.common.MessageUtility;
import com.solsazo.common.OnContinueButtonClickListener;
import com.solsazo.common.OnFinishedListener;
import com.solsazo.common.OnRunListener;

import java.util.ArrayList;

public class MainMenuActivity extends AppCompatActivity {
    private ApplicationUtility applicationUtility;
    private LinearLayout inventoryListButton;
    private LinearLayout shoppingListButton;
    private LinearLayout helpButton;
    private LinearLayout exitButton;
    private FileUtility fileUtility;
    /**
     * Holds the list type chosen by openList so that openListOnRunListener, which runs later on
     * the worker thread, can read it; it also becomes the request code for ListActivity.
     */
    private int currentListType;
    /**
     * Request codes for startActivityForResult; only ATTRIBUTE_LIST is acted on in
     * onActivityResult, and SETTINGS replies pass through with no further work here.
     */
    private static final int ATTRIBUTE_LIST = 24;
    private static final int SETTINGS = 30;
    /**
     * List types sent to ListActivity as the listType extra and reused as request codes; they
     * differ from ATTRIBUTE_LIST and SETTINGS, so replies can be told apart.
     */
    public static final int INVENTORY_LIST = 1;
    public static final int SHOPPING_LIST = 2;
    private GroceryHelperApplication groceryHelperApplication;
    private TextView textViewLogin;
    private DataHelper dataHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The utility is built before super.onCreate, and the theme is applied before
        // setContentView so that the inflated layout uses it.
        applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.main);
        applicationUtility.setBackground(this);
        // The cast requires getInstance to return a GroceryHelperApplication; its file utility and
        // attribute lists are shared by the rest of this screen.
        groceryHelperApplication = (GroceryHelperApplication)GroceryHelperApplication.getInstance();
        groceryHelperApplication.setDisplayTitleAndIcon(this, "", "", R.mipmap.grocery_helper, false);
        dataHelper = new DataHelper(this);

        fileUtility = groceryHelperApplication.getFileUtility();
        // All three folders are created before any file is checked or copied into them.
        fileUtility.createApplicationPath(DataHelper.FULLPATH);
        fileUtility.createApplicationPath(DataHelper.FULLPATH_INVENTORY);
        fileUtility.createApplicationPath(DataHelper.FULLPATH_SHOPPING);
        // Each system file is written from its raw resource only when it is absent, so an existing
        // file is kept across restarts.
        if (!fileUtility.fileExists(DataHelper.FULLPATH, "system_location.xml")) {
            fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_location.xml", R.raw.system_location, true);
        }
        if (!fileUtility.fileExists(DataHelper.FULLPATH, "system_store.xml")) {
        	fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_store.xml", R.raw.system_store, true);
        }        
        // A missing unit file also rewrites the food and nonfood inventory lists, so those two
        // lists are recreated only together with the unit file, for example when all three system
        // files are missing.
        if (!fileUtility.fileExists(DataHelper.FULLPATH, "system_unit.xml")) {
            fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_unit.xml", R.raw.system_unit, true);
            fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.nonfoodInventoryListName), R.raw.nonfoodinventorylist, true);
            fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.foodInventoryListName), R.raw.foodinventorylist, true);
        }
        // A shopping list left in the root folder is moved into the shopping folder under the name
        // my_shoppinglist.
        if (fileUtility.fileExists(DataHelper.FULLPATH, "system_shoppinglist.xml")) {
            fileUtility.moveFile(DataHelper.FULLPATH, "system_shoppinglist", DataHelper.FULLPATH_SHOPPING, "my_shoppinglist");
        }
        
        // Every name that DataHelper.getFiles returns for the root folder is moved into the
        // inventory folder under the same name; a null or empty result skips the loop.
        ArrayList<String> inventoryListFiles = DataHelper.getFiles(DataHelper.FULLPATH); 
        if (inventoryListFiles != null && inventoryListFiles.size() > 0) {
            for (String file : inventoryListFiles) {
                fileUtility.moveFile(DataHelper.FULLPATH, file, DataHelper.FULLPATH_INVENTORY, file);
            }
        }
        
        inventoryListButton = (LinearLayout) findViewById(R.id.ButtonInventoryList);
        inventoryListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openList(INVENTORY_LIST);
            }
        });

        shoppingListButton = (LinearLayout) findViewById(R.id.ButtonShoppingList);
        shoppingListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openList(SHOPPING_LIST);
            }
        });
        
        helpButton = (LinearLayout) findViewById(R.id.ButtonHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applicationUtility.showWebSite(R.string.labelHelp, "https://userguide.example/p/grocery-helper-user-guideandroid.html");
            }
        });

        exitButton = (LinearLayout) findViewById(R.id.ButtonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });

        // The light theme gives all four menu buttons the light background; otherwise they keep
        // the background set by the layout.
        if (applicationUtility.isLightTheme()) {
            inventoryListButton.setBackgroundResource(R.drawable.menu_background_light);
            shoppingListButton.setBackgroundResource(R.drawable.menu_background_light);
            helpButton.setBackgroundResource(R.drawable.menu_background_light);
            exitButton.setBackgroundResource(R.drawable.menu_background_light);
        }
        
        textViewLogin = (TextView) findViewById(R.id.textViewLogin);
        // The lite version skips acquisition and leaves the client null; otherwise the client is
        // released at once, so acquiring it only tests whether the provider is present.
        ContentProviderClient providerClient = applicationUtility.isLiteVersion() ? null : getContentResolver().acquireContentProviderClient(GroceryHelperApplication.PROVIDER_NAME);
        if (providerClient != null) {
            providerClient.release();
            // Shows the saved user id, or the text Login when no id is saved or the saved id is
            // empty; a tap starts login through the application.
            String userId = "Login";
            if (groceryHelperApplication.getSavedUserId() != null && !groceryHelperApplication.getSavedUserId().equalsIgnoreCase("")) {
                userId = groceryHelperApplication.getSavedUserId();
            }
            SpannableString content = new SpannableString(userId);
            // The underline spans the whole text, from 0 to the length of the string.
            content.setSpan(new UnderlineSpan(), 0, userId.length(), 0);
            textViewLogin.setText(content);
            textViewLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    groceryHelperApplication.login(MainMenuActivity.this);
                }
            });
        }
        else {
            textViewLogin.setVisibility(View.GONE);
        }
        
        applicationUtility.getOverflowMenu();
        MessageUtility m = new MessageUtility(this);
        m.getMessage(applicationUtility.getText(R.string.path));
    }

    /**
     * Shows an indeterminate progress dialog, then starts a LongWaitingThread whose run step opens
     * ListActivity and whose finish step dismisses the dialog. currentListType is set first
     * because the run step reads the field and takes no parameter.
     */
    private void openList(int listType) {
        currentListType = listType;
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                applicationUtility.getText(R.string.messageLoadingPleaseWait),
                true);
        new LongWaitingThread(new OnRunListener() {

            @Override
            public void OnRun() {
                openListOnRunListener();
            }
        }, new OnFinishedListener() {

            @Override
            public void OnFinished() {
                dialog.dismiss();
            }
        }).start();
    }

    private void openListOnRunListener() {

        Intent i = new Intent(this, ListActivity.class);
        i.putExtra("listType", currentListType);
        // The list type doubles as the request code, for example 2 for the shopping list;
        // onActivityResult does nothing for codes 1 and 2.
        startActivityForResult(i, currentListType);
    }

    /**
     * Exit only finishes this activity.
     */
    protected void exit() {
        finish();
    }

    /**
     * Inflates the main options menu after the superclass call and returns true so that the menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; every item, including one that matches no branch
        // below, is reported as handled by the final return true.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.settings) {
            startActivityForResult(new Intent(this, PreferencesActivity.class), SETTINGS);
        }
        else if (item.getItemId() == R.id.recoverMasterList) {
            // After the user confirms, both inventory lists in the inventory folder are rewritten
            // from their raw resources; other lists are left alone.
            applicationUtility.showAlertDialog(R.string.labelRecoverSystemList, R.string.messageRecoverSystemList, new DialogInterface.OnClickListener() {
               @Override
                public void onClick(DialogInterface dialog, int which) {
                   fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.nonfoodInventoryListName), R.raw.nonfoodinventorylist, true);
                   fileUtility.createFileFromApp(DataHelper.FULLPATH_INVENTORY, getString(R.string.foodInventoryListName), R.raw.foodinventorylist, true);
                }
            });
        }
        else if (item.getItemId() == R.id.backupRestoreLists) {
            applicationUtility.showTips(applicationUtility.getText(R.string.backupWarning), "backupWarning", true, new OnContinueButtonClickListener() {

                @Override
                public void OnButtonClickListener() {
                    
                }
            });
        }
        else if (item.getItemId() == R.id.backup) {
            // Backup and restore are handed to the application, which receives this activity.
            groceryHelperApplication.backupLists(this);
        }
        else if (item.getItemId() == R.id.restore) {
            groceryHelperApplication.restoreLists(this);
        }
        else if (item.getItemId() == R.id.help) {
            applicationUtility.showWebSite(R.string.labelHelp, "https://userguide.example/p/grocery-helper-user-guideandroid.html");
        }
        else if (item.getItemId() == R.id.releaseNotes) {
            applicationUtility.showHTMLView(R.raw.releasenotes);
        }
        else if (item.getItemId() == R.id.about) {
            applicationUtility.showAbout();
        }
        else if (item.getItemId() == R.id.editLocation) {
            // The attribute type passed here must match the switch in onActivityResult.
            editAttribute(Attribute.ATTRIBUTE_LOCATION, groceryHelperApplication.getLocations());
        }
        else if (item.getItemId() == R.id.editStore) {
            editAttribute(Attribute.ATTRIBUTE_STORE, groceryHelperApplication.getStores());
        }
        else if (item.getItemId() == R.id.editUnit) {
            editAttribute(Attribute.ATTRIBUTE_UNIT, groceryHelperApplication.getUnits());
        }
        
        return true;
    }
    
    /**
     * Puts the list under the attributes key as a parcelable array and the type under
     * attributeType, then opens AttributeList with request code ATTRIBUTE_LIST; onActivityResult
     * expects the reply to carry both keys back.
     */
    private void editAttribute(int attributeType, ArrayList<Attribute> list) {
        Intent i = new Intent(this, AttributeList.class);
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("attributes", list);
        i.putExtras(extras);
        i.putExtra("attributeType", attributeType);
        startActivityForResult(i, ATTRIBUTE_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keyboard is hidden on every reply, before any request code is checked.
        applicationUtility.hideSoftKeyboard(this);
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply from the attribute editor is applied; data and its extras are read
        // directly, so that reply must carry both extras.
        if (requestCode == ATTRIBUTE_LIST && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            ArrayList<Attribute> updatedList = extras.getParcelableArrayList("attributes");
            int attributeType = extras.getInt("attributeType");
            
            // The returned type decides which application list is replaced; ATTRIBUTE_STORE, for
            // example, replaces the stores. A type that matches no case leaves all three lists as
            // they were.
            switch (attributeType) {
            case Attribute.ATTRIBUTE_LOCATION:
                groceryHelperApplication.setLocations(updatedList);
                break;
            case Attribute.ATTRIBUTE_STORE:
                groceryHelperApplication.setStores(updatedList);
                break;
            case Attribute.ATTRIBUTE_UNIT:
                groceryHelperApplication.setUnits(updatedList);
                break;
            }
            // Saving runs for every OK reply, after the in-memory list has been replaced, so the
            // saved file and the in-memory list match.
            dataHelper.saveAttribute(updatedList, attributeType);
        }
    }
    
   

}
