/*
 * Holds the latest status string for each numeric key in one shared instance and forwards each
 * update to the registered listeners. sendData applies pending listener removals, filters unknown
 * values, updates the cache and then calls every listener, all under the instance lock;
 * getLastData reads the cache.
 */
package com.lanvobex.jabraconnect.utils;

import android.util.SparseArray;

import com.lanvobex.jabraconnect.service.modules.ServiceModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeadsetStatus {

    private static HeadsetStatus sInstance = new HeadsetStatus();

    private final List<HeadsetStatusListener> mListeners = Collections.synchronizedList(new ArrayList<HeadsetStatusListener>());
    /**
     * Unregistering only queues the listener here; the change is applied at the start of the next
     * sendData, so a listener can unregister from inside onReceive without altering the list being
     * iterated.
     */
    private final List<HeadsetStatusListener> mRemovableListeners = new ArrayList<HeadsetStatusListener>();
    private final SparseArray<String> mData = new SparseArray<String>();

    private HeadsetStatus() {

    }

    public static HeadsetStatus getInstance() {
        return sInstance;
    }

    public synchronized void registerListener(HeadsetStatusListener listener) {
        AppLog.msg("Listener added", listener);
        mListeners.add(listener);
    }

    public synchronized void unregisterListener(HeadsetStatusListener listener) {
        AppLog.msg("Listener marked for removal", listener);
        mRemovableListeners.add(listener);
    }

    public synchronized void sendData(int key, String data, boolean loadLast) {

        while (mRemovableListeners.size() > 0) {
            AppLog.msg("Listener removed", mRemovableListeners.get(0));
            mListeners.remove(mRemovableListeners.remove(0));
        }
        // "-2" marks an unknown status; it is only passed on when forced
        if (ServiceModule.UNKNOWN.equals(data)) {
            if (!loadLast) {
                return;
            }
            data = null;
        }
        // Any primary-connection value other than connected, null included, wipes every cached
        // key; after a disconnect only the new primary-connection value, if non-null, remains.
        if (key == ServiceModule.TYPE_CONNECTION_PRIMARY && !ServiceModule.CONNECTION_CONNECTED.equals(data)) {
            mData.clear();
        }
        if (data != null) {
            mData.put(key, data);
        }
        for (HeadsetStatusListener listener : mListeners) {
            listener.onReceive(key, data);
        }
    }

    public synchronized String getLastData(int key) {
        return mData.get(key);
    }

    public synchronized void removeData(int key) {
        mData.remove(key);
    }

    public interface HeadsetStatusListener {
        void onReceive(int key, String data);
    }
}
