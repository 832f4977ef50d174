/*
 * Passes every event straight to the shared HeadsetStatus instance, with no filtering of repeats
 * or UNKNOWN values.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;

import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class HeadsetStatusUpdater implements ServiceModule {

    @Override
    public void onEvent(Context context, int type, String data, boolean forced) {
        HeadsetStatus.getInstance().sendData(type, data, forced);
    }
}
