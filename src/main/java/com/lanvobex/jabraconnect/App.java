package com.lanvobex.jabraconnect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.lib.data.DataStore;

public class App extends Application {

    public static final String CLASS_NAME = "App";
    /**
     * Holds the Application itself for the process lifetime; null until onCreate runs.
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

        // Column names and types are listed in matching order, three each here and nine each
        // below, so entries must be added or removed in both arrays together.
        DataStore.initDB(this, "notesDB", 3,
                new String[]{"filename", "title", "time"},
                new String[]{"TEXT", "TEXT", "NUMERIC"}, null);

        DataStore.initDB(this, "db_map_pins", 5,
                new String[]{"db_map_pins_field_type", "db_map_pins_field_dev_name", "db_map_pins_field_phase_alpha",
                        "db_map_pins_field_phase_gamma", "db_map_pins_field_accuracy", "db_map_pins_field_comment",
                        "db_map_pins_field_time", "db_map_pins_field_fix_time", "db_map_pins_field_image"},
                new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "REAL", "TEXT", "INTEGER", "INTEGER", "INTEGER"}, null);

        // The call log written by CallEventReceiver and shown by CallLogActivity.
        DataStore.initDB(this, "callerDB", 1,
                new String[]{"callerNumber", "callType", "callTime", "locLatitude", "locLongitude"},
                new String[]{"TEXT", "INTEGER", "INTEGER", "REAL", "REAL"}, null);
    }
}
