/*
 * Shows call-related headset settings as checkboxes and sends user changes either to local
 * Preferences or to the headset service. Headset values arrive through onReceiveHeadsetStatus,
 * keyed by status id, or come from the HeadsetStatus singleton's cached last data in
 * onRefreshViews. Both paths feed the same setup methods. Each setup method sets a checkbox and,
 * when no value is known yet but a headset is connected, calls getOnceThrottled with its own code.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.Preferences;

public class CallSettingsFragment extends SettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout is not attached here and the container's layout
        // params are not applied.
        View settings = inflater.inflate(R.layout.settings_call_motion, null);
        AppLog.msg("OnCreateView");
        return settings;
    }

    /**
     * Unlike the other setup methods, data is read as a number and any value above zero checks the
     * box. For example, "5" gives checked with a true third argument, "0" gives unchecked with
     * true, and text that does not parse gives false for both. With no headset connected, the box
     * gets false, false whatever data holds.
     */
    private void setupMuteReminder(String data) {
        AppLog.msg("Mute reminder", data);
        if (data != null && isHeadsetConnected()) {
            try {
                setCheckboxState(R.id.settings_mute_reminder_tone, Integer.parseInt(data) > 0, !ServiceModule.NOT_SUPPORTED.equals(data));
            } catch (NumberFormatException e) {
                setCheckboxState(R.id.settings_mute_reminder_tone, false, false);
            }

        } else {
            // The fetch runs only for a null value while connected. A disconnected refresh passes
            // NOT_SUPPORTED and so reaches here without querying.
            if (isHeadsetConnected()) JabraServiceUtils.getOnceThrottled(106);
            setCheckboxState(R.id.settings_mute_reminder_tone, false, false);
        }
    }

    private void setupAnswerCall(String data) {
        AppLog.msg("Answer call", data);
        // ENABLED checks the box, and the third argument is false only for NOT_SUPPORTED. So a
        // null value gives unchecked with true until a value arrives.
        setCheckboxState(R.id.settings_answer_call_by_motion, ServiceModule.ENABLED.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
        if (data == null && isHeadsetConnected()) JabraServiceUtils.getOnceThrottled(122);
    }

    private void setupBusyLightIndicator(String data) {
        AppLog.msg("Busylight", data);
        setCheckboxState(R.id.settings_busy_light_indicator, ServiceModule.ENABLED.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
        if (data == null && isHeadsetConnected()) JabraServiceUtils.getOnceThrottled(118);
    }

    private void setupPresence(String data) {
        AppLog.msg("Presence", data);
        setCheckboxState(R.id.settings_presence, ServiceModule.ENABLED.equals(data), !ServiceModule.NOT_SUPPORTED.equals(data));
        if (data == null && isHeadsetConnected()) JabraServiceUtils.getOnceThrottled(124);
    }

    @Override
    public void onReceiveHeadsetStatus(int id, String data) {
        // Status ids other than these four are ignored.
        switch (id) {
            // answer call by motion
            case ServiceModule.TYPE_MOTION_ANSWER_CALL:
                setupAnswerCall(data);
                break;

            // mute reminder tone
            case ServiceModule.TYPE_MUTE_REMINDER_TIME:
                setupMuteReminder(data);
                break;

            // busylight indicator
            case ServiceModule.TYPE_BUSYLIGHT_STATE:
                setupBusyLightIndicator(data);
                break;

            // presence
            case ServiceModule.TYPE_PRESENCE:
                setupPresence(data);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSettingChanged(int resId, boolean checked) {
        // Popup and vibrate are stored only in app Preferences, which onRefreshViews reads back.
        // The other four go to the headset service. Answer-by-motion is sent as the string "true"
        // or "false" through set; the rest use setEnabled.
        switch (resId) {
            case R.id.settings_show_popup:
                Preferences.setEnabled("jabra_window", checked);
                break;

            case R.id.settings_vibrate:
                Preferences.setEnabled("jabra_vibrate", checked);
                break;

            case R.id.settings_mute_reminder_tone:
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_MUTE_REMINDER, checked);
                break;

            case R.id.settings_answer_call_by_motion:
                JabraServiceUtils.set(JabraServiceConnector.COMMAND_MOTION_ANSWER, Boolean.toString(checked));
                break;

            case R.id.settings_busy_light_indicator:
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_BUSY_LIGHT_INDICATOR, checked);
                break;

            case R.id.settings_presence:
                JabraServiceUtils.setEnabled(JabraServiceUtils.FEATURE_PRESENCE, checked);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRefreshViews() {
        // When connected, each setting uses its last cached value, which may be null and then
        // triggers a fetch. When disconnected, every setting gets NOT_SUPPORTED.
        HeadsetStatus hs = HeadsetStatus.getInstance();
        if (isHeadsetConnected()) {
            setupMuteReminder(hs.getLastData(ServiceModule.TYPE_MUTE_REMINDER_TIME));
            setupAnswerCall(hs.getLastData(ServiceModule.TYPE_MOTION_ANSWER_CALL));
            setupBusyLightIndicator(hs.getLastData(ServiceModule.TYPE_BUSYLIGHT_STATE));
            setupPresence(hs.getLastData(ServiceModule.TYPE_PRESENCE));
        } else {
            setupMuteReminder(ServiceModule.NOT_SUPPORTED);
            setupAnswerCall(ServiceModule.NOT_SUPPORTED);
            setupBusyLightIndicator(ServiceModule.NOT_SUPPORTED);
            setupPresence(ServiceModule.NOT_SUPPORTED);
        }

        // These two always pass true as the third argument and default to unchecked when nothing
        // is stored, whatever the headset state.
        setCheckboxState(R.id.settings_show_popup, Preferences.isEnabled("jabra_window", false), true);
        setCheckboxState(R.id.settings_vibrate, Preferences.isEnabled("jabra_vibrate", false), true);
    }
}
