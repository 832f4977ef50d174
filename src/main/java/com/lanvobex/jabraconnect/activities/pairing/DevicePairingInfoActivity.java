/*
 * First step of device pairing. It shows the pairing instructions with the first progress light
 * waiting. Its start button opens DeviceReconnectionActivity and finishes this screen, so Back
 * does not return here.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class DevicePairingInfoActivity extends UltimatePairingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWizardTitle(R.string.pair_device_title);
        setContent(R.string.pair_device_info, 0, 0);
        setStartVisible(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DevicePairingInfoActivity.this, DeviceReconnectionActivity.class));
                finish();
            }
        });
        // Only the first of the three lights is active; the other two have no state yet.
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_WAITING, false, ProgressLightView.STATE_NONE, false, ProgressLightView.STATE_NONE, false);
    }
}
