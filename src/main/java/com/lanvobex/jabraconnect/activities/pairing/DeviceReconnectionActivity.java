/*
 * Second step of device pairing: gets the headset's Bluetooth address from the service, puts the
 * headset into pairing mode, and watches Bluetooth until the headset stops showing up. The
 * HeadsetStatus listener receives the address and calls enablePairing, which registers the
 * broadcast receiver and starts discovery. Each sighting of the address refreshes mLastSeen and
 * sends a pause-pairing command. Each finished discovery either restarts discovery or, once the
 * headset has gone unseen longer than Const.BT_SEEN_TIMEOUT, forces a connection and opens
 * DeviceConnectionResultActivity 15 s later. Pausing finishes the activity, and onDestroy forces a
 * connection if the address is still valid.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class DeviceReconnectionActivity extends UltimatePairingActivity {

    public static final String CLASS_NAME = "DeviceReconnectionActivity";

    /**
     * Set by enablePairing; tells onResume and onPause whether the broadcast receiver has to be
     * registered or unregistered.
     */
    private boolean mPairingStatus = false;
    /**
     * onResume treats the initial value as an address not yet known. handleDiscoveryFinished sets
     * the field to "-1" once the connection handoff has been made.
     */
    private String mAddress = "00:00:00:00:00:00";
    private BroadcastReceiver mStatusReceiver;
    /**
     * Time in ms of the last sighting of mAddress; discovery keeps restarting while less than
     * Const.BT_SEEN_TIMEOUT has passed since then.
     */
    private long mLastSeen;
    Handler mHandler = new Handler();
    /**
     * Guards handleDiscoveryFinished so the handoff and the delayed result screen happen only
     * once.
     */
    private boolean mActivityStarted = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWizardTitle(R.string.pair_device_title);
        setContent(R.string.pair_device_info_headset_ready, 0, 0);
        ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_WAITING, true, ProgressLightView.STATE_NONE, false);
        mLastSeen = System.currentTimeMillis();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mPairingStatus) {
            registerBroadcastReceiver();
        }
        HeadsetStatus.getInstance().registerListener(mBtAddressReceiver);

        // The address is requested only while it is unknown; the listener registered above takes a
        // TYPE_BT_ADDR reply.
        if (mAddress == null || mAddress.equals("00:00:00:00:00:00")) {
            JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_ADDRESS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPairingStatus) {
            unregisterReceiver(mStatusReceiver);
        }
        HeadsetStatus.getInstance().unregisterListener(mBtAddressReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving this screen ends the step; onDestroy then forces a connection if a valid address
        // is known.
        finish();
    }

    private final HeadsetStatus.HeadsetStatusListener mBtAddressReceiver = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(final int type, final String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ServiceModule.TYPE_BT_ADDR:
                            // Null or malformed values are ignored, and the listener stays
                            // registered for another report.
                            if (data != null && BluetoothAdapter.checkBluetoothAddress(data)) {
                                mAddress = data;
                                enablePairing();
                                // Unregistering here keeps a second address report from running
                                // enablePairing again.
                                HeadsetStatus.getInstance().unregisterListener(mBtAddressReceiver);
                            }
                            break;
                    }
                }
            });
        }
    };

    public void enablePairing() {
        // The headset is put into pairing mode, the receiver is registered before discovery starts
        // so the first sightings are caught, and mLastSeen is reset so the timeout counts from
        // now.
        JabraServiceUtils.set(JabraServiceConnector.COMMAND_PAIRING_MODE, "");
        mPairingStatus = true;
        registerBroadcastReceiver();
        mLastSeen = System.currentTimeMillis();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void registerBroadcastReceiver() {
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // EXTRA_DEVICE is present only on device broadcasts; the discovery start and
                // finish branches do not use it.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    handleFoundDevice(device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED .equals(action)
                        || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // disconnect events are ignored
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    AppLog.msg(CLASS_NAME, "Discovery finished");
                    // True means the headset was seen recently, so another discovery round runs;
                    // false leaves discovery stopped.
                    if (handleDiscoveryFinished()) {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.endsWith(action)) {
                    AppLog.msg(CLASS_NAME, "Discovery started");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    handleFoundDevice(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter filter6 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mStatusReceiver, filter);
        registerReceiver(mStatusReceiver, filter2);
        registerReceiver(mStatusReceiver, filter3);
        registerReceiver(mStatusReceiver, filter4);
        registerReceiver(mStatusReceiver, filter5);
        registerReceiver(mStatusReceiver, filter6);
    }

    /**
     * ACL connections and discovery results both count as sightings, but only for the stored
     * address; once mAddress is "-1", no device matches.
     */
    private void handleFoundDevice(BluetoothDevice device) {
        if (device.getAddress().equals(mAddress)) {
            // The gap is logged in whole seconds by integer division; for example, 12500 ms since
            // the last sighting prints 12.
            AppLog.msg(CLASS_NAME, "Device was not seen for " +((System.currentTimeMillis() - mLastSeen)/1000)+ " seconds");
            mLastSeen = System.currentTimeMillis();
            AppLog.msg(CLASS_NAME, "Device last seen: " + mLastSeen);
            JabraServiceUtils.set(JabraServiceConnector.COMMAND_PAUSE_PAIRING, "");
        }
    }

    @Override
    protected void onDestroy() {
        // The handoff sets mAddress to "-1", which fails this check, so the connection is forced
        // here only when the screen closes before the handoff.
        if (BluetoothAdapter.checkBluetoothAddress(mAddress) && !mAddress.equals("-1")) {
            JabraServiceUtils.set(JabraServiceConnector.COMMAND_FORCE_CONNECTION, mAddress);
        }
        // A screen left during the wait after the handoff opens no result screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean handleDiscoveryFinished() {
        // Past the timeout the method returns false whether or not the handoff runs, so discovery
        // stays stopped after that point.
        if (System.currentTimeMillis() - mLastSeen > Const.BT_SEEN_TIMEOUT) {
            if (!mActivityStarted) {
                mActivityStarted = true;
                // The address is copied before mAddress becomes "-1"; that change stops later
                // sightings and keeps onDestroy from forcing the connection a second time.
                String address = mAddress; // to be used later
                mAddress = "-1";
                AppLog.msg(CLASS_NAME, "Device was not seen for " + ((System.currentTimeMillis() - mLastSeen) / 1000) + " seconds");
                AppLog.msg(CLASS_NAME, "Device not seen recently. Connected?");

                if (BluetoothAdapter.checkBluetoothAddress(address) && !"-1".equals(address)) {
                    AppLog.msg("Forcing connection to ", address);
                    JabraServiceUtils.set(JabraServiceConnector.COMMAND_FORCE_CONNECTION, address);
                    // startService starts the connector service if needed, and the
                    // force-connection command is sent again after it.
                    startService(new Intent(this, JabraServiceConnector.class));
                    JabraServiceUtils.set(JabraServiceConnector.COMMAND_FORCE_CONNECTION, address);
                }

                // 15000 ms, so the result screen opens 15 s after the handoff if this activity is
                // still alive.
                long TIME_FOR_PAUSE_PAIRING = 15000;
                AppLog.msg(CLASS_NAME, "Waiting for timeout " + TIME_FOR_PAUSE_PAIRING + " before reconnect");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.msg(CLASS_NAME, "Starting activity");
                        startActivity(new Intent(DeviceReconnectionActivity.this, DeviceConnectionResultActivity.class));
                        finish();
                    }
                }, TIME_FOR_PAUSE_PAIRING);
            }

            return false;
        }
        AppLog.msg(CLASS_NAME, "Device was not seen for " +((System.currentTimeMillis() - mLastSeen)/1000)+ " seconds");
        // Seen within the timeout: returning true makes the receiver start another discovery
        // round.
        AppLog.msg(CLASS_NAME, "Device has been seen recently");
        return true;
    }

}
