/*
 * Robolectric tests that start the main menu through AppTestSupport.startMain and then use it as a
 * user would. They click its buttons, pick options-menu items through pick and press dialog
 * buttons, then read the started intents, alerts, toasts, the list files under DataHelper.FULLPATH
 * and the default SharedPreferences. The tests share that on-disk data and preference store, so
 * each test writes the files or values it relies on itself. Restore tests go through openRestore,
 * which builds the BackupRestoreFileBrowser from the intent the menu started, and pickFolder,
 * which answers the browser's document-tree request with a URI served by StorageProvider.
 */
package com.solsazo.groceryhelper;

import static com.solsazo.groceryhelper.AppTestSupport.idle;
import static com.solsazo.groceryhelper.AppTestSupport.latestAlert;
import static com.solsazo.groceryhelper.AppTestSupport.listFile;
import static com.solsazo.groceryhelper.AppTestSupport.press;
import static com.solsazo.groceryhelper.AppTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.BackupRestoreFileBrowser;
import com.solsazo.common.FileUtility;
import com.solsazo.common.ListApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The start screen's jobs 1, 2, 3, 5, 6 and 18 (JOBS.md), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    /**
     * Short aliases for the two preference keys the settings tests click, write and read.
     */
    private static final String USE_POPUP = PreferencesActivity.USE_POPUP_FOR_PROMPT;
    private static final String LIMIT = PreferencesActivity.PRICE_HISTORY_LIMIT;

    /**
     * The first start seeds the system_ location, store and unit files and the Food and Nonfood
     * lists. A later start moves the old top-level shopping and pantry files into their list
     * files, and a seeded list the user deleted is not seeded again.
     */
    @Test
    public void job1FirstStartSeedsAndLaterStartMovesOldFiles() throws Exception {
        MainMenuActivity main = AppTestSupport.startMain();
        for (String name : new String[] {"location", "store", "unit"}) {
            assertTrue(name, new File(DataHelper.FULLPATH, "system_" + name + ".xml").isFile());
        }
        // Only checks that the seeded Food list holds some markup, not its exact content.
        assertTrue(read(listFile(false, "Food")).contains("<"));
        assertTrue(listFile(false, "Nonfood").isFile());
        for (int id : new int[] {R.id.ButtonInventoryList, R.id.ButtonShoppingList, R.id.ButtonHelp, R.id.ButtonExit}) {
            assertTrue(main.findViewById(id).isShown());
        }
        // Old-layout files at the top of the data folder: the next start must move the first to
        // the my_shoppinglist list file and the second to the Pantry list file, keeping their
        // text.
        write(new File(DataHelper.FULLPATH, "system_shoppinglist.xml"), "<old/>");
        write(new File(DataHelper.FULLPATH, "Pantry.xml"), "<pantry/>");
        // Deleting a seeded list before the restart shows whether seeding runs again on a later
        // start.
        assertTrue(listFile(false, "Nonfood").delete());
        AppTestSupport.startMain();
        assertEquals("<old/>", read(listFile(true, "my_shoppinglist")));
        assertEquals("<pantry/>", read(listFile(false, "Pantry")));
        assertFalse(new File(DataHelper.FULLPATH, "system_shoppinglist.xml").exists());
        assertFalse(new File(DataHelper.FULLPATH, "Pantry.xml").exists());
        // The seed files from the first start are still there after the second.
        assertTrue(new File(DataHelper.FULLPATH, "system_unit.xml").isFile());
        assertFalse("a deleted seed list stays deleted", listFile(false, "Nonfood").exists());
    }

    /**
     * The buttons array is indexed by type - 1, so type 1 is the inventory button and type 2 the
     * shopping button, and each must pass its type as the listType extra.
     */
    @Test
    public void job2ListButtonsOpenTheirListAndExitCloses() {
        MainMenuActivity main = AppTestSupport.startMain();
        int[] buttons = {R.id.ButtonInventoryList, R.id.ButtonShoppingList};
        for (int type = 1; type <= 2; type++) {
            main.findViewById(buttons[type - 1]).performClick();
            // Waits until an activity start is queued and the latest dialog no longer shows, so
            // the next click starts from a settled screen.
            AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && !ShadowDialog.getLatestDialog().isShowing());
            // getNextStartedActivity takes the intent off the queue, so the second pass reads the
            // shopping list's intent rather than the first one again.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getIntExtra("listType", 0));
        }
        main.findViewById(R.id.ButtonExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void job3HelpReleaseNotesAboutAndTips() {
        MainMenuActivity main = AppTestSupport.startMain();
        main.findViewById(R.id.ButtonHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://userguide.example/p/grocery-helper-user-guideandroid.html", help.getDataString());
        // The Help menu item must open the same address as the Help button.
        pick(main, R.id.help);
        assertEquals(help.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
        // Release notes appear as HTML loaded into a WebView that serves as the alert's view.
        pick(main, R.id.releaseNotes);
        WebView notes = (WebView) shadowOf(latestAlert()).getView();
        assertEquals("text/html", shadowOf(notes).getLastLoadDataWithBaseURL().mimeType);
        assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("Version 2.2.4"));
        pick(main, R.id.about);
        assertEquals("Grocery List Lite 2.2.4", shadowOf(latestAlert()).getMessage().toString());
        pick(main, R.id.backupRestoreLists);
        // The tip's view holds the warning text as its first child and the "don't show again"
        // check box as its second.
        ViewGroup tip = (ViewGroup) shadowOf(latestAlert()).getView();
        assertEquals(main.getString(R.string.backupWarning), ((TextView) tip.getChildAt(0)).getText().toString());
        ((CheckBox) tip.getChildAt(1)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog shown = latestAlert();
        pick(main, R.id.backupRestoreLists);
        assertSame("the tip stays hidden once the user asked so", shown, latestAlert());
    }

    /**
     * Settings opens PreferencesActivity, which must list 22 distinct keys. In the lite app the
     * colour group and auto sync are off, and the popup dependants turn on only when the popup
     * setting is checked. The limit list stores its choice as an int.
     */
    @Test
    public void job5SettingsShowAllLiteDisablesColoursPopupEnablesDependantsLimitIsInt() {
        MainMenuActivity main = AppTestSupport.startMain();
        pick(main, R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        Set<String> shown = new HashSet<>();
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(((Preference) rows.getItem(i)).getKey());
        }
        // Category rows have no key, and the set also collapses any repeated key, so only distinct
        // setting keys are counted.
        shown.remove(null);
        assertEquals("11 general and 11 colour settings: " + shown, 22, shown.size());
        // The screen's second top-level entry is taken as the colour group; every preference in it
        // must be disabled.
        PreferenceGroup colours = (PreferenceGroup) settings.getPreferenceScreen().getPreference(1);
        for (int i = 0; i < colours.getPreferenceCount(); i++) {
            assertFalse(colours.getPreference(i).getKey(), colours.getPreference(i).isEnabled());
        }
        assertFalse(settings.findPreference(PreferencesActivity.AUTO_SYNC).isEnabled());
        assertFalse(settings.findPreference(PreferencesActivity.SHOW_SHOP_QUANTITY_POPUP).isEnabled());
        clickSetting(settings, USE_POPUP);
        assertTrue(((CheckBoxPreference) settings.findPreference(USE_POPUP)).isChecked());
        assertTrue(settings.findPreference(PreferencesActivity.SHOW_SHOP_QUANTITY_POPUP).isEnabled());
        assertTrue(settings.findPreference(PreferencesActivity.SHOW_STORE_PRICE_POPUP).isEnabled());
        // Clicking the limit row opens a list dialog; choosing the item at index 2 must save the
        // int 10, not a string, and show "10" as the summary.
        clickSetting(settings, LIMIT);
        shadowOf(latestAlert()).clickOnItem(2);
        idle();
        assertEquals(10, prefs().getInt(LIMIT, 0));
        assertEquals("10", settings.findPreference(LIMIT).getSummary().toString());
    }

    /**
     * Backup writes a time-stamped copy of the data folder under DataHelper.BACKUP_FULLPATH. The
     * neutral button opens the browser, which must still finish after being recreated. Restore
     * from that copy must put back a changed list and a deleted one.
     */
    @Test
    public void job6BackupToLocalStorageThenRestoreWithThePicker() throws Exception {
        MainMenuActivity main = AppTestSupport.startMain();
        String food = read(listFile(false, "Food"));
        pick(main, R.id.backup);
        assertEquals(DataHelper.BACKUP_FULLPATH, shadowOf(latestAlert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        File[] backups = new File(DataHelper.BACKUP_FULLPATH).listFiles();
        assertEquals(1, backups.length);
        // The backup folder's name is GroceryList followed by a four-digit group and five
        // two-digit groups, all joined by dashes.
        assertTrue(backups[0].getName().matches("GroceryList-\\d{4}(-\\d\\d){5}"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup complete."));
        assertEquals(food, read(new File(backups[0], "Inventory/Food.xml")));
        pick(main, R.id.backup);
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button's chooser is started from the application, so its intent is read from
        // the application's shadow, not the activity's.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // recreate() mimics a configuration change before Cancel is pressed.
        BackupRestoreFileBrowser browser = Robolectric.buildActivity(BackupRestoreFileBrowser.class, chooser).setup().recreate().get();
        browser.findViewById(R.id.buttonCancel).performClick();
        AppTestSupport.awaitWorkers();
        assertTrue("the turned browser still backs up", browser.isFinishing());

        // Change one list and delete another, so the restore has to bring both back.
        write(listFile(false, "Food"), "<lost/>");
        assertTrue(listFile(false, "Nonfood").delete());
        browser = openRestore(main);
        pickFolder(browser, backups[0]);
        assertEquals(main.getString(R.string.messageRestorePrompt), shadowOf(latestAlert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(browser::isFinishing);
        assertEquals("Restore complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(food, read(listFile(false, "Food")));
        assertTrue(listFile(false, "Nonfood").isFile());
    }

    /**
     * Recover Master Lists does nothing on No and rewrites the seeded lists on Yes, bringing back
     * a deleted one too.
     */
    @Test
    public void job6RecoverMasterListsRewritesTheSeedLists() throws Exception {
        MainMenuActivity main = AppTestSupport.startMain();
        String food = read(listFile(false, "Food"));
        write(listFile(false, "Food"), "<changed/>");
        assertTrue(listFile(false, "Nonfood").delete());
        pick(main, R.id.recoverMasterList);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("<changed/>", read(listFile(false, "Food")));
        pick(main, R.id.recoverMasterList);
        assertEquals(main.getString(R.string.messageRecoverSystemList), shadowOf(latestAlert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(food, read(listFile(false, "Food")));
        assertTrue(listFile(false, "Nonfood").isFile());
    }

    /** Job 18: the start shows the service's message for the app; none when it has none or cannot be reached. */
    @Test
    public void job18StartShowsTheServiceMessageOnlyWhenThereIsOne() throws Exception {
        // The test server binds to the host and port of messageServiceUrl, so the app's request at
        // start reaches it.
        URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.messageServiceUrl));
        // A one-element array lets the handler's lambda see the message change between the two
        // starts.
        String[] message = {"Bring bags"};
        HttpServer service = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        service.createContext("/", exchange -> {
            // Only the exact query app=GroceryList gets the message; any other query gets an empty
            // answer.
            byte[] body = ("app=GroceryList".equals(exchange.getRequestURI().getQuery()) ? message[0] : "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body, which is how an empty
            // message is sent.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            AppTestSupport.startMain();
            AppTestSupport.awaitWorkers();
            assertEquals("Bring bags", shadowOf(latestAlert()).getMessage().toString());
            // Clears the recorded alerts, so the next null check cannot be satisfied or spoiled by
            // the first start's alert.
            ShadowAlertDialog.reset();
            message[0] = "";
            AppTestSupport.startMain();
            AppTestSupport.awaitWorkers();
            assertNull(latestAlert());
        } finally {
            service.stop(0);
        }
        // With the server stopped the service cannot be reached, and the start must still show no
        // alert.
        AppTestSupport.startMain();
        AppTestSupport.awaitWorkers();
        assertNull(latestAlert());
    }

    /** Backup rests on copyDirectory: sub-folders, a target inside the source, its error result. */
    @Test
    public void backupCopyRulesAndFailureMessage() throws Exception {
        // copyDirectory returns "" on success and an error text on failure. Copying into a folder
        // inside the source must copy nested sub-folders without copying the target into itself. A
        // missing source yields a message containing "not a folder".
        MainMenuActivity main = AppTestSupport.startMain();
        FileUtility files = new FileUtility(main);
        File from = new File(DataHelper.FULLPATH);
        write(new File(from, "Inventory/Deep/Sub/x.xml"), "<x/>");
        File inside = new File(from, "Backup");
        assertEquals("", files.copyDirectory(from.getPath(), inside.getPath()));
        assertEquals("<x/>", read(new File(inside, "Inventory/Deep/Sub/x.xml")));
        assertFalse("no copy of the copy", new File(inside, "Backup").exists());
        assertTrue(files.copyDirectory(new File(from, "none").getPath(), inside.getPath()).contains("not a folder"));

        // A plain file now sits at the backup folder's path, and the backup must then report
        // failure in an alert whose text starts with "Backup failed." and a line break.
        write(new File(DataHelper.BACKUP_FULLPATH), "a file where the backup folder goes");
        pick(main, R.id.backup);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().startsWith("Backup failed.\n"));
    }

    /** Leaving the picker without a folder, or answering No, restores nothing and closes the browser. */
    @Test
    public void restoreCancelledOrDeclinedChangesNothing() throws Exception {
        // A cancelled folder picker, or No at the restore prompt, must close the browser and leave
        // the list file as the user wrote it.
        MainMenuActivity main = AppTestSupport.startMain();
        write(listFile(false, "Food"), "<mine/>");
        BackupRestoreFileBrowser browser = openRestore(main);
        IntentForResult picker = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(browser.isFinishing());
        browser = openRestore(main);
        // The data folder itself is offered as the restore source, so nothing would change even if
        // the restore went ahead.
        pickFolder(browser, new File(DataHelper.FULLPATH));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(browser.isFinishing());
        assertEquals("<mine/>", read(listFile(false, "Food")));
    }

    /** Reopened Settings shows what was saved: a bad or text-stored limit, the popup choice. */
    @Test
    public void reopenedSettingsShowSavedChoices() {
        // startMain runs first so the app and its data are set up before the preferences are
        // written.
        AppTestSupport.startMain();
        // A limit that is not a number must show the default "5" and be dropped from the store.
        prefs().edit().putString(LIMIT, "abc").apply();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals("5", ((ListPreference) settings.findPreference(LIMIT)).getValue());
        assertFalse(prefs().contains(LIMIT));
        // A limit saved as the text "3" must come back as the int 3, while the popup choice must
        // leave its dependants enabled.
        prefs().edit().putString(LIMIT, "3").putBoolean(USE_POPUP, true).apply();
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(3, prefs().getInt(LIMIT, 0));
        assertEquals("3", settings.findPreference(LIMIT).getSummary().toString());
        assertTrue(((CheckBoxPreference) settings.findPreference(USE_POPUP)).isChecked());
        assertTrue("dependants follow the saved popup choice",
            settings.findPreference(PreferencesActivity.SHOW_SHOP_QUANTITY_POPUP).isEnabled());
    }

    /** The lite checks stay in force whatever is saved: a saved login changes nothing. */
    @Test
    public void liteCheckStaysInForce() {
        // A saved login is written before the start, so the start itself sees it.
        prefs().edit().putString("UserId", "someone").putString("Password", "x").apply();
        MainMenuActivity main = AppTestSupport.startMain();
        assertTrue(new ApplicationUtility(main).isLiteVersion());
        assertTrue(ListApplication.isLiteVersion);
        assertEquals(View.GONE, main.findViewById(R.id.textViewLogin).getVisibility());
    }

    /**
     * The app's default preference store, the one the settings screen writes, as job5 reads the
     * limit back from it.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Creates the parent folders first, so nested paths such as Inventory/Deep/Sub work, and then
     * replaces any existing content.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Picks the item from the options menu, which must offer it. */
    private static void pick(Activity activity, int itemId) {
        // A PopupMenu is only a source of an empty Menu for onCreateOptionsMenu to fill; the click
        // itself goes through AppTestSupport.clickMenu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertNotNull("menu offers the item", menu.findItem(itemId));
        AppTestSupport.clickMenu(activity, itemId);
    }

    /**
     * Finds the row whose preference key matches and clicks it by its row position, which counts
     * category headers too. It then idles so queued work runs, and fails if no row has the key.
     */
    private static void clickSetting(PreferencesActivity settings, String key) {
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * The Restore menu item must start BackupRestoreFileBrowser. The returned, set-up browser has
     * already asked for its folder picker, which pickFolder then answers.
     */
    private static BackupRestoreFileBrowser openRestore(MainMenuActivity main) {
        pick(main, R.id.restore);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupRestoreFileBrowser.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BackupRestoreFileBrowser.class, intent).setup().get();
    }

    /** The browser's document picker returns the folder the user picked. */
    private static void pickFolder(BackupRestoreFileBrowser browser, File folder) {
        // The browser must ask for a document tree. The provider is registered under the
        // external-storage authority so the tree URI, whose document id is the folder's path,
        // resolves to StorageProvider.
        IntentForResult picker = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        String authority = "com.android.externalstorage.documents";
        Robolectric.buildContentProvider(StorageProvider.class).create(authority);
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority, folder.getPath());
        // Delivers the picked tree as an OK result, and idle lets the browser handle it before the
        // caller checks the prompt.
        shadowOf(browser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
    }

    /** The picker's storage: files as a document tree; contents as registered streams (no fd on this JVM). */
    public static class StorageProvider extends ContentProvider {
        /**
         * The document id is taken as a file path. A URI ending in "children" lists that folder's
         * entries; any other URI gives the document alone.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                // DocumentFile asks for one column at a time.
                cursor.addRow(new Object[] {Document.COLUMN_DISPLAY_NAME.equals(projection[0]) ? f.getName()
                    : Document.COLUMN_MIME_TYPE.equals(projection[0]) ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "text/xml")
                    : f.getPath()});
                // Each file's text is read now and its bytes are served for the file's document
                // URI, so changes made after this query are not seen.
                if (f.isFile()) {
                    byte[] data = read(f).getBytes(StandardCharsets.UTF_8);
                    shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                        DocumentsContract.buildDocumentUriUsingTree(uri, f.getPath()), () -> new ByteArrayInputStream(data));
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * MIME types come only through the query's column; this returns none.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert yields null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
