package com.lanvobex.lib.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanvobex.lib.utils.ObjectStringSerializer;

import java.io.IOException;

/**
 * Stores serialized objects as strings in the private preferences file "DataStorage". init() must
 * run before getInstance().
 */
public class ObjectPreferenceStorage
{

    public static final String CLASS_NAME      = "ObjectPreferenceStorage";
    public static final String DATA_STORE_NAME = "DataStorage";

    Context mContext;

    private static ObjectPreferenceStorage sInstance = null;

    public static ObjectPreferenceStorage getInstance()
    {
        if (sInstance == null)
        {
            throw new IllegalStateException("Run init() for ObjectPreferenceStorage first!");
        }

        return sInstance;
    }

    private ObjectPreferenceStorage(Context c)
    {
        this.mContext = c;
    }

    public static void init(Application c)
    {
        sInstance = new ObjectPreferenceStorage(c);
    }

    private SharedPreferences getSharedPreferences()
    {
        return mContext.getSharedPreferences(DATA_STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores an object under the key; a previous record with the same key is replaced
     *
     * @param key    Key
     * @param object Record(Object)
     * @throws IOException Something went wrong with writing data
     */
    public void putRecord(String key, Object object)
            throws IOException
    {
        // null means that client wants to get rid of this record
        if (object != null)
        {
            String tmp = ObjectStringSerializer.toString(object);

            // commit() writes synchronously. Its success flag is not checked.
            getSharedPreferences().edit().putString(key, tmp).commit();
        }
        else
        {
            getSharedPreferences().edit().remove(key).commit();
        }
    }

    /**
     * Returns null when the key is absent. The caller casts the result to the type that was
     * stored.
     */
    public Object getRecord(String key)
            throws ClassNotFoundException, IOException
    {
        String tmp = getSharedPreferences().getString(key, null);
        if (tmp != null)
        {
            return ObjectStringSerializer.fromString(tmp);
        }

        return null;
    }
}
