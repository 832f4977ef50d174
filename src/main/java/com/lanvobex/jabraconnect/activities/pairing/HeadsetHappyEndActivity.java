/*
 * Success screen of headset pairing: sets the success title and text, shows the finish button and
 * lights all three progress steps OK.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.os.Bundle;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class HeadsetHappyEndActivity extends UltimatePairingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWizardTitle(R.string.pair_headset_title_success);
        setContent(R.string.pair_headset_info_success, 0, 0);
        setFinishVisible(true);
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false, ProgressLightView.STATE_OK, false);
    }
}
