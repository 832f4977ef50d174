package com.lanvobex.lib.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface to use for datastore version migration. When upgrading from one
 * version to another, migrate data using this method
 */
public interface IDataMigrator
{
    /**
     * Called on upgrade before the table is dropped. Data needed later must be kept outside the
     * table.
     */
    void readData(SQLiteDatabase sqLiteDatabase, int oldv, int newv);

    /**
     * Called after the table has been recreated empty with the new fields.
     */
    void writeData(SQLiteDatabase sqLiteDatabase, int oldv, int newv);
}
