/*
 * Keeps a small model of headset state from battery and connection events. When that model
 * changes, it pushes a new notification icon and text through JabraServiceUtils. Connecting takes
 * priority over connected, which takes priority over disconnected; the connected case shows a
 * battery icon and percentage.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class NotificationChanger implements ServiceModule {

    /**
     * Last parsed battery percentage; starts at 0, which shows as the unknown icon with empty
     * text.
     */
    int mBattery;
    /**
     * True while the primary connection is in progress; never true together with
     * mPrimaryDeviceConnected.
     */
    boolean mUnknownStatus = false;
    boolean mPrimaryDeviceConnected = false;
    boolean mOtherDeviceConnected = false;

    @Override
    public void onEvent(Context context, int type, String value, boolean forced) {

        boolean updateNotification = false;

        switch (type) {
            case ServiceModule.TYPE_BATTERY_LEVEL:
                // A null or non-numeric value leaves mBattery and the refresh flag unchanged,
                // since the first parse throws before either is set.
                try {
                    if (mBattery != Integer.parseInt(value)) {
                        updateNotification = true;
                    }
                    mBattery = Integer.parseInt(value);
                } catch (NullPointerException | NumberFormatException e) {
                    // Bad value
                }
                break;
            case ServiceModule.TYPE_CONNECTION_PRIMARY:
                if (value.equals(ServiceModule.CONNECTION_CONNECTED)) {
                    if (!mPrimaryDeviceConnected || mUnknownStatus) {
                        mPrimaryDeviceConnected = true;
                        mUnknownStatus = false;
                        updateNotification = true;
                    }
                } else if (value.equals(ServiceModule.CONNECTION_IN_PROGRESS)) {
                    if (mPrimaryDeviceConnected || !mUnknownStatus) {
                        mPrimaryDeviceConnected = false;
                        mUnknownStatus = true;
                        updateNotification = true;
                    }
                } else {
                    if (mPrimaryDeviceConnected || mUnknownStatus) {
                        updateNotification = true;
                    }
                    mPrimaryDeviceConnected = false;
                    mUnknownStatus = false;
                }

                break;
            case ServiceModule.TYPE_CONNECTION_SECONDARY:
                // Secondary changes trigger a refresh, but the icon and text chosen below depend
                // only on the primary state and battery; connecting counts as not connected here.
                if (value.equals(ServiceModule.CONNECTION_CONNECTED)) {
                    if (!mOtherDeviceConnected) {
                        mOtherDeviceConnected = true;
                        updateNotification = true;
                    }

                }
                if (value.equals(ServiceModule.CONNECTION_DISCONNECTED) || value.equals(ServiceModule.CONNECTION_IN_PROGRESS)) {
                    if (mOtherDeviceConnected) {
                        mOtherDeviceConnected = false;
                        updateNotification = true;
                    }
                }
                break;
        }
        AppLog.msg(mUnknownStatus, mPrimaryDeviceConnected);
        if (updateNotification) {
            if (mUnknownStatus) {
                JabraServiceUtils.set(JabraServiceConnector.COMMAND_SET_NOTIFICATION_ICON, "" + R.drawable.notification_connecting);

                JabraServiceUtils.set(JabraServiceConnector.COMMAND_SET_NOTIFICATION_TEXT, context.getString(R.string.notification_connecting));
            } else if (mPrimaryDeviceConnected) {
                int indicator = R.drawable.notification_unknown;
                try {
                    // Re-read from HeadsetStatus's last value, so a connection event shows the
                    // current level even without a recent battery event here; on a bad value the
                    // cached one is kept.
                    mBattery = Integer.parseInt(HeadsetStatus.getInstance().getLastData(TYPE_BATTERY_LEVEL));
                } catch (NullPointerException | NumberFormatException e) {
                    // Bad value
                }
                // The highest threshold passed wins: 10 gives sb_00, 50 passes 0, 15 and 40 for
                // sb_50, and 86 gives sb_100; 0 or below keeps the unknown icon.
                if (mBattery > 0) indicator = R.drawable.sb_00;
                if (mBattery > 15) indicator = R.drawable.sb_25;
                if (mBattery > 40) indicator = R.drawable.sb_50;
                if (mBattery > 60) indicator = R.drawable.sb_75;
                if (mBattery > 85) indicator = R.drawable.sb_100;

                JabraServiceUtils.set(JabraServiceConnector.COMMAND_SET_NOTIFICATION_ICON, "" + indicator);

                if (mBattery > 0) {
                    JabraServiceUtils.set( JabraServiceConnector.COMMAND_SET_NOTIFICATION_TEXT, context.getString(R.string.notification_battery) + ": " + mBattery + "%");
                } else {
                    JabraServiceUtils.set( JabraServiceConnector.COMMAND_SET_NOTIFICATION_TEXT, "");
                }
            } else {
                JabraServiceUtils.set(JabraServiceConnector.COMMAND_SET_NOTIFICATION_ICON, "" + R.drawable.notification_disconnected);

                JabraServiceUtils.set(JabraServiceConnector.COMMAND_SET_NOTIFICATION_TEXT, context.getString(R.string.notification_disconnected));
            }
        }
    }
}
