package com.lanvobex.lib.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Class that incorporates SQLite database
 */

public class DataStore {

	/**
	 * One table "datastore" per file "<name>.datastore.db". It has an autoincrement "id" column
	 * plus the configured fields. Stores are registered by name.
	 */
	public static final String CLASS_NAME = "DataStore";
	public static final String DEFAULT_COLUMN_TYPE = "TEXT";

	private static HashMap<String, DataStore> sStores = new HashMap<String, DataStore>();

	private final SQLiteDatabase mDatabase;
	private int mVersion;
	private String mName;
	private String[] mFields;
	private String[] mTypes;

	// Constructor is called only from initDB
	private DataStore(Context context, String name, int version,
			String[] fields, String[] types, IDataMigrator m) {
		mFields = fields;
		mVersion = version;
		mName = name;
		mTypes = types;

		// Fields must be assigned first, because DatabaseHelper reads mName, mVersion, mFields and
		// mTypes while opening. Opening may run onCreate or onUpgrade.
		mDatabase = new DatabaseHelper(context, m).getWritableDatabase();
	}

	/**
	 * Put record to data store (either as new or as existing)
	 * 
	 * @param record
	 *            Record to put
	 * @param isNew
	 *            Add this record as new, or update if previous record is used
	 */
	public void putRecord(DataRecord record, boolean isNew) {
		// All queries and writes lock on mDatabase.
		synchronized (mDatabase) {
			if (isNew) {
				ContentValues cv = record.toContentValues(false);

				AppLog.msg(CLASS_NAME, cv);
				// insert() returns -1 on failure, and that value is then stored as the record's
				// id.
				long id = mDatabase.insert(DatabaseHelper.TABLE_NAME, null, cv);
				// Requires the record to already have an id field, as records from createRecord()
				// do.
				record.put(DataRecord.ID_FIELD, "" + id);

				AppLog.msg(CLASS_NAME, "Insert to " + mName, "New ID: " + id);
			} else {
				// ID field passed with ContentValues is used for ID
				// value
				ContentValues cv = record.toContentValues(true);

				AppLog.msg(CLASS_NAME, cv);
				// Matches on the id inside the record. Values are strings, so the cast holds.
				mDatabase.update(DatabaseHelper.TABLE_NAME, cv, "id=?",
						new String[] { (String) cv.get(DataRecord.ID_FIELD) });

				AppLog.msg(CLASS_NAME, "Update  " + mName,
						"Used ID: " + cv.get(DataRecord.ID_FIELD));
			}
		}
	}

	/**
	 * Get record from storage
	 * 
	 * @param fieldName
	 *            Field name to use as filter
	 * @param value
	 *            Value for a field
	 * @return Neccessary record
	 */
	public DataRecord getRecord(String fieldName, String value) {
		DataRecord out = null;
		synchronized (mDatabase) {
			// fieldName goes into the SQL as is; only value is bound. Returns the first matching
			// row, or null when none matches.
			Cursor c = mDatabase.query(DatabaseHelper.TABLE_NAME, null,
					fieldName + "=?", new String[] { value }, null, null, null);

			if (c.moveToFirst()) {
				out = new DataRecord();
				for (String column : c.getColumnNames()) {
					out.putNew(column, c.getString(c.getColumnIndex(column)));
				}
			}

			c.close();
		}
		return out;
	}

	/*
	 * Delete record from storage
	 * 
	 * @param Record to delete
	 */
	public void deleteRecord(DataRecord r) {
		// The record's id must parse as a long.
		deleteRecord(Long.parseLong(r.get(DataRecord.ID_FIELD)));
	}

	/*
	 * Delete record from storage by ID
	 * 
	 * @param id ID of a record to delete
	 */
	public void deleteRecord(long id) {
		synchronized (mDatabase) {
			mDatabase.delete(DatabaseHelper.TABLE_NAME, "id=?", new String[] { ""
					+ id });
		}
	}

	/**
	 * Get all records from data store
	 * 
	 * @return List of records
	 */
	public ArrayList<DataRecord> getRecords() {
		return getRecords(null, null, null);
	}

	/**
	 * Get all records from data store
	 * 
	 * @param orderBy
	 *            Column to order records
	 * @return List of records
	 */
	public ArrayList<DataRecord> getRecords(String orderBy) {
		return getRecords(null, null, orderBy);
	}

