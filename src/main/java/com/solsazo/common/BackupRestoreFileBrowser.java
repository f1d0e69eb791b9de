/*
 * Lets the user pick a folder and either back up the app's data folder (DataHelper.FULLPATH) into
 * a new time-stamped subfolder or restore from a folder into it. On Android 30 and above, restore
 * skips the in-app list and opens the system folder picker; only the .xml files of the picked tree
 * are copied back, through restoreFiles. Elsewhere, showDirectory fills the list from the file
 * system, and item clicks walk into subfolders. Each copy runs through LongWaitingThread behind a
 * progress dialog. The worker writes the shared error field, and the finished callback reads it to
 * choose between an alert and a toast.
 */
package com.solsazo.common;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackupRestoreFileBrowser extends ListActivity {

    /**
     * Target folder of the running backup, set on each backup click and shown in the success
     * toast.
     */
    private String backupLocation;
    private ApplicationUtility applicationUtility;
    private ProgressDialog dialogWaiting;
    private boolean isBackup;
    /**
     * Written by the worker callback and read by the finished callback; null or empty means the
     * copy succeeded.
     */
    private String error;
    private Button buttonBackupRestore;
    private Button buttonCancel;
    private String buttonLabel;
    private TextView pathTextView;
    private FileUtility fileUtility;
    /**
     * Rebuilt by each showDirectory call, in the same order as the adapter rows, so a list
     * position indexes into it.
     */
    private List<FileInfo> fileInfoList = null;
    /**
     * At this path showDirectory adds no "../" entry.
     */
    private String root = "/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        // On Honeycomb and above the theme is applied after super.onCreate; on older versions it
        // is applied before.
        if (ApplicationUtility.isAndroidHoneyCombAndAbove()) {
            super.onCreate(savedInstanceState);
            applicationUtility.setActivityTheme(this);
        } else {
            applicationUtility.setActivityTheme(this);
            super.onCreate(savedInstanceState);
        }
        setTitle(R.string.labelSelectFolder);
        setContentView(R.layout.file_browser);
        fileUtility = new FileUtility(this);
        // On a first launch the mode comes from the launching intent's extras; after recreation it
        // comes from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                savedInstanceState = this.getIntent().getExtras();
            } else {
                return;
            }
        }
        isBackup = savedInstanceState.getBoolean("isBackup");
        buttonBackupRestore = findViewById(R.id.buttonBackup);
        buttonCancel = findViewById(R.id.buttonCancel);
        pathTextView = findViewById(R.id.path);
        buttonLabel = isBackup ? applicationUtility.getText(R.string.labelBackup) : applicationUtility.getText(R.string.labelRestore);
        // Starts at the backup folder. If it is missing, Android 30 and above falls back to the
        // public Documents folder, while older versions create the folder and keep the path.
        File storageRoot = new File(DataHelper.BACKUP_FULLPATH);
        if (!storageRoot.exists()) {
            if (ApplicationUtility.isAndroid30AndAbove()) {
                storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                fileUtility.createApplicationPath(DataHelper.BACKUP_FULLPATH);
            }
        }
        // Restore on Android 30 and above hides both buttons and hands off to the system picker;
        // the rest of that flow is in onActivityResult.
        if (!isBackup && ApplicationUtility.isAndroid30AndAbove()) {
            buttonBackupRestore.setVisibility(View.INVISIBLE);
            buttonCancel.setVisibility(View.INVISIBLE);
            openDirectory(Uri.parse(storageRoot.getPath()));
        } else {
            showDirectory(storageRoot.getPath());
        }
        final View.OnClickListener buttonBackupListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Each backup goes into a new subfolder, named from R.string.path and the current
                // time, under the folder shown in pathTextView.
                backupLocation = pathTextView.getText() + File.separator + applicationUtility.getText(R.string.path) + "-" + DateTime.format(DateTime.DateTimeFormatType.DateTimeFolderName, DateTime.now());
                dialogWaiting = ProgressDialog.show(BackupRestoreFileBrowser.this, applicationUtility.getText(R.string.labelBackup), applicationUtility.getText(R.string.messagePleaseWait), true);
                new LongWaitingThread(new OnRunListener() {
                    @Override
                    public void OnRun() {
                        error = "";
                        error = fileUtility.copyDirectory(DataHelper.FULLPATH, backupLocation);
                    }
                }, new OnFinishedListener() {
                    @Override
                    public void OnFinished() {
                        dialogWaiting.dismiss();
                        // copyDirectory's result is taken as an error text, so any non-empty
                        // string counts as a failure and the activity stays open.
                        if (error != null && !error.isEmpty()) {
                            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageBackupFailed) + "\n" + error);
                        } else {
                            applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageBackupComplete) + "\n" + backupLocation);
                            finish();
                        }
                    }
                }).start();
            }
        };
        final View.OnClickListener buttonRestoreListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is copied until the user confirms the prompt; restore overwrites data in
                // FULLPATH.
                applicationUtility.showConfirmationDialog(R.string.labelRestore, R.string.messageRestorePrompt, ApplicationUtility.DialogButtonType.YesNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogWaiting = ProgressDialog.show(BackupRestoreFileBrowser.this, applicationUtility.getText(R.string.labelRestore), applicationUtility.getText(R.string.messagePleaseWait), true);
                        new LongWaitingThread(new OnRunListener() {
                            @Override
                            public void OnRun() {
                                error = "";
                                // Restore copies the whole folder currently shown in pathTextView
                                // into DataHelper.FULLPATH.
                                error = fileUtility.copyDirectory(pathTextView.getText().toString(), DataHelper.FULLPATH);
                            }
                        }, new OnFinishedListener() {
                            @Override
                            public void OnFinished() {
                                dialogWaiting.dismiss();
                                if (error != null && !error.isEmpty()) {
                                    applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageRestoreFailed) + "\n" + error);
                                } else {
                                    applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageRestoreComplete));
                                    finish();
                                }
                            }
                        }).start();
                    }
                });
            }
        };
        final View.OnClickListener buttonCancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };
        // On Ice Cream Sandwich and above the buttons swap roles. The one with id buttonBackup
        // becomes Cancel, and the one with id buttonCancel carries the backup or restore action.
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            buttonBackupRestore.setText(R.string.labelCancel);
            buttonCancel.setText(buttonLabel);
            buttonBackupRestore.setOnClickListener(buttonCancelListener);
            buttonCancel.setOnClickListener(isBackup ? buttonBackupListener : buttonRestoreListener);
        } else {
            buttonBackupRestore.setText(buttonLabel);
            buttonBackupRestore.setOnClickListener(isBackup ? buttonBackupListener : buttonRestoreListener);
            buttonCancel.setOnClickListener(buttonCancelListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the mode across recreation, since onCreate reads "isBackup" from this bundle when
        // it is not null.
        outState.putBoolean("isBackup", isBackup);
    }

    public void openDirectory(Uri uriToLoad) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uriToLoad);

        // The request code must match the 1001 checked in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent resultData) {
        // A cancelled picker, another request code or missing data closes the activity without
        // copying.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && resultData != null) {
            applicationUtility.showAlertDialog(R.string.labelRestore, R.string.messageRestorePrompt, R.string.labelYes, R.string.labelNo,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogWaiting = ProgressDialog.show(BackupRestoreFileBrowser.this, applicationUtility.getText(R.string.labelRestore), applicationUtility.getText(R.string.messagePleaseWait), true);
                            new LongWaitingThread(new OnRunListener() {
                                @Override
                                public void OnRun() {
                                    error = "";
                                    error = restoreFiles(resultData.getData());
                                }
                            }, new OnFinishedListener() {
                                @Override
                                public void OnFinished() {
                                    dialogWaiting.dismiss();
                                    if (error != null && !error.isEmpty()) {
                                        applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageRestoreFailed) + "\n" + error);
                                    } else {
                                        applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageRestoreComplete));
                                    }
                                    // In this flow the activity closes after the copy whether it
                                    // succeeded or failed, unlike the button-driven restore.
                                    finish();
                                }
                            }).start();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * Copies each .xml document of the picked tree into DataHelper.FULLPATH, subfolders into the
     * matching subfolders as a backup holds them, overwriting files with the same name; other
     * files are skipped. A failing file does not stop the loop. Only the last exception message is
     * returned, and an empty string means all copies succeeded.
     */
    private String restoreFiles(Uri folder) {
        return restoreFiles(DocumentFile.fromTreeUri(this, folder), new File(DataHelper.FULLPATH));
    }

    /**
     * Walks the tree depth first, mirroring each subfolder under target. For example, picked/a.xml
     * goes to FULLPATH/a.xml and picked/sub/b.xml goes to FULLPATH/sub/b.xml. mkdirs runs first so
     * that new FileOutputStream has an existing parent.
     */
    private String restoreFiles(DocumentFile documentFile, File target) {
        String errorInfo = "";
        target.mkdirs();
        DocumentFile[] files = documentFile.listFiles();
        if (files != null) {
            for (DocumentFile documentFileItem : files) {
                String fileName = documentFileItem.getName();
                if (documentFileItem.isDirectory()) {
                    String subError = restoreFiles(documentFileItem, new File(target, fileName));
                    // A subfolder's error replaces the current one only when it is non-empty, so
                    // an earlier error is not wiped by a clean subfolder.
                    errorInfo = subError.isEmpty() ? errorInfo : subError;
                } else if (fileName.endsWith(".xml")) {
                    File newFile = new File(target, fileName);
                    // try-with-resources closes both streams even when the copy throws.
                    try (InputStream inputStream = this.getContentResolver().openInputStream(documentFileItem.getUri());
                         FileOutputStream out = new FileOutputStream(newFile)) {
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns no more bytes (-1 at end
                        // of stream).
                        while ((len = inputStream.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        errorInfo = e.getMessage();
                    }
                }
            }
        }
        return errorInfo;
    }

    /**
     * Builds the rows for dirPath. Folders get a trailing "/", and plain files are listed only in
     * restore mode. The "../" entry, which points to the parent, is sorted together with the other
     * names by its label.
     */
    private void showDirectory(String dirPath) {
        pathTextView.setText(dirPath);
        fileInfoList = new ArrayList<FileInfo>();

        File f = new File(dirPath);
        File[] files = f.listFiles();

        if (!dirPath.equals(root)) {
            fileInfoList.add(new FileInfo("../", f.getParent()));
        }

        // An empty or unreadable folder skips sorting, leaving at most the "../" row.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    fileInfoList.add(new FileInfo(file.getName() + "/", file.getPath()));
                } else if (!isBackup) {
                    fileInfoList.add(new FileInfo(file.getName(), file.getPath()));
                }
            }
            FileInfoComparator fComparator = new FileInfoComparator();
            Collections.sort(fileInfoList, fComparator);
        }
        ArrayList<String> displayItemList = new ArrayList<String>();
        if (fileInfoList != null && fileInfoList.size() > 0) {
            for (FileInfo fileInfo : fileInfoList) {
                displayItemList.add(fileInfo.item);
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                displayItemList));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions line up with fileInfoList because the adapter was filled in the same order.
        // Clicks on plain files and on unreadable folders do nothing.
        File file = new File(fileInfoList.get(position).path);
        if (file.isDirectory()) {
            if (file.canRead()) {
                showDirectory(fileInfoList.get(position).path);
            }
        }
    }

    private class FileInfo {
        String item;
        String path;

        FileInfo(String item, String path) {
            this.item = item;
            this.path = path;
        }
    }

    private class FileInfoComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo fileinfo1, FileInfo fileinfo2) {
            // Sorting ignores case, so "apple/" and "Banana/" stay in alphabetical order.
            return fileinfo1.item.compareToIgnoreCase(fileinfo2.item);
        }
    }
}
