package com.solsazo.services;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solsazo.common.NotificationUtility;
import com.solsazo.common.R;

import java.util.ArrayList;

/**
 * Talks to the sync provider app through its content URI. Every call may run on a worker thread
 * and never touches views. When the provider app is not installed, or fails, a call returns
 * failure (false, an empty list or null) and, where a ParameterHelper is passed, says why in its
 * displayMessage.
 */
public class ContentResolverHelper {

    // Columns of the provider's list rows.
    static final String COLUMN_ID = "_id";
    /**
     * These names must match the columns the provider returns; a column it lacks reads as null.
     */
    static final String COLUMN_LIST_NAME = "listname";
    /**
     * The server's XML, read into ListContent's content; uploads send COLUMN_CONTENT instead.
     */
    static final String COLUMN_SERVER_CONTENT = "serveroriginalxmlcontent";
    static final String COLUMN_CREATED_BY = "createdby";
    // Values sent with an upload.
    static final String COLUMN_USER = "userid";
    static final String COLUMN_PASSWORD = "password";
    static final String COLUMN_LIST_TYPE = "listtype";
    static final String COLUMN_CONTENT = "xmlcontent";
    /**
     * Sent as a boolean; see syncList for what it changes.
     */
    static final String COLUMN_CHECK_TIME_STAMP = "checktimestamp";
    /** Selection for a user's rows; the arguments are the user id and the password. */
    static final String CREDENTIALS_SELECTION = COLUMN_USER + "=? AND " + COLUMN_PASSWORD + "=?";
    /** Selection for the provider's local copy of a list, as ListActivity and ListApplication use. */
    static final String CACHE_SELECTION = "cache='true'";

    private final Context context;
    private final Uri contentUri;
    private final String provider;

    /**
     * provider may be empty, and then the client is found through contentUri instead.
     */
    public ContentResolverHelper(Context context, Uri contentUri, String provider) {
        this.context = context;
        this.contentUri = contentUri;
        this.provider = provider;
    }

    /**
     * The user's lists of the given type on the server. Empty when there are none, when the
     * provider is not available or when the query fails.
     */
    public ArrayList<ListContent> getListsName(String user, String password, String listType, String sortOrder) {
        ArrayList<ListContent> lists = new ArrayList<>();
        ContentProviderClient client = acquireClient();
        if (client == null) {
            return lists;
        }
        Cursor cur = null;
        try {
            // The arguments must follow the placeholders in order: user id, password, then list
            // type.
            cur = client.query(contentUri, null, CREDENTIALS_SELECTION + " AND " + COLUMN_LIST_TYPE + "=?",
                    new String[] { nonNull(user), nonNull(password), nonNull(listType) },
                    isEmpty(sortOrder) ? null : sortOrder);
            if (cur != null) {
                while (cur.moveToNext()) {
                    lists.add(readListContent(cur, null));
                }
            }
        } catch (Exception ex) {
            // A failure partway through drops the rows already read, so callers never get a
            // partial list.
            lists.clear();
        } finally {
            close(cur, client);
        }
        return lists;
    }

    /**
     * Uploads param.listContent: updates the server list param.listId, or adds a new one when the
     * list has no id yet (or the server no longer has it) and puts the new id in param.listId.
     * With checkTimeStamp, the provider keeps the newer of the two copies, and a list without an
     * id is matched by name to the user's own list in cloudLists.
     */
    public boolean syncList(String user, String password, String listType, ParameterHelper param, boolean checkTimeStamp, ArrayList<ListContent> cloudLists, NotificationUtility notificationUtility) {
        // Reset first, so an early return never leaves a result from an earlier call on the same
        // param.
        param.isSuccess = false;
        param.displayMessage = "";
        // The notification appears before any check, so it shows even when the upload then fails.
        if (notificationUtility != null) {
            notificationUtility.showSyncNotification(nonNull(param.listName), context.getApplicationInfo().icon,
                    context.getString(R.string.messageSyncListToServer), nonNull(param.listName));
        }
        if (isEmpty(param.listContent)) {
            param.displayMessage = listMessage(param, context.getString(R.string.messageFailToUploadList));
            return false;
        }
        ContentProviderClient client = acquireClient();
        if (client == null) {
            param.displayMessage = listMessage(param, context.getString(R.string.servicesMessageProviderNotAvailable));
            return false;
        }
        try {
            // Matching by name happens only when the list has no id yet. Names and owners compare
            // without case, and the first match wins. A list with the same name that belongs to
            // another user is skipped.
            if (isEmpty(param.listId) && checkTimeStamp && cloudLists != null) {
                for (ListContent cloudList : cloudLists) {
                    if (cloudList.getListName() != null && cloudList.getListName().equalsIgnoreCase(param.listName)
                            && nonNull(user).equalsIgnoreCase(cloudList.getCreatedBy())) {
                        param.listId = cloudList.getListID();
                        break;
                    }
                }
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER, nonNull(user));
            values.put(COLUMN_PASSWORD, nonNull(password));
            values.put(COLUMN_LIST_TYPE, nonNull(listType));
            values.put(COLUMN_LIST_NAME, nonNull(param.listName));
            values.put(COLUMN_CONTENT, param.listContent);
            values.put(COLUMN_CHECK_TIME_STAMP, checkTimeStamp);
            boolean uploaded = false;
            // The update comes first. When it changes 0 rows, for example because the server no
            // longer has the list, the insert below adds the list again.
            if (!isEmpty(param.listId)) {
                uploaded = client.update(getListUri(param.listId), values, null, null) > 0;
            }
            if (!uploaded) {
                Uri uri = client.insert(contentUri, values);
                // The new id is the last segment of the returned URI; for example, a URI ending in
                // /42 sets listId to "42".
                if (uri != null && !isEmpty(uri.getLastPathSegment())) {
                    param.listId = uri.getLastPathSegment();
                    uploaded = true;
                }
            }
            param.isSuccess = uploaded;
            param.displayMessage = listMessage(param, context.getString(uploaded
                    ? R.string.servicesMessageListUploaded : R.string.messageFailToUploadList));
        } catch (Exception ex) {
            param.displayMessage = listMessage(param, context.getString(R.string.messageFailToUploadList) + detail(ex));
        } finally {
            close(null, client);
        }
        // Stays false after an exception, because of the reset at the top.
        return param.isSuccess;
    }

