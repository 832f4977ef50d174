/*
 * Vibrates in a repeating pattern while the secondary device rings, if the jabra_vibrate
 * preference is on. It stops on any other secondary call value, or when either connection is
 * anything but connected.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;
import android.os.Vibrator;

import com.lanvobex.jabraconnect.utils.Preferences;

public class Vibrater implements ServiceModule {

    /**
     * Non-null exactly while a vibration runs; the null check keeps a repeated ring from
     * restarting it.
     */
    Vibrator mVibrator = null;

    @Override
    public void onEvent(Context context, int type, String value, boolean updated) {

        switch(type){
            case TYPE_CALL_SECONDARY:
                if(value.equals(CALL_RING)){
                    startVibrate(context);
                }
                else{
                    stopVibrate(context);
                }
                break;
        }

        if (type == ServiceModule.TYPE_CONNECTION_SECONDARY) {
            if (!value.equals(CONNECTION_CONNECTED)) {
                stopVibrate(context);
            }
        }

        if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
            if (!value.equals(CONNECTION_CONNECTED)) {
                stopVibrate(context);
            }
        }

    }

    private void stopVibrate(Context caller) {
        if(mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    private void startVibrate(Context caller){
        if(mVibrator == null) {
            boolean vibrate = Preferences.isEnabled("jabra_vibrate", false);
            if(vibrate) {
                mVibrator = (Vibrator) caller.getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern alternates off and on from the start: 25 ms wait, 100 on, 100 off,
                // 300 on, 1875 off. That makes a 2400 ms cycle, which repeat index 0 loops until
                // cancel.
                mVibrator.vibrate(new long[]{25, 100, 100, 300, 1875}, 0);
            }
        }
    }
}
