/*
 * Works out the app's storage paths once per construction and publishes them in static fields,
 * which getFiles, BackupRestoreFileBrowser and other callers read later. Around those paths it
 * lists saved list files (.xml, excluding "system_" ones) by bare name and validates new list
 * names against them. It also reads a file's text, checks free space before saving, and rewrites a
 * renamed value across all list files. The static getFiles depends on a DataHelper having been
 * constructed first; otherwise FULLPATH is still null.
 */
package com.solsazo.common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DataHelper {

    public static String PATH; // App folder name, read from R.string.path.
    public static String FULLPATH; // Root folder of all the list files.
    public static String BACKUP_FULLPATH; // Root folder of backup files.
    /**
     * The app's external files folder; null when shared storage is not available.
     */
    protected final File root;
    protected final File backupRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    protected OnListSavedListener onListSavedListener = null;
    protected ApplicationUtility applicationUtility;
    protected FileUtility fileUtility;

    public DataHelper(Context context) {
        applicationUtility = new ApplicationUtility(context);
        fileUtility = new FileUtility(context);
        root = context.getExternalFilesDir(null);
        // When root is null, an Activity context shows an alert and is finished, and the static
        // paths keep whatever value they had before.
        if (root == null) {
            if (context instanceof Activity) {
                applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
                ((Activity) context).finish();
            }
        }
        else{
            PATH = context.getString(R.string.path);
            // With root R and app folder name P, FULLPATH becomes R/P/, ending with a separator
            // that callers concatenate onto.
            FULLPATH = root.getPath() + File.separator + PATH + File.separator;
            if (ApplicationUtility.isAndroid30AndAbove()) {
                // Android 30 and above puts backups under Documents/P/Backup/; older versions use
                // R/Backup/.
                BACKUP_FULLPATH = backupRoot.getPath() + File.separator + PATH + File.separator + "Backup" + File.separator;
            } else {
                BACKUP_FULLPATH = root.getPath() + File.separator + "Backup" + File.separator;
            }
        }
    }

    public void setOnListSavedListener(OnListSavedListener onListSavedListener) {
        this.onListSavedListener = onListSavedListener;
    }

    public static ArrayList<String> getFiles() {
        return getFiles(FULLPATH);
    }

    /**
     * Returns null when the folder cannot be listed. Matching is "contains .xml", and the name is
     * cut at the first dot: "Groceries.xml" gives "Groceries", and "a.b.xml" gives "a".
     */
    public static ArrayList<String> getFiles(String path) {
        File f = new File(path);
        File[] files = f.listFiles();
        ArrayList<String> filesWithoutExtension = null;
        if (files != null) {
            filesWithoutExtension = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                if (!fileName.startsWith("system_") && fileName.length() > 0 && fileName.contains(".xml"))
                    filesWithoutExtension.add(fileName.substring(0, fileName.indexOf('.')));
            }
        }
        return filesWithoutExtension;
    }

    public String getFileLastModified(String fileName) {
        File file;
        // Resolved against root, not FULLPATH, so fileName must include any subfolder; a missing
        // file gives an empty string.
        file = new File(root.getPath() + File.separator + fileName);
        if (file.exists())
            return DateTime.format(DateTime.DateTimeFormatType.LongDateTime, new DateTime(file.lastModified()));
        else
            return "";
    }

    /**
     * Adds ".xml" and a trailing separator when absent. Lines are joined with their line breaks
     * dropped. On any exception it returns whatever was read so far, possibly an empty string.
     */
    protected String readContentFromFile(String path, String fileName) {
        if (!fileName.endsWith(".xml")) {
            fileName += ".xml";
        }
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        StringBuilder content = new StringBuilder();
        try {
            File file = new File(path + fileName);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
        }
        return content.toString();
    }

    public boolean checkFileName(String fileName) {
        // Rejects * ? \ / ^ . : < > " and |, so a name cannot carry its own extension.
        Pattern pattern = Pattern.compile("[*?\\\\/^.:<>\\\"|]");
        if (fileName.trim().equals("")) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageMissingListName));
            return false;
        } else if (pattern.matcher(fileName).find()) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageSpecialCharacterInListName));
            return false;
        } else if ((findFileName(fileName)) >= 0) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageDuplicateListName));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Index of the exact name in getFiles order, or -1 when it is absent or the folder cannot be
     * listed.
     */
    public int findFileName(String fileName) {
        ArrayList<String> files = getFiles();
        int foundIndex = -1;
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).equals(fileName)) {
                    foundIndex = i;
                    break;
                }
            }
        }
        return foundIndex;
    }

    public int findFileNameIgnoreCase(String fileName) {
        ArrayList<String> files = getFiles();
        int foundIndex = -1;
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).equalsIgnoreCase(fileName)) {
                    foundIndex = i;
                    break;
                }
            }
        }
        return foundIndex;
    }

    public long getExternalStorageAvailableSpace() {
        StatFs stat = new StatFs(root.getPath());
        // Casting each factor to long before multiplying keeps large volumes from overflowing int.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    public boolean checkAvailableSpace(String text) {
        // Compares the character count of text with free bytes minus a margin of 1000. With
        // 1,000,000 bytes free, text shorter than 999,000 characters passes.
        if (text.length() < getExternalStorageAvailableSpace() - 1000)
            return true;
        else {
            applicationUtility.showAlertDialog(R.string.messageFailToSaveListNoSpace);
            return false;
        }
    }

    public void updateExistingList(String oldName, String newName, String listTitle) {
        updateExistingList(oldName, newName, listTitle, FULLPATH);
    }

    /**
     * path must end with a separator, because file names are appended to it directly.
     */
    public void updateExistingList(String oldName, String newName, String listTitle, String path) {
        // The files hold names encoded as toXml writes them.
        oldName = Utility.HtmlEncode(oldName);
        newName = Utility.HtmlEncode(newName);
        File f = new File(path);
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String fileName = files[i].getName();
            if (!fileName.startsWith("system_")) {
                try {
                    String fileContent = fileUtility.readFileToString(path + fileName);
                    // Both quote styles are replaced, for example list='Old' and list="Old" both
                    // become New. Every non-"system_" file is rewritten even when nothing matched.
                    fileContent = fileContent.replace(listTitle + "='" + oldName + "'", listTitle + "='" + newName + "'");
                    fileContent = fileContent.replace(listTitle + "=\"" + oldName + "\"", listTitle + "=\"" + newName + "\"");
                    fileUtility.writeStringToFile(fileContent, path + fileName);
                } catch (Exception e) {
                    applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageFailToSaveList));
                }
            }
        }
    }
}
