package com.lanvobex.lib.data;

import android.content.ContentValues;

import java.util.HashMap;

/**
 * Record of a DataBase table (map of values)
 */
public class DataRecord
{
    public static final String ID_FIELD = "id";

    /**
     * All values are held as strings whatever the column type.
     */
    HashMap<String, String> mFields;

    public DataRecord()
    {
        mFields = new HashMap<String, String>();
    }

    /**
     * Apply new value to a field. NOTE: this field must exist in data store
     * definition.
     */
    public void put(String key, Object value)
    {
        // Only keys already present may be set. A null value throws from toString().
        if (mFields.containsKey(key))
        {
           mFields.put(key, value.toString());
        }
        else
        {
            throw new IllegalArgumentException("Key <" + key + "> is not defined in this data store");
        }
    }

    /**
     * Put new value to a field, even if field definition does not exist
     */
    protected void putNew(String key, Object value)
    {
        // A null value is stored as an empty string.
        try
        {
            mFields.put(key, value.toString());
        }
        catch (NullPointerException e)
        {
            mFields.put(key, "");
        }
    }

    /**
     * Get value as a String
     */
    public String get(String key)
    {
        return mFields.get(key);
    }

    /**
     * Get value as an integer
     */
    public int getInt(String key)
    {
        // Throws NumberFormatException for a missing key or a non-integer value, including the ""
        // default of text columns.
        return Integer.parseInt(get(key));
    }

    /**
     * Get record as long
     */
    public long getLong(String key)
    {
        return Long.parseLong(get(key));
    }

    /**
     * Get record as float
     */
    public float getFloat(String key)
    {
        return Float.parseFloat(get(key));
    }

    /**
     * Get record as double
     */
    public double getDouble(String key)
    {
        return Double.parseDouble(get(key));
    }

    /**
     * Pass false for inserts so SQLite assigns the autoincrement id itself.
     */
    protected ContentValues toContentValues(boolean includeID)
    {
        ContentValues cv = new ContentValues();
        for (String key : mFields.keySet())
        {
            if (includeID || !key.equals(ID_FIELD))
            {
                cv.put(key, mFields.get(key));
            }
        }
        return cv;
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder();

        out.append("DataRecord: {");

        for (String key : mFields.keySet())
        {
            out.append(key).append(':').append(mFields.get(key)).append("  ");
        }

        out.append("}");

        return out.toString();
    }
}
