/*
 * Stores (key, list name) pairs in a single table of the "listManager" SQLite database. A caller
 * must call open() before any query and close() afterwards, which is how ListApplication brackets
 * each operation. open() falls back to a read-only handle when a writable one cannot be opened.
 */
package com.solsazo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class ListDBAdapter {	
	// DB details
	private static final String DATABASE_NAME = "listManager";
	/**
	 * Raising this number makes onUpgrade drop the table, and every stored selection with it.
	 */
	private static final int DATABASE_VERSION = 1;

	// List names table
	private static final String TABLE_LISTS = "list_names";
	// List names table columns
	private static final String KEY_ID = "id";
	private static final String KEY_LIST_KEY = "list_key";
	private static final String KEY_LIST_NAME = "list_name";
	
	// SQL for creating the list names table
	private static final String CREATE_TABLE_LISTS = "CREATE TABLE " 
		+ TABLE_LISTS +"("
		+ KEY_ID + " INTEGER PRIMARY KEY,"
		+ KEY_LIST_KEY + " TEXT,"
		+ KEY_LIST_NAME + " TEXT"		
    + ")";
	
	private static final String LOG = "ListDBAdapter";

	/**
	 * Null until open() runs, so calling close() or any query first throws NullPointerException.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private ListDBOpenHelper dbHelper;

	public ListDBAdapter(Context context) {
		this.context = context;
		dbHelper = new ListDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void close() {
		db.close();
	}

	/**
	 * If the writable open fails, later inserts and deletes run against a read-only database.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase(); 
		}
	}

	// Insert a new list name
	public long insertListName(String key, String listName) {
		ContentValues values = new ContentValues();
		// Assign values for each row.
		values.put(KEY_LIST_KEY, key);
		values.put(KEY_LIST_NAME, listName);	
		// Insert the row.
		return db.insert(TABLE_LISTS, null, values);
	}

	// Remove a list name under the given key
	public boolean removeListName(String key, String listName) {
		// Deletes every matching row, duplicates included, and returns true when at least one row
		// was deleted.
		return db.delete(TABLE_LISTS, KEY_LIST_KEY + "=? AND " + KEY_LIST_NAME + "=?", new String[]{key, listName}) > 0;
	}

	public boolean removeListNamesByKey(String key) {
		return db.delete(TABLE_LISTS, KEY_LIST_KEY + "=?", new String[]{String.valueOf(key)}) > 0;
	}

	/**
	 * Sets list_name on every row with this key and, when no row matched, inserts one instead. The
	 * result is the updated row count or the new row id; for example, a key with three rows
	 * returns 3.
	 */
	public long updateListName(String key, String listName) {
		ContentValues values = new ContentValues();
		// Assign values for each row.
		values.put(KEY_LIST_NAME, listName);
		// Update the row.
		long rowsUpdated = db.update(TABLE_LISTS, values, KEY_LIST_KEY + "=?", new String[]{String.valueOf(key)});
		if (rowsUpdated <= 0) {
			rowsUpdated = insertListName(key, listName);
		}
		return rowsUpdated;
	}

	public boolean listExists(String key, String listName) {
		Cursor result = db.query(TABLE_LISTS, 
				new String[] { 
						KEY_ID,
						KEY_LIST_KEY,
						KEY_LIST_NAME,
						}, 
						KEY_LIST_KEY+ "=? AND " + KEY_LIST_NAME + "=?", 
						new String[] {key, listName}, 
						null, null, null);
		// True when at least one row matches exactly.
		boolean exists = result != null && result.moveToNext();
		if (result != null) {
			result.close();
		}

		return exists;
	}

	/**
	 * Has no ORDER BY, so the names come back in whatever order SQLite returns them.
	 */
	public ArrayList<String> getListNames(String key) {
		ArrayList<String> listNames = new ArrayList<>();
		Cursor result = db.query(TABLE_LISTS, 
				new String[] { 
						KEY_ID,
						KEY_LIST_KEY,
						KEY_LIST_NAME,
						}, 
						KEY_LIST_KEY + "=?", 
						new String[] {String.valueOf(key)}, 
						null, null, null);
		while (result.moveToNext()) {
			listNames.add(result.getString(result.getColumnIndex(KEY_LIST_NAME)));
		}
		result.close();

		return listNames;
	}

	private static class ListDBOpenHelper extends SQLiteOpenHelper {
		public ListDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_LISTS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

			// Drop the old table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
			// Create a new one.
			onCreate(db);
		}
	}
}