	/**
	 * Get filtered records from data store based on value (operatpr should be
	 * EQ)
	 * 
	 * @param keys
	 *            Key names
	 * @param values
	 *            Values for said fields
	 * @param orderBy
	 *            Column to order records
	 * @return List of filtered records
	 */
	public ArrayList<DataRecord> getRecords(String[] keys, String[] values,
			String orderBy) {
		String where = null;

		// if keys and values at least are given
		if (keys != null && values != null) {
			// Keys {a, b} give "a=? AND b=?". Empty arrays give an empty where, which matches all
			// rows.
			if (keys.length == values.length) {
				where = "";

				int count = keys.length - 1;

				// go thropug whole array
				for (int i = 0; i <= count; i++) {
					// AND if there is more to add
					where += keys[i] + "=?";
					if (i != count) {
						where += " AND ";
					}
				}
			} else {
				throw new IllegalArgumentException(
						"Keys count not equal to values count");
			}
		}

		ArrayList<DataRecord> out = new ArrayList<DataRecord>();
		synchronized (mDatabase) {
			Cursor c = mDatabase.query(DatabaseHelper.TABLE_NAME, null, where,
					values, null, null, orderBy);

			while (c.moveToNext()) {
				DataRecord r = new DataRecord();
				for (String column : c.getColumnNames()) {
					r.putNew(column, c.getString(c.getColumnIndex(column)));
				}
				out.add(r);
			}

			c.close();
		}
		return out;
	}

	/**
	 * Get range of values from storage
	 * 
	 * @param keys
	 *            Key names
	 * @param minVal
	 *            Minimum values
	 * @param maxVal
	 *            Maximum values
	 * @param orderBy
	 *            Order of result
	 * @return LIst of records
	 */
	public ArrayList<DataRecord> getRecordsByRange(String[] keys,
			String[] minVal, String[] maxVal, String orderBy) {
		String where = null;
		String[] args = null;

		// if keys and values at least are given
		if (keys != null && minVal != null && maxVal != null) {
			if (keys.length == minVal.length && keys.length == maxVal.length) {
				where = "";
				// Keys {a, b} give "a>=? AND a<=? AND b>=? AND b<=?" with args {minA, maxA, minB,
				// maxB}. On TEXT columns the bounds compare as text, so "10" sorts before "9".
				args = new String[keys.length * 2];

				int count = keys.length - 1;

				// go thropug whole array
				for (int i = 0; i <= count; i++) {
					// AND if there is more to add
					where += keys[i] + ">=? AND " + keys[i] + "<=? ";
					if (i != count) {
						where += " AND ";
					}

					args[i * 2] = minVal[i];
					args[i * 2 + 1] = maxVal[i];
				}
			} else {
				throw new IllegalArgumentException(
						"Keys count not equal to values count");
			}
		}

		ArrayList<DataRecord> out = new ArrayList<DataRecord>();

		synchronized (mDatabase) {

			Cursor c = mDatabase.query(DatabaseHelper.TABLE_NAME, null, where,
					args, null, null, orderBy);

			while (c.moveToNext()) {
				DataRecord r = new DataRecord();
				for (String column : c.getColumnNames()) {
					r.putNew(column, c.getString(c.getColumnIndex(column)));
				}
				out.add(r);
			}

			c.close();

		}
		return out;
	}

	public ArrayList<Long> getIDs(String[] keys, String[] targets,
			String orderBy) {
		String where = null;

		// if keys and values at least are given
		if (keys != null && targets != null) {
			if (keys.length == targets.length) {
				where = "";

				int count = keys.length - 1;

				// iterate through all conditions
				for (int i = 0; i <= count; i++) {

					where += keys[i] + "=?";

					if (i != count) {
						where += " AND ";
					}
				}
			} else {
				throw new IllegalArgumentException(
						"Keys count not equal to values count");
			}
		}

		ArrayList<Long> out = new ArrayList<Long>();

		synchronized (mDatabase) {

			Cursor c = mDatabase.query(DatabaseHelper.TABLE_NAME,
					new String[] { "id" }, where, targets, null, null, orderBy);

			while (c.moveToNext()) {
				// Column 0 is "id", the only column requested.
				out.add(c.getLong(0));
			}

			c.close();

		}
		return out;
	}

	/**
	 * Creates new empry record. NOTE: Does not add this record to data store
	 * 
	 * @return New record with defaults
	 */
	public DataRecord createRecord() {
		// The id -1 marks a record not yet stored. Save it with isNew true.
		DataRecord r = new DataRecord();

		// fill with defaults for each column type
		for (int i = 0; i < mFields.length; i++) {
			r.putNew(mFields[i], getDefaultValueFor(mTypes[i]));
		}

		// add ID field too
		r.putNew(DataRecord.ID_FIELD, -1);

		return r;
	}

	/**
	 * Gets default value from SQL field type
	 */
	private Object getDefaultValueFor(String s) {
		// Matches substrings in order, so "BIGINT" gives 0 and "VARCHAR(20)" gives "". Unknown
		// types fall through to "".
		s = s.toLowerCase();
		// INTEGER or INT
		if (s.contains("int")) {
			return Integer.valueOf(0);
		}

		// TEXT, VARCHAR, CHAR() and CLOB
		else if (s.contains("text") || s.contains("char")
				|| s.contains("clob")) {
			return "";
		}

		// BLOB
		else if (s.contains("blob")) {
			return 0;
		}

		// REAL, FLOAT and DOUBLE
		else if (s.contains("real") || s.contains("floa")
				|| s.contains("doub")) {
			return Float.valueOf(0);
		}

		// NUMERIC
		else if (s.contains("num")) {
			return 0;
		}

		// BOOLEAN, DATE, DATETIME
		return "";
	}

