/*
 * Base Android application class for the list apps: it holds process-wide flags, keeps the saved
 * user id and password in preferences, stores per-key selections of list names in a local SQLite
 * table through ListDBAdapter, and syncs those lists with a content provider. onCreate builds the
 * helpers and moves any old delimiter-joined selection string from preferences into the table.
 * Syncing runs in two LongWaitingThread stages. The first may fetch the cloud catalogue into
 * lists. The second calls getListContentForSyncing for each selected name, syncs it, and then
 * passes cached server content back through setListContentFromSyncing and the listeners. The
 * autoSyncStarted flag stops the public syncLists from starting a second sync while one it started
 * is still running.
 */
package com.solsazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDexApplication;

import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.LoginDialog;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.OnLoginListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public abstract class ListApplication extends MultiDexApplication {

    /**
     * Nothing in this class assigns it, yet the login dialogs, the ContentResolverHelper and the
     * per-list cursor query all build on it.
     */
    public static Uri CONTENT_URI;
    public static String PROVIDER_NAME = "";
    public static String LIST_TYPE = "";
    public static boolean isLiteVersion;
    /**
     * Request code that restoreLists passes to startActivityForResult, so the calling activity can
     * match the result.
     */
    public static final int RESTORE = 40;
    public static boolean listSaved = false;
    /**
     * While true, the six-argument syncLists returns at once, so no sync starts until something
     * sets this to false.
     */
    public static boolean shutdownCloud = true;
    public static boolean is24HourFormat;
    /**
     * Changed only by the static startActivity and stopActivity; there is no bound check, so an
     * extra stopActivity makes it negative.
     */
    protected static int activityCounter = 0;
    private static Application singleton;
    public static boolean needPurchaseCloudConnector;
    /**
     * Separator for the old preference form of a selection, for example "A|B|C".
     */
    public static final String DELIMITER = "|";

    protected String userId;
    protected String password;
    protected Context context;
    protected ApplicationUtility applicationUtility;
    protected NotificationUtility notificationUtility;
    protected FileUtility fileUtility;
    /**
     * Reused from one sync to the next: the worker stage of the private syncLists fills it, and
     * its finish stage reads each entry's results.
     */
    private ArrayList<ParameterHelper> selectedLists;
    private boolean autoSyncStarted = false;
    private OnListSyncedListener onListSyncedListener = null;
    private OnListsSyncedListener onListsSyncedListener = null;
    private OnListSelectedListener onListSelectedListener = null;
    public void setOnListSyncedListener(OnListSyncedListener l) {
        onListSyncedListener = l;
    }
    public void setOnListsSyncedListener(OnListsSyncedListener l) {
        onListsSyncedListener = l;
    }
    public void setOnListSelectedListener(OnListSelectedListener l) {
        onListSelectedListener = l;
    }

    /**
     * Cloud catalogue from the first sync stage; when checkTimeStamp is false it is not refetched,
     * so the previous value (at first an empty list) is passed on.
     */
    protected ArrayList<ListContent> lists = new ArrayList<>();

    /**
     * A static no-argument counter method, separate from Context.startActivity(Intent), which
     * backupLists calls.
     */
    public static void startActivity() {
        activityCounter++;
    }

    public static void stopActivity() {
        activityCounter--;
    }

    public static int getActivityCounter() {
        return activityCounter;
    }

    public FileUtility getFileUtility() {
        return fileUtility;
    }

    /**
     * Rereads the preference on every call and caches it in userId; returns "" when no id has been
     * saved.
     */
    public String getSavedUserId() {
        userId = applicationUtility.getPreferences().getString("UserId", "");
        return userId;
    }

    /**
     * Persists the value under "UserId" so that later getSavedUserId calls return it.
     */
    public void setUserId(String value) {
        userId = value;
        applicationUtility.savePreferences("UserId", value);
    }

    /**
     * Rereads the preference on every call, like getSavedUserId, and returns "" when nothing is
     * saved.
     */
    public String getPassword() {
        password = applicationUtility.getPreferences().getString("Password", "");
        return password;
    }

    public void setPassword(String value) {
        password = value;
        applicationUtility.savePreferences("Password", value);
    }

    /**
     * Returns the instance that onCreate stored, or null if onCreate has not run yet.
     */
    public static Application getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        context = getApplicationContext();
        applicationUtility = new ApplicationUtility(context);
        fileUtility = new FileUtility(context);
        // In the lite version notificationUtility stays null, so the cancel paths test it for
        // null, and syncList may receive null.
        isLiteVersion = applicationUtility.isLiteVersion();
        if (!isLiteVersion) {
            notificationUtility = new NotificationUtility(context);
        }
        is24HourFormat = DateFormat.is24HourFormat(context);
        // Copies the old preference form of the auto-sync selection into the database, then clears
        // it.
        migrateSelectedListNames(Preferences.SELECTED_LISTS_FOR_AUTOSYNC);
        applicationUtility.savePreferences(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, "");
    }

    /**
     * Builds the request target from the R.string.path resource and lets MessageUtility fetch and
     * show the message for the activity.
     */
    public void checkMessage(Activity activity) {
        String url = applicationUtility.getText(R.string.path);
        MessageUtility messageUtility = new MessageUtility(activity);
        messageUtility.getMessage(url);
    }

    /**
     * Always shows the dialog; a successful login replaces both saved credentials.
     */
    public void login(Activity activity) {
        LoginDialog loginDialog = new LoginDialog(activity, CONTENT_URI, getContentResolver());
        // getSavedUserId never returns null, so this test always passes and the dialog is prefilled
        // even when both values are empty.
        if (getSavedUserId() != null) {
            loginDialog.setDefault(getSavedUserId(), getPassword());
        }
        loginDialog.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLogin(String user, String password) {
                setUserId(user);
                setPassword(password);
            }
        });
        loginDialog.show();
    }

    /**
     * Shows the dialog only when no user id is saved; the callback runs right away if one is
     * saved, otherwise only from onLogin, so it never runs if the dialog closes without a login.
     */
    public void checkForLogin(Activity activity, final OnAfterLoginListener onAfterLoginListener) {
        if (getSavedUserId() == null || getSavedUserId().equalsIgnoreCase("")) {
            LoginDialog loginDialog = new LoginDialog(activity, CONTENT_URI, getContentResolver());
            loginDialog.setOnLoginListener(new OnLoginListener() {
                @Override
                public void onLogin(String user, String password) {
                    setUserId(user);
                    setPassword(password);
                    onAfterLoginListener.onAfterLogin();
                }
            });
            loginDialog.show();

        } else {
            onAfterLoginListener.onAfterLogin();
        }
    }

    /**
     * Inserts without checking listExists, so adding the same key and name twice stores two rows.
     */
    public void addSelectedListNames(String key, String listName) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        db.insertListName(key, listName);
        db.close();
    }

    /**
     * Replaces the whole selection for key: it deletes every row, then inserts each name once; for
     * example, ["A","A","B"] stores A and B once each, because the second A already exists.
     */
    public void updateSelectedListNames(String key, ArrayList<String> listNames) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        db.removeListNamesByKey(key);
        for (String listName : listNames) {
            if (!db.listExists(key, listName)) {
                db.insertListName(key, listName);
            }
        }
        db.close();
    }

    /**
     * The table match is exact, so "a" does not match a stored "A".
     */
    public boolean isListSelected(String key, String listName) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        boolean rtn = db.listExists(key, listName);
        db.close();
        return rtn;
    }

    /**
     * Uses pruning by default, so names whose list file is gone are dropped.
     */
    public ArrayList<String> getSelectedListNames(String key) {
        return getSelectedListNames(key, true);
    }

    /**
     * Migrates old preference data first so those names are included. When the flag is set, each
     * name whose "<name>.xml" is missing from DataHelper.FULLPATH is deleted from the table and
     * from the result. For example, ["A","B"] with only A.xml on disk returns ["A"] and removes
     * B's row.
     */
    public ArrayList<String> getSelectedListNames(String key, boolean loadFullListIfEmpty) {
        migrateSelectedListNames(key);
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        ArrayList<String> selectedListNames = db.getListNames(key);
        if (loadFullListIfEmpty) {
            // Drop selections whose list file no longer exists
            for (int i = selectedListNames.size() - 1; i >= 0; i--) {
                String name = selectedListNames.get(i);
                if (!fileUtility.fileExists(DataHelper.FULLPATH, name + ".xml")) {
                    db.removeListName(key, name);
                    selectedListNames.remove(i);
                }
            }
        }
        db.close();
        return selectedListNames;
    }

    /**
     * Runs only while the preference holds text, and it deletes the preference at the end, so the
     * copy happens once. StringTokenizer skips empty tokens, so "A||B" yields A and B, and names
     * already stored under key are not inserted again.
     */
    private void migrateSelectedListNames(String key) {
        String names = applicationUtility.getPreferences().getString(key, "");
        if (names != null && !names.equalsIgnoreCase("")) {
            ListDBAdapter db = new ListDBAdapter(context);
            db.open();
            StringTokenizer tk = new StringTokenizer(names, ListApplication.DELIMITER);
            int nos = tk.countTokens();
            for (int i = 0; i < nos; i++) {
                String listName = tk.nextToken();
                if (!db.listExists(key, listName)) {
                    db.insertListName(key, listName);
                }
            }
            db.close();
            applicationUtility.deletePreferences(key);
        }
    }

    /**
     * Inserts the new name only when the old name was actually removed, so renaming a list that
     * was never selected does not select it.
     */
    public void renameSelectedListNames(String key, String oldListName, String newListName) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        boolean removed = db.removeListName(key, oldListName);
        if (removed) {
            db.insertListName(key, newListName);
        }
        db.close();
    }

    public void deleteSelectedListNames(String key, String listName) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        db.removeListName(key, listName);
        db.close();
    }

    public void deleteSelectedListNamesByKey(String key) {
        ListDBAdapter db = new ListDBAdapter(context);
        db.open();
        db.removeListNamesByKey(key);
        db.close();
    }

    public void cancelSyncNotification() {
        if (notificationUtility != null) {
            notificationUtility.cancelSyncNotification();
        }
    }

    /**
     * Passes a null list name, which means no list has to be named for the sync to start.
     */
    public void syncLists(final Activity activity, final boolean isTaskList, final boolean showProgress, final boolean syncAll) {
        syncLists(activity, isTaskList, showProgress, syncAll, null);
    }

    /**
     * Syncs against the auto-sync selection. Any exception thrown by the six-argument call is
     * caught here: the full version shows a generic alert, and the lite version ignores it.
     */
    public void syncLists(final Activity activity, final boolean isTaskList, final boolean showProgress, final boolean syncAll, final String syncListName) {
        try {
            syncLists(activity, isTaskList, showProgress, syncAll, syncListName, Preferences.SELECTED_LISTS_FOR_AUTOSYNC);
        } catch (Exception ex) {
            if (!isLiteVersion) {
                applicationUtility.showAlertDialog(getString(R.string.appName), "Something thing wrong with auto sync. If the issue persists, please uninstall/resintall the app and clear the cache.");
            }
        }
    }

    /**
     * The guards run in this order: cloud switched off, no saved user, sync already running, empty
     * selection, named list not in the selection. For the auto-sync key the stored, file-pruned
     * selection is used; any other key uses every file from DataHelper.getFiles. The argument
     * passed in as syncAll arrives here as checkTimeStamp.
     */
    public void syncLists(final Activity activity, final boolean isTaskList, final boolean showProgress, final boolean checkTimeStamp, final String syncListName, final String key) {
        if (shutdownCloud) {
            return;
        }
        if (getSavedUserId() == null || getSavedUserId().equalsIgnoreCase("")) {
            return;
        }
        // Checked and set here, on the calling thread, so two calls made close together can't both
        // pass the check; syncLists clears it when the sync ends.
        if (autoSyncStarted) {
            return;
        }
        final ArrayList<String> selectedListNames;
        if (key.equalsIgnoreCase(Preferences.SELECTED_LISTS_FOR_AUTOSYNC)) {
            selectedListNames = getSelectedListNames(key);
        }
        else {
            selectedListNames = DataHelper.getFiles();
        }
        if (selectedListNames == null || selectedListNames.size() == 0) {
            return;
        }
        // syncListName only decides whether the sync runs; it does not narrow it. With selection
        // ["A","B"] and syncListName "a", the case-insensitive match passes, and both A and B are
        // synced.
        if (syncListName != null) {
            boolean found = false;
            for (String listName : selectedListNames) {
                if (listName.equalsIgnoreCase(syncListName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
        }
        final ContentResolverHelper contentResolverHelper = new ContentResolverHelper(context, CONTENT_URI, PROVIDER_NAME);
        autoSyncStarted = true;
        new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // Needs the saved credentials, because the catalogue request is made for that
                // user.
                if (checkTimeStamp) {
                    lists = contentResolverHelper.getListsName(getSavedUserId(), getPassword(), LIST_TYPE, "");
                }
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                // Reads the lists field when the first stage finishes, so it passes whatever
                // catalogue the first stage left there.
                syncLists(lists, selectedListNames, activity, contentResolverHelper, isTaskList, showProgress, checkTimeStamp);
            }
        }).start();
    }

    /**
     * Second sync stage. A progress dialog is shown only when showProgress is set and the activity
     * is not finishing. Alerts in the finish stage use an ApplicationUtility built on the
     * activity, so a null activity means no alerts. This stage does not test autoSyncStarted; its
     * finally block is what clears it.
     */
    private void syncLists(final ArrayList<ListContent> cloudApplicationLists, final ArrayList<String> selectedListNames, Activity activity, final ContentResolverHelper contentResolverHelper, final boolean isTaskList, final boolean showProgress, final boolean checkTimeStamp) {
        ProgressDialog pd = null;
        ApplicationUtility applicationUtility = null;
        if (activity != null && !activity.isFinishing() && showProgress) {
            pd = ProgressDialog.show(activity, "", this.applicationUtility.getText(R.string.messageSyncListToServer), true);
        }
        if (activity != null) {
            applicationUtility = new ApplicationUtility(activity);
        }
        final ProgressDialog dialog = pd;
        final ApplicationUtility pdApplicationUtility = applicationUtility;
        new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // Cleared before each run so that results from an earlier sync are not reported
                // again.
                if (selectedLists == null) {
                    selectedLists = new ArrayList<ParameterHelper>();
                }
                else {
                    selectedLists.clear();
                }
                for (String listName : selectedListNames) {
                    ParameterHelper param = new ParameterHelper();
                    param.listName = listName;
                    // The subclass returns the content to upload for listName and gets the same
                    // param; syncList then sets the displayMessage, isSuccess and listId values
                    // that the finish stage reads.
                    param.listContent = getListContentForSyncing(listName, param);
                    contentResolverHelper.syncList(getSavedUserId(), getPassword(), LIST_TYPE, param, checkTimeStamp, cloudApplicationLists, notificationUtility);
                    selectedLists.add(param);
                }
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                try {
                    String errorMessage = "";
                    // Collects each non-empty displayMessage on its own line. For each success it
                    // looks up the provider row by listId, limited to cache='true'.
                    if (selectedLists != null && selectedLists.size() > 0) {
                        for (ParameterHelper selectedList : selectedLists) {
                            if (selectedList.displayMessage != null && !selectedList.displayMessage.equalsIgnoreCase("")) {
                                errorMessage += selectedList.displayMessage + "\n";
                            }
                            if (selectedList.isSuccess) {
                                Cursor cur = context.getContentResolver().query(Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID + "/" + selectedList.listId), null, "cache='true'", null, "");
                                // The per-list listener fires only when that cached row exists,
                                // after the subclass has received the server XML and its creator.
                                if (cur.moveToFirst()) {
                                    String cache = cur.getString(cur.getColumnIndex("serveroriginalxmlcontent"));
                                    String createdBy = cur.getString(cur.getColumnIndex("createdby"));
                                    setListContentFromSyncing(cache, selectedList, createdBy);
                                    if (onListSyncedListener != null) {
                                        onListSyncedListener.onListSynced(selectedList.listName);
                                    }
                                }
                                if (cur != null) {
                                    cur.close();
                                }
                            }
                        }
                        // Called once after the loop, even when some or all lists failed.
                        if (onListsSyncedListener != null) {
                            onListsSyncedListener.onListsSynced();
                        }
                        // The combined messages are shown only for task lists, and only when an
                        // activity was given.
                        if (errorMessage != null && !errorMessage.equalsIgnoreCase("") && activity != null && isTaskList) {
                            if (pdApplicationUtility != null) {
                                pdApplicationUtility.showAlertDialog(errorMessage);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception in the finish stage, such as a missing column, is reported
                    // with the upload-failed text and the exception message.
                    if (activity != null) {
                        if (pdApplicationUtility != null) {
                            pdApplicationUtility.showAlertDialog(pdApplicationUtility.getText(R.string.messageFailToUploadList) + "\n\n" + ex.getMessage());
                        }
                    }
                } finally {
                    // The dialog is dismissed only while the activity is still alive, so a
                    // finished activity's window is left alone.
                    if (activity != null && !activity.isFinishing()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (notificationUtility != null) {
                        notificationUtility.cancelSyncNotification();
                    }
                    // Runs in the finally block whether or not the finish stage threw, so a failed
                    // sync does not block later ones.
                    autoSyncStarted = false;
                }
            }
        }).start();
    }

    /**
     * Acts only for the auto-sync key. It starts a sync with progress and with checkTimeStamp
     * false, so the cloud catalogue is not refetched first.
     */
    public void chooseListsForAction(Activity activity, String key) {
        if (key.equalsIgnoreCase(Preferences.SELECTED_LISTS_FOR_AUTOSYNC)) {
            syncLists(activity, true, true, false);
        }
    }

    /**
     * Shows every list file as a multi-choice dialog and pre-checks the names in the current
     * selection by a case-insensitive match; with no files it shows nothing. Collections.sort
     * orders by natural String order, so "B" comes before "a".
     */
    public void chooseListsFor(final Activity activity, final String key, int titleId) {
        final ArrayList<String> fileList = DataHelper.getFiles();
        if (fileList != null && fileList.size() > 0) {
            Collections.sort(fileList);
            ApplicationUtility util = new ApplicationUtility(activity);
            if (fileList == null) {
                util.showAlertDialog(R.string.messageFailToLoadList);
                return;
            }
            final CharSequence[] listNames = new CharSequence[fileList.size()];
            final boolean[] checked = new boolean[fileList.size()];
            // This call also prunes stored names whose files are gone before they are matched
            // against the files.
            ArrayList<String> selectedListNames = getSelectedListNames(key);
            for (int i = 0; i < fileList.size(); i++) {
                listNames[i] = fileList.get(i);
                boolean nameFound = false;
                if (selectedListNames != null && selectedListNames.size() > 0) {
                    for (String currentName : selectedListNames) {
                        if (fileList.get(i).equalsIgnoreCase(currentName)) {
                            nameFound = true;
                            break;
                        }
                    }
                }
                if (nameFound) {
                    checked[i] = true;
                }
                else {
                    checked[i] = false;
                }
            }
            // Individual clicks are not handled; the choices are read only when the confirming
            // button is pressed.
            util.showMultiChoiceListDialog(titleId, listNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                }
            },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checked state is read from the dialog's ListView, whose
                            // positions line up with listNames because that array supplied the
                            // items.
                            ListView listView = ((AlertDialog)dialog).getListView();
                            ArrayList<String> filteredListNames = new ArrayList<>();
                            for (int i = 0; i < listView.getCount(); i++) {
                                if (listView.isItemChecked(i) && !filteredListNames.contains(listNames[i])) {
                                    filteredListNames.add(listNames[i].toString());
                                }
                            }
                            // Saves the new selection before chooseListsForAction syncs, so the
                            // sync uses the names just chosen.
                            updateSelectedListNames(key, filteredListNames);
                            chooseListsForAction(activity, key);
                            if (onListSelectedListener != null) {
                                onListSelectedListener.onListSelected();
                            }
                        }
                    });
        }
    }

    /**
     * Shows a dialog with two handlers. The first copies DataHelper.FULLPATH into a new folder
     * under BACKUP_FULLPATH. The second opens the file browser in backup mode so the user can pick
     * a folder.
     */
    public void backupLists(final Activity activity) {
        final ApplicationUtility applicationUtility = new ApplicationUtility(activity);
        applicationUtility.showAlertDialog(applicationUtility.getText(R.string.labelBackup) + " -> " + applicationUtility.getText(R.string.labelLocalStorage),
                DataHelper.BACKUP_FULLPATH,
                applicationUtility.getText(R.string.labelBackup),
                applicationUtility.getText(R.string.labelSelectFolder),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The folder is named from the R.string.path text plus "-" and the current
                        // time in the folder-name format, so each backup gets its own directory.
                        String path = DataHelper.BACKUP_FULLPATH + File.separator + applicationUtility.getText(R.string.path) + "-" + DateTime.format(DateTime.DateTimeFormatType.DateTimeFolderName, DateTime.now());
                        String error = fileUtility.copyDirectory(DataHelper.FULLPATH, path);
                        // copyDirectory reports failure as text; null or empty counts as success.
                        if (error != null && !error.isEmpty()) {
                            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageBackupFailed) + "\n" + error);
                        } else {
                            applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageBackupComplete) + "\n" + path);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(activity, BackupRestoreFileBrowser.class);
                        intent.putExtra("isBackup", true);
                        // Android requires FLAG_ACTIVITY_NEW_TASK here, because the next call
                        // starts the activity from the Application context rather than from the
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Opens the browser in restore mode; the result comes back to the activity's onActivityResult
     * with request code RESTORE.
     */
    public void restoreLists(final Activity activity) {
        Intent intent = new Intent(activity, BackupRestoreFileBrowser.class);
        intent.putExtra("isBackup", false);
        activity.startActivityForResult(intent, RESTORE);
    }

    /**
     * Called on the worker thread for each selected name; it returns the content to sync and can
     * set fields on param.
     */
    public abstract String getListContentForSyncing(String listName, ParameterHelper param);

    /**
     * Called in the finish stage, only for lists that synced and have a cached provider row, with
     * that row's server XML and creator.
     */
    public abstract void setListContentFromSyncing(String cache, ParameterHelper selectedList, String createdBy);

    /**
     * On newer platforms the activity must be an AppCompatActivity, or the cast throws
     * ClassCastException. showBackInMenu shows the up arrow and hides the home icon. On older
     * platforms the title becomes "Title - Sub", or just "Title" when the subtitle is empty.
     */
    public void setDisplayTitleAndIcon(Activity activity, String title, String subTitle, int icon, boolean showBackInMenu) {
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showBackInMenu);
                actionBar.setDisplayShowHomeEnabled(!showBackInMenu);
                actionBar.setIcon(icon);
                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
            }
        } else {
            activity.setTitle(title + (subTitle.isEmpty() ? "" : " - ") + subTitle);
        }
    }
}