    /**
     * Downloads selectedList: fills param.listId, param.listContent and param.fileName (the
     * server's name for it), and param.listName with the name this device last synced it under
     * ("" when none), so that a caller can drop the old local file after a rename on the server.
     */
    public boolean downloadList(String user, String password, ListContent selectedList, ParameterHelper param) {
        param.isSuccess = false;
        param.displayMessage = "";
        if (selectedList == null || isEmpty(selectedList.getListID())) {
            param.displayMessage = context.getString(R.string.messageFailToDownloadList);
            return false;
        }
        String id = selectedList.getListID();
        // Runs before this method takes its own client; getListFromLocalDB takes and releases a
        // separate one.
        ListContent cached = getListFromLocalDB(id);
        // Set even when the download fails, so callers must check the return value before using
        // it.
        param.listName = (cached != null) ? nonNull(cached.getListName()) : "";
        ContentProviderClient client = acquireClient();
        if (client == null) {
            param.displayMessage = context.getString(R.string.servicesMessageProviderNotAvailable);
            return false;
        }
        Cursor cur = null;
        try {
            cur = client.query(getListUri(id), null, CREDENTIALS_SELECTION, new String[] { nonNull(user), nonNull(password) }, null);
            if (cur != null && cur.moveToFirst()) {
                // Falls back to the selected id when the row has no _id column.
                ListContent downloaded = readListContent(cur, id);
                // A row without content counts as a failure, and listId, listContent and fileName
                // are left unchanged.
                if (!isEmpty(downloaded.getListContent())) {
                    param.listId = downloaded.getListID();
                    param.listContent = downloaded.getListContent();
                    // When the server sends no name, the name in selectedList is used.
                    param.fileName = isEmpty(downloaded.getListName()) ? nonNull(selectedList.getListName()) : downloaded.getListName();
                    param.isSuccess = true;
                }
            }
            if (!param.isSuccess) {
                param.displayMessage = context.getString(R.string.messageFailToDownloadList);
            }
        } catch (Exception ex) {
            param.displayMessage = context.getString(R.string.messageFailToDownloadList) + detail(ex);
        } finally {
            close(cur, client);
        }
        return param.isSuccess;
    }

    /**
     * The provider's local copy of the list with this server id, or null when there is none or
     * the provider is not available.
     */
    public ListContent getListFromLocalDB(String id) {
        if (isEmpty(id)) {
            return null;
        }
        ContentProviderClient client = acquireClient();
        if (client == null) {
            return null;
        }
        Cursor cur = null;
        try {
            // This query takes no arguments, and it does not use the credentials.
            cur = client.query(getListUri(id), null, CACHE_SELECTION, null, null);
            if (cur != null && cur.moveToFirst()) {
                return readListContent(cur, id);
            }
        } catch (Exception ex) {
            // Treated as no local copy.
        } finally {
            close(cur, client);
        }
        return null;
    }

    private Uri getListUri(String id) {
        // For example, id "42" becomes contentUri/URI_ID/42.
        return Uri.withAppendedPath(contentUri, UriHelper.URI_ID + "/" + id);
    }

    /**
     * A client for the provider, or null when it is not installed (or not visible to this app).
     */
    private ContentProviderClient acquireClient() {
        try {
            // When both are set, the authority wins over contentUri.
            if (!isEmpty(provider)) {
                return context.getContentResolver().acquireContentProviderClient(provider);
            }
            if (contentUri != null) {
                return context.getContentResolver().acquireContentProviderClient(contentUri);
            }
        } catch (Exception ex) {
            // A provider that cannot be reached counts as absent.
        }
        return null;
    }

    static ListContent readListContent(Cursor cur, String id) {
        // The row's _id wins; the id argument is used only when the column is missing or null.
        String rowId = getString(cur, COLUMN_ID);
        return new ListContent(rowId != null ? rowId : id, getString(cur, COLUMN_LIST_NAME),
                getString(cur, COLUMN_SERVER_CONTENT), getString(cur, COLUMN_CREATED_BY));
    }

    private static String getString(Cursor cur, String column) {
        int index = cur.getColumnIndex(column);
        // getColumnIndex gives -1 for a column the cursor lacks, and that case reads as null.
        return (index >= 0) ? cur.getString(index) : null;
    }

    /**
     * release() is deprecated from API 24, which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    static void close(Cursor cur, ContentProviderClient client) {
        if (cur != null) {
            cur.close();
        }
        if (client != null) {
            // close() only exists from API 24; release() works on every level the app supports.
            client.release();
        }
    }

    /**
     * One line per list, e.g. "Groceries: List uploaded.", as ListApplication joins them.
     */
    private static String listMessage(ParameterHelper param, String message) {
        // A list without a name gets the message alone, with no prefix.
        return isEmpty(param.listName) ? message : param.listName + ": " + message;
    }

    private static String detail(Exception ex) {
        // The leading space separates the detail from the fixed message; a null message adds
        // nothing.
        return (ex.getMessage() == null) ? "" : " " + ex.getMessage();
    }

    /**
     * Null parameters reach the provider as "".
     */
    private static String nonNull(String value) {
        return (value == null) ? "" : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