	/**
	 * Helper to create and upgrade the sqlite database
	 */

	public class DatabaseHelper extends SQLiteOpenHelper {

		public static final String TABLE_NAME = "datastore";

		IDataMigrator mMigrator;

		public DatabaseHelper(Context context, IDataMigrator m) {
			super(context, mName + ".datastore.db", null, mVersion);

			mMigrator = m;

		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			destroyDatabase(sqLiteDatabase);
			createDatabase(sqLiteDatabase);
		}

		/**
		 * readData must copy out anything it needs before the table is dropped, and writeData
		 * receives the new empty table. Without a migrator, every row is lost on a version change.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldv, int newv) {
			// Run data read in any case (if migrator is created)
			// Versions are passed so the migrator knows which upgrade it handles
			if (mMigrator != null) {
				mMigrator.readData(sqLiteDatabase, oldv, newv);
			}

			// Drop and create database
			destroyDatabase(sqLiteDatabase);
			createDatabase(sqLiteDatabase);

			// Restore read data into DB
			if (mMigrator != null) {
				mMigrator.writeData(sqLiteDatabase, oldv, newv);
			}

		}

		private void createDatabase(SQLiteDatabase sqLiteDatabase) {
			AppLog.msg(CLASS_NAME, "Creating database " + mName);

			// Fields {name, age} with types {TEXT, INTEGER} give "CREATE TABLE datastore (id
			// INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER)".
			String dbCreate = "CREATE TABLE " + DatabaseHelper.TABLE_NAME
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT";

			// Adds all fields to data store with their types
			int cnt = 0;
			for (String field : mFields) {
				dbCreate += ", " + field + " " + mTypes[cnt];
				cnt++;
			}

			dbCreate += ")";

			sqLiteDatabase.execSQL(dbCreate);
		}

		private void destroyDatabase(SQLiteDatabase sqLiteDatabase) {
			AppLog.msg(CLASS_NAME, "Dropping database " + mName);

			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
					+ DatabaseHelper.TABLE_NAME);
		}
	}

	public void startTransaction() {
		mDatabase.beginTransaction();
	}

	/**
	 * Without a success flag, endTransaction rolls back everything since startTransaction. Both
	 * calls must pair up on the same thread.
	 */
	public void endTransaction(boolean successfull) {
		if (successfull) {
			mDatabase.setTransactionSuccessful();
		}

		mDatabase.endTransaction();
	}

	private void close() {
		mDatabase.close();
	}

	////////////////////////////////////////////////////////////////////////////
	// Outside static realtionships to get database or create
	////////////////////////////////////////////////////////////////////////////

	public static synchronized void initDB(Application c, String name,
			int version, String[] fields, IDataMigrator migrator) {
		initDB(c, name, version, fields, null, migrator);
	}

	public static synchronized void initDB(Application c, String name,
			int version, String[] fields, String[] types, IDataMigrator migrator) {

		// Application flow one:
		// 0. cleanup previous
		// 1. create OPEN database for reading/writing
		// 2. Cache database

		// if previous database presented on this name, remove it
		if (sStores.containsKey(name)) {
			sStores.remove(name).close();
		}

		// Without types, every field becomes TEXT.
		if (types == null) {
			types = new String[fields.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = DEFAULT_COLUMN_TYPE;
			}
		}

		// Checked only when assertions are enabled. Otherwise a shorter types array fails in
		// createDatabase.
		assert fields.length == types.length;
		sStores.put(name, new DataStore(c, name, version, fields, types,
				migrator));
	}

	/**
	 * Returns null for a name never passed to initDB.
	 */
	public static synchronized DataStore getDB(String name) {
		// no need to handle exception (if it was not initialized, it should
		// break)
		DataStore out = sStores.get(name);
		return out;
	}

	public static synchronized void freeDB(String name) {
		// The name must have been initialised, or get() returns null and this throws.
		sStores.get(name).close();
		sStores.remove(name);
	}

	public static synchronized void extractDbToSd(Context c,
			String datastore_name, String new_name) {

		// Reaches the databases directory as a sibling of the files directory, where
		// SQLiteOpenHelper keeps "<name>.datastore.db".
		File file = new File(c.getFilesDir() + "/../databases/"
				+ datastore_name + ".datastore.db");
		AppLog.msg(CLASS_NAME, "Copying from :", file.getPath());

		File file2;
		file2 = new File(
				Environment.getExternalStorageDirectory(), new_name);
		if (!file2.exists()) {
			AppLog.msg(CLASS_NAME, "Creating directories");

			// new_name may include subdirectories, which are created here.
			file2.getParentFile().mkdirs();
		}

		// Now copy
		try {
			AppLog.msg(CLASS_NAME, "Starting to copy DB");
			file2.createNewFile();
			FileUtils.copyFile(file, file2);
			AppLog.msg(CLASS_NAME, "Copying completed");

		} catch (IOException e) {
			AppLog.msg(CLASS_NAME, e);

			e.printStackTrace();
		}
	}
}
