/*
 * Tracks phone calls from telephony broadcasts and logs each call as one record in the "callerDB"
 * data store. All call state lives in the default shared preferences under the keys below, read
 * and written through is(), get() and set(), so successive onReceive calls see the same values.
 * startCall() raises the in-call flags and, given fine-location permission, starts the location
 * listener and a watcher thread that ends updates when the call does. The idle state then runs
 * putData(), which writes the record and clears the per-call values.
 */
package com.lanvobex.jabraconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.lanvobex.jabraconnect.data.Caller;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

public class CallEventReceiver extends BroadcastReceiver {

    /**
     * A call rings (missed until answered) or is dialled (outgoing); off-hook answers a ringing
     * call. Location fixes are taken while the call lasts, and its record is written when the
     * phone is idle again.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Must be assigned before any is(), get(), set(), delete() or exist() call, since all of
        // them read this field, as do the location listener and the watcher thread.
        shp = PreferenceManager.getDefaultSharedPreferences(context);
        // The outgoing-call broadcast carries only the dialled number; storing it lets the later
        // off-hook state find it with exist() instead of falling back to "unknown".
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            set(DATA_CALLER_NUMBER, number(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)));
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        AppLog.msg(CLASS_NAME, "Phone state", state);
        // A ringing call starts as missed, so a call that goes from ringing straight to idle is
        // logged with that type.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            set(DATA_CALLER_NUMBER, number(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)));
            set(DATA_CALL_TYPE, "" + Caller.CALL_TYPE_INC_MISSED);
            startCall(context);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // STATE_IN_CALL is false here only when no ringing came first, so the call is treated
            // as outgoing. When it is already true, off-hook answers the ringing call: a missed
            // type becomes received, and an outgoing type is left as it is.
            if (!is(STATE_IN_CALL)) {
                if (!exist(DATA_CALLER_NUMBER)) {
                    set(DATA_CALLER_NUMBER, NUMBER_UNKNOWN);
                }
                set(DATA_CALL_TYPE, "" + Caller.CALL_TYPE_OUT_OUTGOING);
                startCall(context);
            } else if (get(DATA_CALL_TYPE).equals("" + Caller.CALL_TYPE_INC_MISSED)) {
                set(DATA_CALL_TYPE, "" + Caller.CALL_TYPE_INC_RECEIVED);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && is(STATE_IN_CALL)) {
            set(STATE_IN_CALL, false);
            // STATE_IN_CALL is cleared first so the watcher thread leaves its loop and removes
            // location updates; idle with no call in progress does nothing.
            putData();
        }
    }

    /**
     * An empty or null incoming-number extra, e.g. "", is stored as "unknown".
     */
    private static String number(String number) {
        return number == null || number.length() == 0 ? NUMBER_UNKNOWN : number;
    }

