/*
 * Vibrates the device once for Const.VIBRATE_LENGTH, through the system vibrator service of the
 * given context.
 */
package com.lanvobex.jabraconnect.utils;

import android.content.Context;
import android.os.Vibrator;

import com.lanvobex.jabraconnect.config.Const;

public class VibratorUtil {

    public static final String CLASS_NAME = "VibratorUtil";

    public static void vibrate(Context c) {
        ((Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Const.VIBRATE_LENGTH);
    }
}
