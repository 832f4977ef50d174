/*
 * Searches over Bluetooth for a headset with a supported name and hands the first match to the
 * pairing screen. Each resume registers one receiver for discovery and connection broadcasts,
 * starts discovery and resets the start time; each pause unregisters it. Found or newly connected
 * devices go through handleFoundDevice, which matches the name, and then through processDevice.
 * processDevice sets found, asks the service to unbond the address and, after two seconds, opens
 * HeadsetPairingActivity with "DEVICE" and "NAME" extras. Discovery rounds that end without a
 * match are restarted until five minutes after the last resume, then the not-found screen opens.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class HeadsetSearcherActivity extends UltimatePairingActivity {
    public static final String CLASS_NAME = "HeadsetSearcherActivity";

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by processDevice and never cleared, so later matches are ignored and finished discovery
     * rounds stop restarting discovery.
     */
    boolean found = false;
    /**
     * 300000 ms, which is five minutes.
     */
    private static final long SEARCH_DELAY = 300000l;

    private long mStartTime;

    BroadcastReceiver mStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWizardTitle(R.string.pair_headset_title);
        setContent(R.string.pair_headset_info_main, 0, R.string.pair_mini_manual_link);
        setManualOpenable();
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_WAITING, true, ProgressLightView.STATE_NONE, false, ProgressLightView.STATE_NONE, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // Reset on every resume, so leaving and returning restarts the full five-minute window.
        mStartTime = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerBroadcastReceiver in onResume, which builds a new receiver each time,
        // so that receiver is always the one unregistered here.
        unregisterReceiver(mStatusReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The match is a case-insensitive substring test: a device named "Headset Motion 2" matches an
     * accepted name "motion". Devices that report no name are logged and skipped.
     */
    private void handleFoundDevice(BluetoothDevice device) {
        if (device.getName() == null) {
            AppLog.msg(CLASS_NAME, "DEVICE: <NULL>");
        } else {
            AppLog.msg(CLASS_NAME, "DEVICE: " + device.getName());
            boolean nameFound = false;
            // The loop runs over every accepted name even after a hit; nameFound only records
            // whether any name matched.
            for (String accepted_bluetooth_name : Devices.getAcceptableNames())
                if (device.getName().toLowerCase().contains(accepted_bluetooth_name.toLowerCase())) {
                    nameFound = true;
                }
            if (nameFound) {
                AppLog.msg(CLASS_NAME, "Found", device.getAddress());
                processDevice(device.getAddress(), device.getName());
            }
        }

    }

    /**
     * The found flag lets this act once per activity instance, even if the same or another
     * matching device is reported again.
     */
    private void processDevice(String address, String name) {
        if (!found) {
            found = true;
            AppLog.msg(CLASS_NAME, "Found device: " + name + "(" + address + ")");
            final Intent starterIntent = new Intent(this, HeadsetPairingActivity.class);
            starterIntent.putExtra("DEVICE", address);
            starterIntent.putExtra("NAME", name);
            // The switch to the pairing screen is delayed 2000 ms on the progress-lights view's
            // handler; finish() comes before startActivity inside the runnable.
            ProgressLightsView.getDefaultView(this).postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                    startActivity(starterIntent);
                }
            }, 2000);
            // The unbond command goes out at once, before the delayed switch;
            // HeadsetPairingActivity sends another unbond in its onCreate.
            JabraServiceUtils.set(JabraServiceConnector.COMMAND_UNBOND, address);
        }
    }

    private void registerBroadcastReceiver() {
        // One receiver handles all six registered actions; the two disconnect actions and the
        // disconnect request are received but do nothing.
        mStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The device extra is read for every action but used only for ACL_CONNECTED and
                // ACTION_FOUND.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    handleFoundDevice(device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    AppLog.msg(CLASS_NAME, "Discovery finished");
                    // Keep restarting discovery until a device is found or the search time runs out
                    if (!found) {
                        // Logs the milliseconds left: one minute after resume this prints 240000.
                        AppLog.msg("Left till stop:", mStartTime + SEARCH_DELAY - System.currentTimeMillis());
                        if (mStartTime + SEARCH_DELAY < System.currentTimeMillis()) {
                            startActivity(new Intent(HeadsetSearcherActivity.this, HeadsetNotFoundActivity.class));
                            finish();
                        } else {
                            BluetoothAdapter.getDefaultAdapter().startDiscovery();
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.endsWith(action)) {
                    AppLog.msg(CLASS_NAME, "Discovery started");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    handleFoundDevice(device);
                }

            }

        };

        // Six filters are registered on the same receiver object, so the single unregisterReceiver
        // call in onPause removes all of them.
        IntentFilter mIntentFilterConn = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter mIntentFilterReq = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter mIntentFilterDiscon = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter mIntentFilterDiscoFin = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter mIntentFilterDiscoStart = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter mIntentFilterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mStatusReceiver, mIntentFilterConn);
        registerReceiver(mStatusReceiver, mIntentFilterReq);
        registerReceiver(mStatusReceiver, mIntentFilterDiscon);
        registerReceiver(mStatusReceiver, mIntentFilterDiscoFin);
        registerReceiver(mStatusReceiver, mIntentFilterDiscoStart);
        registerReceiver(mStatusReceiver, mIntentFilterFound);
    }

}