    /**
     * Both flags are set before the permission check, so putData() writes a record even without
     * location. Every provider is asked for updates with zero minimum time and distance, delivered
     * on the main looper.
     */
    private void startCall(Context context) {
        set(STATE_IN_CALL, true);
        set(STATE_LOG_RECORD_NEEDED, true);
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : mlocManager.getAllProviders()) {
                mlocManager.requestLocationUpdates(provider, 0, 0, mlocListener, Looper.getMainLooper());
            }
            new Thread(updateWatcher).start();
        }
    }

    public final static String CLASS_NAME = "CallEventReceiver";

    /**
     * Preference keys: the STATE_ keys are stored as booleans and the DATA_ keys used here as
     * strings, the only two types set() stores.
     */
    public final static String STATE_LOG_RECORD_NEEDED = "JabraLogRecordNeeded";
    public final static String STATE_IN_CALL = "JabraCallStarted";

    public final static String DATA_LATITUDE = "JabraLatitude";
    public final static String DATA_LONGITURE = "JabraLongitude";
    public final static String DATA_CALLER_NUMBER = "JabraCallerNumber";
    public final static String DATA_CALL_ID = "JabraCallId";
    public final static String DATA_CALL_TYPE = "JabraCallType";

    private static final String NUMBER_UNKNOWN = "unknown";

    LocationManager mlocManager;

    static DataStore store;
    
    /**
     * Reads all values before the guard, so they are captured before the deletes below.
     * STATE_LOG_RECORD_NEEDED is cleared before writing, so each startCall() yields at most one
     * record. Without a stored fix the coordinates are written as 0. callTime is the moment of
     * writing, which is the end of the call. The call type is not deleted; the next call
     * overwrites it.
     */
    void putData() {
        String latitude = get(DATA_LATITUDE);
        String longitude = get(DATA_LONGITURE);
        String caller_number = get(DATA_CALLER_NUMBER);
        String call_type = get(DATA_CALL_TYPE);

        if(is(STATE_LOG_RECORD_NEEDED)) {
            AppLog.msg(CLASS_NAME, "trying to write record");
            set(STATE_LOG_RECORD_NEEDED, false);

            AppLog.msg(CLASS_NAME, "getting DB");
            store = DataStore.getDB("callerDB");
            DataRecord r = store.createRecord();

            AppLog.msg(CLASS_NAME, "writting data");
            // get() returns an empty string when no location was stored
            if (latitude != null && latitude.length() > 0) {
                r.put("locLatitude", latitude);
                r.put("locLongitude", longitude);
            } else {
                r.put("locLatitude", 0);
                r.put("locLongitude", 0);
            }
            r.put("callerNumber", caller_number);
            r.put("callType", call_type);
            r.put("callTime", System.currentTimeMillis());
            store.putRecord(r, true);

            delete(DATA_LATITUDE);
            delete(DATA_LONGITURE);
            delete(DATA_CALLER_NUMBER);
        }
    }

    SharedPreferences shp;
    /**
     * Runs through new Thread(updateWatcher), checks STATE_IN_CALL once per second, and when the
     * call is over removes every update registered for the listener.
     */
    final Thread updateWatcher = new Thread(new Runnable() {
        public void run() {
            while (is(STATE_IN_CALL))
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            mlocManager.removeUpdates(mlocListener);
        }
    });

    final LocationListener mlocListener = new LocationListener() {
        // Keeps the first fix whose accuracy is under 100 metres and then stops this listener's
        // updates. Coarser fixes are ignored; the first callback after the call ends stops updates
        // without storing anything.
        public void onLocationChanged(Location location) {
            if (location.getAccuracy() < 100) {
                set(DATA_LATITUDE, String.valueOf(location.getLatitude()));
                set(DATA_LONGITURE, String.valueOf(location.getLongitude()));
                mlocManager.removeUpdates(this);
            }

            if (!is(STATE_IN_CALL))
                mlocManager.removeUpdates(this);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private boolean is(String parameter) {
        if (shp.getBoolean(parameter, false))
        	AppLog.msg(CLASS_NAME, "GET", parameter, "TRUE");
		else
			AppLog.msg(CLASS_NAME,"GET", parameter, "FALSE");
        return shp.getBoolean(parameter, false);
    }

    private String get(String parameter) {
    	AppLog.msg(CLASS_NAME,"GET", parameter, shp.getString(parameter, ""));
        return shp.getString(parameter, "");
    }

    /**
     * Values of any other type are dropped, which is why call types are passed as "" + int.
     * commit() writes before returning.
     */
    private void set(String parameter, Object value) {
    	AppLog.msg(CLASS_NAME,"SET", parameter, value);
        if (value instanceof Boolean)
            shp.edit().putBoolean(parameter, ((Boolean) value).booleanValue()).commit();
        else if (value instanceof String)
            shp.edit().putString(parameter, (String) value).commit();
    }

    private void delete(String parameter) {
        shp.edit().remove(parameter).commit();
    }

    /**
     * Tells an absent key from a stored one. After putData() deletes the number, an off-hook with
     * no outgoing broadcast before it records "unknown".
     */
    private boolean exist(String parameter) {
        return shp.contains(parameter);
    }

}
