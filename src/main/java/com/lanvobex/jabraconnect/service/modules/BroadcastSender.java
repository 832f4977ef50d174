/*
 * Turns each headset event into a broadcast limited to this app's package, with the event type and
 * value as extras. UNKNOWN values are dropped unless forced, and are then sent as null. A static
 * cache of the last value per type, shared by every instance, suppresses non-forced repeats.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.lanvobex.jabraconnect.config.Const;

public class BroadcastSender implements ServiceModule {

    public static final boolean DEBUG = false;
    public static final String CLASS_NAME = "BroadcastSender";

    private static final SparseArray<String> sValues = new SparseArray<String>();

    public static final String INTENT_KEY_TYPE = "type";
    public static final String INTENT_KEY_DATA = "data";

    @Override
    public void onEvent(Context context, int type, String data, boolean forced) {

        if (UNKNOWN.equals(data)) {
            if (!forced)
                return;
            data = null;
        }

        if (!forced) {

            String old = sValues.get(type);
            if (old != null && old.equals(data))
                return;
        }

        log(type, data);

        Intent intent = new Intent(Const.JABRA_INTENT_FILTER);
        intent.setPackage(context.getPackageName());
        intent.putExtra(INTENT_KEY_TYPE, type);
        intent.putExtra(INTENT_KEY_DATA, data);
        context.sendBroadcast(intent);

        // Recorded only after sending, so a forced resend also refreshes the cache.
        sValues.put(type, data);
    }

    private static void log(int type, String data) {
    }

}
