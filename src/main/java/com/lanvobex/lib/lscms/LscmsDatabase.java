/*
 * Stores LSCMS objects in one SQLite table, "items", with id, revision, category and JSON data
 * columns, behind one process-wide instance. init must run before getInstance. It creates the
 * instance once and can switch the database name; getDatabase then opens the handle lazily under
 * the current name. Every read and write locks on the SQLiteDatabase object that getDatabase
 * returns. Writes then report inserts, updates and deletes through LscmsController.sendEvent, so
 * LscmsController must be initialized too. Reads rebuild each row into an LscmsObject through its
 * JSON constructor.
 */
package com.lanvobex.lib.lscms;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvobex.lib.log.AppLog;

import java.util.HashMap;

import org.json.JSONException;

/**
 * SqliteController for LSCMS Controller. Please use singleton notation (LscmsDatabase.getInstance().someMagicMethod) for it
 */
public class LscmsDatabase
{
	public static final String CLASS_NAME = "LscmsDatabase";

	/**
	 * getIdRevisionMap reads id at index 0 and revision at index 1 from this projection.
	 */
	public static final String[] COLUMNS_ID_REVISION = new String[]{"id", "revision"};
	/**
	 * The MAX aggregate collapses the category to one row; getMaxRevision reads index 1.
	 */
	public static final String[] COLUMNS_ID_MAX_REVISION = new String[]{"id", "MAX(revision)"};
	/**
	 * getCategory and getItem read these by position into LscmsObject(id, revision, cat, data), so
	 * the order must match that constructor.
	 */
	public static final String[] COLUMNS_ALL = new String[]{"id", "revision", "cat", "data"};
	/**
	 * File name that getDatabase opens; init sets it, and it is only read when mDb is null.
	 */
	private static String sName;

	private static LscmsDatabase ourInstance;

	/**
	 * Init method for LSCMS DB. Call it before using this. Can be used to switch databases in runtime
	 * @param context	{@code Android Context} to use for the database controller
	 * @param dbname	name of the database. Must be valid for android filesystem.
	 */
	public static void init(Application context, String dbname)
	{
		// The first call fixes the context; later calls only change the database name.
		if (ourInstance == null)
		{
			ourInstance = new LscmsDatabase(context);
		}
		synchronized (ourInstance)
		{
			// A new name closes the open database; getDatabase opens mDb under sName on the next use.
			if (ourInstance.mDb != null && !dbname.equals(sName))
			{
				ourInstance.mDb.close();
				ourInstance.mDb = null;
			}
			sName = dbname;
		}
		AppLog.msg(CLASS_NAME, "Starting to use database: " + dbname);
	}

	public static LscmsDatabase getInstance()
	{
		if (ourInstance == null)
		{
			throw new IllegalStateException("You need to call INIT to set application context for database");
		}
		return ourInstance;
	}

	private Context mContext;
	private SQLiteDatabase mDb;

	private LscmsDatabase(Context context)
	{
		mContext = context;
	}

	/**
	 * Synchronized on this instance, the same monitor init uses, so opening and closing the handle
	 * do not overlap.
	 */
	private synchronized SQLiteDatabase getDatabase()
	{
		if (mDb == null)
		{
			mDb = new DatabaseHelper(mContext, sName).getWritableDatabase();
		}
		return mDb;
	}

	/**
	 * Only the attributes go into the data column; id, revision and category have their own
	 * columns. The table declares no key, so inserting an id already in the category adds a second
	 * row.
	 */
	public void insertObject(LscmsObject object)
	{
		synchronized (getDatabase())
		{
			ContentValues cv = new ContentValues();
			cv.put("id", object.getId());
			cv.put("revision", object.getRevision());
			cv.put("cat", object.getCat());
			cv.put("data", object.getJsonRepresentation());
			getDatabase().insert(DatabaseHelper.TABLE_NAME, null, cv);
			// The event fires while the database lock is still held, so listeners run
			// synchronously inside it.
			LscmsController.getInstance().sendEvent(object.getCat(), object.getId(), ILscmsEventListener.TYPE_ELEMENT_INSERT);
		}
	}

