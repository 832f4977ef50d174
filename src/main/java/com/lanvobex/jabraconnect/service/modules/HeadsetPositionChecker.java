/*
 * Drops a map pin whenever the primary headset connects or disconnects, then tries to fill in
 * where that happened. onEvent filters repeats and detects the connection change. markPosition
 * then inserts a placeholder pin without a location and registers one listener, tied to that pin's
 * id, with every location provider. Fixes reach updatePin, which on the first fix turns the pin
 * into a located pin and deletes older automatic pins of the same headset, matched by the last
 * received headset id.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.lanvobex.jabraassist.activities.LocateActivity;
import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.PositionConverter;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.jabraconnect.utils.VersionChecker;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.util.List;

public class HeadsetPositionChecker implements ServiceModule {

    /**
     * Last value per event type, static and so shared across instances; unlike BroadcastSender it
     * is checked even for forced events.
     */
    private static final SparseArray<String> sValues = new SparseArray<String>();

    /**
     * Static edge flag, so pins are made only on a change between connected and disconnected;
     * other values such as connecting leave it as it is.
     */
    private static boolean sWasConected = false;

    LocationManager mLocManager = null;
    DataStore mDataStore = null;
    String mHeadsetId = null;

    @Override
    public void onEvent(Context context, int type, String data, boolean forced) {

        if (UNKNOWN.equals(data)) {
            if (!forced)
                return;
            data = null;
        }
        String old = sValues.get(type);
        if (old != null && old.equals(data)) {
            return;
        }
        sValues.put(type, data);

        // Fetched lazily on the first event that passes the repeat filter; both must be set before
        // markPosition or the pin methods run.
        if (mLocManager == null)
            mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mDataStore == null)
            mDataStore = DataStore.getDB(Const.DB_MAP_PINS);

        if (type == TYPE_CONNECTION_PRIMARY) {
            if (CONNECTION_DISCONNECTED.equals(data)) {
                if (sWasConected) {
                    sWasConected = false;
                    markPosition(false);
                }
            } else if (CONNECTION_CONNECTED.equals(data)) {
                if (!sWasConected) {
                    sWasConected = true;
                    markPosition(true);
                }
            }
        } else if (type == TYPE_HEADSET_ID) {
            // Headset name
            mHeadsetId = data;
        }

    }

    /**
     * Does nothing when the FIND_MY_JABRA preference is off or the operator is blacklisted.
     * Otherwise the pin is written before any location request, so a pin exists even if no fix
     * arrives.
     */
    public void markPosition(boolean isconnected) {
        if (!Preferences.isEnabled(Const.PrefTags.FIND_MY_JABRA, Const.PrefTags.FIND_MY_JABRA_DEFAULT_STATE))
            return;

        if (VersionChecker.isOperatorBlacklisted(App.getContext()))
            return;

        long id = insertNewPin(isconnected);
        final InternalLocationListener listener = new InternalLocationListener(id);
        List<String> providers = mLocManager.getAllProviders();
        // Updates are requested only while fine location permission is granted, but a 30-second
        // thread is started for every provider regardless, each removing the same shared listener.
        for (String prov : providers) {
            if (ContextCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocManager.requestLocationUpdates(prov, 0, 0, listener);
            }

            // Stop listening after 30 seconds
            new Thread(new Runnable() {
                public void run() {
                    try { Thread.sleep(30000L); } catch (InterruptedException e) { e.printStackTrace(); }
                    if (ContextCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocManager.removeUpdates(listener);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the id read back from the record after putRecord. The NOLOC type marks the pin as
     * not located; a fix time of 0 lets the first real fix pass the listener's check. A null
     * headset id is stored as an empty name.
     */
    public long insertNewPin(boolean isconnected) {

        AppLog.msg("New pin");

        DataRecord rec = mDataStore.createRecord();
        rec.put(Const.DB_MAP_PINS_FIELD_TYPE, isconnected ? Const.PIN_TYPE_AUTO_CONNECTED_NOLOC
                : Const.PIN_TYPE_AUTO_DISCONNECTED_NOLOC);
        if (mHeadsetId == null)
            rec.put(Const.DB_MAP_PINS_FIELD_DEVICE_NAME, "");
        else
            rec.put(Const.DB_MAP_PINS_FIELD_DEVICE_NAME, mHeadsetId);
        rec.put(Const.DB_MAP_PINS_FIELD_LAT, PositionConverter.toDatabase(0.0));
        rec.put(Const.DB_MAP_PINS_FIELD_LON, PositionConverter.toDatabase(0.0));
        rec.put(Const.DB_MAP_PINS_FIELD_ACCURACY, 999999);
        rec.put(Const.DB_MAP_PINS_FIELD_TIME, System.currentTimeMillis());
        rec.put(Const.DB_MAP_PINS_FIELD_FIX_TIME, 0);
        rec.put(Const.DB_MAP_PINS_FIELD_IMAGE, 0);
        rec.put(Const.DB_MAP_PINS_FIELD_COMMENT, "Last known location. Not yet assigned");
        mDataStore.putRecord(rec, true);
        AppLog.msg("ID: ", rec.getLong(DataRecord.ID_FIELD));
        LocateActivity.notifyMarkerDatabaseChanged();

        return rec.getLong(DataRecord.ID_FIELD);
    }

    /**
     * The pin is read again by id so the write goes over the existing row. Only a NOLOC pin
     * changes type here, so the cleanup runs on the first fix alone and later fixes just refresh
     * position, accuracy and times.
     */
    public void updatePin(long id, Location location) {
        AppLog.msg("New location: ", location);
        DataRecord rec = mDataStore.getRecord(DataRecord.ID_FIELD, id + "");

        if (rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_CONNECTED_NOLOC)) {
            cleanAutoExcept(id);
            rec.put(Const.DB_MAP_PINS_FIELD_TYPE, Const.PIN_TYPE_AUTO_CONNECTED);
        } else if (rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_DISCONNECTED_NOLOC)) {
            cleanAutoExcept(id);
            rec.put(Const.DB_MAP_PINS_FIELD_TYPE, Const.PIN_TYPE_AUTO_DISCONNECTED);
        }

        if (mHeadsetId != null)
            rec.put(Const.DB_MAP_PINS_FIELD_DEVICE_NAME, mHeadsetId);
        rec.put(Const.DB_MAP_PINS_FIELD_LAT, PositionConverter.toDatabase(location.getLatitude()));
        rec.put(Const.DB_MAP_PINS_FIELD_LON, PositionConverter.toDatabase(location.getLongitude()));
        rec.put(Const.DB_MAP_PINS_FIELD_ACCURACY, location.getAccuracy());
        rec.put(Const.DB_MAP_PINS_FIELD_TIME, System.currentTimeMillis());
        rec.put(Const.DB_MAP_PINS_FIELD_FIX_TIME, location.getTime());
        rec.put(Const.DB_MAP_PINS_FIELD_COMMENT, "Current location " + location.getTime());
        mDataStore.putRecord(rec, false);
        LocateActivity.notifyMarkerDatabaseChanged();
    }

    /**
     * Deletes every automatic pin, located or not, of the current headset except the one being
     * updated. Pins with an empty or different device name, or a non-automatic type, are kept;
     * with a null mHeadsetId no name matches, so nothing is deleted.
     */
    private void cleanAutoExcept(long except) {
        List<DataRecord> recs = mDataStore.getRecords();
        for (DataRecord rec : recs) {
            if (rec.getLong(DataRecord.ID_FIELD) == except) {
                AppLog.msg("NOT deleting ", rec, " (id update in progress)");
                continue;
            }
            if (!rec.get(Const.DB_MAP_PINS_FIELD_DEVICE_NAME).equals("")
                    && rec.get(Const.DB_MAP_PINS_FIELD_DEVICE_NAME).equals(mHeadsetId)) {
                if (rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_CONNECTED)
                        || rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_CONNECTED_NOLOC)
                        || rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_DISCONNECTED)
                        || rec.get(Const.DB_MAP_PINS_FIELD_TYPE).equals(Const.PIN_TYPE_AUTO_DISCONNECTED_NOLOC)) {
                    AppLog.msg("Deleting old record: ", rec);
                    mDataStore.deleteRecord(rec);
                }
                continue;
            }
            AppLog.msg("NOT deleting ", rec, " DEVICE is not active device");
        }
    }

    /**
     * Bound to a single pin id; each markPosition call creates its own.
     */
    public class InternalLocationListener implements LocationListener {

        long mId = 0;

        public InternalLocationListener(long id) {
            super();
            mId = id;
        }

        @Override
        public void onLocationChanged(Location location) {
            DataRecord rec = getPinData(mId);
            if (rec != null) {
                // A fix replaces the pin when it is more than 30 s newer than the stored fix time,
                // or otherwise when it has a non-zero accuracy smaller than the stored one.
                // Against the placeholder's fix time of 0 any real fix passes; later, a fix 10 s
                // after the stored one updates only if, say, its accuracy is 20 m against a stored
                // 50 m.
                if (rec.getLong(Const.DB_MAP_PINS_FIELD_FIX_TIME) + 30000L < location.getTime()) {
                    updatePin(mId, location);
                } else if (location.getAccuracy() != 0 && rec.getFloat(Const.DB_MAP_PINS_FIELD_ACCURACY) > location.getAccuracy()) {
                    updatePin(mId, location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    public DataRecord getPinData(long id) {
        return mDataStore.getRecord(DataRecord.ID_FIELD, id + "");
    }
}
