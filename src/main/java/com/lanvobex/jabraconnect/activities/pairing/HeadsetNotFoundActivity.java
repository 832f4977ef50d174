/*
 * Failure screen for the headset search: sets the failure title and text with the mini manual
 * link, makes the manual openable, and marks the first progress light as an error while the other
 * two stay unset.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.os.Bundle;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class HeadsetNotFoundActivity extends UltimatePairingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setManualOpenable();
        setWizardTitle(R.string.pair_headset_title_failure);
        setContent(R.string.pair_headset_info_failure, 0, R.string.pair_mini_manual_link);
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_ERROR, false, ProgressLightView.STATE_NONE, false, ProgressLightView.STATE_NONE, false);
    }
}
