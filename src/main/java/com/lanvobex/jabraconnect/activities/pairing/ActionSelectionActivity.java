/*
 * Routes into the pairing wizard and finishes itself at once in every case. With Bluetooth off it
 * asks the system to enable it. When the last known primary connection state is connected it opens
 * DevicePairingInfoActivity, and otherwise it opens HeadsetSearcherActivity.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class ActionSelectionActivity extends Activity {
    public static final String CLASS_NAME = "ActionSelectionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.pairing_action_select_activity);

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            finish();
        } else if (ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY))) {
            startActivity(new Intent(this, DevicePairingInfoActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, HeadsetSearcherActivity.class));
            finish();
        }
    }
}
