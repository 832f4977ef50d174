/*
 * Final screen of the device pairing wizard, showing whether the device connection succeeded. It
 * seeds its flags from the last primary and secondary connection states known to HeadsetStatus.
 * While resumed, it listens for status changes and redraws on each one. The outcome shown depends
 * only on mSecondConnected: connected gives three OK lights and the success text, and anything
 * else gives a red third light and the failure text.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.os.Bundle;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class DeviceConnectionResultActivity extends UltimatePairingActivity {

    public static final String CLASS_NAME = "DeviceConnectionResultActivity";

    /**
     * The listener updates the primary flag, but updateUI never reads it.
     */
    boolean mConnected = false;
    boolean mSecondConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnected = (ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY)));
        mSecondConnected = (ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_SECONDARY)));
        setFinishVisible(true);
        // The waiting state set here is replaced right away by updateUI below, because
        // runOnUiThread runs its runnable at once when called on the UI thread.
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false, ProgressLightView.STATE_WAITING, true);
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The primary flag is reset on each resume, so it reflects only events received after the
        // listener is registered.
        mConnected = false;
        updateUI();
        HeadsetStatus.getInstance().registerListener(infoListener);
        // Sends COMMAND_CONFIG to the service each time the screen resumes, after the listener is
        // in place.
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeadsetStatus.getInstance().unregisterListener(infoListener);
    }

    final HeadsetStatus.HeadsetStatusListener infoListener = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(final int type, final String data) {
            // Status callbacks may arrive off the UI thread, so the flag change and the redraw are
            // posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ServiceModule.TYPE_CONNECTION_PRIMARY:
                            if (data.equals(ServiceModule.CONNECTION_CONNECTED)){
                                AppLog.msg(CLASS_NAME, "Connected!");
                                mConnected = true;
                                updateUI();
                            } else if (ServiceModule.CONNECTION_DISCONNECTED.equals(data)) {
                                AppLog.msg(CLASS_NAME, "Disconnected!");
                                mConnected = false;
                                updateUI();
                            }
                            break;
                        case ServiceModule.TYPE_CONNECTION_SECONDARY:
                            if (data.equals(ServiceModule.CONNECTION_CONNECTED)) {
                                AppLog.msg(CLASS_NAME, "Secondary connected!");
                                mSecondConnected = true;
                                updateUI();
                            } else {
                                AppLog.msg(CLASS_NAME, "Secondary disconnected!");
                                mSecondConnected = false;
                                updateUI();
                            }
                            break;
                    }
                }
            });

        }
    };

    /**
     * The work is posted through runOnUiThread, so this public method can be called from any
     * thread.
     */
    public void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSecondConnected) {
                    ProgressLightsView.getDefaultView(DeviceConnectionResultActivity.this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false);
                    setWizardTitle(R.string.pair_device_title_success);
                    setContent(R.string.pair_device_info_success, 0, 0);
                } else {
                    ProgressLightsView.getDefaultView(DeviceConnectionResultActivity.this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false, ProgressLightView.STATE_ERROR, false);
                    setWizardTitle(R.string.pair_device_title_failure);
                    setContent(R.string.pair_device_info_failure, 0, 0);
                }
            }
        });
    }
}
