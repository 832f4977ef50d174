/*
 * Shows the headset battery charge as one of seven bar images plus an estimate of remaining talk
 * time. The percent comes either from the cached HeadsetStatus value on refresh or from a battery
 * status event. Both paths parse it as an integer and call updateBatteryView, which posts the
 * image change to the view's thread and writes the talk-time text through setTime.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class StealthUCBatterySettingsFragment extends SettingsFragment {
    /**
     * Index i covers percents from just above i*100/7 up to (i+1)*100/7.
     */
    private int[] mBatteryLevels = {
        R.drawable.big_battery_1,
        R.drawable.big_battery_2,
        R.drawable.big_battery_3,
        R.drawable.big_battery_4,
        R.drawable.big_battery_5,
        R.drawable.big_battery_6,
        R.drawable.big_battery_7,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_battery_stealth_uc, container, false);
    }

    @Override
    protected void onSettingChanged(int optionId, boolean btnState) {
    }

    @Override
    protected void onRefreshViews() {
        // Update battery view
        try {
            // A missing or non-integer cached level is logged, and the view keeps its current
            // state.
            updateBatteryView(Integer.parseInt(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_BATTERY_LEVEL)));
        } catch(NumberFormatException ex) {
            AppLog.msg(ex);
        } catch(NullPointerException ex) {
            AppLog.msg(ex);
        }
    }

    @Override
    public void onReceiveHeadsetStatus(int type, String data) {
        switch (type) {
            case ServiceModule.TYPE_BATTERY_LEVEL:
                try {
                    int level = Integer.parseInt(data);
                    updateBatteryView(level);
                } catch(NumberFormatException ex) {
                    AppLog.msg(ex);
                } catch(NullPointerException ex) {
                    AppLog.msg(ex);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts at Integer.MIN_VALUE so the first update always sets an image. It is only touched
     * inside the posted runnable.
     */
    private int mOldLevel = Integer.MIN_VALUE;
    void updateBatteryView(final int percent) {
        try {
            final View imageView = getView().findViewById(R.id.stealth_uc_battery_bar);
            if (imageView != null) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 14% gives ceil(0.98)-1 = 0, 15% gives ceil(1.05)-1 = 1, and
                        // 100% gives 6. 0% gives -1 and anything over 100 gives 7 or more; the
                        // catch clamps these to the first or last image.
                        int level = (int) Math.ceil((percent / 100.0) * mBatteryLevels.length) - 1;

                        if(level != mOldLevel) {
                            try {
                                ((ImageView) imageView).setImageResource(mBatteryLevels[level]);
                            } catch (ArrayIndexOutOfBoundsException ex1) {
                                ((ImageView) imageView).setImageResource(mBatteryLevels[level < 0 ? 0 : mBatteryLevels.length - 1]);
                            }

                            AppLog.msg("BATTERY", percent, (int)Math.ceil((percent/100.0)*mBatteryLevels.length));
                        }

                        mOldLevel = level;
                    }
                });

                // The result is in minutes, since it is later split by 60, and is then rounded
                // down to the half hour. Example: 95 minutes gives a divider of 35/30 = 1, so 1 h
                // 30 min; 89 minutes gives 1 h 0 min.
                int talkHour = (percent * Const.STEALTH_UC_TALKTIME) / 100;

                // Get divider (rounding in minuites)
                int talkDivider = (talkHour % 60) / 30;

                // Hour
                talkHour = talkHour / 60;

                // Minutes
                int talkMin = talkDivider * 30;

                // Assign time to remaining time field
                setTime(talkHour, talkMin);
            }
        }  catch (NullPointerException e) {
            AppLog.msg("BATTERY", "Battery view updation failed");
        }
    }

    /**
     * Exactly one hour is shown as 60 minutes. Zero hours are left out, and zero minutes are shown
     * only when hours are also zero. For example, (2, 0) gives "2<hours> " and (0, 30) gives
     * "30<minutes>".
     */
    void setTime(int hrs, int min) {
        if(min == 0 && hrs == 1) {
            hrs = 0;
            min = 60;
        }

        StringBuilder talktimeTxt = new StringBuilder(); //appending String to StringBuilder
        talktimeTxt.append(getResources().getString(R.string.settings_text_battery_time_remaining)).append(": ");
        if(hrs > 0) {
            talktimeTxt.append(hrs).append(getResources().getString(R.string.settings_text_battery_time_hours)).append(" ");
        }

        if(min > 0) {
            talktimeTxt.append(min).append(getResources().getString(R.string.settings_text_battery_time_minutes));
        } else {
            if(hrs == 0 && min == 0) { // assume low battery when both are zero
                talktimeTxt.append(min).append(getResources().getString(R.string.settings_text_battery_time_minutes));
            }
        }

        // Without a view, for example while in the background, the text is only logged and not
        // shown.
        try {
            ((TextView) getView().findViewById(R.id.settings_battery_remaining_time)).setText(talktimeTxt.toString());
        } catch(NullPointerException ex) {
            AppLog.msg(ex); // in case view does not exist in background
        }
    }
}
