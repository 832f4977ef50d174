/*
 * Runs once when the application process starts: it starts the JabraServiceConnector service,
 * keeps itself in a static field for getContext, sets up logging and opens three DataStore tables.
 * Each table is described by a name, an integer, a list of column names and a list of SQL column
 * types in the same order.
 */
package com.lanvobex.jabraconnect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.lib.data.DataStore;

public class App extends Application {

    public static final String CLASS_NAME = "App";
    /**
     * Assigned in onCreate, so getContext returns null until the application has been created.
     */
    private static Context sContext;


    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(this, JabraServiceConnector.class));

        sContext = this;

        //init log
        AppLog.init("WorkerApp", false, false, this);

        AppLog.msg(CLASS_NAME, "Application startup");

        // Notes table with three columns: filename, title and time.
        DataStore.initDB(this, "notesDB", 3,
                new String[]{"filename", "title", "time"},
                new String[]{"TEXT", "TEXT", "NUMERIC"}, null);

        // Map pin table with nine column names and nine types listed in matching order, so a
        // column added to one array needs its entry at the same position in the other.
        DataStore.initDB(this, Const.DB_MAP_PINS, 5,
                new String[]{Const.DB_MAP_PINS_FIELD_TYPE, Const.DB_MAP_PINS_FIELD_DEVICE_NAME, Const.DB_MAP_PINS_FIELD_LAT,
                        Const.DB_MAP_PINS_FIELD_LON, Const.DB_MAP_PINS_FIELD_ACCURACY, Const.DB_MAP_PINS_FIELD_COMMENT,
                        Const.DB_MAP_PINS_FIELD_TIME, Const.DB_MAP_PINS_FIELD_FIX_TIME, Const.DB_MAP_PINS_FIELD_IMAGE},
                new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "REAL", "TEXT", "INTEGER", "INTEGER", "INTEGER"}, null);

        // The call log written by CallEventReceiver and shown by CallLogActivity.
        DataStore.initDB(this, "callerDB", 1,
                new String[]{"callerNumber", "callType", "callTime", "locLatitude", "locLongitude"},
                new String[]{"TEXT", "INTEGER", "INTEGER", "REAL", "REAL"}, null);
    }
}
