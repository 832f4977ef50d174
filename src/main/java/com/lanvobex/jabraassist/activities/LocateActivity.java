/*
 * Lists the records of the map-pin store as text rows, with the last record in the store at the
 * top. The static sShown points at this screen only between onResume and onPause.
 * notifyMarkerDatabaseChanged can therefore be called at any time and rebuilds the list only while
 * the screen is shown. onResume rebuilds it as well, so changes made while the screen was hidden
 * appear when it returns. Resume and pause are also reported to ActivityWatcher.
 */
package com.lanvobex.jabraassist.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.util.ArrayList;
import java.util.Date;

/**
 * "Find my headset": the pins of db_map_pins, newest first, each with the headset, whether it
 * connected or disconnected there, when, how accurate the fix was and where.
 */
public class LocateActivity extends Activity {
    public static final String CLASS_NAME = "LocateActivity";

    /** The screen on show, or null; touched on the main thread only. */
    private static LocateActivity sShown;

    private ArrayAdapter<String> mAdapter;

    /**
     * May come from any thread, with or without the screen open: a shown screen reloads.
     */
    public static void notifyMarkerDatabaseChanged() {
        // Posting to the main looper moves both the read of sShown and the adapter changes onto
        // the main thread, where sShown is set and cleared, so a background caller never touches
        // the list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sShown != null) {
                    sShown.reload();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onPause means only a resumed screen reacts to
        // notifications; the reload that follows picks up pins written while the screen was away.
        sShown = this;
        reload();
        ActivityWatcher.setActivityStarted();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sShown = null;
        ActivityWatcher.setActivityEnded();
    }

    /**
     * Rebuilds from scratch: the adapter is cleared, then the records are walked from last to
     * first, so records A, B, C show as C, B, A. An empty store leaves an empty list.
     */
    void reload() {
        mAdapter.clear();
        ArrayList<DataRecord> pins = DataStore.getDB(Const.DB_MAP_PINS).getRecords();
        for (int i = pins.size() - 1; i >= 0; i--) {
            mAdapter.add(describe(pins.get(i)));
        }
    }

    /**
     * Builds three lines: headset name, then connected or disconnected with the time, then
     * position or the no-position text. The name field holds a number that Devices.getName maps to
     * a string resource; a value that does not parse gives the unknown-headset text. Any type
     * containing "disconnected" takes the disconnected wording and every other type reads as
     * connected. A type ending in "_noloc" gets no coordinates.
     */
    private String describe(DataRecord pin) {
        String name = pin.get(Const.DB_MAP_PINS_FIELD_DEVICE_NAME);
        try {
            name = getString(Devices.getName(Integer.parseInt(name)));
        } catch (NumberFormatException e) {
            name = getString(R.string.headset_unknown);
        }
        String type = pin.get(Const.DB_MAP_PINS_FIELD_TYPE);
        String text = name + "\n"
                + getString(type.contains("disconnected") ? R.string.locate_disconnected : R.string.locate_connected)
                + " " + DateFormat.format("dd.MM.yyyy HH:mm", new Date(pin.getLong(Const.DB_MAP_PINS_FIELD_TIME))) + "\n";
        if (type.endsWith("_noloc")) {
            return text + getString(R.string.locate_no_position);
        }
        // Coordinates come back through PositionConverter.fromDatabase with five decimals and the
        // accuracy in whole metres, so 55.6761, 12.5683 at accuracy 12 prints "55.67610, 12.56830
        // (12 m)".
        return text + String.format("%.5f, %.5f (%.0f m)",
                PositionConverter.fromDatabase(pin.get(Const.DB_MAP_PINS_FIELD_LAT)),
                PositionConverter.fromDatabase(pin.get(Const.DB_MAP_PINS_FIELD_LON)),
                pin.getFloat(Const.DB_MAP_PINS_FIELD_ACCURACY));
    }
}
