package com.solsazo.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File work for the list folders. Methods that take a folder and a file name treat the name as a
 * list file: ".xml" is added when it is missing, so list names ("Food") and file names
 * ("system_unit.xml") both work. Folders may be given with or without a trailing separator.
 */
public class FileUtility {

    /**
     * xmlFile adds this to names that lack it.
     */
    private static final String XML_EXTENSION = ".xml";
    private static final int BUFFER_SIZE = 8192;

    private final Context context;

    public FileUtility(Context context) {
        this.context = context;
    }

    /**
     * Creates the folder and any missing parents. Returns true when the folder exists afterwards.
     */
    public boolean createApplicationPath(String path) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            return true;
        }
        // mkdirs returns false when the folder already exists, so isDirectory catches one made
        // elsewhere in between.
        return folder.mkdirs() || folder.isDirectory();
    }

    public boolean fileExists(String path, String fileName) {
        return xmlFile(path, fileName).exists();
    }

    /**
     * Copies the raw resource into path/fileName, creating the folder when needed. An existing
     * file is kept when overwrite is false. Returns true when the file is in place afterwards
     * (written, or kept), false when writing failed.
     */
    public boolean createFileFromApp(String path, String fileName, int rawRes, boolean overwrite) {
        File file = xmlFile(path, fileName);
        if (file.exists() && !overwrite) {
            // An existing file is left as it is and counts as in place.
            return true;
        }
        if (!createApplicationPath(path)) {
            return false;
        }
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawRes);
            // writeStream truncates an existing file before writing.
            writeStream(in, file);
            return true;
        } catch (Exception e) {
            // Any failure, a missing resource included, gives false; a file being written may be
            // left part-written.
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Moves fromPath/fromName to toPath/toName, creating the target folder when needed. A file
     * already at the target is replaced. Returns true when the file was moved.
     */
    public boolean moveFile(String fromPath, String fromName, String toPath, String toName) {
        File source = xmlFile(fromPath, fromName);
        File target = xmlFile(toPath, toName);
        if (!source.isFile()) {
            return false;
        }
        // Without this check, deleting the target below would delete the source.
        if (isSameFile(source, target)) {
            return true;
        }
        if (!createApplicationPath(toPath)) {
            return false;
        }
        // How renameTo treats an existing target depends on the platform, so the target is removed
        // first. From here on, a failed move leaves nothing at the target.
        if (target.exists() && !target.delete()) {
            return false;
        }
        if (source.renameTo(target)) {
            return true;
        }
        // renameTo fails across file systems: copy, then remove the original.
        try {
            copyFile(source, target);
        } catch (IOException e) {
            return false;
        }
        // The copy is complete at this point; false means both the copy and the original remain.
        return source.delete();
    }

    /**
     * Renames path/oldName to path/newName. Refuses (false) when another file already has the new
     * name; a change of case only is allowed.
     */
    public boolean renameFile(String path, String oldName, String newName) {
        File source = xmlFile(path, oldName);
        File target = xmlFile(path, newName);
        if (!source.exists()) {
            return false;
        }
        // Names are compared after ".xml" is added, so "Food" and "Food.xml" count as the same
        // name.
        if (source.getName().equals(target.getName())) {
            return true;
        }
        // On a case-insensitive file system the target "exists" as the source itself; this lets
        // "food" become "Food".
        if (target.exists() && !source.getName().equalsIgnoreCase(target.getName())) {
            return false;
        }
        return source.renameTo(target);
    }

    /**
     * Deletes path/fileName. Returns true when no such file is left.
     */
    public boolean deleteXmlFile(String path, String fileName) {
        File file = xmlFile(path, fileName);
        // A missing file counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Copies every file of fromPath into toPath, sub-folders included, creating toPath as needed.
     * Files already in toPath are overwritten. Returns the errors, one per line, or an empty
     * string when everything was copied.
     */
    public String copyDirectory(String fromPath, String toPath) {
        File source = new File(fromPath);
        File target = new File(toPath);
        if (!source.isDirectory()) {
            return source.getPath() + ": not a folder";
        }
        StringBuilder errors = new StringBuilder();
        // The canonical target is worked out once, so it is skipped wherever it appears in the
        // tree.
        copyDirectory(source, target, canonical(target), errors);
        // trim drops the last line break; the result is empty only when nothing failed.
        return errors.toString().trim();
    }

    private void copyDirectory(File source, File target, String skip, StringBuilder errors) {
        if (canonical(source).equals(canonical(target))) {
            // Copying a folder onto itself would truncate every file.
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            errors.append(target.getPath()).append(": cannot create the folder\n");
            return;
        }
        File[] files = source.listFiles();
        // listFiles gives null on an I/O error.
        if (files == null) {
            errors.append(source.getPath()).append(": cannot list the folder\n");
            return;
        }
        for (File file : files) {
            File destination = new File(target, file.getName());
            if (file.isDirectory()) {
                // The target inside the source (a backup into a sub-folder) is not copied into
                // itself.
                if (!canonical(file).equals(skip)) {
                    copyDirectory(file, destination, skip, errors);
                }
            } else {
                try {
                    copyFile(file, destination);
                } catch (IOException e) {
                    // A failed file is recorded and the remaining files are still copied.
                    errors.append(file.getName()).append(": ").append(e.getMessage()).append("\n");
                }
            }
        }
    }

    /**
     * The whole file as UTF-8 text, line breaks kept.
     */
    public String readFileToString(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 at the end and 0 only for an empty buffer, so > 0 ends the loop just
            // the same.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file's content.
     */
    public void writeStringToFile(String content, String path) throws IOException {
        // Creates or truncates the file; a missing parent folder throws FileNotFoundException.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed plainly, not quietly, so a failure to close reaches the caller.
            out.close();
        }
    }

    private File xmlFile(String path, String fileName) {
        // The check is case-sensitive: "Food.XML" becomes "Food.XML.xml".
        if (!fileName.endsWith(XML_EXTENSION)) {
            fileName += XML_EXTENSION;
        }
        return new File(path, fileName);
    }

    private boolean isSameFile(File first, File second) {
        return canonical(first).equals(canonical(second));
    }

    private String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path, which resolves neither links nor ".." parts.
            return file.getAbsolutePath();
        }
    }

    private void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            writeStream(in, target);
        } finally {
            closeQuietly(in);
        }
        // Keeps the source's modified time; whether that worked is not checked.
        target.setLastModified(source.lastModified());
    }

    private void writeStream(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            // Closes only the output; the caller owns and closes the input.
            out.close();
        }
    }

    private void closeQuietly(InputStream in) {
        // Accepts null because createFileFromApp reaches finally with in unassigned when
        // openRawResource throws.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing more to do with a stream that was only read.
            }
        }
    }
}