	public void updateObject(LscmsObject object)
	{
		synchronized (getDatabase())
		{
			ContentValues cv = new ContentValues();
			cv.put("data", object.getJsonRepresentation());
			cv.put("revision", object.getRevision());
			// Rows match on both id and category, and the category column itself is not changed.
			getDatabase().update(DatabaseHelper.TABLE_NAME, cv, "id=? AND cat=?", new String[]{object.getId() + "", object.getCat()});
			LscmsController.getInstance().sendEvent(object.getCat(), object.getId(), ILscmsEventListener.TYPE_ELEMENT_UPDATE);
		}
	}

	public void delete(int id, String category)
	{
		synchronized (getDatabase())
		{
			final String[] where = {"" + id, category};
			getDatabase().delete(DatabaseHelper.TABLE_NAME, "id=? AND cat=?", where);
			LscmsController.getInstance().sendEvent(category, id, ILscmsEventListener.TYPE_ELEMENT_DELETE);
		}
	}

	/**
	 * Returns id to revision for one category, for example rows (7,2),(9,5) give {7=2, 9=5}. An
	 * empty category gives an empty map, and a repeated id keeps the revision of the row read
	 * last.
	 */
	public HashMap<Integer, Integer> getIdRevisionMap(String category)
	{
		synchronized (getDatabase())
		{
			final SQLiteDatabase db = getDatabase();
			final Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ID_REVISION, "cat=?", new String[]{category}, null, null, null);
			HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
			while (cursor.moveToNext())
			{
				ret.put(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
			return ret;
		}
	}

	public LscmsObjectList getCategory(String category)
	{
		synchronized (getDatabase())
		{
			final LscmsObjectList objects = new LscmsObjectList();
			final SQLiteDatabase db = getDatabase();
			// Newest revision first; a row whose data is not valid JSON is skipped, and the assert
			// only fires when assertions are enabled.
			final Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ALL, "cat=?", new String[]{category}, null, null, "revision DESC");
			while (cursor.moveToNext())
			{
				try
				{
					final LscmsObject object = new LscmsObject(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
					objects.addObject(object);
				}
				catch (JSONException e)
				{
					assert false : "Invalid JSON from DB";
				}
			}
			cursor.close();
			return objects;
		}
	}

	/**
	 * Returns the first matching row that parses, or null when none does.
	 */
	public LscmsObject getItem(String category, int id)
	{
		synchronized (getDatabase())
		{
			LscmsObject object = null;
			final SQLiteDatabase db = getDatabase();
			final Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ALL, "cat=? AND id=?", new String[]{category, "" + id}, null, null, null);
			while (cursor.moveToNext())
			{
				try
				{
					object = new LscmsObject(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
				}
				catch (JSONException e)
				{
					assert false : "Invalid JSON from DB";
					continue;
				}
				break;
			}
			cursor.close();
			return object;
		}
	}

	/**
	 * Highest revision in the category, for example 3, 8, 5 gives 8; the value stays 0 when no row
	 * comes back.
	 */
	public int getMaxRevision(String category)
	{
		synchronized (getDatabase())
		{
			int revision = 0;
			final SQLiteDatabase db = getDatabase();
			final Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ID_MAX_REVISION, "cat=?", new String[]{category}, null, null, null);
			if (cursor.moveToNext())
			{
				revision = cursor.getInt(1);
			}
			cursor.close();
			return revision;
		}
	}

	/**
	 * Schema version 4. onCreate drops the table before creating it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{

		String mName;
		public static final int VERSION = 4;

		public static final String TABLE_NAME = "items";

		public DatabaseHelper(Context context, String name)
		{
			super(context, name, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase)
		{
			destroyDatabase(sqLiteDatabase);
			createDatabase(sqLiteDatabase);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
		{
			// Any older version drops the table and recreates it, so all stored objects are lost
			// and must be fetched again.
			if (oldVersion < 4)
			{
				destroyDatabase(sqLiteDatabase);
				createDatabase(sqLiteDatabase);
			}

		}

		private void createDatabase(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER, revision INTEGER, cat TEXT, data LONGTEXT )");
		}

		private void destroyDatabase(SQLiteDatabase db)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
	}
}
