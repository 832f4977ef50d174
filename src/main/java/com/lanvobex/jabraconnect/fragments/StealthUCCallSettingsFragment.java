/*
 * Shows call settings: the headset's mute reminder checkbox, driven by headset status, and two app
 * preferences, popup window and vibrate. Refresh reads the cached mute reminder value when a
 * headset is connected and passes NOT_SUPPORTED otherwise. Changes go to the headset service or to
 * Preferences according to the option id.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.Preferences;

public class StealthUCCallSettingsFragment extends SettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settings = inflater.inflate(R.layout.settings_call_stealth_uc, null);
        AppLog.msg("OnCreateView");
        return settings;
    }

    /**
     * With null data the box is unchecked and disabled, and item 106 is requested if a headset is
     * connected. An integer value checks the box when above 0. Any value that does not parse as an
     * integer lands in the catch and disables the box.
     */
    private void setupMuteReminder(String data) {
        AppLog.msg("Mute reminder", data);

        if(data == null) {
            if(isHeadsetConnected()) {
                JabraServiceUtils.getOnceThrottled(106);
            }

            setCheckboxState(R.id.settings_mute_reminder_tone, false, !true);
        } else {
            try {
                setCheckboxState(R.id.settings_mute_reminder_tone, Integer.parseInt(data) > 0, !ServiceModule.NOT_SUPPORTED.equals(data));
            } catch(NumberFormatException ex) {
                setCheckboxState(R.id.settings_mute_reminder_tone, false, !true);
            }
        }
    }

    @Override
    public void onReceiveHeadsetStatus(int type, String data) {
        switch(type) {
            case ServiceModule.TYPE_MUTE_REMINDER_TIME:
                setupMuteReminder(data);

                break;

            default:
                break;
        }
    }

    @Override
    protected void onSettingChanged(int optionId, boolean btnState) {
        switch(optionId) {
            case R.id.settings_show_popup: {
                // These preference keys must match the ones read in onRefreshViews.
                Preferences.setEnabled("jabra_window", btnState);
            } break;

            case R.id.settings_vibrate: {
                Preferences.setEnabled("jabra_vibrate", btnState);
            } break;

            case R.id.settings_mute_reminder_tone: {
                // Turning the mute reminder on or off is sent to the headset as a feature toggle.
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_MUTE_REMINDER, btnState);

            } break;

            default:
                break;
        }
    }

    @Override
    protected void onRefreshViews() {
        HeadsetStatus hs = HeadsetStatus.getInstance();

        // Mute reminder
        if(isHeadsetConnected()) {
            String data = hs.getLastData(ServiceModule.TYPE_MUTE_REMINDER_TIME);
            // Goes through setupMuteReminder, so a missing cached value triggers a request for it.
            setupMuteReminder(data);
        } else {
            // Uses NOT_SUPPORTED instead of the cached value, so the checkbox does not show a
            // disconnected headset's old setting.
            setupMuteReminder(ServiceModule.NOT_SUPPORTED);
        }

        // Show popup
        setCheckboxState(R.id.settings_show_popup, Preferences.isEnabled("jabra_window", false), true);

        // Vibrate
        setCheckboxState(R.id.settings_vibrate, Preferences.isEnabled("jabra_vibrate", false), true);
    }
}
